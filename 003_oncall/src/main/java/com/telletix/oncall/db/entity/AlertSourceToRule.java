/*
 * Maps one row linking an alert source to a rule. The row is keyed by the pair held in the
 * embedded AlertSourceToRulePk and carries an optional, lazily loaded group and an integer order.
 * The constructor fills the key through the key's setters. Equality, hashing and toString all go
 * through that key, and the id getters read foreign keys through DbEntityUtils.getLongFK instead
 * of loading the related entities.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = AlertSourceToRule.TABLE_NAME)
@org.hibernate.annotations.Table(appliesTo = AlertSourceToRule.TABLE_NAME, indexes = {
		@Index(name = "idx_alertsourcetorules_alertsource_id", columnNames = AlertSourceToRulePk.ALERTSOURCE_ID_COL) })
public class AlertSourceToRule implements Serializable {
	private static final long serialVersionUID = 1L;

	static final String TABLE_NAME = "AlertSourceToRules";

	@EmbeddedId
	private AlertSourceToRulePk pk = new AlertSourceToRulePk();

	@ManyToOne(fetch = FetchType.LAZY)
	private Group group;

	// The column name is quoted with backticks so Hibernate escapes it, because ORDER is an SQL
	// reserved word.
	@Column(name = "`order`")
	private int order;

	public AlertSourceToRule() {
	}

	public AlertSourceToRule(AlertSource alertSource, Rule rule, Group group, int order) {
		// Alert source and rule are rejected when null because together they form the primary key;
		// group may be null.
		if (alertSource == null || rule == null) {
			throw new IllegalArgumentException("null value not allowed for any parameter");
		}
		pk.setAlertSource(alertSource);
		pk.setRule(rule);
		this.group = group;
		this.order = order;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public long getGroupId() {
		return DbEntityUtils.getLongFK(group);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public AlertSource getAlertSource() {
		return pk.getAlertSource();
	}

	public long getAlertSourceId() {
		return pk.getAlertSourceId();
	}

	public Rule getRule() {
		return pk.getRule();
	}

	public long getRuleId() {
		return pk.getRuleId();
	}

	@Override
	public int hashCode() {
		// Equality and hashing depend only on the key pair. Two links between the same source and
		// rule are therefore equal whatever their group or order.
		return (pk == null) ? 0 : pk.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AlertSourceToRule))
			return false;
		AlertSourceToRule other = (AlertSourceToRule) obj;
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
		builder.append(AlertSourceToRule.class.getSimpleName()).append("[alertSource=").append(getAlertSourceId());
		builder.append(", rule=").append(getRuleId()).append(", group=").append(getGroupId());
		builder.append(", order=").append(order).append("]");
		return builder.toString();
	}
}
