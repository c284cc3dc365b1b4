/*
 * Groups the jSWIS performance handlers into two parallel sets, one for queries and one for verb
 * invocations. Each set has an hour/minute event-rate handler, a duration statistics handler, a
 * top-N handler of slowest records ordered by PerfDataUtils.slowestDurationComparator, and a
 * last-N handler of failed records. The fields are public and final, so recording code reaches the
 * handlers directly, and reset calls reset on each of the eight handlers in turn.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;
import com.telletix.oncall.logic.perf.PerfDataUtils;
import com.telletix.oncall.logic.perf.TopNPerfDataHandler;

public class SwisStats implements CollectedStats {

  /**
   * Both limits are passed to the handler constructors, and because they are separate constants
   * the slowest and failed limits can differ.
   */
  private static final int SLOWEST_ACTION_COUNT = 10;
  private static final int FAILED_ACTION_COUNT = 10;

  public final EventStatPerfDataHandler queryRateStats =
      EventStatPerfDataHandler.createHourMinuteInstance("jSWIS query rate");
  public final DoubleStatDataHandler queryDurationStats = new DoubleStatDataHandler("jSWIS query duration");
  public final TopNPerfDataHandler<SwisQueryRecord> slowestQueries =
      new TopNPerfDataHandler<>("slowest jSWIS queries", SLOWEST_ACTION_COUNT,
          PerfDataUtils.slowestDurationComparator);
  public final LastNPerfDataHandler<SwisQueryRecord> failedQueries =
      new LastNPerfDataHandler<SwisQueryRecord>("last failed jSWIS queries", FAILED_ACTION_COUNT);

  public final EventStatPerfDataHandler verbRateStats =
      EventStatPerfDataHandler.createHourMinuteInstance("verb invocation rate");
  public final DoubleStatDataHandler verbDurationStats = new DoubleStatDataHandler("verb invocation duration");
  public final TopNPerfDataHandler<SwisInvocationRecord> slowestVerbs =
      new TopNPerfDataHandler<>("slowest verb invocation", SLOWEST_ACTION_COUNT,
          PerfDataUtils.slowestDurationComparator);
  public final LastNPerfDataHandler<SwisInvocationRecord> failedVerbs =
      new LastNPerfDataHandler<SwisInvocationRecord>("last failed verb invocation", FAILED_ACTION_COUNT);

  @Override
  public void reset() {
    queryRateStats.reset();
    queryDurationStats.reset();
    slowestQueries.reset();
    failedQueries.reset();

    verbRateStats.reset();
    verbDurationStats.reset();
    slowestVerbs.reset();
    failedVerbs.reset();
  }
}
