/*
 * Root element alertHistoryUserNotified that adds nothing to the inherited contactType and
 * contactAddress. The element name plus those two values make up the whole record.
 */
package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for alertHistoryUserNotified element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "alertHistoryUserNotified")
public class AlertHistoryUserNotified
    extends AlertHistoryDataWithContact
    implements Serializable {
	
	private static final long serialVersionUID = 1L;


}
