/*
 * Names the three intervals for the scheduled report email. JAXB binds each constant by its exact
 * name, so any other spelling in the XML does not map to a constant.
 */
package com.telletix.oncall.content;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScheduledInterval simple type, the interval of the scheduled report email.
 * 
 * <pre>
 * &lt;simpleType name="ScheduledInterval">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="DAILY"/>
 *     &lt;enumeration value="WEEKLY"/>
 *     &lt;enumeration value="MONTHLY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ScheduledInterval")
@XmlEnum
public enum ScheduledInterval {

    DAILY,
    WEEKLY,
    MONTHLY;

}
