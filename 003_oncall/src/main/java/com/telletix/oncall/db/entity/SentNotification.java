/*
 * Persists one sent notification as a flat row: the alert, user and preference ids as plain long
 * columns, the contact channel, the destination string, the creation timestamp and an optional
 * workflow value. The mapping declares no relations, so nothing is loaded lazily and callers look
 * up the related rows by id. Every field has a getter; all except the generated id also have
 * setters. toString prints every field.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.entity.xml.UserContactType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Record of one notification sent to a user. Its id is the notification id that replies refer to.
 * The alert, user and preference are kept as plain ids, not as references; the alert id is 0 for
 * contact validation messages.
 */
@Entity
@Table(name = "SentNotifications")
public class SentNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Primitive long, so the column is never written as NULL from here; an alert id that was never
	 * set is stored as 0.
	 */
	private long alertId;

	private long userId;

	// DataConfig drops a sentnotifications table that has no usernotificationpref_id column.
	@Column(name = "userNotificationPref_id")
	private long userNotificationPrefId;

	/**
	 * Stored as the constant name of UserContactType.
	 */
	@Enumerated(EnumType.STRING)
	private UserContactType contactType;

	/**
	 * Destination text for the chosen channel. Its format is not checked here.
	 */
	private String destinationId;

	/**
	 * Date plus time. It is set only through setTimeCreated; nothing in this class fills it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date timeCreated;

	// Index of the notification within its escalation step; null for notifications sent outside
	// an escalation step.
	private Long workflowData;

	public SentNotification() {
	}

	public long getId() {
		return id;
	}

	public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertId) {
		this.alertId = alertId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getUserNotificationPrefId() {
		return userNotificationPrefId;
	}

	public void setUserUserNotificationPrefId(long userNotificationPrefId) {
		this.userNotificationPrefId = userNotificationPrefId;
	}

	public UserContactType getContactType() {
		return contactType;
	}

	public void setContactType(UserContactType contactType) {
		this.contactType = contactType;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public Long getWorkflowData() {
		return workflowData;
	}

	public void setWorkflowData(Long workflowData) {
		this.workflowData = workflowData;
	}

	// The id is 0 until the entity is persisted, so all unsaved records hash and compare equal.
	@Override
	public int hashCode() {
		// Example: id 4294967297 (2^32+1) has high word 1 and low word 1, and 1^1 gives 0, so it
		// hashes to 0, the same as an unsaved record.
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
		SentNotification other = (SentNotification) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(SentNotification.class.getSimpleName()).append("[id=").append(id);
		builder.append(", alertId=").append(alertId).append(", userId=").append(userId);
		builder.append(", userNotificationPrefId=").append(userNotificationPrefId);
		builder.append(", contactType=").append(contactType).append(", destinationId=").append(destinationId);
		builder.append(", timeCreated=").append(timeCreated).append(", workflowData=").append(workflowData).append("]");
		return builder.toString();
	}
}
