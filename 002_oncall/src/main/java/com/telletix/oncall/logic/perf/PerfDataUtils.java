/*
 * Static helpers shared by the performance statistics code. The class provides a duration
 * comparator for ranking records, nanosecond-to-millisecond formatting, conversion of statistics
 * objects into JMX open-type composite data, and capture of a throwable's stack trace as text.
 * Each conversion method builds a fresh CompositeType on every call, using the item names as both
 * names and descriptions. It fills the values in the same order as the names, so the names, the
 * types and the values must stay aligned index by index.
 */
package com.telletix.oncall.logic.perf;

import com.telletix.oncall.logic.perf.data.PerfRecordWithDuration;
import com.telletix.oncall.logic.perf.data.StatisticsAvgMinMax;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Being abstract and having only a private constructor, the class cannot be instantiated and
 * cannot be subclassed from outside, so it is used only through its static members.
 */
public abstract class PerfDataUtils {
  private PerfDataUtils() {
  }

  /**
   * Orders records ascending by duration. Two records with equal durations compare as 0, so a
   * sorted set built on this comparator keeps only one of them. TopNPerfDataHandler reverses this
   * order so that the slowest records sort first.
   */
  public static final Comparator<PerfRecordWithDuration> slowestDurationComparator = new Comparator<PerfRecordWithDuration>() {
    @Override
    public int compare(PerfRecordWithDuration first, PerfRecordWithDuration second) {
      return Double.compare(first.getDuration(), second.getDuration());
    }
  };

  /**
   * A double, so the division in durationToString is done in floating point instead of truncating
   * as integer division would.
   */
  public static final double NANOS_TO_MS = 1000000;

  public static String durationToString(long nanos) {
    // For example, 1500000 nanos divided by 1000000 gives 1.5, which formats as "1.500 ms". The
    // decimal separator follows the default locale.
    return String.format("%.3f ms", nanos / NANOS_TO_MS);
  }

  /**
   * Produces three DOUBLE items named avg, min and max, in that order.
   */
  public static CompositeDataSupport convertStatisticsAvgMinMaxToOpenType(StatisticsAvgMinMax data) throws OpenDataException {
    String[] statAvgMinMaxItemNames = {"avg", "min", "max"};
    // create open type for statistical class
    CompositeType statAvgMinMaxOpenType = new CompositeType(StatisticsAvgMinMax.class.getName(), StatisticsAvgMinMax.class.getName(),
        statAvgMinMaxItemNames, statAvgMinMaxItemNames, new OpenType[]{SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE});

    // The primitive doubles are boxed to Double to match SimpleType.DOUBLE. A type mismatch
    // between a value and its declared type makes CompositeDataSupport throw OpenDataException.
    Object[] items = {data.getAvg(), data.getMin(), data.getMax()};
    return new CompositeDataSupport(statAvgMinMaxOpenType, statAvgMinMaxItemNames, items);
  }

  public static CompositeDataSupport convertEventStatPerfDataToOpenType(EventStatPerfDataHandler data) throws OpenDataException {
    // There are eight items. The three "lastHour" items are filled from getAggregatedStats(),
    // while the "global" items come from getGlobalStats().
    String[] eventStatItemNames = {"currentRate", "totalCount", "globalAverage", "globalMin", "globalMax", "lastHourAverage", "lastHourMin", "lastHourMax"};
    // create open type for event statistical class
    CompositeType eventStatOpenType = new CompositeType(EventStatPerfDataHandler.class.getName(), EventStatPerfDataHandler.class.getName(),
        eventStatItemNames, eventStatItemNames,
        new OpenType[]{SimpleType.DOUBLE, SimpleType.LONG, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE});

    StatisticsAvgMinMax globalStats = data.getGlobalStats();
    StatisticsAvgMinMax aggregatedStats = data.getAggregatedStats();
    double currentRate = data.getCurrentRate();
    long totalCount = data.getTotalCount();
    // totalCount is boxed to Long to match SimpleType.LONG at index 1, and every other value is a
    // Double. Both statistics objects must be non-null, or a NullPointerException is thrown before
    // the composite is built.
    Object[] items = {currentRate, totalCount, globalStats.getAvg(), globalStats.getMin(), globalStats.getMax(), aggregatedStats.getAvg(), aggregatedStats.getMin(), aggregatedStats.getMax()};
    return new CompositeDataSupport(eventStatOpenType, eventStatItemNames, items);
  }

  /**
   * Returns null for null input. Otherwise it returns the full text that printStackTrace writes,
   * including any cause chain.
   */
  public static String exceptionToString(Throwable ex) {
    if (ex == null) {
      return null;
    }

    StringWriter strWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(strWriter);
    ex.printStackTrace(printWriter);
    return strWriter.toString();
  }
}
