/*
 * Maps one contact entry of a user: a label, a contact type and a value, linked to a required
 * User. getUserId reads the user's key through DbEntityUtils rather than returning the entity.
 * Identity rests on the database id.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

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
 * A labelled contact entry (e-mail, phone, SMS) of a user. Contact entries are not validated;
 * notification preferences are.
 */
@Entity
@Table(name = "UserContactInfos")
public class UserContactInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	// label, e.g. the LDAP field the value came from
	private String name;

	/**
	 * Stored as the constant's name, so renaming a UserContactType constant makes rows stored
	 * earlier no longer match.
	 */
	@Enumerated(EnumType.STRING)
	private UserContactType type;

	private String value;

	/**
	 * Every entry must have a user. This side holds the foreign key that User.contacts is mapped
	 * by.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private User user;

	public UserContactInfo() {
	}

	public UserContactInfo(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Replacing the id changes hashCode and equals, so an entry must not get a new id while it
	 * sits in a hash-based collection.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the user's key as a long through DbEntityUtils.getLongFK.
	 */
	public long getUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	/**
	 * Storing the owner here is what links the entry to a user in the database.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	// The id is 0 until the entity is persisted, so all unsaved entries hash and compare equal.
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
		UserContactInfo other = (UserContactInfo) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(UserContactInfo.class.getSimpleName()).append("[id=").append(id);
		// Also prints the value and the key from getUserId, as well as the type and label.
		builder.append(", userId=").append(getUserId()).append(", type=").append(type);
		builder.append(", name=").append(name).append(", value=").append(value).append("]");
		return builder.toString();
	}
}
