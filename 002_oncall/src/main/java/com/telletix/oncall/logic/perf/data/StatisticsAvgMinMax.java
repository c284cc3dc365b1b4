/*
 * Immutable snapshot of an average, minimum and maximum. PerfDataUtils turns it into a JMX
 * composite with avg, min and max items.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;

public class StatisticsAvgMinMax implements Serializable {
  private static final long serialVersionUID = 1L;
  private final double min;
  private final double max;
  private final double avg;

  /**
   * The constructor takes avg first, while toString prints min, max, avg. Callers must follow the
   * parameter order, because all three arguments are doubles.
   */
  public StatisticsAvgMinMax(double avg, double min, double max) {
    this.min = min;
    this.max = max;
    this.avg = avg;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public double getAvg() {
    return avg;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof StatisticsAvgMinMax)) {
      return false;
    } else {
      StatisticsAvgMinMax other = (StatisticsAvgMinMax) obj;
      // Uses primitive == on each double, so a value of NaN makes the objects unequal even to an
      // identical copy, and 0.0 equals -0.0.
      return (this.avg == other.avg) && (this.min == other.min) && (this.max == other.max);
    }
  }

  @Override
  public String toString() {
    return "StatsAvgMinMax[min=" + min + ", max=" + max + ", avg=" + avg + "]";
  }
}
