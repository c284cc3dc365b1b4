/*
 * XML enumeration whose constant names are the wire values: value() returns name() and fromValue()
 * calls valueOf(). An unknown or differently cased string therefore throws
 * IllegalArgumentException.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryAssignmentType.
 */
@XmlType(name = "AlertHistoryAssignmentType")
@XmlEnum
public enum AlertHistoryAssignmentType {

    ACKNOWLEDGED,
    USERRESPONSE_ACKNOWLEDGED,
    REASSIGNED,
    USERRESPONSE_REASSIGNED,
    ALERT_UNHANDLED,
    MANUAL_TRIGGER;
    
    public String value() {
        return name();
    }

    public static AlertHistoryAssignmentType fromValue(String v) {
        return valueOf(v);
    }

}
