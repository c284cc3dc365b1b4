/*
 * Turns performance events reported across the application into in-memory statistics. Each record
 * method stamps the event with the current time and converts its nanosecond duration through toMs.
 * It then adds the event to the rate counters, duration stats and record lists of one stats
 * holder, and a failed event also goes to a separate failure list. Per-instance Orion stats sit in
 * a concurrent map that getOrionInstanceStats fills lazily, and both the record methods and the
 * readers go through it. The view getters return the same holders the record methods keep
 * updating, so there is no snapshot and no locking here beyond what the holders and the map
 * provide.
 */
package com.telletix.oncall.logic.perf;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.InboundMessage.InboundMessageType;
import com.telletix.oncall.common.data.InboundMessage.MessagePart;
import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.OrionSyncEvent;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.PerformanceDataView;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.logic.perf.data.AcToOrionSyncRecord;
import com.telletix.oncall.logic.perf.data.DatabaseStats;
import com.telletix.oncall.logic.perf.data.EmailFetchRecord;
import com.telletix.oncall.logic.perf.data.EmailStats;
import com.telletix.oncall.logic.perf.data.MsgParserRecord;
import com.telletix.oncall.logic.perf.data.MsgParserStats;
import com.telletix.oncall.logic.perf.data.NotificationRecord;
import com.telletix.oncall.logic.perf.data.NotificationStats;
import com.telletix.oncall.logic.perf.data.OrionGlobalStats;
import com.telletix.oncall.logic.perf.data.OrionInitPerfRecord;
import com.telletix.oncall.logic.perf.data.OrionInstanceStats;
import com.telletix.oncall.logic.perf.data.RecvEmailRecord;
import com.telletix.oncall.logic.perf.data.SendEmailRecord;
import com.telletix.oncall.logic.perf.data.SqlQueryRecord;
import com.telletix.oncall.logic.perf.data.SwisInvocationRecord;
import com.telletix.oncall.logic.perf.data.SwisQueryRecord;
import com.telletix.oncall.logic.perf.data.SwisStats;
import com.telletix.oncall.logic.perf.data.WfProcessMsgRecord;
import com.telletix.oncall.logic.perf.data.WorkflowStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

/**
 * Collects the performance data of the whole application in memory and serves it back. Every
 * record call feeds the handlers of one of the long-lived *Stats objects, and the getters return
 * those same objects, so readers such as WorkflowJmx see (and reset) the live data.
 * <p>
 * Durations arrive in nanoseconds and are kept in milliseconds; event rates are counted at the
 * current wall-clock time. The bean uses no database, because DataConfig builds the DataSource
 * with it as the SQL query tracker.
 */
@Component
public class PerformanceTrackerImpl implements PerformanceTracker, PerformanceDataView {

	/** Record type of a workflow message that created or updated an alert. */
	private static final String WF_MSG_TYPE_ALERT = "ALERT";
	/** Record type of a user's response to a notification. */
	private static final String WF_MSG_TYPE_USER_RESPONSE = "USER_RESPONSE";
	/** Record type of a bounce of a sent notification. */
	private static final String WF_MSG_TYPE_NOTIFICATION_FAILURE = "NOTIFICATION_FAILURE";
	/** Record type of a message the parser could not parse. */
	private static final String WF_MSG_TYPE_NOT_PARSED = "NOT_PARSED";
	/** Record type of a message the parser filtered out. */
	private static final String WF_MSG_TYPE_FILTERED = "FILTERED";

	/**
	 * Fed only with initialization records; per-instance data goes to orionInstanceStats.
	 */
	private final OrionGlobalStats orionGlobalStats = new OrionGlobalStats();
	/**
	 * Keyed by the alert source id of the Orion instance; an entry is created on first use.
	 */
	private final ConcurrentMap<Long, OrionInstanceStats> orionInstanceStats = new ConcurrentHashMap<Long, OrionInstanceStats>();
	/**
	 * The holders below are created once with the bean and never replaced, so a reference handed
	 * out by a getter keeps seeing new data.
	 */
	private final SwisStats swisStats = new SwisStats();
	private final EmailStats emailStats = new EmailStats();
	private final MsgParserStats msgParserStats = new MsgParserStats();
	private final NotificationStats notificationStats = new NotificationStats();
	private final WorkflowStats workflowStats = new WorkflowStats();
	private final DatabaseStats databaseStats = new DatabaseStats();

	/**
	 * Converts a nanosecond duration to the milliseconds the stats hold, using the divisor from
	 * PerfDataUtils.
	 */
	private static double toMs(long nanos) {
		return nanos / PerfDataUtils.NANOS_TO_MS;
	}

	// ---------------------------------------------------------------------------------------
	// PerformanceTracker

