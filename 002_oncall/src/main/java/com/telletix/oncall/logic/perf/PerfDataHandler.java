/*
 * Common contract for collectors that take records and can be reset.
 */
package com.telletix.oncall.logic.perf;

public interface PerfDataHandler<T> {
	void addRecord(T value);
	void reset();
}
