/*
 * Immutable, serializable record of one verb invocation: the success flag, a duration handed to
 * the superclass, a long time value, the entity and verb names, and any exception. Fields are set
 * once in the constructor and only read afterwards. SwisStats uses this type for its slowest and
 * failed verb handlers.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;

/**
 * Performance data for a verb invocation.
 */
public class SwisInvocationRecord extends PerfRecordWithDuration implements Serializable {

  private static final long serialVersionUID = 1L;

  private final boolean success;
  private final long time;
  private final String entity;
  private final String verb;
  private final Exception exception;

  public SwisInvocationRecord(boolean success, double duration, long time, String entity, String verb, Exception exception) {
    super(duration);
    this.time = time;
    this.success = success;
    this.entity = entity;
    this.verb = verb;
    this.exception = exception;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getEntity() {
    return entity;
  }

  public String getVerb() {
    return verb;
  }

  public Exception getException() {
    return exception;
  }

  public long getTime() {
    return time;
  }

}
