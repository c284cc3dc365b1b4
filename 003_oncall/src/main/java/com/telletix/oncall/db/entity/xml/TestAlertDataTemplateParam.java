/*
 * Binds a template parameter that has only a name, held in a required XML attribute and reached
 * through direct field access. The element has no content.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A named parameter of a template. The sample values that fill it are the variableValues entry
 * of the same name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestAlertDataTemplateParam")
public class TestAlertDataTemplateParam implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The name is the only data carried, written as the name attribute.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;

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
