/*
 * Static helpers for the Orion sync: key names used in Orion property maps, decoding of account
 * ids, flattening instance properties into a string map, null-safe comparison and diff logging of
 * property maps, diffing of notes, and building an AlertIdentity. The handler uses the same key
 * constants to read the event maps and to store the notes system property.
 * preprocessInstanceProperties changes the map it is given, so callers must read any value it
 * removes (userProperties, an internal detailsUrl) before calling it.
 */
package com.telletix.oncall.orion.logic.impl;

import com.telletix.oncall.common.data.AlertIdentity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OrionUtils {
	private OrionUtils() { // utility class
	}

	private static final Logger logger = LoggerFactory.getLogger(OrionUtils.class);

	/**
	 * Name used as the acting user for notes that come from Orion itself.
	 */
	public static final String ORION_ACCOUNTID = "Orion";
	public static final String SYSPROP_ORION_NOTES = "orion.notes";

	public static final String PROP_ACCOUNTID = "accountId";
	public static final String PROP_ALERTTYPE = "alertType";
	public static final String PROP_OBJECTID = "objectId";
	public static final String PROP_OBJECTTYPE = "objectType";
	public static final String PROP_ALERTDEFINITIONID = "alertDefinitionId"; // => identity[0] of advanced alerts
	// For basic alerts:
	public static final String PROP_PROPERTYID = "propertyId"; // => identity[2]
	public static final String PROP_ALERTID = "alertId"; // => identity[0]

	public static final String PROP_ACKNOWLEDGEDBY = "acknowledgedBy";
	public static final String PROP_ACKNOWLEDGEDMETHOD = "acknowledgedMethod";
	public static final String PROP_ACKNOWLED = "acknowledged";
	public static final String PROP_NOTES = "notes";
	public static final String PROP_RESETTIME = "resetTime";
	public static final String PROP_SEVERITY = "severity";
	public static final String PROP_MESSAGE = "message";
	public static final String PROP_OBJECTNAME = "objectName";
	public static final String PROP_DETAILSURL = "detailsUrl";
	public static final String PROP_USERPROPERTIES = "userProperties";

	public static final String PROP_NOTE = "note";

	/**
	 * The handler treats a new note part starting with this prefix as an acknowledgement note.
	 */
	public static final String NOTEPREFIX_ACKNOWLEDGEDINORION = "Acknowledged:";

	/**
	 * An ack whose acknowledgedMethod equals this value was made by this integration and is
	 * ignored.
	 */
	public static final String ALERTCENTRAL_ACK_METHOD = "Alert Central";

	/**
	 * Cuts at the last " on ", ignoring case, then trims. For example, "Admin ON host" becomes
	 * "Admin", and " bob " becomes "bob". The argument must not be null.
	 */
	public static String decodeOrionAccountId(String accountId) {
		int pos = accountId.toLowerCase().lastIndexOf(" on ");
		if (pos != -1) {
			accountId = accountId.substring(0, pos);
		}
		return accountId.trim();
	}

	public static Map<String, String> preprocessInstanceProperties(Map<String, Object> instanceProperties) {
		// Prepare extracted Orion custom properties map for Alert Central.
		// 1) Extract the custom properties into the same "property map".
		// 2) Convert values to strings (null becomes an empty string).

		Map<String, Object> userProperties = null;
		// A userProperties value that is not a Map stays in the map and is stored as its toString
		// form.
		if (instanceProperties.get(PROP_USERPROPERTIES) instanceof Map) {
			userProperties = (Map<String, Object>) instanceProperties.get(PROP_USERPROPERTIES);
			instanceProperties.remove(PROP_USERPROPERTIES);
		}

		String detailsUrl = getMapValueAsString(instanceProperties, PROP_DETAILSURL);
		if ((detailsUrl != null) && detailsUrl.toLowerCase().contains("netobject=:")) {
			// This is an internal link to Orion so we don't store it.
			instanceProperties.remove(PROP_DETAILSURL);
		}

		HashMap<String, String> result = new HashMap<String, String>();

		for (Map.Entry<String, Object> entry : instanceProperties.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			String valueStr = (value == null) ? "" : value.toString();
			result.put(key, valueStr);
		}

		// Remove the properties which are stored in special alert fields or
		// redundant.
		result.remove(PROP_ACKNOWLEDGEDBY);
		result.remove(PROP_ACKNOWLEDGEDMETHOD);
		result.remove(PROP_ACKNOWLED);
		result.remove(PROP_NOTES);
		result.remove(PROP_RESETTIME);
		result.remove(PROP_SEVERITY);
		result.remove(PROP_MESSAGE);

		// User properties are added last with their first letter upper-cased, for example "site"
		// becomes "Site". They overwrite an instance key with the same capitalised name.
		if (userProperties != null) {
			for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
				String key = firstLetterToUpperCase(entry.getKey());
				Object value = entry.getValue();
				String valueStr = (value == null) ? "" : value.toString();
				result.put(key, valueStr);
			}
		}

		return result;
	}

	private static String firstLetterToUpperCase(String str) {
		if ((str == null) || str.isEmpty()) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * Sizes must match first. After that, every old key must exist in the new map with an equal
	 * value. With equal sizes this also catches added keys: {a=1} against {b=1} fails on the
	 * missing "a". Values are compared null-safely.
	 */
	public static boolean checkIfParameterMapChanged(Map<String, String> oldParams, Map<String, String> newParams) {
		if (oldParams.size() != newParams.size()) {
			return true;
		}

		for (Map.Entry<String, String> entry : oldParams.entrySet()) {
			String key = entry.getKey();
			if (!newParams.containsKey(key)) {
				return true;
			}
			String oldValue = entry.getValue();
			String newValue = newParams.get(key);
			if (oldValue == null) {
				if (newValue != null) {
					return true; // changed
				}
			} else {
				if (!oldValue.equals(newValue)) {
					return true;
				}
			}
		}

		return false;
	}

	// Returns the value's string form, or null if the key has no value.
	public static String getMapValueAsString(Map<String, ? extends Object> map, String key) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	/**
	 * Only an actual Boolean is returned; any other type or a missing key gives null.
	 */
	public static Boolean getMapValueAsBoolean(Map<String, ? extends Object> map, String key) {
		Object value = map.get(key);
		if (!(value instanceof Boolean)) {
			return null;
		}
		return (Boolean) value;
	}

	/**
	 * Both texts are trimmed. For example, last "Disk full" and new "Disk full Checked" give
	 * "Checked". A new text that does not start with the old one is returned whole. Blank or
	 * unchanged notes give null, and notes with no earlier value are returned whole.
	 */
	public static String determineNewPartOfTheOrionNotes(String newOrionNotes, String lastOrionNotes) {
		newOrionNotes = newOrionNotes.trim();
		if (newOrionNotes.isEmpty()) {
			return null;
		}
		if ((lastOrionNotes == null) || lastOrionNotes.isEmpty()) {
			return newOrionNotes; // there was no note before
		}
		lastOrionNotes = lastOrionNotes.trim();
		if (!lastOrionNotes.equals(newOrionNotes)) {
			if (newOrionNotes.startsWith(lastOrionNotes)) {
				String newPart = newOrionNotes.substring(lastOrionNotes.length());
				return newPart.trim();
			} else {
				// the note seems to be replaced in Orion web UI => stored as a new note
				return newOrionNotes;
			}
		}
		return null; // nothing new
	}

	/**
	 * Traces each entry with the class name of its value, which shows how Orion typed each field.
	 */
	public static void debugMap(String prefix, Map map) {
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			logger.trace("      {}[{}] = ({}) {}", prefix, key, (value == null) ? null : value.getClass().getName(),
					value);
		}
	}

	public static void showParameterMapDiff(Logger logger, Map<String, String> oldParams,
			Map<String, String> newParams) {
		// Keys found in both maps are removed from this copy, so whatever is left over was added.
		Map<String, String> tmp = new HashMap<String, String>(newParams);

		for (String key : oldParams.keySet()) {
			if (!newParams.containsKey(key)) {
				logger.trace("   [{}] DELETED", key);
			} else {
				String oldValue = oldParams.get(key);
				String newValue = newParams.get(key);

				boolean changed = false;

				if (oldValue == null) {
					if (newValue != null) {
						changed = true;
					}
				} else {
					if (!oldValue.equals(newValue)) {
						changed = true;
					}
				}
				if (changed) {
					logger.trace("    [{}] CHANGED from '{}' to '{}'", key, oldValue, newValue);
				}
				tmp.remove(key);
			}
		}

		for (String key : tmp.keySet()) {
			logger.trace("    [{}] ADDED '{}'", key, tmp.get(key));
		}
	}

	/**
	 * Advanced alerts are identified by alertDefinitionId and objectId, and basic alerts by
	 * alertId, objectId and propertyId, added in that order. A missing required value throws
	 * IllegalArgumentException before any part is added.
	 */
	public static AlertIdentity checkAndDetermineAlertIdentity(Map<String, ? extends Object> properties,
			boolean advancedAlert) {
		AlertIdentity identity = new AlertIdentity();

		String objectId = OrionUtils.getMapValueAsString(properties, OrionUtils.PROP_OBJECTID);
		if (objectId == null) {
			throw new IllegalArgumentException("objectId is required.");
		}

		if (advancedAlert) {
			String alertDefinitionId = OrionUtils.getMapValueAsString(properties, OrionUtils.PROP_ALERTDEFINITIONID);
			if (alertDefinitionId == null) {
				throw new IllegalArgumentException("alertDefinitionId is required.");
			}
			identity.addPart(OrionUtils.PROP_ALERTDEFINITIONID, alertDefinitionId);
			identity.addPart(OrionUtils.PROP_OBJECTID, objectId);
		} else {
			String alertId = OrionUtils.getMapValueAsString(properties, OrionUtils.PROP_ALERTID);
			if (alertId == null) {
				throw new IllegalArgumentException("alertId is required.");
			}
			String propertyId = OrionUtils.getMapValueAsString(properties, OrionUtils.PROP_PROPERTYID);
			if (propertyId == null) {
				throw new IllegalArgumentException("propertyId is required.");
			}
			identity.addPart(OrionUtils.PROP_ALERTID, alertId);
			identity.addPart(OrionUtils.PROP_OBJECTID, objectId);
			identity.addPart(OrionUtils.PROP_PROPERTYID, propertyId);
		}

		return identity;
	}
}
