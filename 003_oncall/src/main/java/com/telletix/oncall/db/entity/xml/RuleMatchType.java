/*
 * Lists the text comparisons a rule can apply, each with a NOT_ negated form, bound to XML by
 * constant name.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RuleMatchType")
@XmlEnum
public enum RuleMatchType {

    EQUALS,
    CONTAINS,
    STARTSWITH,
    ENDSWITH,
    MATCHES_REGEX,
    NOT_EQUALS,
    NOT_CONTAINS,
    NOT_STARTSWITH,
    NOT_ENDSWITH,
    NOT_MATCHES_REGEX;

    public String value() {
        return name();
    }

    /**
     * The lookup is case-sensitive: "equals" throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static RuleMatchType fromValue(String v) {
        return valueOf(v);
    }

}
