/*
 * JAXB binding for the XML root element "and". It declares no fields of its own, so all its
 * content and attributes come from RuleContainerBase.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "and")
public class AndRuleContainer
    extends RuleContainerBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
