/*
 * Exposes workflow performance data over JMX as a Spring-managed MBean. Nearly every attribute
 * getter asks PerformanceDataView for the current WorkflowStats on each read and returns one
 * figure from it. That figure is a total count, a current per-minute rate, an average duration in
 * ms, or a whole statistics set converted to JMX open types by PerfDataUtils. The running-instance
 * count instead queries the Activiti RuntimeService. The record-list attributes turn stored
 * message records into lists of CompositeDataSupport, and the reset operation clears the
 * WorkflowStats.
 */
package com.telletix.oncall.workflow.jmx;

import com.telletix.oncall.logic.PerformanceDataView;
import com.telletix.oncall.logic.perf.PerfDataUtils;
import com.telletix.oncall.logic.perf.data.WfProcessMsgRecord;
import com.telletix.oncall.logic.perf.data.WorkflowStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.activiti.engine.RuntimeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource(objectName = "Alert Central:name=Workflow", description = "Workflow")
public class WorkflowJmx {
	final Logger logger = LoggerFactory.getLogger(WorkflowJmx.class);

	/**
	 * Source of all counters and statistics; nothing is cached in this class, so each read
	 * reflects the stats at that moment.
	 */
	@Autowired private PerformanceDataView perfDataView;
	@Autowired private RuntimeService runtimeService;

    @ManagedAttribute(description="Number of running process instances")
    public long getInstanceCount() {
    	// Runs a count query against the Activiti engine on every read, so this figure comes from
    	// the process store, not from WorkflowStats, and reset does not affect it.
    	return runtimeService.createProcessInstanceQuery().count();
    }

	@ManagedAttribute(description = "Number of processed messages by workflow controller")
    public long getProcessedMsgCount() {
    	// The getters below repeat one pattern: fetch WorkflowStats, then read one field. Rate
    	// objects give the total and current rate, and duration objects give avg/min/max through
    	// getStatistics.
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.msgProcessRateStats.getTotalCount();
    }

