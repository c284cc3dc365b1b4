/*
 * Complex type holding one list of Property entries, written as repeated msgProperty elements.
 * AlertData uses it as its optional sourceMessage. Its shape matches AlertHistoryResponseMsg, but
 * it is a separate type.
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
 * <p>Java class for AlertSourceMessage complex type. 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertSourceMessage", propOrder = {
    "msgProperties"
})
public class AlertSourceMessage implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "msgProperty")
    protected List<Property> msgProperties;

    // Lazily creates the list, so this never returns null. Add entries to the returned list, since
    // no setter exists.
    public List<Property> getMsgProperties() {
        if (msgProperties == null) {
            msgProperties = new ArrayList<Property>();
        }
        return this.msgProperties;
    }

}
