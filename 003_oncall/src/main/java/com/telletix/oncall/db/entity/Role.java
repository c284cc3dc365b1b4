/*
 * Maps a Roles row with a generated id and a required, unique name. Equality goes by id alone,
 * which matters because roles are held in User's roles set. For example, adding two unsaved roles
 * to one HashSet keeps only the first.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A security role, "ROLE_ADMIN" or "ROLE_USER". Role names are unique. A role holds no reference to
 * its users.
 */
@Entity
@Table(name = "Roles")
public class Role implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * unique=true only adds a constraint to the generated schema. A duplicate name fails at insert
	 * or flush, not in setName.
	 */
	@Column(nullable = false, unique = true)
	private String name;

	public Role() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// The id is 0 until the entity is persisted, so all unsaved roles hash and compare equal.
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
		Role other = (Role) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(Role.class.getSimpleName()).append("[id=").append(id);
		builder.append(", name=").append(name).append("]");
		return builder.toString();
	}
}
