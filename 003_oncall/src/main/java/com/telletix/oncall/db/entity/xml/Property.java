/*
 * Binds a name and a text value with JAXB through direct field access. The name goes into an
 * attribute and the value into the text content of the element. Accessors read and write both
 * fields directly, with no checks.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named text value. The name is an attribute and the value is the element text, so a value may
 * span several lines.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property", propOrder = { "value" })
public class Property implements Serializable {

    private static final long serialVersionUID = 1L;
    // XmlValue makes the field the element's whole text content, so the element can have no child
    // elements, and line breaks in the value are kept.
    @XmlValue
    protected String value;
    // Marked required for schema generation. It is enforced on reading only when the unmarshaller
    // validates against a schema.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
