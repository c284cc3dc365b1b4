/*
 * Carries one group schedule rule between the service layer and JSON clients as plain public
 * fields, with no conversion logic of its own. Dates and times travel as strings and are not
 * parsed here. The wrapper types for interval and day index let a missing value stay null instead
 * of becoming zero.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.GroupScheduleRuleType;
import com.telletix.oncall.db.entity.xml.DaySelector;
import com.telletix.oncall.db.entity.xml.WeekDay;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("GroupScheduleRule")
public class GroupScheduleRuleVO implements Serializable {
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("Id")
	public long id;
	@JsonProperty("GroupScheduleId")
	public Long groupScheduleId;
	@JsonProperty("UserId")
	public Long userId;
	@JsonProperty("Type")
	public GroupScheduleRuleType type;
	@JsonProperty("Timezone")
	public String timezone;
	@JsonProperty("BeginDate")
	public String beginDate;
	@JsonProperty("EndDate")
	public String endDate;
	@JsonProperty("ComputationStart")
	public String computationStart;
	@JsonProperty("Interval")
	public Integer interval;
	@JsonProperty("FromTime")
	public String fromTime;
	@JsonProperty("ToTime")
	public String toTime;
	@JsonProperty("WeekDays")
	public List<WeekDay> weekDays;
	@JsonProperty("DayIndex")
	public Integer dayIndex;
	@JsonProperty("DaySelector")
	public DaySelector daySelector;
	@JsonProperty("AllDay")
	public boolean allDay;
}
