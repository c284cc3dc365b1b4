package com.telletix.oncall.content;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CoolStuff complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CoolStuff">
 *   &lt;complexContent>
 *     &lt;extension base="{www.telletix.com/entities/1.0}Content">
 *       &lt;sequence>
 *         &lt;element name="image" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="url" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoolStuff", propOrder = {
    "image",
    "url"
})
public class CoolStuff
    extends Content
    implements Serializable
{
    // Inherited bucket and category are written first, then image and url in propOrder order; both
    // are required only in the schema, so either may still be null after reading.
    private static final long serialVersionUID = 1L;
    // Element names come from the field names, so renaming a field changes the XML and must be
    // matched in propOrder.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String image;
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String url;

    /**
     * Gets the value of the image property.
     */
    public String getImage() {
        return image;
    }

    /**
     * Sets the value of the image property.
     */
    public void setImage(String value) {
        this.image = value;
    }

    /**
     * Gets the value of the url property.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     */
    public void setUrl(String value) {
        this.url = value;
    }

}
