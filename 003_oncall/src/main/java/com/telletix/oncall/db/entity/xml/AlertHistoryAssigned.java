/*
 * Root element alertHistoryAssigned, an AlertHistoryData entry with a single assignmentType child.
 * The child names how the assignment happened, as one of the AlertHistoryAssignmentType constants.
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
    "assignmentType"
})
@XmlRootElement(name = "alertHistoryAssigned")
public class AlertHistoryAssigned
    extends AlertHistoryData
    implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// Required only in the mapping. When the value is null, the element is left out on marshal
	// rather than rejected, and a reader then gets null back.
	@XmlElement(required = true)
    protected AlertHistoryAssignmentType assignmentType;

    public AlertHistoryAssignmentType getAssignmentType() {
        return assignmentType;
    }

    public void setAssignmentType(AlertHistoryAssignmentType value) {
        this.assignmentType = value;
    }

}
