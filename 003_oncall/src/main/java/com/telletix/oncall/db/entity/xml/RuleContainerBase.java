package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base for AND and OR rule groups. Children may mix nested and/or groups and matching rules, so a
 * container can hold a tree of any depth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleContainerBase", propOrder = { "children" })
@XmlSeeAlso({ OrRuleContainer.class, AndRuleContainer.class })
public class RuleContainerBase extends RuleData implements Serializable {

    private static final long serialVersionUID = 1L;
    // On read, each child's element name (and, or, matchingRule) picks its Java type. On write,
    // the name comes from the child's class, so a RuleData subtype missing from this list has no
    // element name here.
    @XmlElements({ @XmlElement(name = "and", type = AndRuleContainer.class), @XmlElement(name = "or", type = OrRuleContainer.class), @XmlElement(name = "matchingRule", type = MatchingRule.class) })
    protected List<RuleData> children;

    /**
     * Gets the value of the children property.
     *
     * <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the children property.
     *
     * <p> For example, to add a new item, do as follows:
     *
     * <pre>
     * getChildren().add(newItem);
     * </pre>
     *
     *
     * <p> Objects of the following type(s) are allowed in the list {@link MatchingRule } {@link OrRuleContainer } {@link AndRuleContainer }
     *
     *
     */
    public List<RuleData> getChildren() {
        // A container read from XML with no children returns an empty list, not null, and callers
        // add to this stored list directly.
        if (children == null) {
            children = new ArrayList<RuleData>();
        }
        return this.children;
    }

}
