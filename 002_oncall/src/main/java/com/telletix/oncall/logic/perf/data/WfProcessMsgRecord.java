/*
 * Immutable, serializable record of how one inbound message was processed. It holds outcome flags,
 * timing, the message's type, inbound type, address and subject, the linked alert and notification
 * ids, the response action and any exception. WorkflowStats types its failed, dropped, not parsed
 * and not matching message handlers to this record.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.common.data.InboundMessage.InboundMessageType;
import com.telletix.oncall.db.entity.xml.NotificationResponseAction;

import java.io.Serializable;

/**
 * Performance data for message processing.
 */
public class WfProcessMsgRecord extends PerfRecordWithDuration implements Serializable {

  private static final long serialVersionUID = 1L;

  private final boolean success;
  private final long time;
  private final Exception exception;
  private final String type;
  private final InboundMessageType inMsgType;
  private final String address;
  private final String subject;
  /**
   * dropped and invalidOrFiltered are independent flags; the record enforces no relation between
   * them or with success.
   */
  private final boolean dropped;
  private final boolean invalidOrFiltered;
  /**
   * A boxed Boolean, unlike the other flags, so it can be null as well as true or false.
   */
  private final Boolean existingAlert;
  /**
   * Primitive longs, so these always hold a number; unlike existingAlert, they have no null state.
   */
  private final long alertId;
  private final long alertSourceId;
  private final String notificationId;
  private final NotificationResponseAction responseAction;

  /**
   * The argument order differs from the Swis records: here time comes before duration.
   */
  public WfProcessMsgRecord(boolean success, long time, double duration, String type,
      InboundMessageType inMsgType, String address, String subject, boolean dropped,
      boolean invalidOrFiltered, Boolean existingAlert,
      long alertId, long alertSourceId, String notificationId,
      NotificationResponseAction responseAction, Exception exception) {
    super(duration);
    this.success = success;
    this.time = time;
    this.exception = exception;
    this.type = type;
    this.inMsgType = inMsgType;
    this.address = address;
    this.subject = subject;
    this.dropped = dropped;
    this.invalidOrFiltered = invalidOrFiltered;
    this.existingAlert = existingAlert;
    this.alertId = alertId;
    this.alertSourceId = alertSourceId;
    this.notificationId = notificationId;
    this.responseAction = responseAction;
  }

  public boolean isSuccess() {
    return success;
  }

  public long getTime() {
    return time;
  }

  public Exception getException() {
    return exception;
  }

  public String getType() {
    return type;
  }

  public InboundMessageType getInMsgType() {
    return inMsgType;
  }

  public boolean isInvalidOrFiltered() {
    return invalidOrFiltered;
  }

  public String getAddress() {
    return address;
  }

  public String getSubject() {
    return subject;
  }

  public boolean isDropped() {
    return dropped;
  }

  public Boolean getExistingAlert() {
    return existingAlert;
  }

  public long getAlertId() {
    return alertId;
  }

  public long getAlertSourceId() {
    return alertSourceId;
  }

  public String getNotificationId() {
    return notificationId;
  }

  public NotificationResponseAction getResponseAction() {
    return responseAction;
  }

}
