/*
 * Complex type wrapping a list of Property entries, each written as a repeated msgProperty
 * element. It declares no root element, so it appears only nested, as the message of
 * AlertHistoryUserResponse.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertHistoryResponseMsg complex type. 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertHistoryResponseMsg", propOrder = {
    "msgProperties"
})
public class AlertHistoryResponseMsg implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "msgProperty")
    protected List<Property> msgProperties;

    // Creates the list on first call and returns the live list, which is how callers add entries,
    // since there is no setter.
    public List<Property> getMsgProperties() {
        if (msgProperties == null) {
            msgProperties = new ArrayList<Property>();
        }
        return this.msgProperties;
    }

}
