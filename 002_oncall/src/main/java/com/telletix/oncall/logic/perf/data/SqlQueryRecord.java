/*
 * Immutable record of one SQL statement execution. It holds the outcome, duration, timestamp, SQL
 * text, bound parameters, a logging flag and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;
import java.util.Map;

public class SqlQueryRecord extends PerfRecordWithDuration implements Serializable {
  private static final long serialVersionUID = 1L;

  private final boolean success;
  private final long time;
  private final String sql;
  /**
   * The map is stored as passed, without a copy. Changes the caller makes to it afterward show
   * through getParams().
   */
  private final Map<Object, Object> params;
  private final boolean logStatementEnabled;
  private final Exception exception;

  /**
   * duration comes before time here, while the email and notification records take time first.
   */
  public SqlQueryRecord(boolean success, double duration, long time, String sql, Map<Object, Object> params, boolean logStatementEnabled, Exception exception) {
    super(duration);
    this.success = success;
    this.time = time;
    this.sql = sql;
    this.params = params;
    this.logStatementEnabled = logStatementEnabled;
    this.exception = exception;
  }

  public boolean isSuccess() {
    return success;
  }

  public long getTime() {
    return time;
  }

  public String getSql() {
    return sql;
  }

  public Map<Object, Object> getParams() {
    return params;
  }

  public boolean isLogStatementEnabled() {
    return logStatementEnabled;
  }

  public Exception getException() {
    return exception;
  }
}
