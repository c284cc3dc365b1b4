/*
 * Actions an Orion alert indication can carry; each one is dispatched to its own handler.
 */
package com.telletix.oncall.orion.data;

public enum AlertIndicationType {
    TRIGGERED,
    UPDATED,
    RESET
}