	@ManagedAttribute(description = "Current rate of processed messages by workflow (per minute)")
    public double getProcessedMsgRate() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.msgProcessRateStats.getCurrentRate();
    }

	@ManagedAttribute(description = "Average duration of processing message by workflow (in ms)")
    public double getProcessedMsgDurationAvg() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.msgProcessDurationStats.getStatistics().getAvg();
    }

	@ManagedAttribute(description = "Processing message by workflow statistics (per minute)")
    public CompositeDataSupport getProcessedMsgStats() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	// Wraps the whole rate statistics object as a CompositeDataSupport; an OpenDataException
    	// from the conversion propagates to the JMX client.
    	return PerfDataUtils.convertEventStatPerfDataToOpenType(wfStats.msgProcessRateStats);
    }

	@ManagedAttribute(description = "Processing message by workflow duration statistics (in ms)")
    public CompositeDataSupport getProcessedMsgDurationStats() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	// Only the avg/min/max statistics of the duration object are converted, not the duration
    	// object itself.
    	return PerfDataUtils.convertStatisticsAvgMinMaxToOpenType(wfStats.msgProcessDurationStats.getStatistics());
    }

	@ManagedAttribute(description = "Number of failed message processings by workflow")
    public long getFailedMsgProcessingCount() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	// failedMsgProcessings serves both this total count and the record list exposed by
    	// getFailedMsgProcessings; the other message categories follow the same pairing.
    	return wfStats.failedMsgProcessings.getTotalCount();
    }

	@ManagedAttribute(description = "Number of not parsed/filtered out messages by workflow")
    public long getNotParsedMsgCount() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.notParsedMsgs.getTotalCount();
    }

	@ManagedAttribute(description = "Number of dropped alerts because the route to group rules")
    public long getDroppedAlertMsgCount() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.droppedMsgs.getTotalCount();
    }

	@ManagedAttribute(description = "Number alert messages which doesn't match any alertSource")
    public long getNotMatchingAlertMsgCount() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.notMatchingAlertMsgs.getTotalCount();
    }

	@ManagedAttribute(description = "Failed message processing by workflow")
    public List<CompositeDataSupport> getFailedMsgProcessings() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
        // Each list attribute converts the stored records into composites on every read; field
        // mapping is done in convertWfProcessMsgRecordList.
        return convertWfProcessMsgRecordList(wfStats.failedMsgProcessings.getRecords());
    }

	@ManagedAttribute(description = "Dropped messages because the route to group rules")
    public List<CompositeDataSupport> getDroppedMessages() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return convertWfProcessMsgRecordList(wfStats.droppedMsgs.getRecords());
    }

	@ManagedAttribute(description = "Not parsed/filtered out messages by workflow")
    public List<CompositeDataSupport> getInvalidOrFilteredOutMessages() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return convertWfProcessMsgRecordList(wfStats.notParsedMsgs.getRecords());
    }

	@ManagedAttribute(description = "Last alert messages which doesn't match any alertSource")
    public List<CompositeDataSupport> getNotMatchingAlertMessages() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return convertWfProcessMsgRecordList(wfStats.notMatchingAlertMsgs.getRecords());
    }

	@ManagedAttribute(description = "Number user responses processed by workflow controller")
    public long getUserResponseCount() {
        // Unlike the rate-based counts, this reads a plain counter with get() directly.
        return perfDataView.getWorkflowStats().userResponseCount.get();
    }

	@ManagedAttribute(description = "Number failed user notifications processed by workflow controller")
    public long getFailedUserNotificationCount() {
        return perfDataView.getWorkflowStats().notificationFailureCount.get();
    }

	@ManagedAttribute(description = "Number of triggered alerts")
    public long getTriggeredAlertCount() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.triggeredAlertRateStats.getTotalCount();
    }

	@ManagedAttribute(description = "Current rate of triggered alerts (per minute)")
    public double getTriggeredAlertRate() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.triggeredAlertRateStats.getCurrentRate();
    }

	@ManagedAttribute(description = "Average duration of triggered alert processing (in ms)")
    public double getTriggeredAlertDurationAvg() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.triggeredAlertDurationStats.getStatistics().getAvg();
    }

	@ManagedAttribute(description = "Alert trigger rate statistics (per minute)")
    public CompositeDataSupport getTriggeredAlertStats() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return PerfDataUtils.convertEventStatPerfDataToOpenType(wfStats.triggeredAlertRateStats);
    }

	@ManagedAttribute(description = "Alert trigger duration statistics (in ms)")
    public CompositeDataSupport getTriggeredAlertDurationStats() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return PerfDataUtils.convertStatisticsAvgMinMaxToOpenType(wfStats.triggeredAlertDurationStats.getStatistics());
    }

	@ManagedAttribute(description = "Number of workflow background jobs executed")
    public long getJobExecutionCount() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.jobExecutionRateStats.getTotalCount();
    }

	@ManagedAttribute(description = "Current rate of workflow background jobs execution (per minute)")
    public double getJobExecutionRate() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.jobExecutionRateStats.getCurrentRate();
    }

	@ManagedAttribute(description = "Average duration of workflow background jobs execution (in ms)")
    public double getJobExecutionDurationAvg() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return wfStats.jobExecutionDurationStats.getStatistics().getAvg();
    }

	@ManagedAttribute(description = "Workflow background jobs execution rate statistics (per minute)")
    public CompositeDataSupport getJobExecutionStats() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return PerfDataUtils.convertEventStatPerfDataToOpenType(wfStats.jobExecutionRateStats);
    }

	@ManagedAttribute(description = "Workflow background jobs execution duration statistics (in ms)")
    public CompositeDataSupport getJobExecutionDurationStats() throws OpenDataException {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	return PerfDataUtils.convertStatisticsAvgMinMaxToOpenType(wfStats.jobExecutionDurationStats.getStatistics());
    }

	@ManagedOperation(description="Reset statistics")
    public void reset() {
    	WorkflowStats wfStats = perfDataView.getWorkflowStats();
    	// Every statistics attribute here reads the object returned by getWorkflowStats, so what
    	// they report afterwards depends on WorkflowStats.reset; getInstanceCount is unaffected.
    	wfStats.reset();
    }

	/**
	 * Maps message records to JMX composites of a fixed 15-item type, keeping list order. An empty
	 * list gives an empty result, and records must not be null.
	 */
	private List<CompositeDataSupport> convertWfProcessMsgRecordList(List<WfProcessMsgRecord> records) throws OpenDataException {
        // Item names double as descriptions. Their order must match the OpenType array and the
        // values array below position by position, or building the type or the data fails.
        final String[] wfMsgItemNames = {"when", "duration", "success" , "type", "incomingMsgType", "fromAddress", "subject", 
        		"dropped", "invalidOrFiltered", "existingAlert", 
        		"alertId", "alertSourceId", "notificationId", "responseAction", "exception"};
		// The composite type is rebuilt on every call and named after WfProcessMsgRecord. when is
		// declared DATE, duration DOUBLE, the two ids LONG, and the flags BOOLEAN.
		final CompositeType wfMsgOpenType = new CompositeType(WfProcessMsgRecord.class.getName(), WfProcessMsgRecord.class.getName(),
				wfMsgItemNames, wfMsgItemNames,
				new OpenType[] {SimpleType.DATE, SimpleType.DOUBLE, SimpleType.BOOLEAN, SimpleType.STRING, 
						SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, 
						SimpleType.BOOLEAN, SimpleType.BOOLEAN, SimpleType.BOOLEAN,
		        		SimpleType.LONG, SimpleType.LONG, SimpleType.STRING, SimpleType.STRING, 
		        		SimpleType.STRING});
		List<CompositeDataSupport> res = new ArrayList<>(records.size());
		for (WfProcessMsgRecord e : records) {
			// Values are adapted to the declared types. The epoch-millis time becomes a Date, and
			// the incoming message type and response action become strings through toString, with
			// null kept as null. Absent ids become null: alertId 0 gives null while 42 gives 42,
			// and alertSourceId 0 or -1 gives null. The exception is flattened to text by
			// PerfDataUtils.exceptionToString.
			Object[] items = new Object[] { new Date(e.getTime()), e.getDuration(), e.isSuccess(), e.getType(), 
					e.getInMsgType() == null ? null : e.getInMsgType().toString(), 
					e.getAddress(), e.getSubject(), 
					e.isDropped(), e.isInvalidOrFiltered(), e.getExistingAlert(),
					e.getAlertId() == 0 ? null : e.getAlertId(), e.getAlertSourceId() <= 0 ? null : e.getAlertSourceId(), 
					e.getNotificationId(), e.getResponseAction() == null ? null : e.getResponseAction().toString(), 
					PerfDataUtils.exceptionToString(e.getException()) };
			// CompositeDataSupport checks each value against its declared item type, so a value of
			// the wrong class raises OpenDataException and aborts the whole list.
			res.add(new CompositeDataSupport(wfMsgOpenType, wfMsgItemNames, items));
		}
		return res;		
	}
}
