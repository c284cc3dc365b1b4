/*
 * Looks up Orion source settings by login name or alert source id, or lists all of them.
 */
package com.telletix.oncall.orion.logic;

import com.telletix.oncall.orion.data.OrionConfig;

import java.util.List;

public interface OrionConfigProvider {
	OrionConfig getOrionConfigByLoginName(String loginName);
	OrionConfig getOrionConfigByAlertSource(long alertSourceId);
	List<OrionConfig> getAllOrionConfigs();
}
