package com.telletix.oncall.logic.system;

/**
 * Type of event for entity changes.
 *
 */
public enum EntityChangeEvent {

    /** event posted when an entity has been created */
    CREATE,
    /** event posted when an entity has been updated */
    UPDATE,
    /** event posted when an entity is about to be deleted */
    DELETE,

    /** event posted when an Orion instance has been added */
    ALERTSRC_ORION_ADDED, 
    
    /** event posted when an Orion instance has been deleted */
    ALERTSRC_ORION_DELETED;
}
