/*
 * Escalation step actions: notify one user, all, or from calendar.
 */
package com.telletix.oncall.db.entity;

public enum EscalationStepAction {
	NOTIFY_USER, NOTIFY_ALL, NOTIFY_FROM_CALENDAR;
}
