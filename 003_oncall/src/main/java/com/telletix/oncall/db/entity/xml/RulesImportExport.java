package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3._2001.xmlschema.Adapter1;

/**
 * Root element of a rules export. Element fields are written in propOrder sequence and left out
 * when null. guid, dateCreated and friendlyName are attributes of the root rather than child
 * elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "captureMessageRule", "captureObjectRule", "captureSeverityRule", "routeToGroupRules", "matchRules" })
@XmlRootElement(name = "RulesImportExport")
public class RulesImportExport implements Serializable {

    private static final long serialVersionUID = 1L;
    // The three capture rules share one type; only the element name tells message, object and
    // severity apart.
    protected CaptureExportRule captureMessageRule;
    protected CaptureExportRule captureObjectRule;
    protected CaptureExportRule captureSeverityRule;
    protected RouteToGroupExportRules routeToGroupRules;
    protected RuleDataList matchRules;
    // required only marks the attribute in the schema. Without schema validation, JAXB does not
    // reject a missing attribute on read, so the field is null, and a null value is simply left
    // out on write.
    @XmlAttribute(name = "guid", required = true)
    protected String guid;
    // Conversion between the attribute text and Date goes through Adapter1. XmlSchemaType only
    // declares the schema type as dateTime.
    @XmlAttribute(name = "dateCreated", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "dateTime")
    protected Date dateCreated;
    @XmlAttribute(name = "friendlyName", required = true)
    protected String friendlyName;

    /**
     * Gets the value of the captureMessageRule property.
     *
     * @return possible object is {@link CaptureExportRule }
     *
     */
    public CaptureExportRule getCaptureMessageRule() {
        // Null when the element was absent. None of these getters create a default object.
        return captureMessageRule;
    }

    /**
     * Sets the value of the captureMessageRule property.
     *
     * @param value
     *            allowed object is {@link CaptureExportRule }
     *
     */
    public void setCaptureMessageRule(CaptureExportRule value) {
        this.captureMessageRule = value;
    }

    /**
     * Gets the value of the captureObjectRule property.
     *
     * @return possible object is {@link CaptureExportRule }
     *
     */
    public CaptureExportRule getCaptureObjectRule() {
        return captureObjectRule;
    }

    /**
     * Sets the value of the captureObjectRule property.
     *
     * @param value
     *            allowed object is {@link CaptureExportRule }
     *
     */
    public void setCaptureObjectRule(CaptureExportRule value) {
        this.captureObjectRule = value;
    }

    /**
     * Gets the value of the captureSeverityRule property.
     *
     * @return possible object is {@link CaptureExportRule }
     *
     */
    public CaptureExportRule getCaptureSeverityRule() {
        return captureSeverityRule;
    }

    /**
     * Sets the value of the captureSeverityRule property.
     *
     * @param value
     *            allowed object is {@link CaptureExportRule }
     *
     */
    public void setCaptureSeverityRule(CaptureExportRule value) {
        this.captureSeverityRule = value;
    }

    /**
     * Gets the value of the routeToGroupRules property.
     *
     * @return possible object is {@link RouteToGroupExportRules }
     *
     */
    public RouteToGroupExportRules getRouteToGroupRules() {
        return routeToGroupRules;
    }

    /**
     * Sets the value of the routeToGroupRules property.
     *
     * @param value
     *            allowed object is {@link RouteToGroupExportRules }
     *
     */
    public void setRouteToGroupRules(RouteToGroupExportRules value) {
        this.routeToGroupRules = value;
    }

    /**
     * Gets the value of the matchRules property.
     *
     * @return possible object is {@link RuleDataList }
     *
     */
    public RuleDataList getMatchRules() {
        // May return null, unlike RuleDataList.getRule, which always returns a list once the
        // wrapper exists.
        return matchRules;
    }

    /**
     * Sets the value of the matchRules property.
     *
     * @param value
     *            allowed object is {@link RuleDataList }
     *
     */
    public void setMatchRules(RuleDataList value) {
        this.matchRules = value;
    }

    /**
     * Gets the value of the guid property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets the value of the guid property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setGuid(String value) {
        // The string is not checked for format and is written exactly as given.
        this.guid = value;
    }

    /**
     * Gets the value of the dateCreated property.
     *
     * @return possible object is {@link Date }
     *
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Sets the value of the dateCreated property.
     *
     * @param value
     *            allowed object is {@link Date }
     *
     */
    public void setDateCreated(Date value) {
        this.dateCreated = value;
    }

    /**
     * Gets the value of the friendlyName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Sets the value of the friendlyName property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setFriendlyName(String value) {
        this.friendlyName = value;
    }

}
