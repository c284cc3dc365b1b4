/*
 * Days of the week, written to XML as their constant names.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "WeekDay")
@XmlEnum
public enum WeekDay {

    /**
     * Declaration order gives MONDAY ordinal 0 and SUNDAY ordinal 6.
     */
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    public String value() {
        return name();
    }

    public static WeekDay fromValue(String v) {
        return valueOf(v);
    }

}
