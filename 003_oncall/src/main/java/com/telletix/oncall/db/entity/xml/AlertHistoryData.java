/*
 * Abstract base of every alert history event. It has no fields, so subclasses supply both the
 * content and the root element names.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryData complex type. 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertHistoryData")
@XmlSeeAlso({
    // Listing subclasses here means a JAXB context built from this base alone also knows each
    // listed type, including the two abstract intermediates. A new event type that is not added
    // here, or to an intermediate's list, is unknown to such a context.
    AlertHistoryError.class,
    AlertHistoryEscalating.class,
    AlertHistoryAcknowledged.class,
    AlertHistoryNote.class,
    AlertHistoryReassigned.class,
    AlertHistoryDataWithSourceData.class,
    AlertHistoryDeclined.class,
    AlertHistoryNacked.class,
    AlertHistoryAssigned.class,
    AlertHistoryDataWithContact.class,
    AlertHistoryClosed.class
})
public abstract class AlertHistoryData
        implements Serializable {

	private static final long serialVersionUID = 1L;

}
