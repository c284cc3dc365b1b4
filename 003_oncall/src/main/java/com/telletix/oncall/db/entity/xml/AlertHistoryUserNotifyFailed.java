/*
 * Root element alertHistoryUserNotifyFailed: the inherited contact fields, followed by an
 * errorCode child.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryUserNotifyFailed element declaration. 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "errorCode"
})
@XmlRootElement(name = "alertHistoryUserNotifyFailed")
public class AlertHistoryUserNotifyFailed
    extends AlertHistoryDataWithContact
    implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// A plain String rather than AlertHistoryErrorCode, so any text is accepted and stored without
	// being checked against the enum constants.
	@XmlElement(required = true)
    protected String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String value) {
        this.errorCode = value;
    }

}
