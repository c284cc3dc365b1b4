/*
 * Maps an alert source row: its identity, type, configuration flags, place in the evaluation
 * order, and links to a default group and to ordered rules. Equality and hashing use the generated
 * id alone, and the default group is exposed only as its id.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A source of alerts (e-mail, Orion or web service). The name is unique among sources that are not
 * deleted only; that rule is the partial index alertsources_name_unique, which DataConfig creates
 * on PostgreSQL, so the column itself is not unique. The row with id -1 is the hidden default
 * source.
 */
@Entity
@Table(name = "AlertSources")
public class AlertSource implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database on insert, so it is 0 until the source is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(nullable = false)
	private String name;

	@Column(length = 10000)
	private String description;

	/**
	 * Stored as the constant's name, so renaming an AlertSourceType constant breaks existing rows
	 * while reordering the constants does not.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private AlertSourceType type;

	// Null for e-mail sources.
	private String url;

	private boolean enabled;

	private boolean deleted;

	// Position among the evaluated sources, 0 once deleted.
	private int evalOrder;

	// Null is read as FOR_EACH_ALERT.
	@Enumerated(EnumType.STRING)
	private IncidentCreationOptions creationOptions;

	/**
	 * Loaded lazily; getDefaultGroupId reads its key through DbEntityUtils.getLongFK.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Group defaultGroup;

	/**
	 * The relation is owned by the pk.alertSource path of the link entity's composite key, so this
	 * side writes nothing. OrderBy sorts the links by their order property when the list is
	 * loaded.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "pk.alertSource")
	@OrderBy("order")
	private List<AlertSourceToRule> rules;

	public AlertSource() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// 0 when there is no default group.
	public long getDefaultGroupId() {
		return DbEntityUtils.getLongFK(defaultGroup);
	}

	public void setDefaultGroup(Group defaultGroup) {
		this.defaultGroup = defaultGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public AlertSourceType getType() {
		return type;
	}

	public void setType(AlertSourceType type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public int getEvalOrder() {
		return evalOrder;
	}

	public void setEvalOrder(int evalOrder) {
		this.evalOrder = evalOrder;
	}

	public IncidentCreationOptions getCreationOptions() {
		return creationOptions;
	}

	public void setCreationOptions(IncidentCreationOptions creationOptions) {
		this.creationOptions = creationOptions;
	}

	// Identity is the id alone; unsaved sources all have id 0 and compare equal.
	@Override
	public int hashCode() {
		// The long id is folded into an int by xor of its halves; id -1 of the default source
		// gives 0, the same hash as an unsaved source.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an AlertSource, even
		// with the same id.
		if (getClass() != obj.getClass())
			return false;
		AlertSource other = (AlertSource) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Omits the lazy associations, so printing does not load them.
		return "AlertSource[id=" + id + ", name=" + name + ", type=" + type + ", deleted=" + deleted + "]";
	}
}
