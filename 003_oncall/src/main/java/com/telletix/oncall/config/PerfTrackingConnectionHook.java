/*
 * Times every SQL statement run through the pooled connections and reports it to a
 * DbPerformanceTracker. The before-execute callback stores the start time, SQL, parameters and the
 * connection's log-statements flag in a thread-local. Then either the after-execute callback
 * (success) or the mark-possibly-broken callback (failure) reads and clears that record, logs the
 * elapsed time, and passes it to the tracker. The pairing relies on both callbacks for a statement
 * running on the same thread, and only one statement per thread is tracked at a time.
 */
package com.telletix.oncall.config;

import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.StatementHandle;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;
import com.jolbox.bonecp.hooks.ConnectionState;
import com.telletix.oncall.db.perf.DbPerformanceTracker;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfTrackingConnectionHook extends AbstractConnectionHook {
	
	private static final Logger logger = LoggerFactory.getLogger("query.SQL");
	private static final Logger loggerInfo = LoggerFactory.getLogger("query.SQLinfo");
	private static final Logger loggerDuration = LoggerFactory.getLogger("query.SQLduration");
	private static final Logger loggerFailed = LoggerFactory.getLogger("query.SQLfailed");
	
	private final DbPerformanceTracker performanceTracker;
	/**
	 * Holds at most one in-flight statement per thread. A second before-execute call on the same
	 * thread, with no end callback in between, overwrites the first record.
	 */
	private final ThreadLocal<CurrentSqlStatement> currentStatementTls = new ThreadLocal<>();
	
	/**
	 * Snapshot taken at start, so the end callbacks can report the statement even when they are
	 * given different arguments.
	 */
	private static class CurrentSqlStatement {
		public final long startNanos;
		public final String sql;
		public final Map<Object, Object> params;
		/**
		 * Captured from the connection at start. When false, parameters are logged as "-", and the
		 * flag is passed on to the tracker.
		 */
		public final boolean logStatementEnabled;
		
		public CurrentSqlStatement(long startNanos, String sql, Map<Object, Object> params, boolean logStatementEnabled) {
			this.startNanos = startNanos;
			this.sql = sql;
			this.params = params;
			this.logStatementEnabled = logStatementEnabled;
		}
	}

	public PerfTrackingConnectionHook(DbPerformanceTracker performanceTracker) {
		super();
		this.performanceTracker = performanceTracker;
	}

	@Override
	public void onBeforeStatementExecute(ConnectionHandle conn, StatementHandle statement, String sql, Map<Object, Object> params) {
		// nanoTime is monotonic and is only used for differences, never as wall-clock time.
		long perfStartNanos = System.nanoTime();
		currentStatementTls.set(new CurrentSqlStatement(perfStartNanos, sql, params, conn.isLogStatementsEnabled()));

		if (loggerInfo.isInfoEnabled()) {
			logger.info("executing sql='{}', params={}", removeNewLinesFromSQL(sql), (conn.isLogStatementsEnabled() ? params : "-"));
		}
	}

	@Override
	public void onAfterStatementExecute(ConnectionHandle conn, StatementHandle statement, String sql, Map<Object, Object> params) {
		CurrentSqlStatement stmt = currentStatementTls.get();
		// Null when this thread had no matching before-execute call, and in that case nothing is
		// logged or recorded.
		if (stmt != null) {
			long perfEndNanos = System.nanoTime();
			// Removing the record means a later failure callback on this thread cannot report the
			// same statement a second time.
			currentStatementTls.remove();

			if (loggerDuration.isInfoEnabled()) {
				// Converts nanoseconds to milliseconds with three decimals, for example 1,234,567
				// ns / 1,000,000 gives "1.235".
				logger.debug("duration {} ms, sql='{}', params={}", String.format("%.3f", ((perfEndNanos - stmt.startNanos) / 1000000.)), removeNewLinesFromSQL(stmt.sql),
						(stmt.logStatementEnabled ? stmt.params : "-"));
			}

			// Success flag true with raw elapsed nanoseconds; the tracker gets the original SQL,
			// not the whitespace-collapsed form.
			performanceTracker.recordSqlQuery(true, perfEndNanos - stmt.startNanos, stmt.sql, stmt.params, stmt.logStatementEnabled, null);
		}
	}

	@Override
	public ConnectionState onMarkPossiblyBroken(ConnectionHandle connection, String state, SQLException exception) {
		CurrentSqlStatement stmt = currentStatementTls.get();
		if (stmt != null) {
			long perfEndNanos = System.nanoTime();
			currentStatementTls.remove();

			if (loggerFailed.isInfoEnabled()) {
				logger.warn("Failed in {} ms, sql='{}', params={}, exception={}", String.format("%.3f", ((perfEndNanos - stmt.startNanos) / 1000000.)),
						removeNewLinesFromSQL(stmt.sql), (stmt.logStatementEnabled ? stmt.params : "-"), exception);
			}

			performanceTracker.recordSqlQuery(false, perfEndNanos - stmt.startNanos, stmt.sql, stmt.params, stmt.logStatementEnabled, exception);
		}

		// NOP is returned in every case, so the hook only observes failures.
		return ConnectionState.NOP;
	}

	private String removeNewLinesFromSQL(String sql) {
		// Collapses every run of whitespace, including newlines, to one space so each statement
		// logs on one line, for example "SELECT *\n   FROM t" becomes "SELECT * FROM t".
		return sql.replaceAll("\\s+", " ");
	}
}
