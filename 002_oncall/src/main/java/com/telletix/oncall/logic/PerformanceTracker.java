package com.telletix.oncall.logic;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.OrionSyncEvent;
import com.telletix.oncall.db.perf.DbPerformanceTracker;

import java.util.Map;

/**
 * performance tracking interface of the business logic of OnCall, the interface provides methods for tracking
 * important activities and their results
 */
public interface PerformanceTracker extends DbPerformanceTracker {

	/**
	 * record performance data of Orion initialization
	 * @param success true if initialization succeeded, false otherwise
	 * @param duration the duration of the initialization execution
	 * @param ex the optional LogicException containing details about the error
	 * @param alertSource the affected alert source
	 */
	void recordOrionInitialization(boolean success, long duration, LogicException ex, AlertSource alertSource);

	/**
	 * record performance data of Orion indication processing
	 * @param success true if indication processing succeeded, false otherwise
	 * @param duration the duration of the indication processing
	 * @param alertSourceId the id of the affected alert source
	 * @param indicationType the optional type of the indication, can be null for unknown indications
	 */
	void recordIndicationProcessing(boolean success, long duration, long alertSourceId, String indicationType);

	/**
	 * record performance data of synchronization of OnCall to Orion
	 * @param success true if sync succeeded, false otherwise
	 * @param duration the duration of the sync
	 * @param orionSyncEvent the synchronized event
	 * @param retry true if the event is to be tried again
	 * @param ex the optional exception containing details about the error
	 */
	void recordAcToOrionSync(boolean success, long duration, OrionSyncEvent orionSyncEvent, boolean retry, Exception ex);

	/**
	 * record performance data of TelleTix Information Service (SWIS) Query
	 * @param success true if the SWIS query succeeded, false otherwise
	 * @param duration the duration of the query
	 * @param prepareDuration the duration of the query's preparation
	 * @param query the executed SWIS query
	 * @param params the parameters used for the query
	 * @param ex the optional exception containing details about the error
	 */
	void recordSwisQuery(boolean success, long duration, long prepareDuration, String query, Map<String, Object> params, Exception ex);

	/**
	 * record performance data of TelleTix Information Service (SWIS) VERB invocation
	 * @param success true if the SWIS verb invocation succeeded, false otherwise
	 * @param duration the duration of the invocation
	 * @param object the SWIS entity on which the verb was invoked
	 * @param verb the invoked verb
	 * @param ex the optional exception containing details about the error
	 */
	void recordSwisVerbInvocation(boolean success, long duration, String object, String verb, Exception ex);

	/**
	 * record performance data of email fetching, the data include info used for fulfilling "Incoming Email" chart in
	 * the case of success and additional information used for diagnosing the problem in the case of error
	 * @param success true if the fetching succeeded, false otherwise
	 * @param duration the duration of the fetching
	 * @param messageCount the number of messages fetched from the server
	 * @param ex the optional exception containing details about the error
	 */
	void recordEmailFetching(boolean success, long duration, int messageCount, Exception ex);

	/**
	 * record performance data of email sending, the data include info used for fulfilling "Outgoing Email" chart in
	 * the case of success and additional information used for diagnosing the problem in the case of error
	 * @param success true if the sending succeeded, false otherwise
	 * @param duration the duration of the sending
	 * @param to the multiple email addresses of receiving
	 * @param subject the subject of the sent email
	 * @param messageId the Message-ID of the sent email
	 * @param isHTML true if the sent email is HTML, false otherwise
	 * @param ex the optional exception containing details about the error
	 */
	void recordEmailSending(boolean success, long duration, String to, String subject, String messageId, boolean isHTML, Exception ex);

	/**
	 * record performance data of an incoming email, the data include info used for fulfilling "Incoming Email" chart in
	 * the case of success and additional information used for diagnosing the problem in the case of error
	 * @param success true if the processing succeeded, false otherwise
	 * @param duration the duration of the message handling
	 * @param contentType the content type of the message
	 * @param inboundMessage the message that is going to get parsed
	 * @param ex the optional exception containing details about the error
	 */
	void recordIncomingEmail(boolean success, long duration, String contentType, InboundMessage inboundMessage, Exception ex);

	/**
	 * record performance data of message parsing, the data is used for providing "Parsing History" chart
	 * @param success true if parsing succeeded, false otherwise
	 * @param duration the duration of the parsing
	 * @param message the parsed message
	 * @param inboundMessage the message that is being worked on
	 * @param ex the optional exception containing details about the error
	 */
	void recordMessageParsing(boolean success, long duration, ParsedMessageResult message, InboundMessage inboundMessage, Exception ex);

	/**
	 * record performance data of notification sending
	 * @param success true if processing succeeded, false otherwise
	 * @param duration the duration of the notification sending
	 * @param notificationData the notification that is being processed
	 * @param ex the optional exception containing details about the error
	 */
	void recordNotificationSending(boolean success, long duration, NotificationData notificationData, Exception ex);


	/**
	 * record performance data of a message processed by the workflow, the data is used for providing "Workflow History" chart
	 * @param success true if processing succeeded, false otherwise
	 * @param duration the duration of the message processing
	 * @param source the parsed message
	 * @param alert the affected alert
	 * @param dropped the parsed message was dropped
	 * @param existingAlert true if the parsed message went to an existing alert, false for a new one, null if not known
	 * @param ex the optional exception containing details about the error
	 */
	void recordWorkflowMsgProcessed(boolean success, long duration, ParsedMessageResult source, Alert alert, boolean dropped, Boolean existingAlert, Exception ex);

	/**
	 * record performance data of a workflow related jobs like EscalationJob
	 * @param success true if processing succeeded, false otherwise
	 * @param duration the duration of the job execution
	 * @param name the name of the job
	 * @param jobId the id of the job
	 * @param ex the optional exception containing details about the error
	 */
	void recordWorkflowJobExecution(boolean success, long duration, String name, String jobId, Exception ex);

	/**
	 * record performance data of manual alert triggering via the system status panel
	 * @param success true if triggering succeeded, false otherwise
	 * @param duration the duration of the triggering
	 * @param ex the optional exception containing details about the error
	 */
	void recordManualAlertTrigger(boolean success, long duration, Exception ex);

}
