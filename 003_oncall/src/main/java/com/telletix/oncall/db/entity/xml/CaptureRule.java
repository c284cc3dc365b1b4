package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element "captureRule" with an anonymous type. Its fields mirror CaptureExportRule, which is
 * bound separately, so a change meant for both XML forms must be made in both classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startMatch",
    "stopMatch"
})
@XmlRootElement(name = "captureRule")
public class CaptureRule
    extends RuleData
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Unannotated fields bind as child elements named after the field. They are written in
    // propOrder sequence: startMatch first, then stopMatch.
    protected CaptureRuleStartEndMatch startMatch;
    protected CaptureRuleStartEndMatch stopMatch;
    // Missing attributes are not rejected without schema validation. References stay null and
    // useAllText reads as false.
    @XmlAttribute(name = "messagePart", required = true)
    protected RuleMessagePart messagePart;
    @XmlAttribute(name = "useAllText", required = true)
    protected boolean useAllText;
    // Not required, so null is a valid stored state that readers must handle.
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
