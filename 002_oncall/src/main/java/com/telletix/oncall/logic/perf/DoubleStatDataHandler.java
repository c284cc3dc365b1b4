/*
 * Keeps a running count, sum, minimum and maximum of double samples and reports their mean,
 * minimum and maximum. Updates and reads of the sums share the instance lock; count is volatile so
 * getTotalCount reads it without locking.
 */
package com.telletix.oncall.logic.perf;

import com.telletix.oncall.logic.perf.data.StatisticsAvgMinMax;

public class DoubleStatDataHandler implements PerfDataHandler<Double> {
	
	private final String name;
	private volatile long count;
	private double avgSum;
	private double min;
	private double max;
	
	public DoubleStatDataHandler(String name) {
		this.name = name;
	}
	
	public synchronized void addRecord(Double value) {
		final double current = value.doubleValue();
		
		// The first sample seeds both bounds; for samples 2, 4 and 9 the statistics are avg 5, min
		// 2, max 9.
		if (this.count == 0) {
			this.min = current;
			this.max = current;
		} else {
			if (current > this.max) {				
				this.max = current;				
			}			
			if (current < this.min) {
				this.min = current;				
			}
		}		
		this.avgSum += current;
		this.count++;
	}
	
	public synchronized void reset() {
		this.avgSum = 0;
		this.count = 0;
		this.min = 0;
		this.max = 0;		
	}

	public synchronized StatisticsAvgMinMax getStatistics() {
		if (this.count == 0) {
			return new StatisticsAvgMinMax(0, 0, 0);
		}
		return new StatisticsAvgMinMax(this.avgSum / this.count, this.min, this.max);
	}
	
	public long getTotalCount() {
		return this.count;
	}
	
	@Override
    public String toString() {
        return "DoubleStatDataHandler[name=" + this.name + "]";
    }
	
}
