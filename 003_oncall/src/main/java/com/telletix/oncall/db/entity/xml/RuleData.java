/*
 * Abstract common supertype for the rule classes, with no fields of its own. Its @XmlSeeAlso list
 * puts those subclasses into any JAXB context built from this type, so lists of rules can bind to
 * them.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleData")
@XmlSeeAlso({ CaptureExportRule.class, MatchingExportRule.class, RuleContainerBase.class, MatchingRule.class, CaptureRule.class })
public abstract class RuleData  implements Serializable{

    private static final long serialVersionUID = 1L;
}
