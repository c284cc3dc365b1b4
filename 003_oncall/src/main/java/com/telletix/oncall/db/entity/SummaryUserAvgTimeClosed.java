/*
 * Maps a row that ties a User to a SummaryAlert together with one average closing time. Both
 * references are fetched lazily. Only the average and the id are reachable from this class.
 * Identity rests on the generated id alone.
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
 * Average time a user took to close alerts, within a stored summary.
 */
@Entity
@Table(name = "SummaryUserAvgTimeClosed")
public class SummaryUserAvgTimeClosed implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Written through setClosedAvgTime and read back only by toString.
	 */
	private long closedAvgTime;

	/**
	 * Both many-to-one links are lazy, so a loaded row holds placeholders until one of them is
	 * accessed inside a session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private SummaryAlert summaryAlert;

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	public SummaryUserAvgTimeClosed() {
	}

	public long getId() {
		return id;
	}

	public void setClosedAvgTime(long closedAvgTime) {
		this.closedAvgTime = closedAvgTime;
	}

	// Identity is the id alone; unsaved rows all have id 0 and compare equal.
	@Override
	public int hashCode() {
		// Uses the same XOR of the high and low halves of the id as the other entities, so a saved
		// row hashes the same way everywhere.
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
		SummaryUserAvgTimeClosed other = (SummaryUserAvgTimeClosed) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the id and the average only, so the lazy references are never initialized.
		return "SummaryUserAvgTimeClosed[id=" + id + ", closedAvgTime=" + closedAvgTime + "]";
	}
}
