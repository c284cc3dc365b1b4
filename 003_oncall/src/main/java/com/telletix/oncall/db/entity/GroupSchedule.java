/*
 * Persists a named, described calendar that belongs to exactly one group, with a deleted flag kept
 * as a column. The owning group is lazy and hidden from Jackson, and toString shows only the
 * group's id. Equality and hashing use the generated id alone.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A named on-call calendar of a group. Its entries are GroupScheduleRules, which refer to it; the
 * schedule itself holds no collection of them.
 */
@Entity
@Table(name = "GroupSchedules")
public class GroupSchedule implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(nullable = false)
	private String name;

	/**
	 * The class itself checks no length; only the column mapping declares the 10000-character
	 * size.
	 */
	@Column(length = 10000)
	private String description;

	private boolean deleted;

	// Back-reference of Group.groupSchedules.
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private Group group;

	public GroupSchedule() {
	}

	/**
	 * Creates an instance with only the id set. Because equals and hashCode look at the id alone,
	 * it can serve as a reference or lookup key for a stored schedule.
	 */
	public GroupSchedule(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Not named get..., so bean-based serialisers such as Jackson do not pick it up as a property,
	 * and the group id stays out of the serialised form.
	 */
	public long readGroupId() {
		return DbEntityUtils.getLongFK(group);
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

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@JsonIgnore
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	// Identity is the id alone; unsaved schedules all have id 0 and compare equal.
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals a plain GroupSchedule, even
		// when the ids match.
		if (getClass() != obj.getClass())
			return false;
		GroupSchedule other = (GroupSchedule) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GroupSchedule[id=" + id + ", name=" + name + ", groupId=" + readGroupId() + ", deleted=" + deleted + "]";
	}
}
