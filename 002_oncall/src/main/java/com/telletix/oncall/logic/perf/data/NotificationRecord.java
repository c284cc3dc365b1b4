/*
 * Immutable record of one notification delivery attempt. It holds the outcome, timestamp,
 * duration, message type, destination, a notification type string, the notification id, the
 * related alert id and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.common.data.NotificationMessageType;

import java.io.Serializable;

public class NotificationRecord extends PerfRecordWithDuration implements Serializable {
  private static final long serialVersionUID = 1L;
  private final boolean success;
  private final long time;
  private final Exception exception;
  private final NotificationMessageType msgType;
  private final String destinationAddress;
  /**
   * A free-form String, separate from the msgType enum field.
   */
  private final String notificationType;
  private final String notificationId;
  /**
   * A primitive long, so an absent alert cannot be represented by null.
   */
  private final long alertId;

  /**
   * The last four parameters before exception are three Strings and then a long. Callers must keep
   * the destination, type and id in this order, because swapped Strings still compile.
   */
  public NotificationRecord(boolean success, long time, double duration, NotificationMessageType msgType, String destinationAddress, String notificationType, String notificationId, long alertId, Exception exception) {
    super(duration);
    this.success = success;
    this.time = time;
    this.exception = exception;
    this.msgType = msgType;
    this.destinationAddress = destinationAddress;
    this.notificationType = notificationType;
    this.notificationId = notificationId;
    this.alertId = alertId;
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

  public NotificationMessageType getMsgType() {
    return msgType;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public String getNotificationType() {
    return notificationType;
  }

  public String getNotificationId() {
    return notificationId;
  }

  public long getAlertId() {
    return alertId;
  }
}
