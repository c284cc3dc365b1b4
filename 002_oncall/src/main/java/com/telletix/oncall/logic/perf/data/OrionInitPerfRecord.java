/*
 * Immutable record of one initialization against an alert source. It captures that source's id,
 * name and url at construction, along with the timestamp, outcome, duration and any
 * LogicException.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.logic.LogicException;

import java.io.Serializable;

public class OrionInitPerfRecord extends PerfRecordWithDuration implements Serializable {
  private static final long serialVersionUID = 1L;

  private final long id;
  private final String name;
  private final String url;
  private final boolean success;
  private final long time;
  private final LogicException exception;

  /**
   * alertSource must be non-null. Its id, name and url are read once here, so later changes to the
   * source do not affect this record.
   */
  public OrionInitPerfRecord(AlertSource alertSource, long time, boolean success, double duration, LogicException exception) {
    super(duration);
    this.id = alertSource.getId();
    this.name = alertSource.getName();
    this.url = alertSource.getUrl();
    this.time = time;
    this.success = success;
    this.exception = exception;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public boolean isSuccess() {
    return success;
  }

  public long getTime() {
    return time;
  }

  public LogicException getException() {
    return exception;
  }
}
