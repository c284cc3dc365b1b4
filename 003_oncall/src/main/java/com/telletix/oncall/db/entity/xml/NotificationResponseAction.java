/*
 * Actions carried in the XML for a notification response. fromValue needs the exact constant name,
 * or Enum.valueOf throws IllegalArgumentException.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NotificationResponseAction")
@XmlEnum
public enum NotificationResponseAction {

    ACKNOWLEDGE,
    DECLINE,
    REASSIGN,
    CLOSE,
    NOTE,
    VALIDATE,
    LISTUSERS;

    public String value() {
        return name();
    }

    public static NotificationResponseAction fromValue(String v) {
        return valueOf(v);
    }

}
