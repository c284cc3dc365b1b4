/*
 * XML enumeration of alert origins, used by AlertData and AlertHistoryDataWithSourceData.
 * fromValue throws on any string that is not exactly a constant name.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistorySourceType.
 */
@XmlType(name = "AlertHistorySourceType")
@XmlEnum
public enum AlertHistorySourceType {

    WEB,
    MOBILE_APP,
    SERVICE_EMAIL,
    SERVICE_WS,
    SERVICE_ORION,
    UNKNOWN;

    public String value() {
        return name();
    }

    public static AlertHistorySourceType fromValue(String v) {
        return valueOf(v);
    }

}
