/*
 * Groups the per-instance handlers in two areas. The first covers indication handling: a rate
 * handler for processed indications, a rate handler for triggered ones, and a duration handler.
 * The second covers AC-to-Orion sync: a rate handler, a duration handler, the ten latest failures
 * and the ten latest syncs. reset() clears all seven handlers.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.DoubleStatDataHandler;
import com.telletix.oncall.logic.perf.EventStatPerfDataHandler;
import com.telletix.oncall.logic.perf.LastNPerfDataHandler;

public class OrionInstanceStats implements CollectedStats {
  private static final int FAILED_ACTION_COUNT = 10;
  private static final int LAST_SYNC_COUNT = 10;

  public final EventStatPerfDataHandler indicationProcessingStats;

  /**
   * A separate rate from indicationProcessingStats. Nothing in this class ties the two counts
   * together.
   */
  public final EventStatPerfDataHandler triggeredIndicationStats;
  public final DoubleStatDataHandler indicationProcDurationStats;

  public final EventStatPerfDataHandler acToOrionSyncRateStats;
  public final DoubleStatDataHandler acToOrionSyncDurationStats;
  /**
   * Only the sync side keeps per-record lists. Indication handling has aggregates but no record
   * list.
   */
  public final LastNPerfDataHandler<AcToOrionSyncRecord> failedAcToOrionSync;
  public final LastNPerfDataHandler<AcToOrionSyncRecord> lastAcToOrionSync;

  public OrionInstanceStats() {
    this.indicationProcessingStats = EventStatPerfDataHandler.createHourMinuteInstance("indications");
    this.triggeredIndicationStats = EventStatPerfDataHandler.createHourMinuteInstance("triggered");
    this.indicationProcDurationStats = new DoubleStatDataHandler("indication duration");

    this.acToOrionSyncRateStats = EventStatPerfDataHandler.createHourMinuteInstance("AC->Orion sync rate");
    this.acToOrionSyncDurationStats = new DoubleStatDataHandler("AC->Orion sync duration");
    this.failedAcToOrionSync = new LastNPerfDataHandler<AcToOrionSyncRecord>("failed AC->Orion sync", FAILED_ACTION_COUNT);
    this.lastAcToOrionSync = new LastNPerfDataHandler<AcToOrionSyncRecord>("last AC->Orion sync", LAST_SYNC_COUNT);
  }

  /**
   * All seven handlers are cleared, and each call is independent of the others.
   */
  @Override
  public void reset() {
    indicationProcDurationStats.reset();
    indicationProcessingStats.reset();
    triggeredIndicationStats.reset();

    acToOrionSyncRateStats.reset();
    acToOrionSyncDurationStats.reset();
    failedAcToOrionSync.reset();
    lastAcToOrionSync.reset();
  }
}
