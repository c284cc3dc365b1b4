/*
 * Match modes for the mode attribute of a capture start or stop match. value() and fromValue()
 * convert to and from the exact, case-sensitive constant name.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CaptureStartEndMode")
@XmlEnum
public enum CaptureStartEndMode {

    ANY_WORD,
    EXACT_PHRASE,
    MATCHES_REGEX;

    public String value() {
        return name();
    }

    public static CaptureStartEndMode fromValue(String v) {
        return valueOf(v);
    }

}
