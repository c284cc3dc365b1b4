/*
 * Declares the operations on group schedules and the rules inside them: lookup, counting, paged
 * filtering, create, update and delete, plus edits to a single occurrence of a repeating rule. It
 * also produces calendar entries, either across a time range for several schedules or for who is
 * on call in one schedule or in every group.
 */
package com.telletix.oncall.logic;

import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.GroupScheduleRule;
import com.telletix.oncall.logic.entities.CalendarEntry;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface GroupScheduleLogic {

	public GroupSchedule getGroupSchedule(long id);

	public long getGroupScheduleCount();

	public Page<GroupSchedule> listPageWithFilter(final String filterValue, final Pageable pageable);

	public List<GroupSchedule> listAll();

	/**
	 * A schedule is created under the group given by groupId.
	 */
	public GroupSchedule createGroupSchedule(long groupId, GroupSchedule groupSchedule)
			throws LogicException;

	public GroupSchedule updateGroupSchedule(long groupScheduleId, GroupSchedule groupSchedule)
			throws LogicException;

	public void deleteGroupSchedule(long id) throws LogicException;

	public GroupScheduleRule getScheduleRule(long id);

	/**
	 * A rule is attached to the schedule given by scheduleId.
	 */
	public GroupScheduleRule createScheduleRule(long scheduleId, GroupScheduleRule rule)
            throws LogicException;

	public GroupScheduleRule  updateScheduleRule(long id, GroupScheduleRule rule)
            throws LogicException;

	public void deleteScheduleRule(long id)
			throws LogicException;

	/**
	 * The two dates pick out one occurrence of the rule to remove, rather than the whole rule.
	 */
	public void deleteScheduleRuleOccurrence(long id, final Date occurrenceStartTime, final Date occurrenceEndTime)
			throws LogicException;

	/**
	 * Changes one occurrence, picked by its start and end times, using the given rule values.
	 */
	public GroupScheduleRule  updateScheduleRuleOccurrence(long id, final Date occurrenceStartTime, final Date occurrenceEndTime, GroupScheduleRule rule)
			throws LogicException;

	/**
	 * Takes several schedule ids and returns their calendar entries between from and till.
	 */
	List<CalendarEntry> getCalendarsForGroupSchedule(long[] scheduleIds, Date from, Date till)
			throws LogicException;

	List<CalendarEntry> getOnCallForGroupSchedule(long scheduleId) throws LogicException;

	/**
	 * Overloads exist with and without the instant to look at.
	 */
	List<CalendarEntry> getOnCallForGroupSchedule(long scheduleId, Date when)
            throws LogicException;

	List<CalendarEntry> getOnCallForAllGroups()
            throws LogicException;

	List<CalendarEntry> getOnCallForAllGroups(Date when)
            throws LogicException;

	public long getCalendarEntryCount();
}
