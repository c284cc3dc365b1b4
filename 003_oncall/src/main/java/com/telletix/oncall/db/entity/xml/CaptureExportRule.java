package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Has the same fields as CaptureRule but is bound as the named type "CaptureExportRule" with no
 * root element, so it is written only as the content of another element. Edits here do not carry
 * over to CaptureRule.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CaptureExportRule", propOrder = {
    "startMatch",
    "stopMatch"
})
public class CaptureExportRule
    extends RuleData
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // With field access, every unannotated field becomes a child element named after the field.
    // propOrder writes startMatch before stopMatch, so renaming or reordering these fields changes
    // the XML.
    protected CaptureRuleStartEndMatch startMatch;
    protected CaptureRuleStartEndMatch stopMatch;
    // The required flag only describes the schema. If the attribute is missing on unmarshal, this
    // field stays null, and useAllText reads as false.
    @XmlAttribute(name = "messagePart", required = true)
    protected RuleMessagePart messagePart;
    @XmlAttribute(name = "useAllText", required = true)
    protected boolean useAllText;
    // Optional; null when the attribute is absent.
    @XmlAttribute(name = "stopMode")
    protected CaptureRuleStopMode stopMode;

    /**
     * Gets the value of the startMatch property.
     * 
     * @return
     *     possible object is
     *     {@link CaptureRuleStartEndMatch }
     *     
     */
    public CaptureRuleStartEndMatch getStartMatch() {
        return startMatch;
    }

    /**
     * Sets the value of the startMatch property.
     * 
     * @param value
     *     allowed object is
     *     {@link CaptureRuleStartEndMatch }
     *     
     */
    public void setStartMatch(CaptureRuleStartEndMatch value) {
        this.startMatch = value;
    }

    /**
     * Gets the value of the stopMatch property.
     * 
     * @return
     *     possible object is
     *     {@link CaptureRuleStartEndMatch }
     *     
     */
    public CaptureRuleStartEndMatch getStopMatch() {
        return stopMatch;
    }

    /**
     * Sets the value of the stopMatch property.
     * 
     * @param value
     *     allowed object is
     *     {@link CaptureRuleStartEndMatch }
     *     
     */
    public void setStopMatch(CaptureRuleStartEndMatch value) {
        this.stopMatch = value;
    }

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
     * Gets the value of the useAllText property.
     * 
     */
    public boolean isUseAllText() {
        return useAllText;
    }

    /**
     * Sets the value of the useAllText property.
     * 
     */
    public void setUseAllText(boolean value) {
        this.useAllText = value;
    }

    /**
     * Gets the value of the stopMode property.
     * 
     * @return
     *     possible object is
     *     {@link CaptureRuleStopMode }
     *     
     */
    public CaptureRuleStopMode getStopMode() {
        return stopMode;
    }

    /**
     * Sets the value of the stopMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link CaptureRuleStopMode }
     *     
     */
    public void setStopMode(CaptureRuleStopMode value) {
        this.stopMode = value;
    }

}
