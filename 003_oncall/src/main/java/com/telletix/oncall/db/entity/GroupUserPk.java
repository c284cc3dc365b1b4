/*
 * Embeddable key that pairs a Group reference with a User reference. Hashing and equality work on
 * the ids that DbEntityUtils.getLongFK extracts, and a null reference is treated as its own case.
 * As a result, keys built from different instances carrying the same ids match in sets and maps,
 * which GroupUser's own equals and hashCode depend on.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * Composite key for GroupUser. Both references are mandatory columns.
 */
@Embeddable
public class GroupUserPk implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * ManyToOne defaults to eager fetching, so loading a GroupUser also loads its group and its
	 * user.
	 */
	@ManyToOne(optional = false)
	private Group group;
	@ManyToOne(optional = false)
	private User user;

	public GroupUserPk() {
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public long getGroupId() {
		return DbEntityUtils.getLongFK(group);
	}

	public long getUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	// Hashes the ids from DbEntityUtils.getLongFK, so no reference is loaded.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long groupId = getGroupId();
		long userId = getUserId();
		// A null group contributes 0; otherwise the id is folded to an int. Example: group id 3
		// and user id 7 give 31*(31*1+3)+7 = 31*34+7 = 1061.
		result = prime * result + ((group == null) ? 0 : (int) (groupId ^ (groupId >>> 32)));
		result = prime * result + ((user == null) ? 0 : (int) (userId ^ (userId >>> 32)));
		return result;
	}

	/**
	 * References are compared by the ids from DbEntityUtils.getLongFK, not by object identity. Two
	 * keys built from different instances with the same ids are therefore equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof GroupUserPk))
			return false;
		GroupUserPk other = (GroupUserPk) obj;
		// A null reference equals only another null reference; a present reference is compared by
		// id, never by object identity.
		if (group == null) {
			if (other.group != null)
				return false;
		} else if (getGroupId() != other.getGroupId())
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (getUserId() != other.getUserId())
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(GroupUserPk.class.getSimpleName()).append("[group=").append(getGroupId());
		builder.append(", user=").append(getUserId()).append("]");
		return builder.toString();
	}
}
