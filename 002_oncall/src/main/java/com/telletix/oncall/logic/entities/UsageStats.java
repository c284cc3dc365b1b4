/*
 * Gathers a one-off snapshot of installation size and peak load. The Spring-managed bean holds the
 * injected logic and view services, and retrieveStats asks each service for a count and copies the
 * results into a new, plain UsageStats that it returns. That returned object has none of the
 * injected fields set, so it only carries data, and calling retrieveStats on it would find null
 * services. The query time is recorded in the Statistics base even when a lookup throws.
 */
package com.telletix.oncall.logic.entities;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.GroupScheduleLogic;
import com.telletix.oncall.logic.IncidentLogic;
import com.telletix.oncall.logic.MessageLogic;
import com.telletix.oncall.logic.PerformanceDataView;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.perf.data.WorkflowStats;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class UsageStats extends Statistics {
	private static final Logger logger = LoggerFactory.getLogger(UsageStats.class);

	// appliance guid and bucket
	private String applianceGuid;
	private String bucket;

	// component counts
	private long alertCount;
	private long userCount;
	private long groupCount;
	private long scheduleCount;
	private long trashedMessageCount;
	private long calendarEntryCount;

	// peak rates
	private long peakAlertRatePerMinute;
	private long peakWorkflowCount;

	/**
	 * Spring injects these services into the bean, and JsonIgnore keeps them out of JSON; the
	 * snapshots made by retrieveStats leave them null.
	 */
	@JsonIgnore
	@Autowired
	IncidentLogic alertLogic;
	@JsonIgnore
	@Autowired
	GroupLogic groupLogic;
	@JsonIgnore
	@Autowired
	GroupScheduleLogic groupScheduleLogic;
	@JsonIgnore
	@Autowired
	MessageLogic msgLogic;
	@JsonIgnore
	@Autowired
	UserLogic userLogic;
	@JsonIgnore
	@Autowired
	SettingsLogic settingsLogic;

	@JsonIgnore
	@Autowired
	private PerformanceDataView perfDataView;

	/**
	 * This takes the same snapshot with no bucket, so the result's bucket stays null.
	 */
	public UsageStats retrieveStats() {
		return retrieveStats(null);
	}

	public UsageStats retrieveStats(String bucket) {
		long currentTime = System.currentTimeMillis();
		// A new object, not this bean, receives the values, so each call returns its own snapshot
		// and the bean's own count fields are never written.
		UsageStats usageStats = new UsageStats();
		try {
			usageStats.setApplianceGuid(settingsLogic.getStringValue(Setting.PRODUCT_GUID));
			usageStats.setAlertCount(alertLogic.getAlertCount());
			// hasText is false for null, empty or whitespace-only input, and in that case bucket
			// is left null.
			if(StringUtils.hasText(bucket)) {
				usageStats.setBucket(bucket);
			}
			usageStats.setUserCount(userLogic.getUserCount());
			usageStats.setGroupCount(groupLogic.getGroupCount());
			usageStats.setScheduleCount(groupScheduleLogic.getGroupScheduleCount());
			usageStats.setTrashedMessageCount(msgLogic.getTrashedMessageCount());
			usageStats.setCalendarEntryCount(groupScheduleLogic.getCalendarEntryCount());
			// The peak values are the maximum of the performance view's global stats, narrowed to
			// long by the cast.
			WorkflowStats wfs = perfDataView.getWorkflowStats();
			usageStats.setPeakAlertRatePerMinute((long)wfs.triggeredAlertRateStats.getGlobalStats().getMax());
			usageStats.setPeakWorkflowCount((long)wfs.jobExecutionRateStats.getGlobalStats().getMax());
		} finally {
			usageStats.setTime_to_query_stats(System.currentTimeMillis() - currentTime);
			logger.debug(usageStats.toString());
		}
		return usageStats;
	}

	public String getApplianceGuid() {
		return applianceGuid;
	}

	public void setApplianceGuid(String anApplianceGuid) {
		this.applianceGuid = anApplianceGuid;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String aBucket) {
		this.bucket = aBucket;
	}

	public long getAlertCount() {
		return alertCount;
	}

	public void setAlertCount(long anAlertCount) {
		this.alertCount = anAlertCount;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long aUserCount) {
		this.userCount = aUserCount;
	}

	public long getGroupCount() {
		return groupCount;
	}

	public void setGroupCount(long aGroupCount) {
		this.groupCount = aGroupCount;
	}

	public long getScheduleCount() {
		return scheduleCount;
	}

	public void setScheduleCount(long aScheduleCount) {
		this.scheduleCount = aScheduleCount;
	}

	public long getTrashedMessageCount() {
		return trashedMessageCount;
	}

	public void setTrashedMessageCount(long aTrashedMessageCount) {
		this.trashedMessageCount = aTrashedMessageCount;
	}

	public long getCalendarEntryCount() {
		return calendarEntryCount;
	}

	public void setCalendarEntryCount(long aCalendarEntryCount) {
		this.calendarEntryCount = aCalendarEntryCount;
	}

	public long getPeakAlertRatePerMinute() {
		return peakAlertRatePerMinute;
	}

	public void setPeakAlertRatePerMinute(long aPeakAlertRatePerMinute) {
		this.peakAlertRatePerMinute = aPeakAlertRatePerMinute;
	}

	public long getPeakWorkflowCount() {
		return peakWorkflowCount;
	}

	public void setPeakWorkflowCount(long aPeakWorkflowCount) {
		this.peakWorkflowCount = aPeakWorkflowCount;
	}

	@Override
	public String toString() {
		// Fields are separated by newlines here, while Stats puts all of its fields on one line.
		String toString = "applianceversion=" + getApplianceGuid() + "\n"
			+ "bucket=" + getBucket() + "\n"
			+ "description=" + getDescription() + "\n"
			+ "time to generate these stats=" + getTime_to_query_stats() + "\n"
			+ "alertcount=" + getAlertCount() + "\n"
			+ "usercount=" + getUserCount() + "\n"
			+ "groupcount=" + getGroupCount() + "\n"
			+ "schedulecount=" + getScheduleCount() + "\n"
			+ "trashedmessagecount=" + getTrashedMessageCount() + "\n"
			+ "calendarentrycount=" + getCalendarEntryCount() + "\n"
			+ "peakalertrateperminute=" + getPeakAlertRatePerMinute() + "\n"
			+ "peakworkflowcount=" + getPeakWorkflowCount() + "\n";
		return toString;
	}
}
