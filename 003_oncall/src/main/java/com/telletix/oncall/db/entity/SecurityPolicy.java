/*
 * Maps a SecurityPolicies row: a name, an enabled flag, and a lazy, optional reference to a Role.
 * Because @Id sits on a field, the persistence provider reads and writes the fields directly, and
 * the class defines no accessors of its own. Equality and hashing use the generated id alone.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named security policy of a role that can be switched on and off.
 */
@Entity
@Table(name = "SecurityPolicies")
public class SecurityPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private String secPolicyName;

	private boolean enabled;

	/**
	 * Lazy and optional. toString leaves it out, so printing a policy never needs the role.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Role role;

	public SecurityPolicy() {
	}

	// The id is 0 until the entity is persisted, so all unsaved policies hash and compare equal.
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
		SecurityPolicy other = (SecurityPolicy) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(SecurityPolicy.class.getSimpleName()).append("[id=").append(id);
		builder.append(", secPolicyName=").append(secPolicyName).append(", enabled=").append(enabled).append("]");
		return builder.toString();
	}
}
