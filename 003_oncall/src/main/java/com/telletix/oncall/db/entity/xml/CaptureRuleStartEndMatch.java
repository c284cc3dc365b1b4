package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries only attributes, so it has no propOrder. The same type serves as both startMatch and
 * stopMatch of the capture rules.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CaptureRuleStartEndMatch")
public class CaptureRuleStartEndMatch
    implements Serializable
{

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private final static long serialVersionUID = 1L;
    /**
     * The required flags describe the schema only. A missing mode or expression unmarshals as
     * null, and a missing boolean as false.
     */
    @XmlAttribute(name = "mode", required = true)
    protected CaptureStartEndMode mode;
    @XmlAttribute(name = "expression", required = true)
    protected String expression;
    @XmlAttribute(name = "includeText", required = true)
    protected boolean includeText;
    /**
     * The one optional attribute. It is an Integer so that an absent value is null rather than 0.
     */
    @XmlAttribute(name = "startAtLine")
    protected Integer startAtLine;
    @XmlAttribute(name = "ignoreCase", required = true)
    protected boolean ignoreCase;
    @XmlAttribute(name = "ignoreWhitespace", required = true)
    protected boolean ignoreWhitespace;

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link CaptureStartEndMode }
     *     
     */
    public CaptureStartEndMode getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link CaptureStartEndMode }
     *     
     */
    public void setMode(CaptureStartEndMode value) {
        this.mode = value;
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
     * Gets the value of the includeText property.
     * 
     */
    public boolean isIncludeText() {
        return includeText;
    }

    /**
     * Sets the value of the includeText property.
     * 
     */
    public void setIncludeText(boolean value) {
        this.includeText = value;
    }

    /**
     * Gets the value of the startAtLine property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getStartAtLine() {
        return startAtLine;
    }

    /**
     * Sets the value of the startAtLine property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setStartAtLine(Integer value) {
        this.startAtLine = value;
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
