/*
 * Immutable, serializable record of one jSWIS query call: the success flag, a duration handed to
 * the superclass, a separate prerareDuration, a long time value, the query text, its parameter map
 * and any exception. SwisStats uses this type for its slowest and failed query handlers.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Performance data for a jSWIS query call.
 */
public class SwisQueryRecord extends PerfRecordWithDuration implements Serializable {

  private static final long serialVersionUID = 1L;

  private final boolean success;
  private final long time;
  private final double prerareDuration;
  private final String query;
  private final Map<String, Object> params;
  private final Exception exception;

  /**
   * duration and prerareDuration are both doubles, so passing them in swapped order compiles
   * without any error.
   */
  public SwisQueryRecord(boolean success, double duration, double prerareDuration, long time, String query, Map<String, Object> params, Exception exception) {
    super(duration);
    this.time = time;
    this.prerareDuration = prerareDuration;
    this.success = success;
    this.query = query;
    // The map is stored as given and getParams returns that same map, so later changes to the
    // caller's map show through.
    this.params = params;
    this.exception = exception;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getQuery() {
    return query;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public Exception getException() {
    return exception;
  }

  public long getTime() {
    return time;
  }

  public double getPrerareDuration() {
    return prerareDuration;
  }

}
