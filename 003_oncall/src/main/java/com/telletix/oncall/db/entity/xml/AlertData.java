/*
 * Binds the root element alertData: an alert's source type, an optional source message and two
 * repeatable Property lists. Because of field access, JAXB reads and writes the fields directly,
 * and propOrder fixes the order of the child elements on output. The two list getters create their
 * lists on first call, so callers add items through the returned live list instead of a setter.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertData element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sourceType",
    "sourceMessage",
    "properties",
    "systemProperties"
})
@XmlRootElement(name = "alertData")
public class AlertData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// Marked required only in the mapping. JAXB does not reject a missing sourceType on unmarshal
	// by default, so the field can still be null.
	@XmlElement(required = true)
    protected AlertHistorySourceType sourceType;
    protected AlertSourceMessage sourceMessage;
    // Each entry is written as its own repeated property element, with no wrapper element around
    // the list. systemProperties works the same way under the name systemProperty.
    @XmlElement(name = "property")
    protected List<Property> properties;
    @XmlElement(name = "systemProperty")
    protected List<Property> systemProperties;

    public AlertHistorySourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(AlertHistorySourceType value) {
        this.sourceType = value;
    }

    public AlertSourceMessage getSourceMessage() {
        return sourceMessage;
    }

    public void setSourceMessage(AlertSourceMessage value) {
        this.sourceMessage = value;
    }

    // Lazily creates the list, so this never returns null. An empty list marshals to no elements
    // at all.
    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }

    public List<Property> getSystemProperties() {
        if (systemProperties == null) {
            systemProperties = new ArrayList<Property>();
        }
        return this.systemProperties;
    }

}
