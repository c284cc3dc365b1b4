/*
 * Stop modes for a capture rule's stopMode attribute. The XML text is the constant name itself.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CaptureRuleStopMode")
@XmlEnum
public enum CaptureRuleStopMode {

    END,
    END_OF_LINE,
    AT_MATCH;

    public String value() {
        return name();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for text that matches no constant.
     */
    public static CaptureRuleStopMode fromValue(String v) {
        return valueOf(v);
    }

}
