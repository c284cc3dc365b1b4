/*
 * Concrete root element alertHistoryClosed with no fields beyond AlertHistoryData, so the
 * marshalled element name by itself marks the event. It is instantiable, unlike its abstract base.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryClosed element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "alertHistoryClosed")
public class AlertHistoryClosed
        extends AlertHistoryData
        implements Serializable {
	
	private static final long serialVersionUID = 1L;


}
