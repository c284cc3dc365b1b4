package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the rule list plus a defaultGroupId attribute. Each rule is a repeated "rule" element with
 * no wrapper, kept in list order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RouteToGroupExportRules", propOrder = {
    "rule"
})
public class RouteToGroupExportRules
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    protected List<RouteToGroupExportRule> rule;
    // Primitive long, so an absent attribute unmarshals as 0 despite the required flag.
    @XmlAttribute(name = "defaultGroupId", required = true)
    protected long defaultGroupId;

    /**
     * Gets the value of the rule property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rule property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRule().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RouteToGroupExportRule }
     * 
     * 
     */
    public List<RouteToGroupExportRule> getRule() {
        // Created lazily so callers never see null. An empty list marshals to no rule elements at
        // all.
        if (rule == null) {
            rule = new ArrayList<RouteToGroupExportRule>();
        }
        return this.rule;
    }

    /**
     * Gets the value of the defaultGroupId property.
     * 
     */
    public long getDefaultGroupId() {
        return defaultGroupId;
    }

    /**
     * Sets the value of the defaultGroupId property.
     * 
     */
    public void setDefaultGroupId(long value) {
        this.defaultGroupId = value;
    }

}
