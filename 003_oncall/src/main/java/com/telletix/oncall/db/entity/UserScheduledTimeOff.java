/*
 * Maps one time-off entry: a required, lazily loaded User and a begin and end timestamp. The class
 * exposes no accessors for its fields, only id-based equality and a printable form.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A period from beginDate to endDate in which a user is scheduled off.
 */
@Entity
@Table(name = "UserScheduledTimeOffs")
public class UserScheduledTimeOff implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Declared non-optional, so a row cannot be stored without a user. It is fetched only when
	 * accessed.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private User user;

	/**
	 * Both bounds keep their time of day, so time off can start and end partway through a day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date beginDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	public UserScheduledTimeOff() {
	}

	// The id is 0 until the entity is persisted, so all unsaved entries hash and compare equal.
	@Override
	public int hashCode() {
		// Folds the two halves of the id. For example, id 42 gives 42.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserScheduledTimeOff other = (UserScheduledTimeOff) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(UserScheduledTimeOff.class.getSimpleName()).append("[id=").append(id);
		// Formats the dates with Date.toString, which uses the JVM's default time zone, and leaves
		// out the lazy user.
		builder.append(", beginDate=").append(beginDate).append(", endDate=").append(endDate).append("]");
		return builder.toString();
	}
}
