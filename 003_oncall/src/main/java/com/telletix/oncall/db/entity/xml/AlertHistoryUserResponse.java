/*
 * Root element alertHistoryUserResponse, which records a reply received over a contact channel.
 * After the inherited contact fields it writes responseAction, message, ignored, userId and
 * groupId, in that order. message holds the reply's properties as an AlertHistoryResponseMsg.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryUserResponse element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "responseAction",
    "message",
    "ignored",
    "userId",
    "groupId"
})
@XmlRootElement(name = "alertHistoryUserResponse")
public class AlertHistoryUserResponse
    extends AlertHistoryDataWithContact
    implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// The field has no annotation, so it is optional and its element is omitted when the value is
	// null.
	protected NotificationResponseAction responseAction;
    @XmlElement(required = true)
    protected AlertHistoryResponseMsg message;
    // A primitive, so it is always written to the XML, and a missing element reads back as false.
    protected boolean ignored;
    // These ids are boxed Longs, unlike ignored, so they can be null, in which case their elements
    // are left out.
    protected Long userId;
    protected Long groupId;

    public NotificationResponseAction getResponseAction() {
        return responseAction;
    }

    public void setResponseAction(NotificationResponseAction value) {
        this.responseAction = value;
    }

    public AlertHistoryResponseMsg getMessage() {
        return message;
    }

    public void setMessage(AlertHistoryResponseMsg value) {
        this.message = value;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean value) {
        this.ignored = value;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long value) {
        this.userId = value;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long value) {
        this.groupId = value;
    }

}
