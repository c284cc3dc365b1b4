/*
 * Names the parts of a message a rule can test, read from and written to XML by exact constant
 * name.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RuleMessagePart")
@XmlEnum
public enum RuleMessagePart {

    FROM,
    TO,
    SUBJECT,
    BODY,
    SEVERITY,
    MESSAGE,
    OBJECT,
    PROPERTY;

    public String value() {
        return name();
    }

    /**
     * Unknown or lower-case text makes valueOf throw.
     */
    public static RuleMessagePart fromValue(String v) {
        return valueOf(v);
    }

}
