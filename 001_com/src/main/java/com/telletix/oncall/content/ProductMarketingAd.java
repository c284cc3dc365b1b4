package com.telletix.oncall.content;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProductMarketingAd complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ProductMarketingAd">
 *   &lt;complexContent>
 *     &lt;extension base="{www.telletix.com/entities/1.0}Content">
 *       &lt;sequence>
 *         &lt;element name="link" type="{www.telletix.com/entities/1.0}Link" minOccurs="0"/>
 *         &lt;element name="icon" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/>
 *         &lt;element name="commentText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductMarketingAd", propOrder = {
    "link",
    "icon",
    "commentText"
})
public class ProductMarketingAd
    extends Content
    implements Serializable
{

    // All three elements are optional, so any getter may return null; inherited bucket and
    // category come first in the XML.
    private static final long serialVersionUID = 1L;
    // A nested Link element; its own url is required only by the schema.
    protected Link link;
    // A single icon URI here, unlike the list of icons in FeaturedResource; it is kept as a
    // string, and anyURI only shapes the schema.
    @XmlSchemaType(name = "anyURI")
    protected String icon;
    protected String commentText;

    /**
     * Gets the value of the link property.
     */
    public Link getLink() {
        return link;
    }

    /**
     * Sets the value of the link property.
     */
    public void setLink(Link value) {
        this.link = value;
    }

    /**
     * Gets the value of the icon property.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Sets the value of the icon property.
     */
    public void setIcon(String value) {
        this.icon = value;
    }

    /**
     * Gets the value of the commentText property.
     */
    public String getCommentText() {
        return commentText;
    }

    /**
     * Sets the value of the commentText property.
     */
    public void setCommentText(String value) {
        this.commentText = value;
    }

}
