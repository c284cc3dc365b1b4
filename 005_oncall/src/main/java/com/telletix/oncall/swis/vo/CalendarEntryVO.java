/*
 * Converts a logic-layer CalendarEntry, and through recursion its chain of following entries, into
 * a serializable view. The begin and end dates are rendered as local strings in the caller's time
 * zone. The group ids are always copied. The user and rule ids, dates, flags and local time are
 * filled only when the entry has a begin date, so an entry without one carries just the group ids
 * plus an optional next entry.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.entities.CalendarEntry;
import com.telletix.oncall.logic.utils.LogicUtils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@XStreamAlias("CalendarEntry")
public class CalendarEntryVO {
	
	@XStreamAlias("UserId")
	@JsonProperty("UserId")
	public Long userId; // NULL instead 0
	
	@XStreamAlias("RuleId")
	@JsonProperty("RuleId")
	public Long ruleId; // NULL instead 0
	
	@XStreamAlias("GroupId")
	@JsonProperty("GroupId")
	public long groupId; 
	
	@XStreamAlias("GroupScheduleId")
	@JsonProperty("GroupScheduleId")
	public long groupScheduleId;
	
	@XStreamAlias("BeginDate")
	@JsonProperty("BeginDate")
	public String beginDate;
	
	@XStreamAlias("EndDate")
	@JsonProperty("EndDate")
	public String endDate;
	
	@XStreamAlias("Recurring")
	@JsonProperty("Recurring")
	public Boolean recurring;
	
	@XStreamAlias("AllDay")
	@JsonProperty("AllDay")
	public Boolean allDay;
	
	@XStreamAlias("LocalTime")
	@JsonProperty("LocalTime")
	public String localTime;
	
	@XStreamAlias("NextEntry")
	@JsonProperty("NextEntry")
	public CalendarEntryVO nextEntry;
	
	public CalendarEntryVO() {
	}
	
	public CalendarEntryVO(CalendarEntry entry, DateTimeZone tz, DateTime currentTime) {
		if (entry == null) {
			throw new IllegalArgumentException("entry cannot be null");
		}
		
		this.groupId = entry.getGroupId();
		this.groupScheduleId = entry.getGroupScheduleId();
		
		if (entry.getBeginDate() != null) {
			this.beginDate = LogicUtils.dateToLocalString(entry.getBeginDate(), tz);
			this.endDate = LogicUtils.dateToLocalString(entry.getEndDate(), tz);
			this.userId = entry.getUserId();
			this.ruleId = entry.getRuleId();
			this.recurring = entry.isRecurring();
			this.allDay = entry.isAllDay();
			
			// The entry user's own zone is used first. When parseTimeZoneId returns null for that
			// id, the caller-supplied tz is used instead. An entry with a begin date must carry a
			// user, since getUser is dereferenced directly.
			DateTimeZone userTz = LogicUtils.parseTimeZoneId(entry.getUser().getTimeZone());
			if (userTz == null) {
				userTz = tz;
			}
			DateTimeFormatter timeFormat = DateTimeFormat.forPattern("hh:mm a").withZone(userTz);
			// The value is the passed-in current time, not the entry's time, shown on a 12-hour
			// clock in that zone; for example 14:05 there becomes 02:05 PM in an English locale.
			this.localTime = currentTime.toString(timeFormat);
		}
		
		if (entry.getNextEntry() != null) {
			// The same tz and currentTime go down the chain, so every entry's localTime shows one
			// instant, each in its own user's zone.
			this.nextEntry = new CalendarEntryVO(entry.getNextEntry(), tz, currentTime);
		}
	}
}
