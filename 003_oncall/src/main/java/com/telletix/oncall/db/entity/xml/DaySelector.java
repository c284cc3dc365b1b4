/*
 * Day choices for a group schedule config's daySelector: the seven named weekdays plus DAY,
 * WEEKDAY and WEEKENDDAY, converted by exact constant name.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DaySelector")
@XmlEnum
public enum DaySelector {

    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY,
    DAY,
    WEEKDAY,
    WEEKENDDAY;

    public String value() {
        return name();
    }

    public static DaySelector fromValue(String v) {
        return valueOf(v);
    }

}
