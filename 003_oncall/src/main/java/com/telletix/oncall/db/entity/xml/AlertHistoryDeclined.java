/*
 * Concrete root element alertHistoryDeclined with no fields of its own. The element name is the
 * whole record beyond the AlertHistoryData base.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "alertHistoryDeclined")
public class AlertHistoryDeclined
        extends AlertHistoryData
        implements Serializable {
	
	private static final long serialVersionUID = 1L;


}
