/*
 * Keeps the most recent entries in a fixed array used as a ring: startIndex points at the oldest
 * slot and logical index i maps to slot (startIndex + i) % capacity, so put, get and
 * getAsListReversed agree on order without moving any element.
 */
package com.telletix.oncall.logic.perf;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-capacity ring of objects. Index 0 of get() is the oldest entry. Once the ring is full,
 * put() overwrites the oldest entry and moves the start forward.
 */
public class CyclicObjectBuffer<T> {
	private final int capacity;
	private final Object[] data;
	private int size;
	private int startIndex;
	/**
	 * Stays true once any put() has overwritten an entry, until clear().
	 */
	private boolean overwritten;

	public CyclicObjectBuffer(int capacity) {
		this.capacity = capacity;
		this.data = new Object[capacity];
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
		// With capacity 4 and startIndex 3, get(2) reads slot (3 + 2) % 4 = 1.
		return (T) this.data[(this.startIndex + index) % this.capacity];
	}

	public void put(T value) {
		if (this.size == this.capacity) {
			// When the ring is full, the oldest entry sits at startIndex. A ring of 3 holding a,
			// b, c takes put(d) into slot 0 and moves the start to 1, so get(0) then returns b.
			this.data[this.startIndex] = value;
			this.startIndex++;
			if (this.startIndex >= this.capacity) {
				this.startIndex = 0;
			}

			this.overwritten = true;
		} else {
			this.data[(this.startIndex + this.size) % this.capacity] = value;
			this.size++;
		}
	}

	public void clear() {
		for (int i = 0; i < this.capacity; i++) {
			this.data[i] = null;
		}
		this.size = 0;
		this.startIndex = 0;
		this.overwritten = false;
	}

	public int size() {
		return this.size;
	}

	public boolean wasOverwritten() {
		return this.overwritten;
	}

	/**
	 * A new list holding the entries newest first.
	 */
	public List<T> getAsListReversed() {
		List<T> list = new ArrayList<T>(this.size);
		for (int i = this.size - 1; i >= 0; i--) {
			list.add(get(i));
		}
		return list;
	}
}
