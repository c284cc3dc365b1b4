/*
 * Immutable base class holding the duration that every performance record carries.
 * PerfDataUtils.slowestDurationComparator ranks records by this value.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;

public class PerfRecordWithDuration implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Protected and final, so subclasses can read the value but cannot change it after construction.
   */
  protected final double duration;

  public PerfRecordWithDuration(double duration) {
    this.duration = duration;
  }

  public double getDuration() {
    return duration;
  }
}
