/*
 * Tracks connection checkouts and check-ins on the main pool to adjust DoublePoolDataSource's
 * per-thread nesting count, which decides which pool later connections come from.
 */
package com.telletix.oncall.config;

import com.jolbox.bonecp.ConnectionHandle;
import com.telletix.oncall.db.perf.DbPerformanceTracker;

public class OncallConnectionHook extends PerfTrackingConnectionHook {
	
	public OncallConnectionHook(DbPerformanceTracker performanceTracker) {
		super(performanceTracker);
	}
	
	@Override
	public void onCheckOut(ConnectionHandle connection) {
		DoublePoolDataSource.onConnectionAcquired();
	}
	
	@Override
	public void onCheckIn(ConnectionHandle connection) {
		DoublePoolDataSource.onConnectionReleased();
	}
}
