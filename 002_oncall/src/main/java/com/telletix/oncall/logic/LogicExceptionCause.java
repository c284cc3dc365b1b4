package com.telletix.oncall.logic;

/**
 * indicates a cause of a {@link LogicException}
 */
public enum LogicExceptionCause {

	/** entity not found */
	ENTITY_NOT_FOUND,
	/** there is already a record with given loginName, calls stored strParam */
	USER_LOGINNAME_NOT_UNIQUE,
	/** disable actual user issued, calls stored strParam */
	USER_CANNOT_DISABLE_ACTUAL,
	/** delete actual user issued, calls stored strParam */
	USER_CANNOT_DELETE_ACTUAL,
	/** disablement of this user would invalidate last full admin account */
	USER_CANNOT_DISABLE_LAST_ADMIN,
	/** deletion of this user would invalidate last full admin account */
	USER_CANNOT_DELETE_LAST_ADMIN,
	/** user cannot remove the admin role from last admin */
	USER_CANNOT_REMOVE_LAST_ADMIN_ROLE,
	/** the role of the user cannot be updated */
	USER_CANNOT_UPDATE_ROLE,
	/** user doesn't have the necessary access rights to perform the action */
	USER_ACCESS_DENIED,
	/** the user's email address matches address of AlertCentral to which the user wired Email PAS */
	USER_EMAIL_MATCHES_AC_EMAIL_ADDRESS,
	/** user cannot reuse expire password */
	USER_CANNOT_REUSE_EXPIRED_PASSWORD,

	/* alert lifecycle */
	/** alert	Lifecycle error - alert is already acknowledged */
	ALERT_ALREADY_ACKNOWLEDGED,
	/** alert Lifecycle error - alert is alread closed */
	ALERT_ALREADY_CLOSED,
	/** alert Lifecycle error - alert cannot be declined */
	ALERT_CANNOT_DECLINE,
	/** alert Lifecycle error - user disabled or back in office */
	ALERT_USER_DISABLED,
	/** alert Lifecycle error - user not part of group */
	ALERT_USER_NOT_PART_OF_GROUP,
	/** alert lifecycle - dropped by rules */
	ALERT_DROPPED_BY_RULES,

	/* alert source management */
	/** there is already a record with given alert source name issued, calls stored strParam */
	ALERTSRC_NAME_NOT_UNIQUE,

	/* escalation policy management */
	/** cannot delete or modify read-only escalation policy step, user required */
	ESCSTEP_USER_REQUIRED,
	/** cannot delete or modify read-only  escalation policy step, groupSchedule required */
	ESCSTEP_GROUPSCHEDULE_REQUIRED,
	/** escalation policy is assigned directly to a user */
	ESCPOLICY_ASSIGNED_TO_USER_REQUIRED,

	/* group management */
	/** group name is not unique, calls stored strParam */
	GROUP_NAME_NOT_UNIQUE,

	/* group schedule rule management */
	/** rule is in past, calls stored longParam */
	GRPSCHEDRULE_IN_PAST,
	/** occurrence not found for given rule, calls stored longParam */
	GRPSCHEDRULE_OCCURRENCE_NOT_FOUND,
	/** no occurrences acquired for given rule, calls stored longParam */
	GRPSCHEDRULE_NO_OCCURRENCES,

	/** setting is not known, calls stored strParam */
	SETTING_UNKNOWN,

	/*
	ORION_X problems
	*/
	/** the version of the Orion is not supported */
	ORION_UNSUPPORTED_VERSION,
	/** the Orion is not primary */
	ORION_NOT_PRIMARY,
	/** unexpected error occurred during initialization */
	ORION_INIT_FAILED,
	/** Orion instance already exists, issued calls stored longParam */
	ORION_INSTANCE_ALREADY_EXISTS,
	/** the instance URL doesn't represent a valid Orion server */
	ORION_NOT_AN_ORION,
	/** the hostname is invalid */
	ORION_INVALID_HOSTNAME,
	/** the Orion server cannot be contacted */
	ORION_CONNECT_FAILED,
	/** communication with the Orion server failed */
	ORION_COMMUNICATION_ERROR,
	/** the provided credentials work but are not sufficient (not administrator account */
	ORION_NON_ADMIN_CREDENTIALS,
	/** the provided credentials are invalid */
	ORION_INVALID_CREDENTIALS,
	/** the URL is invalid */
	ORION_INVALID_URL,

	/* LDAP */
	/** error during LDAP request control operation */
	LDAP_REQUEST_CONTROL_ERROR,
	/** error during LDAP context operation */
	LDAP_CONTEXT_ERROR,
	/** error during LDAP search operation */
	LDAP_SEARCH_ERROR,
	/** LDAP IO exception occurred */
	LDAP_IO_ERROR,
	/** sync action of the user was blocked due to SID mismatch occured */
	LDAP_SYNC_USER_SID_MISMATCH,
	/** set server port is not number */
	LDAP_PORT_NOT_A_NUMBER,
	/** LDAP integration (not server address) is not configured */
	LDAP_SERVER_NOT_CONFIGURED,
	/** 'no username' error occurred on LDAP authentication */
	LDAP_NO_USERNAME_SPECIFIED,
	/** 'authentication' error occurred on LDAP authentication */
	LDAP_AUTHENTICATION_ERROR,
	/** Some user object doesn't contain is value  */
	LDAP_USER_DATA_ERROR,
	/** LDAP error occured communicating with server */
	LDAP_COMMUNICATIONS_ERROR,


	/* EMAIL VALIDATION */
	/** test message not found on provided server */
	EMAIL_VALIDATION_TEST_MESSAGE_NOT_FOUND,
	/** existing messages found on provided server */
	EMAIL_VALIDATION_EXISTING_MESSAGES_FOUND,
	/** OnCall EMail infrastructure could not connect to the provided server */
	EMAIL_VALIDATION_COULD_NOT_CONNECT,
	/** OnCall EMail infrastructure could not login to the server using given login credentials */
	EMAIL_VALIDATION_COULD_NOT_LOGIN,
	/** test message couldn't be deleted from the server */
	EMAIL_VALIDATION_COULD_DELETE_TEST_MESSAGE,
	/** email message couldn't be send */
	EMAIL_VALIDATION_COULD_NOT_SEND_MESSAGE,
	/** email messages couldn't be read from the server */
	EMAIL_VALIDATION_FAILED_TO_READ_MESSAGES;


}
