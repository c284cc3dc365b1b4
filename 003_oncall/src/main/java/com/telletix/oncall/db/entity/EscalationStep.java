/*
 * Maps one row of EscalationSteps: the owning policy, the action, its position, a timeout and an
 * optional user or group schedule to notify. The policy, user and group schedule are lazy
 * many-to-one references. getUserId and getGroupScheduleId turn the last two into plain ids
 * through DbEntityUtils.getLongFK, and toString prints those ids rather than the entities. The
 * policy getter is hidden from Jackson, so serialising a step does not walk back to its owning
 * policy.
 */
package com.telletix.oncall.db.entity;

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

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One step of an escalation policy. The user is kept only for NOTIFY_USER and the group schedule
 * only for NOTIFY_FROM_CALENDAR. Steps are numbered 1..n within their policy.
 */
@Entity
@Table(name = "EscalationSteps")
public class EscalationStep implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Mandatory owner. optional=false marks the join column as required, and lazy fetch means the
	 * policy is read only when it is navigated inside an open session.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private EscalationPolicy escalationPolicy;

	/**
	 * Stored as the constant name, so EscalationStepAction constants may be reordered freely, but
	 * renaming one leaves existing rows pointing at a name that no longer exists.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private EscalationStepAction action;

	// The backticks make Hibernate quote the column name, because "order" is an SQL reserved word.
	@Column(name = "`order`")
	private int order;

	// Seconds.
	private int timeout;

	/**
	 * Optional reference with no required flag, unlike escalationPolicy, so a step can be saved
	 * with no user at all.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	private GroupSchedule groupSchedule;

	public EscalationStep() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	// The id of an unsaved placeholder comes back as it is: a negative id stands for a schedule
	// that is created in the same request.
	public long getGroupScheduleId() {
		return DbEntityUtils.getLongFK(groupSchedule);
	}

	@JsonIgnore
	public EscalationPolicy getEscalationPolicy() {
		return escalationPolicy;
	}

	public void setEscalationPolicy(EscalationPolicy escalationPolicy) {
		this.escalationPolicy = escalationPolicy;
	}

	public EscalationStepAction getAction() {
		return action;
	}

	public void setAction(EscalationStepAction action) {
		this.action = action;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public GroupSchedule getGroupSchedule() {
		return groupSchedule;
	}

	public void setGroupSchedule(GroupSchedule groupSchedule) {
		this.groupSchedule = groupSchedule;
	}

	// Identity is the id alone; unsaved steps all have id 0 and compare equal.
	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way Long.hashCode does; for example, id 5
		// hashes to 5. equals compares the same field, which keeps the two consistent.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison rather than instanceof: an instance of any subclass, including a
		// runtime-generated one, is never equal to a plain EscalationStep, even when the ids
		// match.
		if (getClass() != obj.getClass())
			return false;
		EscalationStep other = (EscalationStep) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(EscalationStep.class.getSimpleName()).append("[id=").append(id);
		builder.append(", order=").append(order).append(", action=").append(action);
		builder.append(", timeout=").append(timeout);
		// Foreign-key ids instead of the related entities, so nothing is loaded.
		builder.append(", userId=").append(getUserId());
		builder.append(", groupScheduleId=").append(getGroupScheduleId()).append("]");
		return builder.toString();
	}
}