	@Override
	public void recordOrionInitialization(boolean success, long duration, LogicException ex, AlertSource alertSource) {
		// Read once so every collection fed by this call gets the same timestamp.
		final long now = System.currentTimeMillis();
		orionGlobalStats.lastInits.addRecord(new OrionInitPerfRecord(alertSource, now, success, toMs(duration), ex));
	}

	/**
	 * The caller passes the alert source id and the indication type (TRIGGERED, UPDATED, RESET or
	 * null when unknown).
	 */
	@Override
	public void recordIndicationProcessing(boolean success, long duration, long alertSourceId, String indicationType) {
		final long now = System.currentTimeMillis();
		OrionInstanceStats stats = getOrionInstanceStats(alertSourceId);
		stats.indicationProcessingStats.addRecord(now);
		// Every indication counts toward the processing rate, but only TRIGGERED ones count toward
		// the triggered rate; calling equals on the constant makes a null type simply skip it.
		if ("TRIGGERED".equals(indicationType)) {
			stats.triggeredIndicationStats.addRecord(now);
		}
		// The duration is recorded whether or not processing succeeded.
		stats.indicationProcDurationStats.addRecord(toMs(duration));
	}

	/**
	 * The fourth argument tells whether the event will be retried.
	 */
	@Override
	public void recordAcToOrionSync(boolean success, long duration, OrionSyncEvent orionSyncEvent, boolean retry, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		// The event's Orion id selects the per-instance stats, creating them on first use.
		OrionInstanceStats stats = getOrionInstanceStats(orionSyncEvent.getOrionId());
		stats.acToOrionSyncRateStats.addRecord(now);
		stats.acToOrionSyncDurationStats.addRecord(ms);

		// One record object serves both lists; String.valueOf turns null properties into the text
		// "null" instead of failing.
		AcToOrionSyncRecord record = new AcToOrionSyncRecord(ms, success, retry, orionSyncEvent.getFailureCount(), now,
				String.valueOf(orionSyncEvent.getProperties()), orionSyncEvent.getType(), ex);
		stats.lastAcToOrionSync.addRecord(record);
		if (!success) {
			// A failed sync is thus listed both among the last syncs and among the failures.
			stats.failedAcToOrionSync.addRecord(record);
		}
	}

	/**
	 * The third argument is the time spent preparing the query, in nanoseconds.
	 */
	@Override
	public void recordSwisQuery(boolean success, long duration, long prepareDuration, String query, Map<String, Object> params, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		swisStats.queryRateStats.addRecord(now);
		swisStats.queryDurationStats.addRecord(ms);

		// The prepare time is converted to milliseconds like the main duration and is kept only in
		// the record.
		SwisQueryRecord record = new SwisQueryRecord(success, ms, toMs(prepareDuration), now, query, params, ex);
		// Every query, failed or not, is offered to the slowest-query list; that collection
		// decides which ones it keeps.
		swisStats.slowestQueries.addRecord(record);
		if (!success) {
			swisStats.failedQueries.addRecord(record);
		}
	}

	@Override
	public void recordSwisVerbInvocation(boolean success, long duration, String entity, String verb, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		swisStats.verbRateStats.addRecord(now);
		swisStats.verbDurationStats.addRecord(ms);

		SwisInvocationRecord record = new SwisInvocationRecord(success, ms, now, entity, verb, ex);
		// Verb invocations follow the same pattern as queries: every record is offered to the
		// slowest list, and failed ones also go to the failure list.
		swisStats.slowestVerbs.addRecord(record);
		if (!success) {
			swisStats.failedVerbs.addRecord(record);
		}
	}

	/**
	 * A message count of -1 means the count is unknown.
	 */
	@Override
	public void recordEmailFetching(boolean success, long duration, int messageCount, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		// Fetch attempts feed a duration stat and the recent and failed attempt lists.
		emailStats.fetchEmailDurationStats.addRecord(ms);

		// The message count is stored as given, so -1 reaches the record unchanged.
		EmailFetchRecord record = new EmailFetchRecord(success, now, ms, messageCount, ex);
		emailStats.lastFetchEmailAttempts.addRecord(record);
		if (!success) {
			emailStats.failedFetchEmailAttempts.addRecord(record);
		}
	}

	/**
	 * The fifth argument is the Message-ID of the sent email.
	 */
	@Override
	public void recordEmailSending(boolean success, long duration, String to, String subject, String messageId, boolean isHTML, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		emailStats.sendEmailStats.addRecord(now);
		emailStats.sendEmailDurationStats.addRecord(ms);
		if (!success) {
			// A successful send leaves only the rate and the duration; a record is built only when
			// sending failed.
			emailStats.failedSendEmails.addRecord(new SendEmailRecord(success, now, ms, to, subject, messageId, isHTML, ex));
		}
	}

