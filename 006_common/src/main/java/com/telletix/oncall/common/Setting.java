/*
 * Enumerates configurable settings, each with its external key, a value type and a default kept as
 * text. The constructors register every constant in a static name map, so fromName can turn a
 * stored key back into a constant. getMailPropName maps mail settings onto mail session property
 * names, and allOutgoingMailSettings lists the subset used to configure outgoing mail.
 */
package com.telletix.oncall.common;

import java.util.HashMap;

public enum Setting {
	
	TEST("testName", ValueType.STRING, "testValue"),
	MAIL_DEBUG("mail.debug", ValueType.BOOLEAN, "false"),
	MAIL_EMAIL_ADDRESS("mail.email.address", ValueType.STRING, ""),
	MAIL_INCOMING_POLL("mail.incoming.poll", ValueType.BOOLEAN, "false"),
	MAIL_INCOMING_USER("mail.incoming.user", ValueType.STRING, ""),
	MAIL_INCOMING_PWD("mail.incoming.pwd", ValueType.STRING, ""),
	MAIL_INCOMING_HOST("mail.incoming.host", ValueType.STRING, ""),
	MAIL_INCOMING_PROTOCOL("mail.incoming.protocol", ValueType.STRING, "pop3"),
	MAIL_INCOMING_SECURE("mail.incoming.secure", ValueType.BOOLEAN, "false"),
	MAIL_INCOMING_PORT("mail.incoming.port", ValueType.NUMBER, "110"),
	MAIL_OUTGOING_CREDENTIALS("mail.outgoing.credentials", ValueType.BOOLEAN, "false"),
	MAIL_OUTGOING_USER("mail.outgoing.user", ValueType.STRING, ""),
	MAIL_OUTGOING_PWD("mail.outgoing.pwd", ValueType.STRING, ""),
	MAIL_OUTGOING_HOST("mail.outgoing.host", ValueType.STRING, ""),
	MAIL_OUTGOING_PROTOCOL("mail.outgoing.protocol", ValueType.STRING, "smtp"),
	MAIL_OUTGOING_PORT("mail.outgoing.port", ValueType.NUMBER, "25"),
	MAIL_OUTGOING_SECURE("mail.outgoing.secure", ValueType.BOOLEAN, "false"),
	AD_SERVER_SECURE("ad.server.secure", ValueType.BOOLEAN, "false"),
	AD_SERVER("ad.server", ValueType.STRING, ""),
	AD_SERVER_PORT("ad.server.port", ValueType.STRING, "389"),
	AD_DOMAIN("ad.domain", ValueType.STRING, ""),
	ORION_SWIS_CONN_TIMEOUT("orion.swis.connectionTimeout", ValueType.NUMBER, "60000"),
    ORION_SWIS_READ_TIMEOUT("orion.swis.readTimeout", ValueType.NUMBER, "120000"),
    ORION_SYNC_MAX_ATTEMPTS("orion.sync.maxAttempts", ValueType.NUMBER, "5"),
    ORION_SYNC_RETRY_WAIT("orion.sync.retryWait", ValueType.NUMBER, "5000"),
    ORION_SYNC_DBFAILURE_WAIT("orion.sync.failureWait", ValueType.NUMBER, "5000"),
	GLOBAL_PASSWORD_EXPIRES("global.password.expires", ValueType.BOOLEAN, "false"),
    GLOBAL_PASSWORD_EXPIRE_DAYS("global.password.expire.days", ValueType.NUMBER, "90"),    
    GLOBAL_ACCOUNT_LOCKOUT("global.account.lockout", ValueType.BOOLEAN, "false"),
	GLOBAL_ACCOUNT_LOCKOUT_FAILED_ATTEMPTS("global.account.lockout.failed.attempts", ValueType.NUMBER, "3"),
    GLOBAL_SELF_URL("global.selfUrl", ValueType.STRING, ""),
    GLOBAL_DB_EXPIRE_DAYS_ENABLED("global.db.expire.days.enabled", ValueType.BOOLEAN, "false"),
    GLOBAL_DB_EXPIRE_DAYS("global.db.expire.days", ValueType.NUMBER, "14"),
    GLOBAL_DB_EXPIRE_SIZE_ENABLED("global.db.expire.size.enabled", ValueType.BOOLEAN, "true"),
    GLOBAL_DB_EXPIRE_SIZE("global.db.expire.size", ValueType.NUMBER, "30"),
    GLOBAL_DB_EXPIRE_RESERVE_PCT("global.db.expire.reserve_pct", ValueType.NUMBER, "10"),
    LICENSE_START_DATE("license.start.date", ValueType.NUMBER, ""),
    LICENSE_DAYS_LEFT("license.days.left", ValueType.NUMBER, ""),
    LICENSE_EXPIRE_CODE("license.expire.code", ValueType.STRING, ""),
    HELP_BASE_URL("help.base.url", ValueType.STRING, "http://docs.vendor.example/documentation/wwh/"),
	CONTENT_SERVER_URL("content.server.url", ValueType.STRING, "https://content.vendor.example/api/products"),
    PRODUCT_GUID("appliance.uuid", ValueType.STRING, ""),
    PRODUCT_NAME("appliance.name", ValueType.STRING, "Alert Central"),
    PRODUCT_VERSION("appliance.version", ValueType.STRING, "1.0.0.0"),
    PRODUCT_ADCONTENT_VERSION("appliance.content.version", ValueType.STRING, ""),
    PRODUCT_LANGUAGE("appliance.language", ValueType.STRING, "en");
    
	
	/**
	 * Tells how the string value is to be read; values and defaults are always strings, so parsing
	 * is left to callers. Some NUMBER settings default to an empty string, so an unset value has
	 * to be handled before parsing.
	 */
	public enum ValueType{
		BOOLEAN, NUMBER, STRING
	}
	
