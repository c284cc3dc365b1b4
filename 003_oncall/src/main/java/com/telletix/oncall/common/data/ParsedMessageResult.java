/*
 * Holds the partial or complete result of parsing one inbound message, as plain fields plus two
 * separate string maps. Unset ids are 0 and unset references are null, and the was...Determined
 * and was...Parsed checks report a field as known when it is non-null. The properties and
 * systemProperties maps are created once and returned as the live maps, so changes callers make
 * through the getters show up in this object.
 */
package com.telletix.oncall.common.data;

import com.telletix.oncall.db.entity.xml.NotificationResponseAction;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds results of parsing phase.  Note that results may be partial.
 */
public class ParsedMessageResult implements Serializable {

  private static final long serialVersionUID = 1L;
  
  /**
   * Name of the property holding the user name the alert is to be reassigned to
   */
  public static final String PROPERTY_USER_NAME_ASSIGN = "reassignDestUserName";
  
  /**
   * Only a key name. Nothing here decides which of the two maps an error message goes into.
   */
  public static final String PROPERTY_ERRORMESSAGE = "errorMessage";

  private InboundMessage inboundMessage;
  private String notificationId;
  /**
   * The long ids start at 0 and have no was...Determined check, so through this class an id that
   * was never set looks the same as one set to 0.
   */
  private long userId;
  private long destinationUserId;
  private long groupId;
  private long alertSourceId;
  private AlertIdentity identity;
  private String notes; 
  private NotificationResponseAction notifAction;
  private Date triggeredOn;
  private long alertId;
  private String alertSeverity;   // String representation of AlertSeverity
  private String message;
  private String object;

  /**
   * Both flags start false, so a fresh result reads as not parsed and not filtered until a setter
   * says otherwise.
   */
  private boolean successfullyParsed;
  private boolean wasFiltered;

  /**
   * Keyed by name, so setProperty with an existing name overwrites the old value. A HashMap keeps
   * no insertion order and accepts null keys and values.
   */
  private final Map<String, String> properties = new HashMap<String, String>();

  /**
   * Kept apart from properties, so the same key can hold different values in the two maps without
   * clashing.
   */
  private final Map<String, String> systemProperties = new HashMap<String, String>();
  
  public String getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, String value) {
    properties.put(name, value);
  }
  
  /**
   * Returns the field itself rather than a copy, so puts or removes on the result change this
   * object's state.
   */
  public Map<String, String> getProperties() {
    return properties;
  }
  
  public void removeProperty(String name) {
    properties.remove(name);
    
  }
  
  public String getSystemProperty(String name) {
    return systemProperties.get(name);
  }

  public void setSystemProperty(String name, String value) {
    systemProperties.put(name, value);
  }
  
  public Map<String, String> getSystemProperties() {
    return systemProperties;
  }
  
  public void removeSystemProperty(String name) {
    systemProperties.remove(name);
    
  }
  
  public InboundMessage getInboundMessage() {
    return inboundMessage;
  }

  public void setInboundMessage(InboundMessage inboundMessage) {
    this.inboundMessage = inboundMessage;
  }
  
  public long getGroupId() {
    return groupId;
  }
  
  public void setGroupId(long groupId) {
    this.groupId = groupId;
  }
  
  public long getUserId() {
    return userId;
  }
  
  public void setUserId(long userId) {
    this.userId = userId;
  }
  
  public long getDestinationUserId() {
    return destinationUserId;
  }
  
  public void setDestinationUserId(long destinationUserId) {
    this.destinationUserId = destinationUserId;
  }
  
  public Date getTriggeredOn() {
    return triggeredOn;
  }
  
  public void setTriggeredOn(Date triggeredOn) {
    this.triggeredOn = triggeredOn;
  }

  public long getAlertSourceId() {
    return alertSourceId;
  }
  
  public void setAlertSourceId(long alertSourceId) {
    this.alertSourceId = alertSourceId;
  }

  /**
   * Returns the same flag as isSuccessfullyParsed. The two names read the same field.
   */
  public boolean successfullyParsed() {
    return successfullyParsed;
  }
  
  public boolean isSuccessfullyParsed() {
    return successfullyParsed;
  }
  
  public void setSuccessfullyParsed(boolean successfullyParsed) {
    this.successfullyParsed = successfullyParsed;
  }
  
  /**
   * Returns the same flag as isWasFiltered.
   */
  public boolean wasFiltered() {
    return wasFiltered;
  }
  
  public boolean isWasFiltered() {
    return wasFiltered;
  }

  public void setWasFiltered(boolean wasFiltered) {
    this.wasFiltered = wasFiltered;
  }
  
  /**
   * Only tests for null. An empty string set by a parser still counts as a determined severity,
   * and the same holds for the notes, object, message and notification id checks below.
   */
  public boolean wasSeverityDetermined() {
    return alertSeverity != null;
  }
  
  public String getAlertSeverity() {
    return alertSeverity;
  }
  
  public void setAlertSeverity(String alertSeverity) {
    this.alertSeverity = alertSeverity;
  }
  
  public boolean wasIdentityDetermined() {
    return identity != null;
  }
  
  public AlertIdentity getIdentity() {
    return identity;
  }
  
  public void setIdentity(AlertIdentity identity) {
    this.identity = identity;
  }
  
  public boolean wasNotificationIdDetermined() {
    return notificationId != null;
  }

  public String getNotificationId() {
    return notificationId;
  }
  
  public void setNotificationId(String notificationId) {
    this.notificationId = notificationId;
  }
  
  public boolean wasNotesParsed() {
    return notes != null;
  }
  
  public String getNotes() {
    return notes;
  }
  
  public void setNotes(String notes) {
    this.notes = notes;
  }

  public NotificationResponseAction getNotifAction() {
    return notifAction;
  }
  
  public void setNotifAction(NotificationResponseAction notifAction) {
    this.notifAction = notifAction;
  }
  
  public long getAlertId() {
    return alertId;
  }
  
  public void setAlertId(long alertId) {
    this.alertId = alertId;
  }

  public boolean wasObjectParsed() {
    return object != null;
  }
  
  public String getObject() {
    return object;
  }
  
  public void setObject(String object) {
    this.object = object;
  }
  
  public boolean wasMessageParsed() {
    return message != null;
  }
  
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
