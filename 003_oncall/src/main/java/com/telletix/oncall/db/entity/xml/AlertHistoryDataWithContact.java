/*
 * Abstract intermediate for history events tied to one contact channel. It adds a contactType and
 * a contactAddress string, in that element order, to the AlertHistoryData base, and the three
 * event types listed below inherit both fields.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryDataWithContact complex type. 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertHistoryDataWithContact", propOrder = {
    "contactType",
    "contactAddress"
})
@XmlSeeAlso({
    // The base's list names this class and not these three, so a context built from
    // AlertHistoryData reaches them only through this annotation.
    AlertHistoryUserNotified.class,
    AlertHistoryUserResponse.class,
    AlertHistoryUserNotifyFailed.class
})
public abstract class AlertHistoryDataWithContact
    extends AlertHistoryData
    implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// Both contact fields are marked required in the mapping, yet the setters accept null. A null
	// field is simply omitted when marshalling.
	@XmlElement(required = true)
    protected UserContactType contactType;
    @XmlElement(required = true)
    protected String contactAddress;

    public UserContactType getContactType() {
        return contactType;
    }

    public void setContactType(UserContactType value) {
        this.contactType = value;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public void setContactAddress(String value) {
        this.contactAddress = value;
    }

}