	/**
	 * Enum constants are built before the class's other static initializers run. The map is
	 * therefore created lazily in addName: with an initializer here, it would still be null while
	 * the constants register, and it would then be replaced by an empty map.
	 */
	private static HashMap<String,Setting> nameMap;
	
	public final String name;
	public final ValueType valueType;
	public final String defaultValue;
	
	Setting(String name, ValueType valueType, String defaultValue){
		this.name = name;
		this.valueType = valueType;
		this.defaultValue = defaultValue;
		addName();
	}
	
	
	private void addName(){
		if (nameMap == null)
			nameMap = new HashMap<>();
		// A duplicate name would replace the earlier constant, so fromName would return the later
		// one.
		nameMap.put(name,this);
	}
	
	/**
	 * Returns null for an unknown key. The lookup is exact and case-sensitive: mail.debug gives
	 * MAIL_DEBUG, but Mail.Debug gives null.
	 */
	public static Setting fromName(String name){
		return nameMap.get(name);
	}
	
	public String getMailPropName(){
		// Incoming and outgoing variants of user, host and password share one key, so a single
		// Properties object should hold the settings of only one direction. MAIL_OUTGOING_SECURE
		// maps to mail.smtp.auth. Unlisted settings, such as MAIL_INCOMING_PORT and
		// MAIL_INCOMING_SECURE, return null, so callers must skip them.
		switch (this) {
			case MAIL_INCOMING_USER:
			case MAIL_OUTGOING_USER:
				return "mail.user";
			case MAIL_INCOMING_HOST:
			case MAIL_OUTGOING_HOST:
				return "mail.host";
			case MAIL_INCOMING_PROTOCOL:
				return "mail.store.protocol";
			case MAIL_OUTGOING_PROTOCOL:
				return "mail.transport.protocol";
			case MAIL_OUTGOING_PORT:
				return "mail.smtp.port";
			case MAIL_OUTGOING_SECURE:
				return "mail.smtp.auth";
			case MAIL_INCOMING_PWD:
			case MAIL_OUTGOING_PWD:
				return "mail.user.pwd";
			case MAIL_DEBUG:
				return "mail.debug";
		}
		return null;
	}
	
	/**
	 * Builds a new array on each call, so callers may change it. Every entry has a non-null
	 * getMailPropName, and MAIL_OUTGOING_CREDENTIALS is not included.
	 */
	public static Setting[] allOutgoingMailSettings(){
		return new Setting[]{
			MAIL_OUTGOING_USER,
			MAIL_OUTGOING_PWD,
			MAIL_OUTGOING_HOST,
			MAIL_OUTGOING_PROTOCOL,
			MAIL_OUTGOING_PORT,
			MAIL_OUTGOING_SECURE,
			MAIL_DEBUG
		};
	}
	
}
