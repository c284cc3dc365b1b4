/*
 * Maps a GroupUsers row that links one user to one group and carries an admin flag, keyed by an
 * embedded GroupUserPk. The user and group getters delegate to that key. The key object exists
 * from construction onward, so the constructor can fill it directly.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Membership of a user in a group. Its identity is the (group, user) pair, so there is at most one
 * row per pair; the admin flag is a plain attribute of that link.
 */
@Entity
@Table(name = "GroupUsers")
public class GroupUser implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private GroupUserPk pk = new GroupUserPk();

	private boolean admin;

	public GroupUser() {
	}

	/**
	 * Sets user, then group, on the key. Both must be non-null before persisting, because
	 * GroupUserPk declares both columns mandatory.
	 */
	public GroupUser(User user, Group group, boolean admin) {
		pk.setUser(user);
		pk.setGroup(group);
		this.admin = admin;
	}

	public User getUser() {
		return pk.getUser();
	}

	public Group getGroup() {
		return pk.getGroup();
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	// Hash and equality use only the key, so changing the admin flag does not move an instance
	// within a HashSet, and lookup keys built with admin=false find the stored row.
	@Override
	public int hashCode() {
		return (pk == null) ? 0 : pk.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof GroupUser))
			return false;
		GroupUser other = (GroupUser) obj;
		if (pk == null) {
			if (other.pk != null)
				return false;
		} else if (!pk.equals(other.pk))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Prints ids through the key's getGroupId and getUserId rather than the User and Group
		// objects, so the output stays short.
		builder.append(GroupUser.class.getSimpleName()).append("[group=").append(pk.getGroupId());
		builder.append(", user=").append(pk.getUserId()).append(", admin=").append(admin).append("]");
		return builder.toString();
	}
}
