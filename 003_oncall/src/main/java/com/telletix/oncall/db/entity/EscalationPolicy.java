/*
 * Maps an escalation policy row together with its users and its ordered steps. Steps are reached
 * through getSteps, which never yields null, and they cascade with the policy when it is saved.
 * The users are loaded lazily, and their keys are read through DbEntityUtils.getLongFK. Equality
 * and hashing use the generated id alone.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * The escalation policy of a group: its ordered steps, how often they repeat and how the
 * escalation finishes. The row with id -1 is the hidden default policy.
 */
@Entity
@Table(name = "EscalationPolicies")
public class EscalationPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database on insert, so it is 0 until the policy is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(nullable = false)
	private String name;

	private boolean deleted;

	/**
	 * Stored as the constant's name, so the constants may be reordered but cannot be renamed
	 * without affecting existing rows.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private EscalationPolicyFinishMode finishMode;

	private int repeatCount;

	// Set only when finishMode is ASSIGN.
	@ManyToOne(fetch = FetchType.LAZY)
	private User assignToUser;

	@ManyToOne(fetch = FetchType.LAZY)
	private User notifyUser;

	// New steps are stored through the policy, hence the cascade. There is no orphanRemoval: a step
	// taken out of the list is deleted on its own.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "escalationPolicy", cascade = CascadeType.ALL)
	@OrderBy("order")
	private List<EscalationStep> steps;

	public EscalationPolicy() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Reads the key of the lazy reference through DbEntityUtils.getLongFK, which gives 0 when no
	 * user is set, as it does for AlertSource's default group.
	 */
	public long getAssignToUserId() {
		return DbEntityUtils.getLongFK(assignToUser);
	}

	public long getNotifyUserId() {
		return DbEntityUtils.getLongFK(notifyUser);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public EscalationPolicyFinishMode getFinishMode() {
		return finishMode;
	}

	public void setFinishMode(EscalationPolicyFinishMode finishMode) {
		this.finishMode = finishMode;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public User getAssignToUser() {
		return assignToUser;
	}

	public void setAssignToUser(User assignToUser) {
		this.assignToUser = assignToUser;
	}

	public User getNotifyUser() {
		return notifyUser;
	}

	public void setNotifyUser(User notifyUser) {
		this.notifyUser = notifyUser;
	}

	// Never returns null; an empty list is created on first access.
	public List<EscalationStep> getSteps() {
		// The created list is kept in the field, so steps added to the returned list are the ones
		// cascaded when the policy is saved.
		if (steps == null) {
			steps = new ArrayList<EscalationStep>();
		}
		return steps;
	}

	public void setSteps(List<EscalationStep> steps) {
		this.steps = steps;
	}

	// Identity is the id alone; unsaved policies all have id 0 and compare equal.
	@Override
	public int hashCode() {
		// For the default policy's id -1, the xor of the halves gives 0, the same as for an
		// unsaved policy.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an EscalationPolicy,
		// even with the same id.
		if (getClass() != obj.getClass())
			return false;
		EscalationPolicy other = (EscalationPolicy) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Omits the users and the steps, so printing does not touch the lazy associations.
		return "EscalationPolicy[id=" + id + ", name=" + name + ", finishMode=" + finishMode + ", repeatCount="
				+ repeatCount + ", deleted=" + deleted + "]";
	}
}
