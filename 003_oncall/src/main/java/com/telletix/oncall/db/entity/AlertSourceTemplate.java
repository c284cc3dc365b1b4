/*
 * Maps a stored alert source template: a caller-assigned UUID, a name and up to 10000 characters
 * of XML configuration, compared by UUID only.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named alert source configuration kept as XML. The UUID id is assigned, not generated.
 */
@Entity
@Table(name = "AlertSourceTemplates")
public class AlertSourceTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * There is no generator, so the id must be set before persisting.
	 */
	@Id
	private UUID id;

	private String name;

	@Column(length = 10000)
	private String configurationXml;

	public AlertSourceTemplate() {
	}

	// Identity is the id alone.
	@Override
	public int hashCode() {
		// A null id hashes to 0, and two templates with null ids are equal.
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
		AlertSourceTemplate other = (AlertSourceTemplate) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AlertSourceTemplate[id=" + id + ", name=" + name + "]";
	}
}
