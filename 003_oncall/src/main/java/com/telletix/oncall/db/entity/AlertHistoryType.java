package com.telletix.oncall.db.entity;

/**
 *  Entries in alert history may have different types depending on its source.
 */
public enum AlertHistoryType {
	/**
	 * Stored by name in AlertHistory.type, so renaming a constant breaks rows already stored.
	 */
	TRIGGERED,
	UPDATED,
	CLOSED,
	ACKNOWLEDGED,
	REASSIGNED,
	USER_NOTIFIED,
	USER_NOTIFY_FAILED,
	USER_RESPONSE,
	USER_RESPONSE_ACKNOWLEDGED,
	USER_RESPONSE_DECLINED,
	USER_RESPONSE_REASSIGNED,
	NOTE,
	DECLINED,
	ESCALATING_TIMEOUT,
	ESCALATING,
	ERROR, ASSIGNED
}
