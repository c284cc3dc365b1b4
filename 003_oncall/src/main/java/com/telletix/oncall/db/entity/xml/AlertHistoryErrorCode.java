/*
 * XML enumeration of the codes held in AlertHistoryError's errorCode and subErrorCode. The wire
 * value is the constant name, so renaming a constant stops XML written with the old name from
 * reading back, and fromValue throws IllegalArgumentException for it.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryErrorCode
 */
@XmlType(name = "AlertHistoryErrorCode")
@XmlEnum
public enum AlertHistoryErrorCode {

    NOBODY_ONCALL,
    NO_USER_IN_GROUP,
    USERNOTIFYPREF_EMPTY,
    NO_VALIDATED_USERNOTIFYPREF,
    USERNOTIFYPREF_NOT_VALIDATED,
    USER_DELETED,
    USER_DISABLED,
    GRPSCHEDULE_DELETED,
    UNHANDLEDALERT_ASSIGN_FAILED,
    UNHANDLEDALERT_ASSIGN_NOTIFY_FAILED,
    UNHANDLEDALERT_NOTIFY_FAILED,
    ALERTASSIGNED_NOTIFY_FAILED;
    
    public String value() {
        return name();
    }

    public static AlertHistoryErrorCode fromValue(String v) {
        return valueOf(v);
    }

}
