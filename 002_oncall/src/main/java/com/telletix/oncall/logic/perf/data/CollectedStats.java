package com.telletix.oncall.logic.perf.data;

/**
 * Common interface for all collected stats (DatabaseStats, etc).
 *
 */
public interface CollectedStats {
  /**
   * Clears the data of every handler the implementation holds.
   */
  void reset();
}