	/**
	 * The third argument is the content type of the email; the message is null when the email was
	 * not turned into one.
	 */
	@Override
	public void recordIncomingEmail(boolean success, long duration, String contentType, InboundMessage inboundMessage, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		emailStats.recvEmailStats.addRecord(now);
		emailStats.recvEmailDurationStats.addRecord(ms);

		// A null message gives a null type and, through getStringPart, a null To and Subject, so
		// an email that could not be turned into a message still yields a record.
		InboundMessageType type = inboundMessage == null ? null : inboundMessage.getType();
		RecvEmailRecord record = new RecvEmailRecord(success, now, ms, contentType, type,
				getStringPart(inboundMessage, MessagePart.TO), getStringPart(inboundMessage, MessagePart.SUBJECT), ex);
		if (!success) {
			emailStats.failedRecvEmails.addRecord(record);
		}
		// This check is independent of success: a bounce that failed processing lands in both the
		// failed list and the bounce list. A null type never matches.
		if (type == InboundMessageType.EMAIL_FAILURE) {
			emailStats.lastBounceEmails.addRecord(record);
		}
	}

	@Override
	public void recordMessageParsing(boolean success, long duration, ParsedMessageResult message, InboundMessage inboundMessage, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		// Every parse counts toward the rate and the duration, whatever its outcome.
		msgParserStats.parserStats.addRecord(now);
		msgParserStats.parserDurationStats.addRecord(ms);
		if (!success) {
			// The record is built only on failure, with From and Subject read from the inbound
			// message.
			msgParserStats.failedMsgParsings.addRecord(new MsgParserRecord(success, now, ms,
					inboundMessage == null ? null : inboundMessage.getType(),
					getStringPart(inboundMessage, MessagePart.FROM), getStringPart(inboundMessage, MessagePart.SUBJECT), ex));
		}
	}

	@Override
	public void recordNotificationSending(boolean success, long duration, NotificationData notificationData, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		notificationStats.notificationStats.addRecord(now);
		notificationStats.notificationDurationStats.addRecord(ms);

		NotificationRecord record;
		// Without notification data the record carries null details and alert id 0.
		if (notificationData == null) {
			record = new NotificationRecord(success, now, ms, null, null, null, null, 0, ex);
		} else {
			// Alert id 0 stands for a notification that carries no alert property.
			Alert alert = notificationData.getProperty(Alert.class, NotificationData.PROPERTY_ALERT);
			record = new NotificationRecord(success, now, ms, notificationData.getMsgType(),
					notificationData.getDestinationAddress(), notificationData.getNotificationType(),
					notificationData.getNotificationId(), alert == null ? 0 : alert.getId(), ex);
		}
		// Every notification goes to the recent list; a failed one also goes to the failure list,
		// as the same object.
		notificationStats.lastNotifications.addRecord(record);
		if (!success) {
			notificationStats.failedNotifications.addRecord(record);
		}
	}

	/**
	 * The fifth argument tells whether the routeToGroup rules dropped the message, the sixth
	 * whether it updated an existing alert (TRUE), created a new one (FALSE) or neither (null).
	 * The parsed message may be null when the JMS message held none.
	 */
	@Override
	public void recordWorkflowMsgProcessed(boolean success, long duration, ParsedMessageResult pmr, Alert alert, boolean dropped, Boolean existingAlert, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		// Every processed message counts toward the rate and the duration before it is classified.
		workflowStats.msgProcessRateStats.addRecord(now);
		workflowStats.msgProcessDurationStats.addRecord(ms);

		InboundMessage inMsg = pmr == null ? null : pmr.getInboundMessage();
		InboundMessageType inMsgType = inMsg == null ? null : inMsg.getType();

		String type = null;
		boolean invalidOrFiltered = false;
		boolean notMatching = false;
		// The branches are checked in order, so a message that failed parsing is NOT_PARSED even
		// if other flags are set. For example, a parsed, unfiltered bounce whose notification id
		// was found becomes NOTIFICATION_FAILURE and increments notificationFailureCount, while
		// the same message with another inbound type counts as a user response. With a null result
		// the type stays null, and only the failed and dropped lists can take the record.
		if (pmr != null) {
			if (!pmr.successfullyParsed()) {
				type = WF_MSG_TYPE_NOT_PARSED;
				invalidOrFiltered = true;
			} else if (pmr.wasFiltered()) {
				type = WF_MSG_TYPE_FILTERED;
				invalidOrFiltered = true;
			} else if (pmr.wasNotificationIdDetermined()) {
				if (inMsgType == InboundMessageType.EMAIL_FAILURE) {
					type = WF_MSG_TYPE_NOTIFICATION_FAILURE;
					workflowStats.notificationFailureCount.incrementAndGet();
				} else {
					type = WF_MSG_TYPE_USER_RESPONSE;
					workflowStats.userResponseCount.incrementAndGet();
				}
			} else {
				type = WF_MSG_TYPE_ALERT;
				// the parser gives a message matching no alert source to the default hidden one
				notMatching = pmr.getAlertSourceId() <= 0;
			}
		}

		// The alert id comes from the given alert first, then from the parsed result, and is 0
		// when neither is present.
		long alertId = alert != null ? alert.getId() : (pmr != null ? pmr.getAlertId() : 0);
		WfProcessMsgRecord record = new WfProcessMsgRecord(success, now, ms, type, inMsgType,
				getStringPart(inMsg, MessagePart.FROM), getStringPart(inMsg, MessagePart.SUBJECT),
				dropped, invalidOrFiltered, existingAlert,
				alertId, pmr == null ? 0 : pmr.getAlertSourceId(),
				pmr == null ? null : pmr.getNotificationId(), pmr == null ? null : pmr.getNotifAction(), ex);

		// The lists are independent, so one record can be added to several of them, for example a
		// dropped message that also failed.
		if (!success) {
			workflowStats.failedMsgProcessings.addRecord(record);
		}
		if (dropped) {
			workflowStats.droppedMsgs.addRecord(record);
		}
		if (invalidOrFiltered) {
			workflowStats.notParsedMsgs.addRecord(record);
		}
		if (notMatching) {
			workflowStats.notMatchingAlertMsgs.addRecord(record);
		}
	}

