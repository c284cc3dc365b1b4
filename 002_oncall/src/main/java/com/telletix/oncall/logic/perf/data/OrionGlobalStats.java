/*
 * Holds only the ten most recent Orion initialization records, and reset() clears them.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.logic.perf.LastNPerfDataHandler;

public class OrionGlobalStats implements CollectedStats {
  private static final int ORION_LASTININT_COUNT = 10;

  public final LastNPerfDataHandler<OrionInitPerfRecord> lastInits;

  public OrionGlobalStats() {
    this.lastInits = new LastNPerfDataHandler<OrionInitPerfRecord>("last inits", ORION_LASTININT_COUNT);
  }

  @Override
  public void reset() {
    lastInits.reset();
  }
}
