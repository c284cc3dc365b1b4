/*
 * Root element alertHistoryEscalating. Its only child is the reason the alert escalated, one of
 * the AlertHistoryEscalationReason constants.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "reason"
})
@XmlRootElement(name = "alertHistoryEscalating")
public class AlertHistoryEscalating
        extends AlertHistoryData
        implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// Required only in the mapping. With a null reason, the element is dropped on marshal and a
	// reader gets null back.
	@XmlElement(required = true)
    protected AlertHistoryEscalationReason reason;

    public AlertHistoryEscalationReason getReason() {
        return reason;
    }

    public void setReason(AlertHistoryEscalationReason value) {
        this.reason = value;
    }

}
