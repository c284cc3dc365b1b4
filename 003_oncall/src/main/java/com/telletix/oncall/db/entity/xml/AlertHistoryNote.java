/*
 * Root element alertHistoryNote that adds a single optional accountId string to the
 * AlertHistoryData base.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryNote element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD )
@XmlType(name = "", propOrder = {
    "accountId"
})
@XmlRootElement(name = "alertHistoryNote")
public class AlertHistoryNote
        extends AlertHistoryData 
        implements Serializable {

	private static final long serialVersionUID = 1L;

	// The field has no annotation, so it maps to an accountId element that is omitted when the
	// field is null.
	protected String accountId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String value) {
        this.accountId = value;
    }

}
