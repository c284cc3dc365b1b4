/*
 * JAXB binding for the root element "or". Like AndRuleContainer it adds no fields, so in XML the
 * element name is what tells the two containers apart.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "or")
public class OrRuleContainer
    extends RuleContainerBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