	/**
	 * The third and fourth arguments are the job's name and its id.
	 */
	@Override
	public void recordWorkflowJobExecution(boolean success, long duration, String jobName, String jobId, Exception ex) {
		final long now = System.currentTimeMillis();
		workflowStats.jobExecutionRateStats.addRecord(now);
		workflowStats.jobExecutionDurationStats.addRecord(toMs(duration));
	}

	@Override
	public void recordManualAlertTrigger(boolean success, long duration, Exception ex) {
		final long now = System.currentTimeMillis();
		workflowStats.triggeredAlertRateStats.addRecord(now);
		workflowStats.triggeredAlertDurationStats.addRecord(toMs(duration));
	}

	/**
	 * The caller passes whether the statement succeeded and whether statement logging (and so the
	 * showing of the parameters) is enabled.
	 */
	@Override
	public void recordSqlQuery(boolean success, long duration, String sql, Map<Object, Object> params, boolean logStatementEnabled, Exception ex) {
		final long now = System.currentTimeMillis();
		final double ms = toMs(duration);
		databaseStats.queryRateStats.addRecord(now);
		databaseStats.queryDurationStats.addRecord(ms);

		// The parameters and the logging flag travel with the record; every query is offered to
		// the slowest list, and failed ones also go to the failure list.
		SqlQueryRecord record = new SqlQueryRecord(success, ms, now, sql, params, logStatementEnabled, ex);
		databaseStats.slowestQueries.addRecord(record);
		if (!success) {
			databaseStats.failedQueries.addRecord(record);
		}
	}

	private static String getStringPart(InboundMessage msg, MessagePart part) {
		// Null-safe, so callers can pass a missing message and get a null part.
		return msg == null ? null : msg.getStringPart(part);
	}

	// ---------------------------------------------------------------------------------------
	// PerformanceDataView

	@Override
	public OrionGlobalStats getOrionGlobalStats() {
		// Returns the live holder, not a copy.
		return orionGlobalStats;
	}

	/**
	 * Creates the (empty) stats of an instance not seen before.
	 */
	@Override
	public OrionInstanceStats getOrionInstanceStats(long orionInstanceId) {
		// The plain get serves the common case without allocating. On a miss, putIfAbsent keeps
		// whichever object was stored first. If another thread won the race, its stats are
		// returned and the new object is discarded, so all callers share one instance per id.
		OrionInstanceStats stats = orionInstanceStats.get(orionInstanceId);
		if (stats == null) {
			OrionInstanceStats newStats = new OrionInstanceStats();
			stats = orionInstanceStats.putIfAbsent(orionInstanceId, newStats);
			if (stats == null) {
				stats = newStats;
			}
		}
		return stats;
	}

	@Override
	public SwisStats getJSwisStats() {
		return swisStats;
	}

	@Override
	public EmailStats getEmailStats() {
		return emailStats;
	}

	@Override
	public MsgParserStats getMsgParserStats() {
		return msgParserStats;
	}

	@Override
	public NotificationStats getNotificationStats() {
		return notificationStats;
	}

	@Override
	public WorkflowStats getWorkflowStats() {
		return workflowStats;
	}

	@Override
	public DatabaseStats getDatabaseStats() {
		return databaseStats;
	}
}
