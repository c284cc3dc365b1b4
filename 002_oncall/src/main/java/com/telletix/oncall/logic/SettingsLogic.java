package com.telletix.oncall.logic;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.db.entity.SystemSetting;
import com.telletix.oncall.db.repository.SystemSettingRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Logic of modification and controls of system settings
 */
@Service
public class SettingsLogic {

	private static final Logger logger = LoggerFactory.getLogger(SettingsLogic.class);

	@Autowired
	private SystemSettingRepository settingsRepo;

	/** constructor of the settings logic */
	public SettingsLogic() {
	}

	/**
	 * change the value of the specified setting
	 * @param settingName the name of the setting to change
 	 * @param value the new value of the specified setting
 	 * @throws LogicException thrown in the case of invalid setting name
	 */
	public void changeValue(String settingName, Object value) throws LogicException {
		// A null name is a programming error and gets an unchecked exception. An unknown name gets
		// the checked SETTING_UNKNOWN, which carries no strParam.
		if (settingName == null) {
			throw new IllegalArgumentException("null name specified");
		}

		Setting setting = Setting.fromName(settingName);
		if (setting == null) {
			throw new LogicException("Setting '" + settingName + "' doesn't exists.", LogicExceptionCause.SETTING_UNKNOWN);
		}
		changeValue(setting, value);
	}

	/**
	 * change the value of the specified setting
	 * @param setting the setting to change
 	 * @param value the new value of the specified setting
 	 * @throws IllegalArgumentException thrown in the case of invalid value type
	 */
	public void changeValue(Setting setting, Object value) {
		logger.trace("changeSetting({}, {})", setting.name, value);
		// A null value is stored as a row with a null value. Readers then get null, not the
		// setting's default, because the default is returned only when no row exists.
		String valueStr = null;
		if (value != null) {
			switch (setting.valueType) {
				case NUMBER:
					if (value instanceof Number) {
						// Non-integer numbers are truncated, so 2.9 is stored as "2".
						valueStr = Long.toString(((Number)value).longValue());
					} else {
						try {
							// Parsing and reprinting normalizes the text: "007" becomes "7" and
							// "+5" becomes "5". Surrounding spaces are not trimmed, so " 5" is
							// rejected.
							valueStr = Long.toString(Long.parseLong(value.toString()));
						} catch (Exception ignore) {
							// The parse error is dropped and only this message reaches the caller.
							throw new IllegalArgumentException("Value is not a number.");
						}
					}
					break;
				case BOOLEAN:
					if (value instanceof Boolean) {
						valueStr = ((Boolean)value).toString();
					} else {
						String valueAsString = value.toString();
						// Matching ignores case, so "TRUE" is stored as "true". Other text such as
						// "1" or "yes" is rejected.
						if ("true".equalsIgnoreCase(valueAsString)) {
							valueStr = "true";
						} else if ("false".equalsIgnoreCase(valueAsString)) {
							valueStr = "false";
						} else {
							throw new IllegalArgumentException("Value is not a boolean.");
						}
					}
					break;
				default:
					// Other value types are stored as toString() without any check.
					valueStr = value.toString();
					break;
			}
		}
		// Flushing here makes database errors surface at this call rather than at commit.
		settingsRepo.saveAndFlush(new SystemSetting(setting, valueStr));
	}

	/**
	 * get current value of the specified setting, if the setting is not present the default value is returned
	 * @param setting the setting to retrieve
	 * @return the value of the setting or null for empty (not having value) settings
	 */
	private String getValue(Setting setting) {
		if (setting == null) {
			throw new IllegalArgumentException("null setting");
		}

		SystemSetting sett = settingsRepo.findOne(setting.name);
		if (sett == null) {
			// The default applies only when the row is missing. A row stored with a null value
			// returns null.
			return setting.defaultValue;
		}
		return sett.getValue();
	}


	/**
	 * get the current value of the specified setting
	 * @param setting the setting for value retrieval
	 * @return the value
	 * @throws IllegalArgumentException thrown in the case of invalid operand
	 */
	public String getStringValue(Setting setting) {
		String value = getValue(setting);
		return value;
	}

	/**
	 * same as {@link #getStringValue(Setting)} plus defaultValue is returned in the case of null value
	 * @param setting the setting for value retrieval
	 * @param defaultValue value to return if the value is null
	 * @return the value
	 * @throws IllegalArgumentException thrown in the case of invalid operand
	 */
	public String getStringValue(Setting setting, String defaultValue) {
		String value = getStringValue(setting);
		return value != null ? value : defaultValue;
	}

	/**
	 * get the current value of the specified setting
	 * @param setting the setting for value retrieval
	 * @return the value, null for value saved as  null
	 * @throws IllegalArgumentException thrown in the case of invalid operand
	 */
	public Long getNumberValue(Setting setting) {
		String value = getValue(setting);
		if (value == null) {
			return null;
		}
		try {
			// Unparseable stored text gives null, so the two-argument overload falls back to
			// defaultValue.
			return Long.parseLong(value, 10);
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * same as {@link #getNumberValue(Setting)} plus defaultValue is returned in the case of null value
	 * @param setting the setting for value retrieval
	 * @param defaultValue value to return if the value is null
	 * @return the value
	 * @throws IllegalArgumentException thrown in the case of invalid operand
	 */
	public long getNumberValue(Setting setting, long defaultValue) {
		Long value = getNumberValue(setting);
		return value != null ? value : defaultValue;
	}

	/**
	 * get the current value of the specified setting
	 * @param setting the setting for value retrieval
	 * @return the value, null for unspecified setting
	 * @throws IllegalArgumentException thrown in the case of invalid operand
	 */
	public Boolean getBoolValue(Setting setting) {
		String value = getValue(setting);
		if (value == null) {
			return null; //e.g. not given value in the column
		}
		try {
			// Boolean.valueOf never throws. Any text other than "true" (in any case) gives false,
			// so defaultValue applies only when the value is null.
			return Boolean.valueOf(value);
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * same as {@link #getBoolValue(Setting)} plus defaultValue is returned in the case of null value
	 * @param setting the setting for value retrieval
	 * @param defaultValue value to return if the value is null
	 * @return the value
	 * @throws IllegalArgumentException thrown in the case of invalid operand
	 */
	public boolean getBoolValue(Setting setting, boolean defaultValue) {
		Boolean value = getBoolValue(setting);
		return value != null ? value : defaultValue;
	}

	/**
	 * store default values if settings aren't present, this method should be called on first system run
	 */
	@Transactional
	public void storeDefaults() {
		// Only missing rows are inserted and existing values are left untouched, so calling this
		// again changes nothing. All inserts belong to one transaction.
		for (Setting s: Setting.values()) {
			SystemSetting ss = settingsRepo.findOne(s.name);
			if (ss == null) {
				ss = new SystemSetting(s);
				settingsRepo.save(ss);
			}
		}
	}


}
