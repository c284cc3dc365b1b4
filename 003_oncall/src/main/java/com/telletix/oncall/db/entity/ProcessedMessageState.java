/*
 * Four states a processed message can be recorded in.
 */
package com.telletix.oncall.db.entity;

public enum ProcessedMessageState {

	RECEIVED,
	PROCESSED,
	DROPPED,
	FAILED

}
