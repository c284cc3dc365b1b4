/*
 * Maps one row of SummaryAlertsByUser. It has the same period, statistics and id-based identity as
 * the per-group summary, but it points lazily at a User. The row is filled through the setters and
 * then saved, and the database supplies the id at insert.
 */
package com.telletix.oncall.db.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Stored alert statistics of one period for one user.
 */
@Entity
@Table(name = "SummaryAlertsByUser")
public class SummaryAlertByUser implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The database generates the key on insert. Until then it is 0, and that 0 is the value
	 * hashCode and equals see.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Stored with its time part, so the begin and end of a period can fall on the same day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date beginDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	/**
	 * A new instance holds 0 in each statistic until its setter is called.
	 */
	private long newCount;

	private long openCount;

	private long closedCount;

	private long averageToAck;

	private long averageToClose;

	// May be null: the user is looked up by id when the row is made.
	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	public SummaryAlertByUser() {
	}

	public long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public long getNewCount() {
		return newCount;
	}

	public void setNewCount(long newCount) {
		this.newCount = newCount;
	}

	public long getOpenCount() {
		return openCount;
	}

	public void setOpenCount(long openCount) {
		this.openCount = openCount;
	}

	public long getClosedCount() {
		return closedCount;
	}

	public void setClosedCount(long closedCount) {
		this.closedCount = closedCount;
	}

	public long getAverageToAck() {
		return averageToAck;
	}

	public void setAverageToAck(long averageToAck) {
		this.averageToAck = averageToAck;
	}

	public long getAverageToClose() {
		return averageToClose;
	}

	public void setAverageToClose(long averageToClose) {
		this.averageToClose = averageToClose;
	}

	// Identity is the id alone; unsaved rows all have id 0 and compare equal.
	@Override
	public int hashCode() {
		// Turns the long id into an int by XOR-ing its high and low halves. For example, id 7
		// gives 7, because the high half is 0.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Matches only the exact runtime class, so a subclass instance with the same id counts as
		// different.
		if (getClass() != obj.getClass())
			return false;
		SummaryAlertByUser other = (SummaryAlertByUser) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Uses only the id and the two dates and leaves out the lazy user, so printing never loads
		// it.
		return "SummaryAlertByUser[id=" + id + ", beginDate=" + beginDate + ", endDate=" + endDate + "]";
	}
}
