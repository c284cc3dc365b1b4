package com.telletix.oncall.db.perf;

import java.util.Map;

/**
 * Receives the timing and outcome of each SQL query, including cache hits and failures.
 */
public interface DbPerformanceTracker {

    /**
     * Records one query's elapsed time, cache source, bound parameters and any failure.
     */
    void recordSqlQuery(boolean fromCache, long elapsed, String sql, Map<Object, Object> parameters, boolean error, Exception exception);

}
