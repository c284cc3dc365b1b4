/*
 * Maps a row that pairs a User with a SummaryAlert and a count of closed alerts. Both links are
 * lazy. The class exposes only its generated id, and equality rests on that id.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Number of alerts a user closed, within a stored summary.
 */
@Entity
@Table(name = "SummaryUserCountClosed")
public class SummaryUserCountClosed implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * An int rather than a long as in the other summaries, so it holds at most 2,147,483,647.
	 */
	private int closedCount;

	/**
	 * Lazily fetched. Reading it outside an open session may fail unless it was loaded earlier.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private SummaryAlert summaryAlert;

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	public SummaryUserCountClosed() {
	}

	public long getId() {
		return id;
	}

	// Identity is the id alone; unsaved rows all have id 0 and compare equal.
	@Override
	public int hashCode() {
		// Identical rows saved with the same id produce the same hash, found by folding the two
		// 32-bit halves of the id together.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SummaryUserCountClosed other = (SummaryUserCountClosed) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out both lazy references so that printing never triggers a load.
		return "SummaryUserCountClosed[id=" + id + ", closedCount=" + closedCount + "]";
	}
}
