/*
 * Maps a stored rule template: a caller-assigned UUID, a name, the rule type, a creation timestamp
 * and the XML configuration. Equality rests on the UUID only.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A named rule configuration kept as XML. The UUID id is assigned, not generated. The type is
 * stored by ordinal, so AlertSourceRuleType's constants keep their order.
 */
@Entity
@Table(name = "AlertSourceRuleTemplates")
public class AlertSourceRuleTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * There is no generator, so the id must be set before the template is persisted.
	 */
	@Id
	private UUID id;

	private String name;

	@Enumerated(EnumType.ORDINAL)
	private AlertSourceRuleType type;

	/**
	 * Mapped as a timestamp, so the time of day is kept, not just the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	@Column(length = 10000)
	private String configurationXml;

	public AlertSourceRuleTemplate() {
	}

	// Identity is the id alone.
	@Override
	public int hashCode() {
		// Templates without an id hash to 0 and equal each other.
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AlertSourceRuleTemplate other = (AlertSourceRuleTemplate) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AlertSourceRuleTemplate[id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
