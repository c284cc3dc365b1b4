/*
 * Abstract intermediate for history events that record where an alert came from and what it
 * carried. It holds a sourceType constant followed by an AlertHistorySourceData element with three
 * Property lists.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryDataWithSourceData complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertHistoryDataWithSourceData", propOrder = {
    "sourceType",
    "sourceData"
})
@XmlSeeAlso({
    // The triggered and updated events share this shape. They are registered here rather than on
    // the base, so the base's list reaches them through this class.
    AlertHistoryTriggered.class,
    AlertHistoryUpdated.class
})
public abstract class AlertHistoryDataWithSourceData
    extends AlertHistoryData
    implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
    protected AlertHistorySourceType sourceType;
    // The setter stores the given object by reference, so later changes to its lists show up in
    // this event when it is marshalled.
    @XmlElement(required = true)
    protected AlertHistorySourceData sourceData;

    public AlertHistorySourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(AlertHistorySourceType value) {
        this.sourceType = value;
    }

    public AlertHistorySourceData getSourceData() {
        return sourceData;
    }

    public void setSourceData(AlertHistorySourceData value) {
        this.sourceData = value;
    }

}
