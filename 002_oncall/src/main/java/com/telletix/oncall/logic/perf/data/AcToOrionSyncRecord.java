/*
 * Immutable record of one AC-to-Orion sync attempt. It carries the duration inherited from
 * PerfRecordWithDuration, plus the outcome, the retry flag, the failure count, a timestamp, a
 * properties string, the sync event type and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.db.entity.OrionSyncEventType;

import java.io.Serializable;

public class AcToOrionSyncRecord extends PerfRecordWithDuration implements Serializable {
  private static final long serialVersionUID = 1L;
  private final boolean success;
  private final long time;
  private final boolean retry;
  private final int failureCount;
  private final String properties;
  private final OrionSyncEventType type;
  private final Exception exception;

  /**
   * The parameter order differs from the other records: duration comes first, and time follows
   * failureCount. Both duration and time are numeric, so swapping them still compiles.
   */
  public AcToOrionSyncRecord(double duration, boolean success, boolean retry, int failureCount, long time, String properties, OrionSyncEventType type, Exception exception) {
    super(duration);
    this.success = success;
    this.retry = retry;
    this.failureCount = failureCount;
    this.time = time;
    this.properties = properties;
    this.type = type;
    this.exception = exception;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getProperties() {
    return properties;
  }

  public OrionSyncEventType getType() {
    return type;
  }

  public Exception getException() {
    return exception;
  }

  public boolean isRetry() {
    return retry;
  }

  public long getTime() {
    return time;
  }

  public int getFailureCount() {
    return failureCount;
  }
}
