package com.telletix.oncall.logic.system;

/**
 * Entity type can be used for entity change events, system properties, logging, ... .
 * May be used as entity IDs as well (unique within data store).
 *
 */
public enum EntityType {

    
    /** alert source */
    ALERT_SOURCE, 
    /** matching rules */
    ALERTSRC_MATCHING_RULES,
    /** capture message rules */
    ALERTSRC_CAPTURE_MSG_RULE, 
    /** capture object rules */
    ALERTSRC_CAPTURE_OBJ_RULE, 
    /** capture severity rules */
    ALERTSRC_CAPTURE_SEVERITY_RULE, 
    /** routing to group rules */
    ALERTSRC_ROUTE_TO_GROUP_RULES, 
    
    /** current alert */
    ALERT,
    /** alert history */
    ALERT_HISTORY;

}
