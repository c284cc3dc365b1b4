/*
 * Persists a named group with a required escalation policy, an account type, a color and a deleted
 * flag. Its memberships and schedules are held as lazy one-to-many collections. Membership is
 * stored as GroupUser link objects rather than users directly. The add, remove and lookup methods
 * build a GroupUser probe for the given user and this group and match it against that set, and
 * getUsers and getAdmins unwrap the users from it. Equality and hashing use the database id alone.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "Groups")
@org.hibernate.annotations.Table(appliesTo = "Groups", indexes = {
		@Index(name = "idx_groups_name", columnNames = "name") })
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	// The column constraint enforces unique names; the index on name is declared separately on the
	// class.
	@Column(nullable = false, unique = true)
	private String name;

	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private EscalationPolicy escalationPolicy;

	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private AccountType accountType;

	private String groupSid;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModified;

	// Cascade ALL with orphanRemoval means a GroupUser taken out of this set is deleted when the
	// session flushes, so removeUser's removal here also removes the row.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "pk.group", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<GroupUser> groupUsers;

	// Schedules cascade every operation but have no orphan removal, so dropping one from this set
	// does not delete it.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "group", cascade = CascadeType.ALL)
	private Set<GroupSchedule> groupSchedules;

	@Column(nullable = false)
	private String color;

	private boolean deleted;

	public Group() {
	}

	public Group(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long readEscalationPolicyId() {
		return DbEntityUtils.getLongFK(escalationPolicy);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EscalationPolicy getEscalationPolicy() {
		return escalationPolicy;
	}

	public void setEscalationPolicy(EscalationPolicy escalationPolicy) {
		this.escalationPolicy = escalationPolicy;
	}

	public String getGroupSid() {
		return groupSid;
	}

	public void setGroupSid(String groupSid) {
		this.groupSid = groupSid;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public void setGroupSchedules(Set<GroupSchedule> groupSchedules) {
		this.groupSchedules = groupSchedules;
	}

	public Set<GroupSchedule> getGroupSchedules() {
		// Creates an empty set on demand for a new entity whose collection was never assigned, so
		// callers can add to it without a null check.
		if (groupSchedules == null) {
			groupSchedules = new HashSet<GroupSchedule>();
		}
		return groupSchedules;
	}

	///// handling group->user relation

	public Set<GroupUser> getGroupUsers() {
		if (groupUsers == null) {
			groupUsers = new HashSet<GroupUser>();
		}
		return groupUsers;
	}

	public Set<User> getUsers() {
		Set<GroupUser> grpUsers = getGroupUsers();
		// When DbEntityUtils.loadIfPossible reports false, an empty set is returned instead of
		// iterating the memberships.
		if (!DbEntityUtils.loadIfPossible(grpUsers)) {
			return new HashSet<User>();
		}
		Set<User> result = new HashSet<User>(grpUsers.size());
		for (GroupUser grpUser : grpUsers) {
			result.add(grpUser.getUser());
		}
		return result;
	}

	public Set<User> getAdmins() {
		Set<GroupUser> grpUsers = getGroupUsers();
		if (!DbEntityUtils.loadIfPossible(grpUsers)) {
			return new HashSet<User>();
		}
		Set<User> result = new HashSet<User>();
		for (GroupUser grpUser : grpUsers) {
			if (grpUser.isAdmin()) {
				result.add(grpUser.getUser());
			}
		}
		return result;
	}

	public void addUser(User user) {
		addUser(user, false);
	}

	public void addUser(User user, boolean admin) {
		Set<GroupUser> grpUsers = getGroupUsers();
		GroupUser grpUser = new GroupUser(user, this, admin);
		// When the set already holds a GroupUser equal to the new one, the loop finds that stored
		// instance and gives it the new admin flag, and nothing is added.
		if (grpUsers.contains(grpUser)) {
			for (GroupUser gu : grpUsers) {
				if (grpUser.equals(gu)) {
					gu.setAdmin(admin);
					return;
				}
			}
			// Reached only if contains reported a match yet iteration found no equal element.
			throw new IllegalStateException("Internal error");
		} else {
			grpUsers.add(grpUser);
		}
	}

	public void addAdmin(User user) {
		addUser(user, true);
	}

	public boolean containsUser(User user) {
		GroupUser grpUser = new GroupUser(user, this, false);
		return getGroupUsers().contains(grpUser);
	}

	public boolean isGroupAdmin(User user) {
		Set<GroupUser> grpUsers = getGroupUsers();
		// The probe is built with admin false. The result is the flag of the stored entry that
		// equals it, or false when the user has no entry.
		GroupUser grpUser = new GroupUser(user, this, false);
		if (grpUsers.contains(grpUser)) {
			for (GroupUser gu : grpUsers) {
				if (grpUser.equals(gu)) {
					return gu.isAdmin();
				}
			}
		}
		return false;
	}

	public boolean removeUser(User user) {
		GroupUser grpUser = new GroupUser(user, this, false);
		if (getGroupUsers().remove(grpUser)) {
			// The user's side of the link is updated only when DbEntityUtils.isLoaded reports that
			// collection loaded; otherwise it is left untouched. The method returns true only when
			// this group's set held the membership.
			Set<GroupUser> userGrps = user.getGroupUsers();
			if (DbEntityUtils.isLoaded(userGrps)) {
				userGrps.remove(grpUser);
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int. Id 5 gives 5, while id 4294967297 (2^32+1) gives
		// 4294967296 before the cast and 0 after it.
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
		Group other = (Group) obj;
		// Identity is by id only, so instances not yet assigned an id by the database (still 0)
		// are equal to each other.
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(Group.class.getSimpleName()).append("[id=").append(id);
		builder.append(", name=").append(name);
		builder.append(", escPolicyId=").append(readEscalationPolicyId()).append("]");
		return builder.toString();
	}
}
