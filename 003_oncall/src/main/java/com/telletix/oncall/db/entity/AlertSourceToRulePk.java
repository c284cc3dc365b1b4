/*
 * Embeddable composite key made of two required many-to-one references, an alert source and a
 * rule, used as the identity of AlertSourceToRule. Equality compares the referenced ids obtained
 * through DbEntityUtils.getLongFK rather than the entity objects. Two keys holding different
 * instances with the same ids are therefore equal.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class AlertSourceToRulePk implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This column name is shared with the index declaration on AlertSourceToRule, so that index
	 * targets this key's alert source column.
	 */
	static final String ALERTSOURCE_ID_COL = "alertsource_id";

	@ManyToOne(optional = false)
	private AlertSource alertSource;
	@ManyToOne(optional = false)
	private Rule rule;

	/**
	 * JPA needs a no-argument constructor to instantiate the embeddable; AlertSourceToRule then
	 * fills it through the setters.
	 */
	public AlertSourceToRulePk() {
	}

	public AlertSourceToRulePk(AlertSource alertSource, Rule rule) {
		this.alertSource = alertSource;
		this.rule = rule;
	}

	public AlertSource getAlertSource() {
		return alertSource;
	}

	public void setAlertSource(AlertSource alertSource) {
		this.alertSource = alertSource;
	}

	public Rule getRule() {
		return rule;
	}

	public void setRule(Rule rule) {
		this.rule = rule;
	}

	public long getAlertSourceId() {
		return DbEntityUtils.getLongFK(alertSource);
	}

	public long getRuleId() {
		return DbEntityUtils.getLongFK(rule);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alertSource == null) ? 0 : alertSource.hashCode());
		result = prime * result + ((rule == null) ? 0 : rule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AlertSourceToRulePk))
			return false;
		AlertSourceToRulePk other = (AlertSourceToRulePk) obj;
		// A null side matches only another null side, and a non-null side is compared by id. For
		// example, sources that both have id 7 match even when they are different objects.
		if (alertSource == null) {
			if (other.alertSource != null)
				return false;
		} else if (getAlertSourceId() != other.getAlertSourceId())
			return false;
		if (rule == null) {
			if (other.rule != null)
				return false;
		} else if (getRuleId() != other.getRuleId())
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(AlertSourceToRulePk.class.getSimpleName()).append("[alertSource=").append(getAlertSourceId());
		builder.append(", rule=").append(getRuleId()).append("]");
		return builder.toString();
	}
}
