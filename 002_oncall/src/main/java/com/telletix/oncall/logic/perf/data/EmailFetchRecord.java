/*
 * Immutable record of one email fetch attempt: its outcome, timestamp, duration, number of emails
 * fetched and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;

public class EmailFetchRecord extends PerfRecordWithDuration implements Serializable {
  private static final long serialVersionUID = 1L;
  private final boolean success;
  private final long time;
  private final Exception exception;
  private final int emailCount;

  /**
   * The parameters run success, time, duration, unlike AcToOrionSyncRecord and SqlQueryRecord,
   * which take duration before time.
   */
  public EmailFetchRecord(boolean success, long time, double duration, int emailCount, Exception exception) {
    super(duration);
    this.success = success;
    this.time = time;
    this.exception = exception;
    this.emailCount = emailCount;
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

  public int getEmailCount() {
    return emailCount;
  }
}
