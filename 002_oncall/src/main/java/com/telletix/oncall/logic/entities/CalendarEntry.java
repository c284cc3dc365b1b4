/*
 * Mutable value object for one on-call slot, filled through setters. Entries can be chained
 * through nextEntry into a singly linked sequence. The copy constructor keeps that link, so a copy
 * and its source share the same following entry and the same dates and user.
 */
package com.telletix.oncall.logic.entities;

import com.telletix.oncall.db.entity.User;

import java.util.Date;

/**
 * One on-call entry of a group schedule: who is on call from beginDate to endDate and which rule
 * gave it. An entry built only to carry the group ids has no dates and no user, and its userId and
 * ruleId stay 0. nextEntry links to the entry that follows it, if any.
 */
public class CalendarEntry {

	private long ruleId;
	private long userId;
	/**
	 * Set separately from userId; nothing here keeps the two in step.
	 */
	private User user;
	private boolean recurring;
	private boolean allDay;
	private Date beginDate;
	private Date endDate;
	private long groupId;
	private long groupScheduleId;
	/**
	 * The following entry in a chain, or null for the last or an unlinked entry.
	 */
	private CalendarEntry nextEntry;

	public CalendarEntry() {
	}

	/**
	 * Copies every field. The dates and the user are shared, not cloned.
	 */
	public CalendarEntry(CalendarEntry other) {
		this.ruleId = other.ruleId;
		this.userId = other.userId;
		this.user = other.user;
		this.recurring = other.recurring;
		this.allDay = other.allDay;
		this.beginDate = other.beginDate;
		this.endDate = other.endDate;
		this.groupId = other.groupId;
		this.groupScheduleId = other.groupScheduleId;
		// Only the reference is copied: pointing the copy at another next entry leaves the
		// source's chain alone, but changes made to the shared next entry show through both.
		this.nextEntry = other.nextEntry;
	}

	public long getRuleId() {
		return ruleId;
	}

	public void setRuleId(long ruleId) {
		this.ruleId = ruleId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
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

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getGroupScheduleId() {
		return groupScheduleId;
	}

	public void setGroupScheduleId(long groupScheduleId) {
		this.groupScheduleId = groupScheduleId;
	}

	public CalendarEntry getNextEntry() {
		return nextEntry;
	}

	public void setNextEntry(CalendarEntry nextEntry) {
		this.nextEntry = nextEntry;
	}
}
