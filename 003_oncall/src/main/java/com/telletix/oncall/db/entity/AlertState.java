/*
 * States an alert can take: triggered, notified, acknowledged, closed.
 */
package com.telletix.oncall.db.entity;

public enum AlertState {
	TRIGGERED, NOTIFIED, ACKNOWLEDGED, CLOSED;
}
