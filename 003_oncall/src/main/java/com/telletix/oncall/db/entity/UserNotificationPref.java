/*
 * Maps one notification preference of a user: contact type, address, message format, place in the
 * user's list, wait time, and enabled and validated flags. The user is loaded together with the
 * preference, and this side owns the link that User.notificationPrefs is mapped by. User sorts its
 * list by the order column, so the order values decide which preference is tried first. Identity
 * is the database id.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.common.data.UserNotificationMessageFormat;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One way of notifying a user: an address of a contact type, the message format, and how long to
 * wait for a response before the next preference is tried. The order sets the place in the user's
 * list; the first one is the user's first preference.
 */
@Entity
@Table(name = "UserNotificationPrefs")
public class UserNotificationPref implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	// Loaded with the preference: preferences travel in notification messages, and the receiver
	// reads the user's locale from them.
	@ManyToOne(optional = false, fetch = FetchType.EAGER)
	private User user;

	/**
	 * Type and message format are declared not null and stored as constant names, so both must be
	 * set before the row is stored.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private UserContactType type;

	// the address
	private String value;

	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private UserNotificationMessageFormat messageFormat;

	// The backticks make Hibernate quote the column name, because "order" is an SQL reserved word.
	@Column(name = "`order`")
	private int order;

	// seconds
	private int timeout;

	/**
	 * Both flags start false, so a new preference is disabled and not validated until the setters
	 * change them.
	 */
	private boolean enabled;

	private boolean validated;

	public UserNotificationPref() {
	}

	/**
	 * Creates an instance that holds only an id, with every other field at its default.
	 */
	public UserNotificationPref(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Assigning a new id changes hashCode and equals for this instance.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the key of the eagerly loaded user as a long, through DbEntityUtils.getLongFK.
	 */
	public long getUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	public User getUser() {
		return user;
	}

	/**
	 * This owning side decides which user a saved preference belongs to. Adding the preference to
	 * User.notificationPrefs alone stores nothing.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	public UserContactType getType() {
		return type;
	}

	public void setType(UserContactType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public UserNotificationMessageFormat getMessageFormat() {
		return messageFormat;
	}

	public void setMessageFormat(UserNotificationMessageFormat messageFormat) {
		this.messageFormat = messageFormat;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Lists are sorted by this value only when they are loaded. For example, stored orders 2, 0
	 * and 1 load as 0, 1, 2, but changing a value in memory does not re-sort a list that is
	 * already loaded.
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * In seconds, so 300 waits five minutes before the next preference.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	// The id is 0 until the entity is persisted, so all unsaved preferences hash and compare equal.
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
		if (getClass() != obj.getClass())
			return false;
		UserNotificationPref other = (UserNotificationPref) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(UserNotificationPref.class.getSimpleName()).append("[id=").append(id);
		// Calls getUserId, which reads the eagerly loaded user, and prints the address alongside
		// the order and validated flag.
		builder.append(", userId=").append(getUserId()).append(", type=").append(type);
		builder.append(", value=").append(value).append(", order=").append(order);
		builder.append(", validated=").append(validated).append("]");
		return builder.toString();
	}
}
