/*
 * Kinds of sync event, stored by name in OrionSyncEvent's type column.
 */
package com.telletix.oncall.db.entity;

public enum OrionSyncEventType {

    ALERT_ADDNOTE,
    ALERT_ACKNOWLEDGE

}
