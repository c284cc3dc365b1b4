package com.telletix.oncall.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FeaturedResource complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FeaturedResource">
 *   &lt;complexContent>
 *     &lt;extension base="{www.telletix.com/entities/1.0}Content">
 *       &lt;sequence>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="icon" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="blurb" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FeaturedResource", propOrder = {
    "title",
    "icon",
    "blurb"
})
public class FeaturedResource
    extends Content
    implements Serializable
{
    // Inherited Content fields come first in the XML, then title, icon and blurb. Renaming a field
    // renames its element and must be matched in propOrder, or building the context fails.
    private static final long serialVersionUID = 1L;
	// Optional element: title is null when absent.
	protected String title;
    // The anyURI type applies to each string in the list; each entry is written as its own icon
    // element with no wrapper.
    @XmlSchemaType(name = "anyURI")
    protected List<String> icon;
	protected List<String> blurb;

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

    /**
     * Gets the value of the icon property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the icon property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getIcon().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     * @return live list
     */
    public List<String> getIcon() {
        // Never returns null; the list is created on first call and edits go straight into this
        // object.
        if (icon == null) {
            icon = new ArrayList<String>();
        }
        return this.icon;
    }

    /**
     * Gets the value of the blurb property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the blurb property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getBlurb().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     * @return live list
     */
    public List<String> getBlurb() {
        // Same lazy creation as getIcon; icon and blurb are separate lists whose lengths need not
        // match.
        if (blurb == null) {
            blurb = new ArrayList<String>();
        }
        return this.blurb;
    }

}
