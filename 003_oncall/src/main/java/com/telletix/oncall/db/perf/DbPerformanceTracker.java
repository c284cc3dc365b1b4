package com.telletix.oncall.db.perf;

import java.util.Map;

/**
 * Receives the timing and outcome of each SQL query, failures included.
 */
public interface DbPerformanceTracker {

    /**
     * Records one query's outcome, elapsed time, bound parameters, whether statement logging is
     * enabled, and any failure.
     */
    void recordSqlQuery(boolean success, long elapsed, String sql, Map<Object, Object> parameters, boolean logStatementEnabled, Exception exception);

}
