/*
 * Persists one alert property as a row with a value column and an embedded composite key made of
 * the owning alert and the property name. Equality and hashing go through the key alone, so
 * Alert's set holds one entry per key, and a probe with any value can find or remove an existing
 * entry.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "AlertData")
public class AlertDataEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	// composite primary key
	@EmbeddedId
	private AlertDataEntryPk pk = new AlertDataEntryPk();

	@Column(nullable = false, length = 10000)
	private String value;

	public AlertDataEntry() {
	}

	/**
	 * Every argument must be non-null; a probe for removal therefore needs a non-null placeholder
	 * value.
	 */
	public AlertDataEntry(Alert alert, String name, String value) {
		if (alert == null || name == null || value == null) {
			throw new IllegalArgumentException("null value not allowed for any parameter");
		}

		pk.setAlert(alert);
		pk.setName(name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Alert getAlert() {
		return pk.getAlert();
	}

	public long getAlertId() {
		return pk.getAlertId();
	}

	public String getName() {
		return pk.getName();
	}

	// core methods

	@Override
	public int hashCode() {
		return (pk == null) ? 0 : pk.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses instanceof, so entries are compared by key whatever their runtime subclass.
		if (!(obj instanceof AlertDataEntry)) {
			return false;
		}
		AlertDataEntry other = (AlertDataEntry) obj;
		if (pk == null) {
			if (other.pk != null) {
				return false;
			}
		} else if (!pk.equals(other.pk)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "AlertDataEntry[alert=" + getAlertId() + ", name=" + getName() + ", value=" + value + "]";
	}
}
