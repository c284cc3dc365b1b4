/*
 * Lists the three contact channels, bound to XML by their constant names.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p> Java class for UserContactType.
 *
 */
@XmlType(name = "UserContactType")
@XmlEnum
public enum UserContactType {

    EMAIL, PHONE, SMS;

    public String value() {
        return name();
    }

    /**
     * The lookup is exact and case-sensitive, so "email" throws IllegalArgumentException.
     */
    public static UserContactType fromValue(String v) {
        return valueOf(v);
    }

}
