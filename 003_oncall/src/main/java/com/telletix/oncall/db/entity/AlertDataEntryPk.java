/*
 * Serves as the embedded identifier of an alert data entry. Equals, hashCode and toString all work
 * on the alert's id rather than on the Alert object, so the key can be compared without relying on
 * entity identity.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * Composite key for AlertDataEntry: the alert and the property name. Both are mandatory columns.
 */
@Embeddable
public class AlertDataEntryPk implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne(optional = false)
	private Alert alert;

	private String name;

	public AlertDataEntryPk() {
	}

	public Alert getAlert() {
		return alert;
	}

	public void setAlert(Alert alert) {
		this.alert = alert;
	}

	public long getAlertId() {
		return DbEntityUtils.getLongFK(alert);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The alert is compared by its id from DbEntityUtils.getLongFK, not by object identity, so two
	 * keys built from different instances of the same alert are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long alertId = getAlertId();
		// The long id is folded into an int by xor of its halves; for alert id 5 and a null name
		// the result is 31 * (31 + 5) + 0 = 1116.
		result = prime * result + (int) (alertId ^ (alertId >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AlertDataEntryPk))
			return false;
		AlertDataEntryPk other = (AlertDataEntryPk) obj;
		// A null alert on this side matches only a null alert on the other side.
		if (alert == null) {
			if (other.alert != null)
				return false;
		} else if (getAlertId() != other.getAlertId())
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the alert id only, so the alert itself is not rendered.
		return "AlertDataEntryPk[alert=" + getAlertId() + ", name=" + name + "]";
	}
}
