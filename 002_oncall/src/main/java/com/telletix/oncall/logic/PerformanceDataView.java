package com.telletix.oncall.logic;

import com.telletix.oncall.logic.perf.data.DatabaseStats;
import com.telletix.oncall.logic.perf.data.EmailStats;
import com.telletix.oncall.logic.perf.data.MsgParserStats;
import com.telletix.oncall.logic.perf.data.NotificationStats;
import com.telletix.oncall.logic.perf.data.OrionGlobalStats;
import com.telletix.oncall.logic.perf.data.OrionInstanceStats;
import com.telletix.oncall.logic.perf.data.SwisStats;
import com.telletix.oncall.logic.perf.data.WorkflowStats;

/**
 * logic performance data reader interface
 */
public interface PerformanceDataView {

	/**
	 * get global performance stats for the Orion integration
	 * @return the global performance stats
	 */
	public OrionGlobalStats getOrionGlobalStats();

	/**
	 * get performance stats for given Orion instance
	 * @param orionInstanceId id of the Orion instance for which the data should be returned
	 * @return the stats for the Orion instance
	 */
	public OrionInstanceStats getOrionInstanceStats(long orionInstanceId);

	/**
	 * get performance stats for the JSwis Verb execution
	 * @return the jswis stats
	 */
	public SwisStats getJSwisStats();

	/**
	 * get performance stats for the email components
	 * @return the email stats
	 */
	public EmailStats getEmailStats();

	/**
	 * get performance stats for the message parser component
	 * @return the message parser stats
	 */
	public MsgParserStats getMsgParserStats();

	/**
	 * get performance stats for the notifications component
	 * @return the notifications stats
	 */
	public NotificationStats getNotificationStats();

	/**
	 * get performance stats for the workflow component
	 * @return the workflow stats
	 */
	public WorkflowStats getWorkflowStats();

	/**
	 * get performance stats for the database component
	 * @return the database stats
	 */
	public DatabaseStats getDatabaseStats();

}
