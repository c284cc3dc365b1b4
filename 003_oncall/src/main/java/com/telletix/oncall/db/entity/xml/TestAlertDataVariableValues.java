/*
 * Binds a named list of sample strings with JAXB field access. Each string becomes its own value
 * element, and the name is an attribute. There is no setter for the list, so callers fill it
 * through getValues.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The sample values of one template variable, each written as a value element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestAlertDataVariableValues", propOrder = { "values" })
public class TestAlertDataVariableValues implements Serializable {

    private static final long serialVersionUID = 1L;
    // Without a wrapper element, every entry is written directly as a value element, repeated once
    // for each string and kept in list order.
    @XmlElement(name = "value")
    protected List<String> values;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the values property.
     *
     * <p> This accessor method returns a reference to the live list, not a snapshot.
     *
     * <p> Objects of the following type(s) are allowed in the list {@link String }
     *
     */
    public List<String> getValues() {
        // Replaces a null list, for example after reading an element with no value children, with
        // an empty one, so callers can add to the result at once.
        if (values == null) {
            values = new ArrayList<String>();
        }
        return this.values;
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
        // Sets the name attribute. A null name is stored as given.
        this.name = value;
    }

}
