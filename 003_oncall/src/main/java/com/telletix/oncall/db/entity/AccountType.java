package com.telletix.oncall.db.entity;

/**
 * Every user has exactly one of these two authentication modes.
 */
public enum AccountType {
	
	/** Oncall credentials authentication
	 */
	LOCAL,
	/** Active Directory credentials authentication
	 */
	AD
}
