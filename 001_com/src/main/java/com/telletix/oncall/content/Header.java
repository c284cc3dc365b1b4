package com.telletix.oncall.content;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Header complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Header">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="bucket" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Header", propOrder = {
    "bucket",
    "title"
})
public class Header
    implements Serializable
{

    // Output order is bucket then title, fixed by propOrder; a new field must be added there too.
    private static final long serialVersionUID = 1L;
    // Both elements are required only in the schema; after unmarshalling without a schema either
    // may be null, so callers matching on bucket should allow for it.
    @XmlElement(required = true)
    protected String bucket;
    @XmlElement(required = true)
    protected String title;

    /**
     * Gets the value of the bucket property.
     */
    public String getBucket() {
        return bucket;
    }

    /**
     * Sets the value of the bucket property.
     */
    public void setBucket(String value) {
        this.bucket = value;
    }

    /**
     * Gets the value of the title property.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     */
    public void setTitle(String value) {
        this.title = value;
    }

}
