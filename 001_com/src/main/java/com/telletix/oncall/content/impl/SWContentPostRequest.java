/*
 * Mutable, package-private data holder for a product name, an instance id, the current
 * product-instance and content versions, a supported language and a UsageStats object. Only the
 * usage stats are set when the object is built. Every string field stays null until its setter is
 * called, and each getter returns the stored reference as it is.
 */
package com.telletix.oncall.content.impl;

import com.telletix.oncall.logic.entities.UsageStats;

class SWContentPostRequest {
	private String productname;
	private String instanceid;

	// current
	private String productinstanceversion;
	private String currentinstancecontentversion;

	private String supportedlanguage;

	private UsageStats usageStats;

	// getters setters
	public String getProductname() {
		return productname;
	}

	/**
	 * The usage stats are assigned through the setter, so this field has a single assignment path.
	 * A null argument is accepted and simply leaves the field null.
	 */
	public SWContentPostRequest(UsageStats usageStats) {
		this.setUsageStats(usageStats);
	}

	public void setProductname(String productname) {
		this.productname = productname;
	}

	public String getInstanceid() {
		return instanceid;
	}

	public String getCurrentinstancecontentversion() {
		return currentinstancecontentversion;
	}

	public void setCurrentinstancecontentversion(
			String currentinstancecontentversion) {
		this.currentinstancecontentversion = currentinstancecontentversion;
	}

	public void setInstanceid(String instanceid) {
		this.instanceid = instanceid;
	}

	public String getProductinstanceversion() {
		return productinstanceversion;
	}

	public void setProductinstanceversion(String productinstanceversion) {
		this.productinstanceversion = productinstanceversion;
	}

	public String getSupportedlanguage() {
		return supportedlanguage;
	}

	public void setSupportedlanguage(String supportedlanguage) {
		this.supportedlanguage = supportedlanguage;
	}

	public UsageStats getUsageStats() {
		return usageStats;
	}

	public void setUsageStats(UsageStats usageStats) {
		this.usageStats = usageStats;
	}
}
