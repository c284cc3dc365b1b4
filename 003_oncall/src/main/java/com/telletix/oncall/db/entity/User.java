/*
 * Maps a user account: login name, password hash, flags, locale data, roles and lazy collections
 * of contacts, notification preferences and group memberships. Each collection getter creates an
 * empty collection on first access, so callers never receive null. getGroups and isAdminOfGroup
 * work from the membership rows, while isAdmin looks at the global roles. Identity is the database
 * id, which is assigned on insert.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user account, local or from Active Directory. Users are only soft deleted. The photo column of
 * the users table is not mapped here; it is read and written with JDBC.
 */
@Entity
@Table(name = "Users")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The role name isAdmin compares against, matched case-sensitively with equals.
	 */
	private static final String ROLE_ADMIN = "ROLE_ADMIN";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	// login name
	@Column(nullable = false)
	private String name;

	private String fullName;

	private String passwordHash;

	/**
	 * Both flags start false, so a new User is disabled and not deleted until the setters change
	 * them.
	 */
	private boolean enabled;

	private boolean deleted;

	/**
	 * Stored as the constant's name and declared not null, so the account type must be set before
	 * the row is stored.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private AccountType accountType;

	// AD GUID, null for local users
	private String userSid;

	private String timeZone;

	private String locale;

	private String location;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	// Defaults to the creation of the instance, so users created without a password change (the
	// default users, AD users) still have a date the password expiry can count from.
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastPwdSet = new Date();

	private String lastVersionAcceptedEULA;

	/**
	 * Starts at 0 on a new instance. Only the setter changes it here.
	 */
	private int badLoginAttempts;

	// Loaded with the user: the roles are read after the user has left its session (the logged-on
	// user, users sent in messages).
	@ManyToMany(fetch = FetchType.EAGER)
	private Set<Role> roles;

	/**
	 * Mapped by UserContactInfo.user, which owns the foreign key. Adding to this list alone stores
	 * no link; the link is saved through UserContactInfo.setUser.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "user")
	private List<UserContactInfo> contacts;

	// The first element is the user's first preference.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "user")
	@OrderBy("order")
	private List<UserNotificationPref> notificationPrefs;

	// Group owns the rows (Group.groupUsers has orphanRemoval).
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "pk.user")
	private Set<GroupUser> groupUsers;

	public User() {
	}

	/**
	 * Builds an instance that carries only an id, with every other field left at its default.
	 */
	public User(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Changing the id changes hashCode, so a user held in a hash-based set must not be given a new
	 * id while it is in that set.
	 */
	public void setUserId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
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

	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public String getUserSid() {
		return userSid;
	}

	public void setUserSid(String userSid) {
		this.userSid = userSid;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getLastPwdSet() {
		return lastPwdSet;
	}

	public void setLastPwdSet(Date lastPwdSet) {
		this.lastPwdSet = lastPwdSet;
	}

	public String getLastVersionAcceptedEULA() {
		return lastVersionAcceptedEULA;
	}

	public void setLastVersionAcceptedEULA(String lastVersionAcceptedEULA) {
		this.lastVersionAcceptedEULA = lastVersionAcceptedEULA;
	}

	public int getBadLoginAttempts() {
		return badLoginAttempts;
	}

	public void setBadLoginAttempts(int badLoginAttempts) {
		this.badLoginAttempts = badLoginAttempts;
	}

	// The live set, created on first access.
	public Set<Role> getRoles() {
		// Creates the set only when it is null, so after setRoles(null) the next call returns a
		// new empty set.
		if (roles == null) {
			roles = new HashSet<Role>();
		}
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	public List<UserContactInfo> getContacts() {
		// Like the other getters, this returns the live list; adding to it changes the entity's
		// collection.
		if (contacts == null) {
			contacts = new ArrayList<UserContactInfo>();
		}
		return contacts;
	}

	public List<UserNotificationPref> getNotificationPrefs() {
		if (notificationPrefs == null) {
			notificationPrefs = new ArrayList<UserNotificationPref>();
		}
		return notificationPrefs;
	}

	// Does not load the set.
	public Set<GroupUser> getGroupUsers() {
		if (groupUsers == null) {
			groupUsers = new HashSet<GroupUser>();
		}
		return groupUsers;
	}

	// A new copy, deleted groups included; changing it does not change membership. If the
	// memberships cannot be loaded, the result is empty.
	public Set<Group> getGroups() {
		// Reads memberships through getGroupUsers, so a null field is first replaced by an empty
		// set.
		Set<GroupUser> grpUsers = getGroupUsers();
		Set<Group> result = new HashSet<Group>();
		// Checks that the memberships can be loaded before iterating them, and returns the empty
		// result when they cannot.
		if (!DbEntityUtils.loadIfPossible(grpUsers)) {
			return result;
		}
		for (GroupUser grpUser : grpUsers) {
			// Adds each membership's group to a HashSet, so groups equal under Group.equals appear
			// once.
			result.add(grpUser.getGroup());
		}
		return result;
	}

	public boolean isAdmin() {
		// Looks only at the global roles. Rights held through group membership are checked by
		// isAdminOfGroup instead.
		for (Role role : getRoles()) {
			if (ROLE_ADMIN.equals(role.getName())) {
				return true;
			}
		}
		return false;
	}

	// Only the id of the given group is used.
	public boolean isAdminOfGroup(Group group) {
		for (GroupUser grpUser : getGroupUsers()) {
			// Compares the group key from DbEntityUtils.getLongFK with the argument's id. A null
			// argument throws only when there is at least one membership, because getId runs
			// inside the loop.
			if (DbEntityUtils.getLongFK(grpUser.getGroup()) == group.getId() && grpUser.isAdmin()) {
				return true;
			}
		}
		return false;
	}

	// The id is 0 until the entity is persisted, so all unsaved users hash and compare equal.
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
		User other = (User) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Prints only the id and name, leaving out the password hash and the lazy collections.
		builder.append(User.class.getSimpleName()).append("[id=").append(id);
		builder.append(", name=").append(name).append("]");
		return builder.toString();
	}
}
