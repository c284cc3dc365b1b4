package com.telletix.oncall.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="minVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="maxVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="includedBucket" type="{www.telletix.com/entities/1.0}Bucket" maxOccurs="unbounded"/>
 *         &lt;element name="emailSchedule" type="{www.telletix.com/entities/1.0}ScheduledInterval" minOccurs="0"/>
 *         &lt;element name="includedReport" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="productAdHeader" type="{www.telletix.com/entities/1.0}Header" maxOccurs="unbounded"/>
 *         &lt;element name="productAd" type="{www.telletix.com/entities/1.0}ProductMarketingAd" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="featuredHeader" type="{www.telletix.com/entities/1.0}Header" maxOccurs="unbounded"/>
 *         &lt;element name="featuredResources" type="{www.telletix.com/entities/1.0}FeaturedResource" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="thwackContent" type="{www.telletix.com/entities/1.0}ThwackContent" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="coolStuffHeader" type="{www.telletix.com/entities/1.0}Header" maxOccurs="unbounded"/>
 *         &lt;element name="coolStuff" type="{www.telletix.com/entities/1.0}CoolStuff" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version",
    "minVersion",
    "maxVersion",
    "includedBucket",
    "emailSchedule",
    "includedReport",
    "productAdHeader",
    "productAd",
    "featuredHeader",
    "featuredResources",
    "thwackContent",
    "coolStuffHeader",
    "coolStuff"
})
@XmlRootElement(name = "oncallContent")
public class OncallContent
    implements Serializable
{

    // The only root element in this package, named oncallContent, so a document is read straight
    // into this type. Its type is anonymous and has no schema name other types can refer to.
    private static final long serialVersionUID = 1L;
    // Element names come from field names and are qualified by the package namespace; renaming a
    // field renames the element and must be matched in propOrder, which also fixes output order.
    @XmlElement(required = true)
    protected String version;
    // minVersion and maxVersion are plain strings; nothing in this class parses or compares them,
    // so any ordering rule lies with the caller.
    @XmlElement(required = true)
    protected String minVersion;
    @XmlElement(required = true)
    protected String maxVersion;
    // required marks one or more includedBucket elements in the schema; unmarshalling without a
    // schema accepts none, leaving the list empty.
    @XmlElement(required = true)
    protected List<Bucket> includedBucket;
    // Optional: null when no emailSchedule element is present.
    protected ScheduledInterval emailSchedule;
    // Optional and repeatable; absence reads as an empty list through the getter.
    protected List<String> includedReport;
    // Each Header carries its own bucket and title; there is no wrapper element, so each entry is
    // a separate productAdHeader element.
    @XmlElement(required = true)
    protected List<Header> productAdHeader;
    // productAd, featuredResources and thwackContent are optional and may be empty; every item
    // inherits bucket and category from Content.
    protected List<ProductMarketingAd> productAd;
    @XmlElement(required = true)
    protected List<Header> featuredHeader;
    // The element name is the plural field name, repeated once per item.
    protected List<FeaturedResource> featuredResources;
    protected List<ThwackContent> thwackContent;
    @XmlElement(required = true)
    protected List<Header> coolStuffHeader;
    // coolStuff is required and repeatable like the header lists, unlike the other content lists.
    @XmlElement(required = true)
    protected List<CoolStuff> coolStuff;

    /**
     * Gets the value of the version property.
     */
    public String getVersion() {
        // version is a plain string with no format check here.
        return version;
    }

    /**
     * Sets the value of the version property.
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the minVersion property.
     */
    public String getMinVersion() {
        return minVersion;
    }

    /**
     * Sets the value of the minVersion property.
     */
    public void setMinVersion(String value) {
        this.minVersion = value;
    }

    /**
     * Gets the value of the maxVersion property.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Sets the value of the maxVersion property.
     */
    public void setMaxVersion(String value) {
        this.maxVersion = value;
    }

    /**
     * Gets the value of the includedBucket property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the includedBucket property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getIncludedBucket().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Bucket }
     *
     * @return live list
     */
    public List<Bucket> getIncludedBucket() {
        // All list getters here create an empty list on first call and never return null; the
        // returned list is the stored one, so adds and removals change this object and what is
        // written.
        if (includedBucket == null) {
            includedBucket = new ArrayList<Bucket>();
        }
        return this.includedBucket;
    }

    /**
     * Gets the value of the emailSchedule property.
     */
    public ScheduledInterval getEmailSchedule() {
        // null when the element was absent; check before use.
        return emailSchedule;
    }

    /**
     * Sets the value of the emailSchedule property.
     */
    public void setEmailSchedule(ScheduledInterval value) {
        this.emailSchedule = value;
    }

    /**
     * Gets the value of the includedReport property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the includedReport property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getIncludedReport().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     * @return live list
     */
    public List<String> getIncludedReport() {
        if (includedReport == null) {
            includedReport = new ArrayList<String>();
        }
        return this.includedReport;
    }

    /**
     * Gets the value of the productAdHeader property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productAdHeader property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getProductAdHeader().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Header }
     *
     * @return live list
     */
    public List<Header> getProductAdHeader() {
        // The schema needs at least one header, but an empty list is still written without
        // complaint, since marshalling does not validate unless a schema is set.
        if (productAdHeader == null) {
            productAdHeader = new ArrayList<Header>();
        }
        return this.productAdHeader;
    }

    /**
     * Gets the value of the productAd property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productAd property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getProductAd().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ProductMarketingAd }
     *
     * @return
     *     live list
     */
    public List<ProductMarketingAd> getProductAd() {
        if (productAd == null) {
            productAd = new ArrayList<ProductMarketingAd>();
        }
        return this.productAd;
    }

    /**
     * Gets the value of the featuredHeader property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the featuredHeader property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getFeaturedHeader().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Header }
     *
     * @return live list
     */
    public List<Header> getFeaturedHeader() {
        if (featuredHeader == null) {
            featuredHeader = new ArrayList<Header>();
        }
        return this.featuredHeader;
    }

    /**
     * Gets the value of the featuredResources property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the featuredResources property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getFeaturedResources().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link FeaturedResource }
     *
     * @return live list
     */
    public List<FeaturedResource> getFeaturedResources() {
        // There is no setter, so replacing the items means clearing and refilling this same list.
        if (featuredResources == null) {
            featuredResources = new ArrayList<FeaturedResource>();
        }
        return this.featuredResources;
    }

    /**
     * Gets the value of the thwackContent property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the thwackContent property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getThwackContent().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ThwackContent }
     *
     * @return live list
     */
    public List<ThwackContent> getThwackContent() {
        if (thwackContent == null) {
            thwackContent = new ArrayList<ThwackContent>();
        }
        return this.thwackContent;
    }

    /**
     * Gets the value of the coolStuffHeader property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the coolStuffHeader property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getCoolStuffHeader().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Header }
     *
     * @return live list
     */
    public List<Header> getCoolStuffHeader() {
        if (coolStuffHeader == null) {
            coolStuffHeader = new ArrayList<Header>();
        }
        return this.coolStuffHeader;
    }

    /**
     * Gets the value of the coolStuff property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the coolStuff property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getCoolStuff().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link CoolStuff }
     *
     * @return live list
     */
    public List<CoolStuff> getCoolStuff() {
        // Required in the schema, but the getter cannot tell a missing list from an empty one;
        // both come back as an empty list.
        if (coolStuff == null) {
            coolStuff = new ArrayList<CoolStuff>();
        }
        return this.coolStuff;
    }

}
