package com.telletix.oncall.logic.perf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * TopNPerfDataHandler is used to keep top N records. Comparator is used to establish order among records.
 * Order is then reversed to keep top elements and remove bottom ones (less than top ones). This way the
 * last element (with smallest value) is removed when new elements with higher values arrive.
 * <p/>
 * For instance: elements: 0, 1, 2, 3, 4 -> we keep: 4, 3, 2.
 * <p/>
 * We should be able to keep longest time for instance.
 *
 */
public class TopNPerfDataHandler<T> implements PerfDataHandler<T> {
  private final int maxCount;
  private final String name;
  private final SortedSet<T> data;
  private final Comparator<? super T> comparator;

  /**
   * maxCount must be at least 1. With 0 or less, addRecord calls last() on an empty set, which
   * throws NoSuchElementException.
   */
  public TopNPerfDataHandler(String name, int maxCount, Comparator<? super T> comparator) {
    this.maxCount = maxCount;
    this.name = name;
    this.comparator = comparator;
    // we have to reverse comparator to get set for elements which are larger
    this.data = new TreeSet<T>(Collections.reverseOrder(comparator));
  }

  @Override
  public synchronized void addRecord(T value) {
    // Below capacity every value is added. The set drops any value that compares equal to one it
    // already holds.
    if (data.size() < maxCount) {
      data.add(value);
    } else {
      T min = data.last();
      // Using >= 0 lets a value that ties with the smallest record replace it. If the value
      // instead ties with another kept record, the add is ignored and the set ends up one record
      // shorter.
      if (comparator.compare(value, min) >= 0) {
        // remove last element and insert new value...
        data.remove(min);
        data.add(value);
      }
    }
  }

  /**
   * List containing the kept top records (up to N).
   * Records comparing as equal are kept only once by the underlying set.
   * The list is in DESC order, so the last value is the smallest one.
   */
  public synchronized List<T> getRecords() {
    // Returns a copy, so callers can iterate over it without holding the lock.
    return new ArrayList<T>(data);
  }

  @Override
  public synchronized void reset() {
    data.clear();
  }

  @Override
  public String toString() {
    return "TopNPerfDataHandler[name=" + name + ", maxCount=" + maxCount + "]";
  }

}
