/*
 * Turns a stream of event timestamps into rates per time unit: a current rate over a sliding
 * window of sub-blocks, global bounds and an average since start, and average, minimum and maximum
 * over a longer history of aggregated blocks. Both addRecord and the readers' lazy recomputation
 * go through addRecordImpl, which advances the CyclicIntBufferWithSum of per-sub-block counts and
 * hands each resulting rate to aggregateCurrentRate. That method files the rate into
 * AggregatedStatRecord entries and republishes the summary. Changes happen under the instance
 * lock; readers take published values from volatiles and AtomicReferences.
 */
package com.telletix.oncall.logic.perf;

import com.telletix.oncall.logic.perf.data.StatisticsAvgMinMax;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class EventStatPerfDataHandler implements PerfDataHandler<Long> {
	public static final long TIMEUNIT_MINUTE = 60 * 1000L;

	/**
	 * Global minimum and maximum of every computed rate; a new instance is published whenever
	 * either changes, so readers never see a half-updated pair.
	 */
	private static class StatisticsMinMax {
		public double min;
		public double max;
		
		public StatisticsMinMax(StatisticsMinMax stat) {
			this.min = stat.min;
			this.max = stat.max;
		}
		
		public StatisticsMinMax(double min, double max) {
			this.min = min;
			this.max = max;
		}
		
		@Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof StatisticsMinMax)) {
                return false;
            }
            StatisticsMinMax other = (StatisticsMinMax) obj;
            return this.min == other.min && this.max == other.max;
        }
		
		@Override
        public String toString() {
            return "StatisticsMinMax[min=" + this.min + ", max=" + this.max + "]";
        }
	}
	
	/**
	 * Rate statistics for one aggregated block. The current fields hold the pending sub-block at
	 * currentBlockOffset, whose last rate becomes its share of avgSum; min, max and avgSum cover
	 * earlier sub-blocks, and count is how many those are, with rateless sub-blocks adding zero.
	 */
	private static final class AggregatedStatRecord {
		public double min;
		public double max;
		public double avgSum;
		public int count;
		
		public double currentMin;
		public double currentMax;
		public double currentRate;
		public int currentBlockOffset;
		
		/**
		 * Sub-blocks before blockOffset had no rates and count as zero-rate ones, hence count
		 * equals blockOffset and min and max start at 0.
		 */
		public AggregatedStatRecord(int blockOffset, double current) {
			this.count = blockOffset;
			this.min = 0;
			this.max = 0;
			this.avgSum = 0;			
			this.currentMin = current;
			this.currentMax = current;
			this.currentRate = current;
			this.currentBlockOffset = blockOffset;
		}
				
		/**
		 * A block in which nothing happened: all blockCount sub-blocks count with rate zero and
		 * nothing is pending.
		 */
		public AggregatedStatRecord(int blockCount) {
			this.min = 0;
			this.max = 0;
			this.avgSum = 0;
			this.count = blockCount;
			this.currentBlockOffset = -1;
		}
		
		/**
		 * Folds in the pending sub-block and treats any uncovered rest as zero rates; for example,
		 * pending offset 41 of 60 gives count 42, then min 0 and count 60.
		 */
		public void finalize(int blockCount) {
			if (this.currentBlockOffset != -1) {
				if (this.currentMin < this.min) {
					this.min = this.currentMin;
				}					
				if (this.currentMax > this.max) {
					this.max = this.currentMax;
				}					
				this.avgSum += this.currentRate;
				this.count = this.currentBlockOffset + 1;
				this.currentBlockOffset = -1;
			}
			
			if (this.count < blockCount) {
				this.min = 0;
				this.count = blockCount;
			}			
		}
		
		/**
		 * Same offset only moves the pending bounds and last rate; a new offset folds the pending
		 * sub-block in, taking its bounds directly when nothing was folded before, and starts a
		 * new pending one.
		 */
		public boolean update(int blockOffset, double current) {
			if (this.currentBlockOffset == blockOffset) {
				if (current < this.currentMin) {
					this.currentMin = current;
				}					
				if (current > this.currentMax) {
					this.currentMax = current;
				}					
				this.currentRate = current;				
			} else {
				if (this.currentBlockOffset != -1) {
					if (this.count == 0) {
						this.min = this.currentMin;
						this.max = this.currentMax;
					} else {
						if (this.currentMin < this.min) {
							this.min = this.currentMin;
						}					
						if (this.currentMax > this.max) {
							this.max = this.currentMax;
						}							
					}
					this.avgSum += this.currentRate;
				}
				this.count = blockOffset;
				
				this.currentBlockOffset = blockOffset;
				this.currentMin = current;
				this.currentMax = current;
				this.currentRate = current;
			}
			return true;
		}
		
        @Override
        public String toString() {
        	return "{" + this.count + "/" + this.currentBlockOffset + ":" + String.format("%.1f:%.1f", this.avgSum / this.count, this.currentBlockOffset == -1 ? Double.NaN : this.currentRate) + "}" ;
        }		
	}
	
	private final String name;
	
    // volatiles may be read without synchronization and must be written within synchronized block
    private volatile long startTime;    
    /**
     * End of the newest sub-block in the current-rate buffer; before it, reads need no
     * recomputation because no new sub-block has begun.
     */
    private volatile long nextRecomputationTime;
    
    private final int aggregateSubBlocks;
    private final int aggregatedBlockCount;
    private final long subBlockLengthInMs;
    private final int windowSize;
    private final long timeUnit;
        
    private final AtomicLong totalCount = new AtomicLong();
    private volatile double currentRate;        
	
    private final AtomicReference<StatisticsMinMax> globalStatsRef = new AtomicReference<>();
    private final AtomicReference<StatisticsAvgMinMax> collectedStatsRef = new AtomicReference<>();
    
    // rapidly changeable data; written only from synchronized block, volatiles may be read without synchronization
    private long lastTime; // changed under lock [timestamp]
    /**
     * Time of the latest record or recomputation; later timestamps below it are clamped up to it,
     * so time never runs backwards.
     */
    private volatile long lastChangeTime;

    private final CyclicIntBufferWithSum currentDataBuffer; // event counts since lastTime, one entry per sub-block
    
	private long aggLastTime; // modified only within lock [timestamp]
	private final CyclicObjectBuffer<AggregatedStatRecord> aggData;
	private final long aggBlockSize;
    
	public EventStatPerfDataHandler(String name, long timeUnit, long subBlockLengthInMs, int windowSize, int aggregateSubBlocks, int aggregatedBlockCount) {
		this.name = name;
		this.timeUnit = timeUnit;
		this.subBlockLengthInMs = subBlockLengthInMs;
		this.windowSize = windowSize;
		this.aggregateSubBlocks = aggregateSubBlocks;
		this.aggregatedBlockCount = aggregatedBlockCount;
		
		this.currentDataBuffer = new CyclicIntBufferWithSum(windowSize);		
		this.aggData = new CyclicObjectBuffer<>(this.aggregatedBlockCount);
		this.aggBlockSize = subBlockLengthInMs * aggregateSubBlocks;		
		
        final long currentTime = getCurrentTime();
        this.startTime = currentTime;
		this.lastChangeTime = currentTime;		
		this.nextRecomputationTime = currentTime;
        this.lastTime = currentTime;
        this.aggLastTime = currentTime;
	}
	
	/**
	 * creates instance with 1s sub-blocks and rates per minute
	 * windowSize = 15 (sub-blocks that may be used for rate computation)
	 * aggregateSubBlocks = 60 (sub-blocks per aggregated block)
	 * aggregatedBlockCount = 60 (blocks that count computed rates TOTAL= 60 min)
	 * 
	 * @param name - event name
	 * @return configured instance
	 */
    public static EventStatPerfDataHandler createHourMinuteInstance(String name) {
        return new EventStatPerfDataHandler(name, TIMEUNIT_MINUTE, 1000 /* subBlockLengthInMs */, 15 /* windowSize */, 60 /* aggregateSubBlocks */, 60 /* aggregatedBlockCount */);
    }	
	
    @Override
	public void addRecord(Long value) {
    		long currentTime = value.longValue();
    	
    		if (currentTime < this.lastChangeTime) {
    			currentTime = this.lastChangeTime;
    		}
    		
        addRecordImpl(currentTime, false);        
	}

    @Override
    public synchronized void reset() {
        final long currentTime = getCurrentTime();

		this.currentRate = 0;
		this.totalCount.set(0L);
		this.globalStatsRef.set(null);
		this.collectedStatsRef.set(null);
		
		this.currentDataBuffer.clear();
		this.aggData.clear();
        this.startTime = currentTime;
		this.lastChangeTime = currentTime;		
		this.nextRecomputationTime = currentTime;
        this.lastTime = currentTime;
        this.aggLastTime = currentTime;        
	}
	
    /**
     * Advances the sub-block buffer to the sub-block containing currentTime and feeds each rate
     * this produces into the aggregates. With onlyCompute the new sub-block gets a zero count and
     * totalCount is untouched, so idle periods let the rate fall.
     */
    private synchronized void addRecordImpl(final long currentTime, boolean onlyCompute) {
    		long deltaTime = currentTime - this.lastTime;
    		// Sub-block index of currentTime counted from lastTime, the start of the oldest
    		// buffered sub-block.
    		int blockIndex = (int)(deltaTime / this.subBlockLengthInMs);
    		
    		if (this.currentDataBuffer.size() <= blockIndex) {                                                                                                                
    			int zeroCount = blockIndex - this.currentDataBuffer.size();
    			
    			int needToAdd = zeroCount + 1;
    			int willRemove = needToAdd - this.currentDataBuffer.remainingFree();
    			
    			// The gap exceeds the window, so every buffered count drops out: the window slides
    			// out step by step, the remaining stretch is filed as one zero rate, and the
    			// buffer restarts with the new count last. For example, window 15, full buffer,
    			// event 40 sub-blocks on: willRemove 26, lastTime moves 15 and then 11 sub-blocks.
    			if (willRemove > this.windowSize) {
    				int remainingFree = this.currentDataBuffer.remainingFree();
    				
    				if (remainingFree > 0) {
    					for (int i = 0; i < remainingFree; i++) {
    						this.currentDataBuffer.put(0);
    					}
    				}
    	    			
    				this.lastTime += this.subBlockLengthInMs;
    	    			
    				long sum = this.currentDataBuffer.getSum();
    	    			
    				for (int i = 0; i < this.windowSize - 1; ++i) {
    					sum -= this.currentDataBuffer.get(i);
    					aggregateCurrentRate(sum, this.windowSize, this.lastTime);
    					this.lastTime += this.subBlockLengthInMs;
    				}    
    	    			
    				int additionalZeros = willRemove - this.windowSize;
    				aggregateZeroRates(additionalZeros, this.lastTime);
    	    			
    				this.lastTime += additionalZeros * this.subBlockLengthInMs;                
    	    			
    				sum = this.currentDataBuffer.fillWithZeros( onlyCompute ? 0 : 1);
    				aggregateCurrentRate(sum, this.windowSize, this.lastTime);
    			} else {                                        
    				for (int i = 0; i < zeroCount; i++) {
    					long sum = this.currentDataBuffer.put(0);
    					if (this.currentDataBuffer.wasOverwritten()) {
    						this.lastTime += this.subBlockLengthInMs; 
    					}
    					aggregateCurrentRate(sum, this.currentDataBuffer.size(), this.lastTime);
    				}
    				
    				long newSum = this.currentDataBuffer.put(onlyCompute ? 0 : 1);
    				
    				if (this.currentDataBuffer.wasOverwritten()) {
    					this.lastTime += this.subBlockLengthInMs; 
    				}
    				
    				aggregateCurrentRate(newSum, this.currentDataBuffer.size(), this.lastTime);
    			}
    	    			
    			this.nextRecomputationTime = this.lastTime + this.currentDataBuffer.size() * this.subBlockLengthInMs;
    		} else {
    			if (!onlyCompute) {
    				long sum = this.currentDataBuffer.addToLast(1);
    				aggregateCurrentRate(sum, this.currentDataBuffer.size(), this.lastTime);
    			}
    		}
    	
    		this.lastChangeTime = currentTime;
    		
    		if (!onlyCompute) {
    			this.totalCount.incrementAndGet();
    		}
    }
    
	/**
	 * Publishes the latest rate and widens the global bounds by copying the old StatisticsMinMax,
	 * so a reader holding it sees a consistent pair.
	 */
	private void applyCurrentAndGlobalMinMaxValue(double current) {
		this.currentRate = current;
		
		StatisticsMinMax stats = this.globalStatsRef.get();
		
		if (stats == null ||  current < stats.min || current > stats.max) {
			final StatisticsMinMax newStats;
			if(stats == null) {
				newStats = new StatisticsMinMax(current, current);
			} else {
				newStats = new StatisticsMinMax(stats);
				if(current < newStats.min) {
					newStats.min = current;
				}
				if(current > newStats.max) {
					newStats.max = current;
				}
			}
			this.globalStatsRef.set(newStats);
		}
	}

	/**
	 * Converts a count over blockCount sub-blocks into a rate per timeUnit, files it under the
	 * newest sub-block's aggregated block and offset, then recombines the kept blocks into the
	 * published statistics. For example, sum 30 over 15 sub-blocks of 1000 ms with a minute unit
	 * gives 120.
	 */
	private void aggregateCurrentRate(long currentSum, int blockCount, long time) {
		double current = ((double)currentSum) / (this.subBlockLengthInMs * blockCount) * this.timeUnit;
		
		applyCurrentAndGlobalMinMaxValue(current);
    	
    		// time is the start of the oldest sub-block in the window; this moves it to the newest
    		// one, which the rate is attributed to.
    		time += ((long) (blockCount - 1)) * this.subBlockLengthInMs;
    	
		int blockIndex = (int)((time - this.aggLastTime) / this.subBlockLengthInMs);
		int index = blockIndex / this.aggregateSubBlocks;
		int blockOffset = blockIndex % this.aggregateSubBlocks;
    	
		int aggDataSize = this.aggData.size();
		// The rate belongs to a later block: close the last one, add zero-rate blocks for any
		// skipped, then start one seeded with this rate; each eviction moves aggLastTime one block
		// on so indices stay relative to the oldest kept block.
		if (aggDataSize <= index) {
			if (aggDataSize != 0) {
				AggregatedStatRecord lastRecord = this.aggData.get(aggDataSize - 1);
				lastRecord.finalize(this.aggregateSubBlocks);
			}    		
        
			int emptyCount = index - aggDataSize;
			for (int i = 0; i < emptyCount; i++) {
				this.aggData.put(new AggregatedStatRecord(this.aggregateSubBlocks));
				if(this.aggData.wasOverwritten()) {
					this.aggLastTime += this.aggBlockSize;
				}
			}
        
			AggregatedStatRecord newRecord = new AggregatedStatRecord(blockOffset, current);
			this.aggData.put(newRecord);
			if(this.aggData.wasOverwritten()) {
				this.aggLastTime += this.aggBlockSize;
			}
		} else {
			AggregatedStatRecord record = this.aggData.get(index);			
			record.update(blockOffset, current);
		}    		
    		
    	double min = 0;
    	double max = 0;
    	double avgSum = 0;
    	int countSum = 0;
    	boolean initialized = false;
    	
		for (int i = 0; i < aggDataSize; i++) {
			AggregatedStatRecord act = this.aggData.get(i);			
			
			if (act.count > 0) {				
				if (!initialized) {
					min = act.min;					
					max = act.max;
					avgSum = act.avgSum;
					countSum = act.count;
					initialized = true;
				} else {
					if (act.min < min) {
						min = act.min;
					}
					if (act.max > max) {
						max = act.max;
					}
					avgSum += act.avgSum;
					countSum += act.count;
				}
			}
			
			if (act.currentBlockOffset != -1) {
				if (!initialized) {
					min = act.currentMin;
					max = act.currentMax;
					avgSum = act.currentRate;
					countSum = 1;
					initialized = true;					
				} else {
					if (act.currentMin < min) {
						min = act.currentMin;
					}
					if (act.currentMax > max) {
						max = act.currentMax;
					}
					avgSum += act.currentRate;
					countSum++;
				}
			}
		}		
    	
		double avgRate = initialized ? (avgSum / countSum) : 0;
		StatisticsAvgMinMax stats = this.collectedStatsRef.get();
		
		if (stats == null || stats.getAvg() != avgRate || stats.getMin() != min || stats.getMax() != max) {			
			StatisticsAvgMinMax newStats = new StatisticsAvgMinMax(avgRate, min, max);
			this.collectedStatsRef.set(newStats);
		}
    }

	private void aggregateZeroRates(int zeroCount, long when) {
		aggregateCurrentRate(0, this.windowSize, when + zeroCount * this.subBlockLengthInMs);
	}
	
	/**
	 * Brings rates up to date on read once a new sub-block has begun, by running addRecordImpl in
	 * compute-only mode, and returns the time used.
	 */
	private long updateStatsWhenNeeded() {
		long currentTime = getCurrentTime();		
		
		// never compute for a time before the last recorded event
		if (currentTime < this.lastChangeTime) {
			currentTime = this.lastChangeTime;
		}
		
		if (currentTime >= this.nextRecomputationTime) {
	    		addRecordImpl(currentTime, true);
		}    		
		
		return currentTime;
	}
	
	public StatisticsAvgMinMax getGlobalStats() {
		long currentTime = updateStatsWhenNeeded();
		
        // Elapsed is floored to one sub-block so a read right after start or reset does not divide
        // by a near-zero time; 30 events in 120000 ms at a minute unit give 15.
        long elapsed = currentTime - this.startTime;
        
		if (elapsed < this.subBlockLengthInMs) {
			elapsed = this.subBlockLengthInMs;
		}
    	
        double globalAvgRate = ((double)this.totalCount.get()) / (elapsed) * this.timeUnit;
        
        StatisticsMinMax stats = this.globalStatsRef.get();
		return new StatisticsAvgMinMax(globalAvgRate, stats.min, stats.max);
	}

	public StatisticsAvgMinMax getAggregatedStats() {
    		updateStatsWhenNeeded();
    		return this.collectedStatsRef.get();
	}
	
	public double getCurrentRate() {
		updateStatsWhenNeeded();
		return this.currentRate;
	}
	
	public long getTotalCount() {
		return this.totalCount.get();
	}
	
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
    @Override
    public String toString() {
        return "TimeStatisticsPerfDataHandler[name=" + this.name + "]";
    }	
	
}
