package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element "matchingRule" with an anonymous type. All data is in attributes, so there is no
 * propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "matchingRule")
public class MatchingRule
    extends RuleData
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    /**
     * Same attribute set as MatchingExportRule, bound separately; keep them in step if both must
     * read the same XML.
     */
    @XmlAttribute(name = "messagePart", required = true)
    protected RuleMessagePart messagePart;
    /**
     * A missing matchType leaves null despite the required flag, since the flag is not enforced
     * without schema validation.
     */
    @XmlAttribute(name = "matchType", required = true)
    protected RuleMatchType matchType;
    @XmlAttribute(name = "expression", required = true)
    protected String expression;
    /**
     * The only optional attribute here; null means no property name was given.
     */
    @XmlAttribute(name = "propertyName")
    protected String propertyName;
    /**
     * Primitive booleans cannot be null, so an absent attribute reads as false.
     */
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
