/*
 * Root element alertHistoryUpdated with no fields of its own. It carries the inherited sourceType
 * and sourceData and differs from alertHistoryTriggered only in its element name.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryUpdated element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "alertHistoryUpdated")
public class AlertHistoryUpdated
    extends AlertHistoryDataWithSourceData
    implements Serializable {
	
	private static final long serialVersionUID = 1L;


}
