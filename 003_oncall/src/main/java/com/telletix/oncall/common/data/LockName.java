package com.telletix.oncall.common.data;

/**
 * lock names for locks persistence
 */
public enum LockName {
	/**
	 * Rows are inserted only when the locks table is first created, so constants added later get
	 * no row.
	 */
	ALERT_SOURCE_EDIT
}
