package com.telletix.oncall.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3._2001.xmlschema.Adapter1;

/**
 * <p>Java class for Content complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Content">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="bucket" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="category" type="{www.telletix.com/entities/1.0}Category" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute ref="{www.telletix.com/entities/1.0}lastupdate use="required""/>
 *       &lt;attribute ref="{www.telletix.com/entities/1.0}customContentUrl"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Content", propOrder = {
    "bucket",
    "category"
})
@XmlSeeAlso({
        // Listing the subclasses lets a context built from Content also know them, so an instance
        // of one can be written with its xsi:type and read back as that subclass.
        ProductMarketingAd.class,
        FeaturedResource.class,
        ThwackContent.class,
        CoolStuff.class
})
public class Content implements Serializable {
    private static final long serialVersionUID = 1L;
    // required only shapes the schema; unmarshalling does not reject a missing bucket unless a
    // schema is set, so getBucket can return null.
    @XmlElement(required = true)
    protected String bucket;
    protected List<Category> category;
    // Adapter1 converts between this attribute's text and the Date held here; as with bucket,
    // required does not stop a missing attribute from reading as null.
    @XmlAttribute(name = "lastupdate", namespace = "www.telletix.com/entities/1.0", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "dateTime")
    protected Date lastupdate;
    @XmlAttribute(name = "customContentUrl", namespace = "www.telletix.com/entities/1.0")
    @XmlSchemaType(name = "anyURI")
    protected String customContentUrl;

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
     * Gets the value of the category property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the category property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getCategory().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Category }
     *
     * @return live list
     */
    public List<Category> getCategory() {
        // Never returns null: the list is created on first call, so a document with no category
        // elements and an empty list look the same to callers.
        if (category == null) {
            category = new ArrayList<Category>();
        }
        return this.category;
    }

    /**
     * Gets the value of the lastupdate property.
     */
    public Date getLastupdate() {
        // The stored Date is returned as is, so changing it changes this object.
        return lastupdate;
    }

    /**
     * Sets the value of the lastupdate property.
     */
    public void setLastupdate(Date value) {
        this.lastupdate = value;
    }

    /**
     * Gets the value of the customContentUrl property.
     */
    public String getCustomContentUrl() {
        return customContentUrl;
    }

    /**
     * Sets the value of the customContentUrl property.
     */
    public void setCustomContentUrl(String value) {
        this.customContentUrl = value;
    }

}
