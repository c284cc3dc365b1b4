/*
 * Lists the four kinds of content an item can be filed under. With no @XmlEnumValue given, JAXB
 * reads and writes each constant by its exact name, so the XML text must match the constant
 * exactly, case included, to bind.
 */
package com.telletix.oncall.content;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Category simple type, an enumeration of the content kinds a Content item may
 * be listed under. The ObjectFactory has no create method for it, as for every simple type.
 * 
 * <pre>
 * &lt;simpleType name="Category">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PRODUCT_AD"/>
 *     &lt;enumeration value="FEATURED"/>
 *     &lt;enumeration value="COMMUNITY"/>
 *     &lt;enumeration value="COOL_STUFF"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Category")
@XmlEnum
public enum Category {

    PRODUCT_AD,
    FEATURED,
    COMMUNITY,
    COOL_STUFF;

}
