package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MatchingExportRule")
@XmlSeeAlso({
    RouteToGroupExportRule.class
})
public class MatchingExportRule
    extends RuleData
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // These attributes mirror MatchingRule but are declared separately; changing one class does
    // not change the other.
    @XmlAttribute(name = "messagePart", required = true)
    protected RuleMessagePart messagePart;
    // Required in the schema only. Without validation, missing enum or string attributes stay
    // null, and missing booleans read as false.
    @XmlAttribute(name = "matchType", required = true)
    protected RuleMatchType matchType;
    @XmlAttribute(name = "expression", required = true)
    protected String expression;
    // Optional; null when absent.
    @XmlAttribute(name = "propertyName")
    protected String propertyName;
    @XmlAttribute(name = "ignoreCase", required = true)
    protected boolean ignoreCase;
    @XmlAttribute(name = "ignoreWhitespace", required = true)
    protected boolean ignoreWhitespace;

    /**
     * Gets the value of the messagePart property.
     * 
     * @return
     *     possible object is
     *     {@link RuleMessagePart }
     *     
     */
    public RuleMessagePart getMessagePart() {
        return messagePart;
    }

    /**
     * Sets the value of the messagePart property.
     * 
     * @param value
     *     allowed object is
     *     {@link RuleMessagePart }
     *     
     */
    public void setMessagePart(RuleMessagePart value) {
        this.messagePart = value;
    }

    /**
     * Gets the value of the matchType property.
     * 
     * @return
     *     possible object is
     *     {@link RuleMatchType }
     *     
     */
    public RuleMatchType getMatchType() {
        return matchType;
    }

    /**
     * Sets the value of the matchType property.
     * 
     * @param value
     *     allowed object is
     *     {@link RuleMatchType }
     *     
     */
    public void setMatchType(RuleMatchType value) {
        this.matchType = value;
    }

    /**
     * Gets the value of the expression property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpression() {
        return expression;
    }

    /**
     * Sets the value of the expression property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExpression(String value) {
        this.expression = value;
    }

    /**
     * Gets the value of the propertyName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Sets the value of the propertyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropertyName(String value) {
        this.propertyName = value;
    }

    /**
     * Gets the value of the ignoreCase property.
     * 
     */
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    /**
     * Sets the value of the ignoreCase property.
     * 
     */
    public void setIgnoreCase(boolean value) {
        this.ignoreCase = value;
    }

    /**
     * Gets the value of the ignoreWhitespace property.
     * 
     */
    public boolean isIgnoreWhitespace() {
        return ignoreWhitespace;
    }

    /**
     * Sets the value of the ignoreWhitespace property.
     * 
     */
    public void setIgnoreWhitespace(boolean value) {
        this.ignoreWhitespace = value;
    }

}
