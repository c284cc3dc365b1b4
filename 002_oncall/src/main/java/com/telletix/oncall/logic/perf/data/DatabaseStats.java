/*
 * Groups the handlers for SQL queries: the query rate, the duration distribution, the ten slowest
 * queries and the ten latest failures. The fields are public and final, so callers record into
 * each handler directly. reset() clears all four handlers.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;
import com.telletix.oncall.logic.perf.PerfDataUtils;
import com.telletix.oncall.logic.perf.TopNPerfDataHandler;

public class DatabaseStats implements CollectedStats {
  private static final int SLOWEST_ACTION_COUNT = 10;
  private static final int FAILED_ACTION_COUNT = 10;

  public final EventStatPerfDataHandler queryRateStats;
  public final DoubleStatDataHandler queryDurationStats;
  public final TopNPerfDataHandler<SqlQueryRecord> slowestQueries;
  public final LastNPerfDataHandler<SqlQueryRecord> failedQueries;


  public DatabaseStats() {
    this.queryRateStats = EventStatPerfDataHandler.createHourMinuteInstance("SQL query rate");
    this.queryDurationStats = new DoubleStatDataHandler("SQL query duration");
    // The slowest list ranks by duration alone. Queries with identical durations compare as equal
    // and collapse into one entry, so fewer than ten may be kept.
    this.slowestQueries = new TopNPerfDataHandler<SqlQueryRecord>("SQL slowest queries", SLOWEST_ACTION_COUNT, PerfDataUtils.slowestDurationComparator);
    this.failedQueries = new LastNPerfDataHandler<SqlQueryRecord>("SQL last failed queries", FAILED_ACTION_COUNT);
  }

  /**
   * A handler field added to this class must also be reset here, or its data will survive a reset.
   */
  @Override
  public void reset() {
    queryRateStats.reset();
    queryDurationStats.reset();
    slowestQueries.reset();
    failedQueries.reset();
  }

}
