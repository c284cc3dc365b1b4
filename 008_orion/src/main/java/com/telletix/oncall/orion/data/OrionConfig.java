/*
 * Holds the connection and identity settings for one Orion alert source. The settings come either
 * from a bare URL and credentials or from an AlertSource joined with its OrionAlertSource record.
 * Callers only read them through getters. Equality and hashing depend only on the alert source id,
 * so two configs for the same source count as equal even when their credentials or URL differ.
 */
package com.telletix.oncall.orion.data;

import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.OrionAlertSource;

/**
 * This object is intentionally immutable and thread-safe.
 */
public class OrionConfig {

	private final long alertSourceId;
	private final String name;
	private final String description;
	private final boolean enabled;
	private final String subscriptionId;
	private final String loginName;
	private final String password;
	private final String url;
	private final String fullSubscriptionId;

	/**
	 * Builds a config from connection details alone, using fixed values: id 0, name and both
	 * subscription ids "-", enabled true, no description. Because equality uses only the id, every
	 * config built this way equals every other one.
	 */
	public OrionConfig(String url, String loginName, String password) {
		this.alertSourceId = 0;
		this.name = "-";
		this.description = null;
		this.enabled = true;
		this.url = url;
		this.loginName = loginName;
		this.password = password;
		this.subscriptionId = "-";
		this.fullSubscriptionId = "-";
	}

    /**
     * Merges the generic source fields (id, name, description, enabled, URL) with the
     * Orion-specific login and subscription ids.
     */
    public OrionConfig(final AlertSource alertSource, final OrionAlertSource orionSrc) {
        this.alertSourceId = alertSource.getId();
        this.name = alertSource.getName();
        this.description = alertSource.getDescription();
        this.enabled = alertSource.isEnabled();
        this.url = alertSource.getUrl();
        this.loginName = orionSrc.getUserName();
        this.password = orionSrc.getPassword();
        this.subscriptionId = orionSrc.getSubsriptionId();
		this.fullSubscriptionId = orionSrc.getFullSubsriptionId();
    }

	public long getAlertSourceId() {
		return alertSourceId;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getFullSubscriptionId() {
		return fullSubscriptionId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		// Leaves out the password, description and full subscription id.
		return "OrionConfig[alertSourceId=" + alertSourceId + ", name=" + name + ", url=" + url + ", subscriptionId=" +
				subscriptionId + ", loginName=" + loginName + "]";
	}

	@Override
	public int hashCode() {
		// Folds the upper 32 bits of the id into the lower 32 bits, the same way Long.hashCode
		// does, so id 5 hashes to 5.
		return (int)(alertSourceId ^ (alertSourceId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof OrionConfig)) {
			return false;
		}
		OrionConfig other = (OrionConfig)obj;
		// Only the id is compared, which keeps equals consistent with hashCode.
		if (alertSourceId != other.alertSourceId) {
			return false;
		}
		return true;
	}
	
	
}
