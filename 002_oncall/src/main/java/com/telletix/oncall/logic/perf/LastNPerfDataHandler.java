/*
 * Keeps the most recent maxCount records in a CyclicObjectBuffer, while totalCount counts every
 * record added until reset, evicted ones included. Adding, listing and resetting share the
 * instance lock; totalCount is volatile for lock-free reads.
 */
package com.telletix.oncall.logic.perf;

import java.util.List;

public class LastNPerfDataHandler<T> implements PerfDataHandler<T> {
	private final int maxCount;
	private final String name;
	private final CyclicObjectBuffer<T> data;
	private volatile long totalCount;
	
	public LastNPerfDataHandler(String name, int maxCount) {
		this.data = new CyclicObjectBuffer<>(maxCount);
		this.name = name;
		this.maxCount = maxCount;
	}
	
	public synchronized List<T> getRecords() {
		return this.data.getAsListReversed();
	}
	
	public synchronized void addRecord(T value) {
		this.data.put(value);
		this.totalCount++;
	}
	
	public synchronized void reset() {
		this.data.clear();
		this.totalCount = 0;
	}
	
    public long getTotalCount() {
    		return totalCount;
    }
    
    @Override
    public String toString() {
        return "LastNPerfDataHandler[name=" + this.name + ", maxCount=" + this.maxCount + "]";
    }	
}
