/*
 * Root element alertHistoryError, which records a failure. It holds a required errorCode, an
 * optional subErrorCode from the same AlertHistoryErrorCode enum and a free-text sparam1, written
 * in that order.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryError element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "errorCode", "subErrorCode", "sparam1" })
@XmlRootElement(name = "alertHistoryError")
public class AlertHistoryError extends AlertHistoryData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Both codes share one enum, so any constant can serve as either the main code or the sub
	// code.
	@XmlElement(required = true)
	protected AlertHistoryErrorCode errorCode;
	// subErrorCode and sparam1 carry no annotation, so they map to elements named after the fields
	// and are optional. A null value leaves its element out.
	protected AlertHistoryErrorCode subErrorCode;
	protected String sparam1;

	public AlertHistoryErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(AlertHistoryErrorCode value) {
		this.errorCode = value;
	}

	public AlertHistoryErrorCode getSubErrorCode() {
		return subErrorCode;
	}

	public void setSubErrorCode(AlertHistoryErrorCode value) {
		this.subErrorCode = value;
	}

	public String getSparam1() {
		return sparam1;
	}

	public void setSparam1(String value) {
		this.sparam1 = value;
	}

}
