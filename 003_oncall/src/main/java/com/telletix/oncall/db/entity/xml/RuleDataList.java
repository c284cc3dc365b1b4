package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for the exported matching rules. Each entry is written as a repeated rule element, in
 * list order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleDataList", propOrder = { "rule" })
public class RuleDataList  implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<MatchingExportRule> rule;

    /**
     * Gets the value of the rule property.
     *
     * <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the rule property.
     *
     * <p> For example, to add a new item, do as follows:
     *
     * <pre>
     * getRule().add(newItem);
     * </pre>
     *
     *
     * <p> Objects of the following type(s) are allowed in the list {@link MatchingExportRule }
     *
     *
     */
    public List<MatchingExportRule> getRule() {
        // An absent or empty list reads back as empty, never null. Edits to the returned list
        // change what is marshalled.
        if (rule == null) {
            rule = new ArrayList<MatchingExportRule>();
        }
        return this.rule;
    }

}
