/*
 * Stores the value of one Setting in SystemSettings, keyed by the setting's name. The constructors
 * copy the name, the default and the name of the value type from the Setting, and the value is
 * read back through getValue. Identity and hashing depend on the name alone.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.common.Setting;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The stored value of one Setting, keyed by the setting's name. A stored null value stays null;
 * the default applies only while no row exists.
 */
@Entity
@Table(name = "SystemSettings")
public class SystemSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not generated, so the name must be set before persisting. The no-argument constructor leaves
	 * it null.
	 */
	@Id
	private String name;

	private String value;

	private String defaultValue;

	/**
	 * Holds the enum constant's name() as text, so renaming that constant makes rows stored
	 * earlier no longer match.
	 */
	private String valueType;

	public SystemSetting() {
	}

	// A new row holds the setting's default value.
	public SystemSetting(Setting setting) {
		this(setting, setting.defaultValue);
	}

	/**
	 * Takes the value as given, null included, while the default always comes from the Setting.
	 */
	public SystemSetting(Setting setting, String value) {
		this.name = setting.name;
		this.value = value;
		this.defaultValue = setting.defaultValue;
		this.valueType = setting.valueType.name();
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0. This matches equals, which treats two null names as equal.
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SystemSetting other = (SystemSetting) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(SystemSetting.class.getSimpleName()).append("[name=").append(name);
		// Lists the name and value type but not the value or the default.
		builder.append(", valueType=").append(valueType).append("]");
		return builder.toString();
	}
}
