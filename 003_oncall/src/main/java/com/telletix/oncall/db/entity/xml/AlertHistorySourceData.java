/*
 * Complex type bundling three separate Property lists, written as repeated msgProperty, then
 * property, then alertProperty elements. AlertHistoryDataWithSourceData holds one of these as its
 * sourceData.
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
 * <p>Java class for AlertHistorySourceData complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertHistorySourceData", propOrder = {
    "msgProperties",
    "properties",
    "alertProperties"
})
public class AlertHistorySourceData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// The three lists use distinct element names, so on unmarshal each element returns to its own
	// list even though all three hold Property.
	@XmlElement(name = "msgProperty")
    protected List<Property> msgProperties;
    @XmlElement(name = "property")
    protected List<Property> properties;
    @XmlElement(name = "alertProperty")
    protected List<Property> alertProperties;

    // Each of the three getters lazily creates its list and never returns null. A list that is
    // never touched stays empty and produces no elements.
    public List<Property> getMsgProperties() {
        if (msgProperties == null) {
            msgProperties = new ArrayList<Property>();
        }
        return this.msgProperties;
    }

    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }

    public List<Property> getAlertProperties() {
        if (alertProperties == null) {
            alertProperties = new ArrayList<Property>();
        }
        return this.alertProperties;
    }

}
