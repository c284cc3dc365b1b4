/*
 * A matching export rule that also names a target group through its required groupid attribute.
 * The @XmlSeeAlso on MatchingExportRule lets JAXB bind this subclass.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RouteToGroupExportRule")
public class RouteToGroupExportRule
    extends MatchingExportRule
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    /**
     * groupid is a primitive long, so a rule never given a groupid reads as 0.
     */
    @XmlAttribute(name = "groupid", required = true)
    protected long groupid;

    /**
     * Gets the value of the groupid property.
     * 
     */
    public long getGroupid() {
        return groupid;
    }

    /**
     * Sets the value of the groupid property.
     * 
     */
    public void setGroupid(long value) {
        this.groupid = value;
    }

}
