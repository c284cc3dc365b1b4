package com.telletix.oncall.config;

import com.jolbox.bonecp.BoneCPDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A wrapper for two BoneCP datasources, one is considered the 'main' datasource (supposed to be
 * configured with more connections) and 'nested datasource' (configured with lower number of connections)
 * It allows for keeping separate transactions with nested transactions. Nested transactions happen
 * for instance when calling code that surely starts a new transaction (nested spring service calls).
 * This is an issue because we cap with number of connections in the pool and if the pool is full by
 * main transactions some nested ones could be blocked, possibly causing a deadlock.
 * 
 * Connections are acquired from the main pool only if nested transaction level equals to zero (no connection 
 * from the main pool is held by the current thread). 
 * 
 * Connection from the nested pool is acquired if nested transaction level is greater than zero.
 *
 */
public class DoublePoolDataSource implements DataSource {

	private final BoneCPDataSource mainDataSource;
	private final BoneCPDataSource nestedDataSource;
	
	/**
	 * Per-thread count of main-pool connections checked out. It is static, so all instances share
	 * it, and only OncallConnectionHook changes it.
	 */
	private static final ThreadLocal<Integer> transactionNestingLevelTls = new ThreadLocal<Integer>();
	
	public DoublePoolDataSource(BoneCPDataSource mainDataSource, BoneCPDataSource nestedDataSource) {
		this.mainDataSource = mainDataSource;
		this.nestedDataSource = nestedDataSource;
	}
	
	protected static void onConnectionAcquired() {
		Integer nestingLevel = transactionNestingLevelTls.get();
		if (nestingLevel == null) {
			transactionNestingLevelTls.set(1);
		} else {
			transactionNestingLevelTls.set(nestingLevel + 1);
		}
	}

	protected static void onConnectionReleased() {
		Integer nestingLevel = transactionNestingLevelTls.get();
		// A release with no matching acquire is ignored.
		if (null == nestingLevel) return;
		
		if (nestingLevel <= 1) {
			// this assures that the TLS won't hold zeros
			transactionNestingLevelTls.remove();
		} else {
			transactionNestingLevelTls.set(nestingLevel - 1);
		}
	}
	
	// Shut down both of the pools (not part of the DataSource interface)
	public void close() {
		// The finally block closes the nested pool even if closing the main pool throws.
		try {
			mainDataSource.close();
		} finally {
			nestedDataSource.close();
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		Integer nestingLevel = transactionNestingLevelTls.get();
		// A thread already holding one main connection gets its next one from the nested pool.
		// Nested checkouts are not counted, so further requests also go to the nested pool.
		return (null != nestingLevel && nestingLevel > 0) ? nestedDataSource.getConnection() : mainDataSource.getConnection();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return mainDataSource.getLogWriter();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return (T)mainDataSource.unwrap(iface);
	}
	
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		mainDataSource.setLogWriter(out);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return mainDataSource.isWrapperFor(iface);
	}
	
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		mainDataSource.setLoginTimeout(seconds);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		// Always uses the main pool and ignores the nesting level.
		return mainDataSource.getConnection(username, password);
	}
	
	@Override
	public int getLoginTimeout() throws SQLException {
		return mainDataSource.getLoginTimeout();
	}
	
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
