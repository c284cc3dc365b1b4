package com.telletix.oncall.content;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for Bucket complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Bucket">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute ref="{www.telletix.com/entities/1.0}distribution"/>
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bucket", propOrder = {
    "value"
})
public class Bucket implements Serializable {
    private static final long serialVersionUID = 1L;
    // @XmlValue maps value to the element's own text, so JAXB allows only attributes beside it;
    // adding an element field to this class makes building the context fail.
    @XmlValue
    protected String value;
    // The namespace is given here because attributes are unqualified by default; without it the
    // attribute would be read and written with no namespace.
    @XmlAttribute(name = "distribution", namespace = "www.telletix.com/entities/1.0")
    protected String distribution;

    /**
     * Gets the value of the value property.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the distribution property.
     */
    public String getDistribution() {
        return distribution;
    }

    /**
     * Sets the value of the distribution property.
     */
    public void setDistribution(String value) {
        this.distribution = value;
    }

}
