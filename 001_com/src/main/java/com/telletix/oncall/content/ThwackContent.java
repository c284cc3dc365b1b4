package com.telletix.oncall.content;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ThwackContent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ThwackContent">
 *   &lt;complexContent>
 *     &lt;extension base="{www.telletix.com/entities/1.0}Content">
 *       &lt;sequence>
 *         &lt;element name="postRssFeed" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="postCount" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="blogLink" type="{www.telletix.com/entities/1.0}Link" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThwackContent", propOrder = {
    "postRssFeed",
    "postCount",
    "blogLink"
})
public class ThwackContent
    extends Content
    implements Serializable
{

    // Inherited bucket and category are written first, then postRssFeed, postCount and blogLink.
    private static final long serialVersionUID = 1L;
    // Required only in the schema; without schema validation a missing feed reads as null.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String postRssFeed;
    // Integer, not int, so a missing postCount reads as null rather than 0; unboxing it into an
    // int then throws NullPointerException.
    protected Integer postCount;
    // Optional nested Link, null when absent.
    protected Link blogLink;

    /**
     * Gets the value of the postRssFeed property.
     */
    public String getPostRssFeed() {
        return postRssFeed;
    }

    /**
     * Sets the value of the postRssFeed property.
     */
    public void setPostRssFeed(String value) {
        this.postRssFeed = value;
    }

    /**
     * Gets the value of the postCount property.
     */
    public Integer getPostCount() {
        return postCount;
    }

    /**
     * Sets the value of the postCount property.
     */
    public void setPostCount(Integer value) {
        this.postCount = value;
    }

    /**
     * Gets the value of the blogLink property.
     */
    public Link getBlogLink() {
        return blogLink;
    }

    /**
     * Sets the value of the blogLink property.
     */
    public void setBlogLink(Link value) {
        this.blogLink = value;
    }

}
