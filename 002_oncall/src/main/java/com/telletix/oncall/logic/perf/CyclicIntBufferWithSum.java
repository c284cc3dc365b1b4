/*
 * Fixed-capacity ring of int counts that keeps a running long total, so the sum of all held
 * entries is known after each change without rescanning. Entries are addressed from the oldest at
 * index 0 to the newest, with startIndex marking the oldest slot; put, fillWithZeros and addToLast
 * each return the new sum.
 */
package com.telletix.oncall.logic.perf;

public class CyclicIntBufferWithSum {
	private final int capacity;
	private final int[] data;
	private int size;
	private int startIndex;	
	private long sum;
	/**
	 * Set by the first put that evicts an entry and stays set until clear.
	 */
	private boolean overwritten;	
	
	public CyclicIntBufferWithSum(int capacity) {
		this.capacity = capacity;		
		this.data = new int[capacity];
	}
	
	public int get(int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}		
		return this.data[(this.startIndex + index) % this.capacity];
	}
	
	/**
	 * For example, capacity 3 holding 1, 2, 3 (sum 6): put(4) overwrites the 1, the sum becomes 9,
	 * startIndex becomes 1, and get(0) now returns 2.
	 */
	public long put(int value) {
		if (this.size == this.capacity) {
			int overwittenValue = this.data[this.startIndex];
			this.sum = this.sum - overwittenValue + value;
			this.data[this.startIndex] = value;
			this.startIndex++;
			if (this.startIndex >= this.capacity) {
				this.startIndex = 0;
			}	
			
			this.overwritten = true;
		} else {
			this.data[(this.startIndex + this.size) % this.capacity] = value;
			this.size++;
			this.sum += value;	
		}	
		return this.sum;
	}
	
	/**
	 * Leaves the buffer full with every entry zero except the newest, which is set to lastValue;
	 * the overwritten flag keeps its value.
	 */
	public long fillWithZeros(int lastValue) {
		this.size = this.capacity;
		this.startIndex = 0;
		for (int i = 0; i < this.size; i++) {
			this.data[i] = 0;
		}
		this.data[this.capacity - 1] = lastValue;
		this.sum = lastValue;
		return this.sum;
	}
	
	public long addToLast(int value) {
		if (this.size == 0) {
			throw new IllegalStateException("buffer is empty");
		}		
		this.data[(this.startIndex + this.size - 1) % this.capacity] += value;
		this.sum += value;
		return this.sum;
	}
	
	/**
	 * Old values stay in the array but are out of range until put writes them again.
	 */
	public void clear() {
		this.size = 0;
		this.startIndex = 0;
		this.sum = 0;
		this.overwritten = false;
	}
	
	public long getSum() {
		return this.sum;
	}
	
	public int size() {
		return this.size;
	}
	
	public int remainingFree() {
		return this.capacity - this.size;
	}
	
	public boolean isFull() {
		return this.size == this.capacity;
	}
	
	public boolean isEmpty() {
		return this.size == 0;
	}
	
	public boolean wasOverwritten() {
		return this.overwritten;
	}
	
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("[");
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                str.append(", ");
            }
            str.append(get(i));
        }
        str.append(']');
        return str.toString();
    }	
}
