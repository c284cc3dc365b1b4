/*
 * XML enumeration of escalation reasons. value() and fromValue() map directly to name() and
 * valueOf(), so the XML text must match a constant exactly, case included.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryEscalationReason.
 */
@XmlType(name = "AlertHistoryEscalationReason")
@XmlEnum
public enum AlertHistoryEscalationReason {

    NO_RESPONSE_IN_TIME,
    NO_USER_TO_WAIT_FOR,
    NO_USER_TO_NOTIFY;
    
    public String value() {
        return name();
    }

    public static AlertHistoryEscalationReason fromValue(String v) {
        return valueOf(v);
    }

}
