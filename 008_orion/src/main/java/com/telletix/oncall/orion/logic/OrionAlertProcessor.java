/*
 * Entry point for handling one Orion alert indication: the source's config, the action and two
 * property maps.
 */
package com.telletix.oncall.orion.logic;

import com.telletix.oncall.orion.data.AlertIndicationType;
import com.telletix.oncall.orion.data.OrionConfig;

import java.util.Map;

public interface OrionAlertProcessor {
	void processIndication(OrionConfig config, AlertIndicationType action, Map<String, Object> properties, Map<String, Object> instanceProperties);
}
