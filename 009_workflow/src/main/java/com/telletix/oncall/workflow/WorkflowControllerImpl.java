package com.telletix.oncall.workflow;

import com.telletix.oncall.common.TransactionalExecutor;
import com.telletix.oncall.common.data.AlertIdentity;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertDataEntry;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.IncidentCreationOptions;
import com.telletix.oncall.db.entity.ProcessedMessage;
import com.telletix.oncall.db.entity.ProcessedMessageState;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertData;
import com.telletix.oncall.db.entity.xml.AlertHistoryAcknowledged;
import com.telletix.oncall.db.entity.xml.AlertHistoryAssignmentType;
import com.telletix.oncall.db.entity.xml.AlertHistoryClosed;
import com.telletix.oncall.db.entity.xml.AlertHistoryDeclined;
import com.telletix.oncall.db.entity.xml.AlertHistoryErrorCode;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalating;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalationReason;
import com.telletix.oncall.db.entity.xml.AlertHistoryNote;
import com.telletix.oncall.db.entity.xml.AlertHistoryReassigned;
import com.telletix.oncall.db.entity.xml.AlertHistoryResponseMsg;
import com.telletix.oncall.db.entity.xml.AlertHistoryTriggered;
import com.telletix.oncall.db.entity.xml.AlertHistoryUpdated;
import com.telletix.oncall.db.entity.xml.AlertHistoryUserNotifyFailed;
import com.telletix.oncall.db.entity.xml.AlertHistoryUserResponse;
import com.telletix.oncall.db.entity.xml.NotificationResponseAction;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.WorkflowController;
import com.telletix.oncall.logic.entities.UserRef;
import com.telletix.oncall.logic.utils.LogicUtils;
import com.telletix.oncall.workflow.activiti.ActivitiWorkflowUtils;
import com.telletix.oncall.workflow.logic.AlertStorage;
import com.telletix.oncall.workflow.logic.RouteToGroupRuleEvaluator;
import com.telletix.oncall.workflow.logic.WorkflowUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
public class WorkflowControllerImpl implements WorkflowController,
		MessageListener {

	private static final Logger logger = LoggerFactory
			.getLogger(WorkflowControllerImpl.class);

	@Autowired
	private WorkflowEngine workflowEngine;

	@Autowired
	private AlertStorage alertStorage;

	@Autowired
	private GroupLogic groupLogic;

	@Autowired
	private UserLogic userLogic;

	@Autowired
	private RouteToGroupRuleEvaluator routeToGroupRuleEvaluator;

	@Autowired
	private TransactionalExecutor transactionalExecutor;

	@Autowired
	private WorkflowUtils workflowUtils;

	@Autowired
	private ActivitiWorkflowUtils activitiWorkflowUtils;

	@Autowired
	private PerformanceTracker performanceTracker;


	private static class PerfData {
		public Boolean existingAlert;
		public boolean dropped;
		public boolean success;
		public Alert alert;
		public Exception exception;
	}


	protected static class ProcessMessageFailedException extends
			RuntimeException {

		private static final long serialVersionUID = 1L;

		public ProcessMessageFailedException() {
		}

		public ProcessMessageFailedException(String message, Throwable cause) {
			super(message, cause);
		}

		public ProcessMessageFailedException(String message) {
			super(message);
		}

		public ProcessMessageFailedException(Throwable cause) {
			super(cause);
		}

	}

	protected static class MessageDroppedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final long alertSourceId;

		public MessageDroppedException(String message, long alertSourceId) {
			super(message);
			this.alertSourceId = alertSourceId;
		}

		public long getAlertSourceId() {
			return alertSourceId;
		}

	}


	private final ThreadLocal<PerfData> perfDataTls = new ThreadLocal<PerfData>();


	@Override
	public void onMessage(Message message) {
		final long perfStartNanos = System.nanoTime();
		ParsedMessageResult perfPmr = null;

		final PerfData perfData = new PerfData();
		this.perfDataTls.set(perfData);

		try {

			if (message instanceof ObjectMessage) {
				ObjectMessage objectMessage = (ObjectMessage) message;
				Object msgObj = objectMessage.getObject();
				if (msgObj instanceof ParsedMessageResult) {
					final ParsedMessageResult msg = (ParsedMessageResult) msgObj;
					perfPmr = msg;
					transactionalExecutor.executeInTransaction(new Runnable() {
						public void run() {
							try {
								perfData.alert = processParsedMessage(msg);
								perfData.success = true;
							}
							catch (ProcessMessageFailedException ex) {
								perfData.exception = ex;
							}
							catch (MessageDroppedException ex) {
								perfData.success = true;
								perfData.dropped = true;
							}
						};
					});
				}
				else {
					logger.warn("Invalid JMS message received by WorkflowController");
					perfData.exception = new IllegalStateException("Invalid JMS message");
				}
			}
			else {
				logger.warn("Invalid JMS message received by WorkflowController");
				perfData.exception = new IllegalStateException("Invalid JMS message");
			}
		} catch (RuntimeException ex) {
			perfData.exception = ex;
			throw ex;
		} catch (JMSException ex) {
			perfData.exception = ex;
			logger.error("WorkflowController processing message failed", ex);
		} finally {
			performanceTracker.recordWorkflowMsgProcessed(
					perfData.success,
					System.nanoTime() - perfStartNanos,
					perfPmr,
					perfData.alert,
					perfData.dropped,
					this.perfDataTls.get().existingAlert,
					perfData.exception);
			this.perfDataTls.remove();
		}
	}

	private Alert processParsedMessage(ParsedMessageResult msg) {
		logger.trace("Processing message: {}", msg);

		long processedMsgId = 0;
		try {
			try {
				// store the received message
				processedMsgId = storeProcessedMessage(msg);

				final AtomicReference<Alert> resultAlert = new AtomicReference<Alert>();

				if (msg.successfullyParsed() && !msg.wasFiltered()) {

					// 1. notification failure / response
					if (msg.wasNotificationIdDetermined()) {
						if (msg.getInboundMessage() != null
								&& msg.getInboundMessage().getType() == InboundMessage.InboundMessageType.EMAIL_FAILURE) {
							processNotificationError(msg);
						}
						else {
							processNotificationResponse(msg);
						}
					}
					else {
						// 2. new alert / alert update
						resultAlert.set(processAlertSourceMessage(msg));
					}
				}
				else {
					if (!msg.successfullyParsed()) {
						logger.warn("Message not parsed correctly");
					}
					else {
						logger.warn("Message was filtered out");
					}
				}

				// processed message succesfully
				alertStorage.markProcessedMessageAsProcessed(processedMsgId);

				logger.trace("Processing message finished.");
				return resultAlert.get();

			} catch (MessageDroppedException ex) {
				String failureInfo = "routeToGroupRule #"
						+ ex.getAlertSourceId();
				alertStorage.markProcessedMessageAsDropped(processedMsgId,
						failureInfo);
				throw ex;

			} catch (ProcessMessageFailedException ex) {
				throw ex;

			} catch (Exception ex) {
				logger.error("processing ParsedMessageResult", ex);
				throw new ProcessMessageFailedException("Exception occured: "
						+ ex.getClass().getName(), ex);
			}
		} catch (ProcessMessageFailedException ex) {
			logger.warn("Failed to process ParsedMessageResult: {}",
					ex.getMessage());
			if (processedMsgId != 0L) {
				String failureInfo = "Error: " + ex.getMessage();
				if (ex.getCause() != null)
					failureInfo = ex.getCause().getClass().getName() + " : "
							+ ex.getCause().getMessage();
				alertStorage.markProcessedMessageAsFailed(processedMsgId,
						failureInfo);
			}

			throw ex;
		}
	}

	private long storeProcessedMessage(ParsedMessageResult msg) {
		String incomingMsgXml = "---";
		if (msg.getInboundMessage() != null) {
			StringBuilder res = new StringBuilder();
			for (Map.Entry<InboundMessage.MessagePart, Object> entry : msg.getInboundMessage()
					.getParts().entrySet()) {
				if (res.length() > 0)
					res.append("\n");
				res.append(entry.getKey());
				res.append("=");
				res.append(entry.getValue());
			}
			incomingMsgXml = res.toString();
		}

		StringBuilder res = new StringBuilder(String.format(
				"successfullyParsed=%s\n" + "wasFiltered=%s\n"
						+ "alertSourceId=%s\n" + "alertSeverity=%s\n"
						+ "identity=%s\n" + "notificationId=%s\n" + "note=%s",
				msg.successfullyParsed(), msg.wasFiltered(),
				msg.getAlertSourceId(), msg.getAlertSeverity(),
				msg.getIdentity(), msg.getNotificationId(), msg.getNotes()));
		for (Map.Entry<String, String> entry : msg.getProperties().entrySet()) {
			if (res.length() > 0) {
				res.append("\n");
			}
			res.append("property[").append(entry.getKey()).append("]=")
					.append(entry.getValue());
		}
		String parsedMsgResultXml = res.toString();

		ProcessedMessage procMsg = new ProcessedMessage();
		procMsg.setCreationDate(new Date());
		procMsg.setState(ProcessedMessageState.RECEIVED);
		procMsg.setIncomingMsgXml(incomingMsgXml);
		procMsg.setParsedMsgResultXml(parsedMsgResultXml);
		procMsg = alertStorage.createProcessedMessage(procMsg);
		return procMsg.getId();
	}

	private void processNotificationError(ParsedMessageResult msg) {
		logger.info(
				"Processing notification failure: notifId={}, alertId={}, error={}",
				msg.getNotificationId(), msg.getAlertId(),
				msg.getProperty("errorMessage"));

		long alertId = msg.getAlertId();
		long notificationId = 0;

		try {
			String notificationIdStr = msg.getNotificationId();
			notificationId = Long.parseLong(notificationIdStr, 10);
			// a bounce known only by the ${ACNID:n} marker carries no alert id: the notification has it
			SentNotification sent = alertId > 0 ? null : alertStorage.findSentNotificationInfo(alertId, notificationId);
			if (sent != null)
				alertId = sent.getAlertId();

			if (alertId <= 0 || notificationId <= 0)
				throw new IllegalArgumentException("Invalid Ids");
		} catch (Exception ex) {
			logger.warn("Invalid notification failure: invalid IDs");
			throw new ProcessMessageFailedException(
					"Invalid notification failure: notification identifier is not valid",
					ex);
		}

		Alert alert = alertStorage.getAndLockAlert(alertId);
		logger.trace("     Alert = {}", alert);

		SentNotification sentNotification = alertStorage
				.findSentNotificationInfo(alertId, notificationId);
		logger.trace("     SentNotification = {}", sentNotification);

		if (alert == null) {
			logger.warn(
					"Invalid notification failure: non-existing alert with id={}",
					alertId);
			throw new ProcessMessageFailedException(
					"Invalid notification failure: Alert not found with ID="
							+ alertId);
		}
		if (sentNotification == null) {
			logger.warn(
					"Invalid notification failure: non-existing notification with id={} for alert #{}",
					notificationId, alertId);
			throw new ProcessMessageFailedException(
					"Invalid notification failure: sentNotification not found");
		}

		if (sentNotification.getAlertId() != alertId) {
			logger.warn(
					"Invalid notification failure: notification with id={} not sent for the alert #{}",
					notificationId, alertId);
			throw new ProcessMessageFailedException(
					"Invalid notification failure: notificationId belongs to different Alert");
		}

		String errorMessage = msg
				.getProperty("errorMessage");
		if (errorMessage == null)
			errorMessage = "Send failed";

		User user = new User();
		user.setUserId(sentNotification.getUserId());

		AlertHistoryUserNotifyFailed histData = new AlertHistoryUserNotifyFailed();
		histData.setContactType(sentNotification.getContactType());
		histData.setContactAddress(sentNotification.getDestinationId());
		histData.setErrorCode(errorMessage);

		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.USER_NOTIFY_FAILED);
		hist.setUser(user);
		hist.setData(histData);
		alertStorage.addAlertHistoryRecord(alertId, hist);

		workflowEngine.notfificationSendFailed(sentNotification);
	}

	private void processNotificationResponse(ParsedMessageResult msg) {
		logger.info(
				"Processing notification response: notifId={}, alertId={}, action={}, note={}",
				msg.getNotificationId(), msg.getAlertId(), msg.getNotifAction(),
				msg.getNotes());

		InboundMessage inMsg = msg.getInboundMessage();

		long alertId = msg.getAlertId();

		// unknown user check
		String destinationId = determineInboundMessageDestinationId(inMsg);
		UserContactType contactType = determineInboundMessageContactType(inMsg);
		if (contactType != null && destinationId != null
				&& !alertStorage.checkIfPrefExists(contactType, destinationId)) {
			logger.warn("Invalid notification reply: invalid IDs");
			workflowUtils.sendInvalidNotificationReply(msg, null);
			throw new ProcessMessageFailedException(
					"Invalid notification reply: unknown contact");
		}

		long notificationId = 0;
		try {
			String notificationIdStr = msg.getNotificationId();
			notificationId = Long.parseLong(notificationIdStr, 10);

			if (notificationId <= 0)
				throw new IllegalArgumentException("Invalid Ids");
		} catch (Exception ex) {
			logger.warn("Invalid notification reply: invalid IDs");
			workflowUtils.sendInvalidNotificationReply(msg, null);
			throw new ProcessMessageFailedException(
					"Invalid notification reply: notification identifier is not valid",
					ex);
		}

		SentNotification sentNotification = alertStorage
				.findSentNotificationInfo(alertId, notificationId);
		logger.trace("     SentNotification = {} ", sentNotification);

		if (sentNotification == null) {
			logger.warn(
					"Invalid notification reply: non-existing notification with id={} for alert #{}",
					notificationId, alertId);
			workflowUtils.sendInvalidNotificationReply(msg, null);
			throw new ProcessMessageFailedException(
					"Invalid notification reply: sentNotification not found");
		}

		UserNotificationPref notificationPref = alertStorage
				.getUserNotificationPref(sentNotification
						.getUserNotificationPrefId());

		NotificationResponseAction notificationAction = msg.getNotifAction();
		if (notificationAction == NotificationResponseAction.VALIDATE) {
			userLogic.handleValidationResponse(
					sentNotification.getUserId(),
					sentNotification.getUserNotificationPrefId());
			return;
		}

		Alert alert = alertStorage.getAndLockAlert(sentNotification
				.getAlertId());
		logger.trace("     Alert = {}", alert);

		if (alert == null) {
			logger.warn(
					"Invalid notification reply: non-existing alert with id={}",
					alertId);
			workflowUtils.sendInvalidNotificationReply(msg, notificationPref);
			throw new ProcessMessageFailedException(
					"Invalid notification reply: Alert not found with ID="
							+ alertId);
		}

		long userId = sentNotification.getUserId();
		User user = alertStorage.getUser(userId);
		if (user == null) {
			logger.warn(
					"Invalid notification reply: user #{} not fount for alert #{}",
					userId, alertId);
			workflowUtils.sendInvalidNotificationReply(msg, notificationPref);

			throw new ProcessMessageFailedException(
					"Invalid notification reply: user " + userId + " not found");
		}

		if (notificationAction != null) {
			switch (notificationAction) {
			case ACKNOWLEDGE:
				handleUserResponseAck(alert, sentNotification, user, msg);
				break;
			case DECLINE:
				handleUserResponseNack(alert, sentNotification, user, msg);
				break;
			case REASSIGN:
				handleUserResponseReassign(alert, sentNotification, user, msg);
				break;
			case CLOSE:
				handleUserResponseClose(alert, sentNotification, user, msg);
				break;
			case NOTE:
				handleUserResponseNote(alert, sentNotification, user, msg);
				break;
			default:
				break;
			}

		} else {
			// only user response message history record
			AlertHistory hist = buildNotificationResponseHistoryRecord(msg,
					sentNotification, null);
			alertStorage.addAlertHistoryRecord(alert.getId(), hist);
		}
	}

	private void handleUserResponseClose(Alert alert,
			SentNotification sentNotification, User user,
			ParsedMessageResult msg) {
		try {
			this.closeAlert(alert.getId(), user.getId(), msg.getNotes());

			logger.info(
					"User #{}('{}') closed alert #{} by notification response",
					user.getId(), user.getName(), alert.getId());
		} catch (LogicException e) {
			logger.error("Error with Email Response Close", e);
		}
	}

	private void handleUserResponseNote(Alert alert,
			SentNotification sentNotification, User user,
			ParsedMessageResult msg) {
		String note = msg.getNotes();

		if (note != null && note.length() > 0) {
			try {
				this.addNoteToAlert(alert.getId(), new UserRef(user), note);
				logger.info(
						"User #{}('{}') added note to alert #{} by notification response",
						user.getId(), user.getName(), alert.getId());
			} catch (LogicException e) {
				logger.error("Error with Email Response Note", e);
			}
		}
	}

	private void handleUserResponseAck(Alert alert,
			SentNotification sentNotification, User user,
			ParsedMessageResult msg) {
		long userId = sentNotification.getUserId();
		final long alertId = alert.getId();

		AlertHistory hist = buildNotificationResponseHistoryRecord(msg,
				sentNotification, NotificationResponseAction.ACKNOWLEDGE);
		if (alert.isAlreadyAcknowledged()) {
			logger.warn(
					"Response ignored because alert #{} was already acknowledged.",
					alertId);
			((AlertHistoryUserResponse) hist.getData()).setIgnored(true);
			hist.setData(hist.getData());
			alertStorage.addAlertHistoryRecord(alertId, hist);

			UserNotificationPref pref = alertStorage
					.getUserNotificationPref(sentNotification
							.getUserNotificationPrefId());
			workflowUtils.sendNotifyAlreadyAcknowledged(alert, msg, pref);
			return;
		}

		logger.info(
				"User #{}('{}') acknowledged alert #{} by notification response",
				userId, user.getName(), alertId);
		alert.setState(AlertState.ACKNOWLEDGED);
		alert.setUser(user);
		alert = alertStorage.updateAlert(alert, hist);

		alertStorage.addAlertHistoryRecord(
				alertId,
				workflowUtils.createAssignedAlertHistoryRecord(
						user,
						AlertHistoryAssignmentType.USERRESPONSE_ACKNOWLEDGED));

		workflowEngine.acknowledgeAlert(alert, user);
	}

	private void handleUserResponseNack(Alert alert,
			SentNotification sentNotification, User user,
			ParsedMessageResult msg) {
		long userId = sentNotification.getUserId();
		final long alertId = alert.getId();

		AlertHistory hist = buildNotificationResponseHistoryRecord(msg,
				sentNotification, NotificationResponseAction.DECLINE);
		((AlertHistoryUserResponse) hist.getData()).setIgnored(true);
		hist.setData(hist.getData());

		// already acknowledged?
		if (alert.isAlreadyAcknowledged()) {
			logger.warn(
					"Response ignored because alert #{} was already acknowledged.",
					alertId);
			alertStorage.addAlertHistoryRecord(alertId, hist);

			UserNotificationPref pref = alertStorage
					.getUserNotificationPref(sentNotification
							.getUserNotificationPrefId());
			workflowUtils.sendNotifyAlreadyAcknowledged(alert, msg, pref);
			return;
		}

		logger.info("User #{}('{}') declined alert #{} by notification response", userId, user.getName(), alertId);

		WorkflowEngine.DeclineAlertCallback declineCallback = new WorkflowEngine.DeclineAlertCallback() {
			@Override
			public void beforeTransition(boolean multiUser, boolean noMoreUsers) {
				((AlertHistoryUserResponse) hist.getData()).setIgnored(false);
				hist.setData(hist.getData());
				WorkflowControllerImpl.this.alertStorage.addAlertHistoryRecord(alertId, hist);

				if (multiUser) {
					if (noMoreUsers) {
						AlertHistoryEscalating histData = new AlertHistoryEscalating();
						histData.setReason(AlertHistoryEscalationReason.NO_USER_TO_WAIT_FOR);

						AlertHistory escalatingHist = new AlertHistory();
						escalatingHist.setType(AlertHistoryType.ESCALATING);
						escalatingHist.setData(histData);

						WorkflowControllerImpl.this.alertStorage.addAlertHistoryRecord(alertId, escalatingHist);
					}
				}
				else {
					AlertHistoryEscalating histData = new AlertHistoryEscalating();
					histData.setReason(AlertHistoryEscalationReason.NO_USER_TO_WAIT_FOR);

					AlertHistory escalatingHist = new AlertHistory();
					escalatingHist.setType(AlertHistoryType.ESCALATING);
					escalatingHist.setData(histData);

					WorkflowControllerImpl.this.alertStorage.addAlertHistoryRecord(alertId, escalatingHist);
				}
			}
		};
		if (!workflowEngine.declineAlert(alert, user, declineCallback)) {
			UserNotificationPref pref = alertStorage.getUserNotificationPref(sentNotification.getUserNotificationPrefId());
			alertStorage.addAlertHistoryRecord(alertId, hist);
			workflowUtils.sendNotifyAnotherUserWasNotified(alert, msg, pref);
		}
	}

	private void handleUserResponseReassign(Alert alert,
			SentNotification sentNotification, User user,
			ParsedMessageResult msg) {

		final long alertId = alert.getId();
		AlertHistory hist = buildNotificationResponseHistoryRecord(msg,
				sentNotification, NotificationResponseAction.REASSIGN);

		long destinationUserId = msg.getUserId();
		long destinationGroupId = msg.getGroupId();
		boolean reassingToGroup = destinationGroupId != 0L;

		if (alert.isAlreadyAcknowledged()) {
			logger.warn("Reassign response ignored because alert has been already acknowledged.");
			((AlertHistoryUserResponse) hist.getData()).setIgnored(true);
			hist.setData(hist.getData());
			alertStorage.addAlertHistoryRecord(alertId, hist);

			UserNotificationPref pref = alertStorage
					.getUserNotificationPref(sentNotification
							.getUserNotificationPrefId());
			workflowUtils.sendNotifyAlreadyAcknowledged(alert, msg, pref);
			return;
		}

		if (reassingToGroup) {
			Group destinationGroup = alertStorage.getGroup(destinationGroupId);
			if (destinationGroup == null) {
				logger.warn("Response ignored because reassign destination group #{} not found.", destinationGroupId);
				((AlertHistoryUserResponse) hist.getData()).setIgnored(true);
				hist.setData(hist.getData());
				alertStorage.addAlertHistoryRecord(alertId, hist);

				UserNotificationPref pref = alertStorage.getUserNotificationPref(sentNotification.getUserNotificationPrefId());
				workflowUtils.sendNotifyDestinationGroupUnknown(alert, msg, pref);
				return;
			}

			logger.info("User #{}('{}') reassigned alert #{} to group #{}('{}') by notification response",
					user.getId(), user.getName(), alertId, destinationGroupId, destinationGroup.getName());

			hist.setGroup(destinationGroup);
			alert.setState(AlertState.TRIGGERED);
			alert.setUser(null);
			alert.setGroup(destinationGroup);
			alert = alertStorage.updateAlert(alert, hist);

			workflowEngine.reassignAlertToGroup(alert, destinationGroup,
					destinationGroup.readEscalationPolicyId());
		} else {
			// ignoring if user is not enabled
			User destinationUser = alertStorage.getUser(destinationUserId);
			if (destinationUser == null || !destinationUser.isEnabled()) {
				if (destinationUser == null) {
					logger.warn(
							"Response ignored because reassign destination user #{} not found.",
							destinationUserId);
				} else {
					logger.warn(
							"Response ignored because reassign destination user #{} is not enabled.",
							destinationUserId);
				}

				((AlertHistoryUserResponse) hist.getData()).setIgnored(true);
				hist.setData(hist.getData());
				alertStorage.addAlertHistoryRecord(alertId, hist);

				UserNotificationPref pref = alertStorage
						.getUserNotificationPref(sentNotification
								.getUserNotificationPrefId());
				workflowUtils.sendNotifyDestinationUserUnknown(alert, msg, pref);
				return;
			}

			logger.info(
					"User #{}('{}') reassigned alert #{} to user #{}('{}') by notification response",
					user.getId(), user.getName(), alertId, destinationUserId,
					destinationUser.getName());

			hist.setAffectedUser(destinationUser);
			alert.setState(AlertState.ACKNOWLEDGED);
			alert.setUser(destinationUser);
			alert = alertStorage.updateAlert(alert, hist);

			alertStorage
					.addAlertHistoryRecord(
							alertId,
							workflowUtils
									.createAssignedAlertHistoryRecord(
											destinationUser,
											AlertHistoryAssignmentType.USERRESPONSE_REASSIGNED));

			workflowEngine.reassignAlertToUser(alert, user, destinationUser);
		}

	}

	private AlertHistory buildNotificationResponseHistoryRecord(
			ParsedMessageResult msg, SentNotification sentNotification,
			NotificationResponseAction action) {
		InboundMessage inMsg = msg.getInboundMessage();

		AlertHistoryType histType = AlertHistoryType.USER_RESPONSE;
		if (action != null) {
			switch (action) {
			case ACKNOWLEDGE:
				histType = AlertHistoryType.USER_RESPONSE_ACKNOWLEDGED;
				break;
			case DECLINE:
				histType = AlertHistoryType.USER_RESPONSE_DECLINED;
				break;
			case REASSIGN:
				histType = AlertHistoryType.USER_RESPONSE_REASSIGNED;
				break;
			default:
				break;
			}
		}

		// hist
		User user = new User();
		user.setUserId(sentNotification.getUserId());
		AlertHistory hist = new AlertHistory();
		hist.setType(histType);
		hist.setUser(user);
		if (msg.wasNotesParsed())
			hist.setNote(msg.getNotes());

		// hist.data
		AlertHistoryUserResponse histData = new AlertHistoryUserResponse();
		histData.setContactAddress(sentNotification.getDestinationId());
		histData.setContactType(sentNotification.getContactType());
		histData.setResponseAction(action);
		if (action == NotificationResponseAction.REASSIGN) {
			long userId = msg.getUserId();
			long groupId = msg.getGroupId();
			if (groupId != 0L) {
				histData.setGroupId(groupId);
			} else if (userId != 0L) {
				User affectedUser = new User();
				affectedUser.setUserId(userId);
				hist.setAffectedUser(affectedUser);

				histData.setUserId(userId);
			}
		}
		if (inMsg != null) {
			AlertHistoryResponseMsg histRespMsg = new AlertHistoryResponseMsg();
			Map<InboundMessage.MessagePart, Object> parts = inMsg.getParts();
			for (InboundMessage.MessagePart key : parts.keySet()) {
				histRespMsg.getMsgProperties().add(
						LogicUtils.createProperty(key.toString(),
								String.valueOf(parts.get(key))));
			}
			histData.setMessage(histRespMsg);
		}
		hist.setData(histData);
		return hist;
	}

	private Alert processAlertSourceMessage(ParsedMessageResult msg) {
		long alertSourceId = msg.getAlertSourceId();
		logger.info(
				"Processing AlertSource message: alertSourceId={}, msg='{}', object='{}', severity='{}', identity='{}'",
				alertSourceId, msg.getMessage(), msg.getObject(),
				msg.getAlertSeverity(), msg.getIdentity());

		if (alertSourceId == 0L)
			throw new IllegalArgumentException("alertSourceId is required");

		AlertSource alertSource = alertStorage
				.getAlertSourceWithDefaultHidden(alertSourceId);
		if (alertSource == null) {
			throw new IllegalArgumentException(
					"AlertSource with ID=" + alertSourceId + " not found");
		}

		IncidentCreationOptions creationOptions = alertSource
				.getCreationOptions();
		if (creationOptions == null)
			creationOptions = IncidentCreationOptions.FOR_EACH_ALERT;
		logger.trace("     creationOptions = {}", creationOptions);

		long existingAlertId = 0;

		switch (creationOptions) {
		case NO_ACTIVE_ALERTS:
			existingAlertId = alertStorage.findMatchingAlert(alertSourceId);
			if (existingAlertId != 0L) {
				logger.debug("Existing Alert found. ID = {}", existingAlertId);
			}
			break;
		case NOT_DUPLICATE_ON_IDENTITY:
			AlertIdentity identity = msg.getIdentity();
			if (msg.wasIdentityDetermined() && !identity.isEmpty()) {
				existingAlertId = alertStorage.findMatchingAlertByIdentity(
						alertSourceId, identity);
				if (existingAlertId != 0L) {
					logger.debug(
							"Corellating Alert found by identity. ID = {}",
							existingAlertId);
				}
			}
			break;
		case NOT_DUPLICATE_ON_SUBJECT:
			InboundMessage inMsg = msg.getInboundMessage();
			if (inMsg != null
					&& inMsg.getPart(InboundMessage.MessagePart.SUBJECT) instanceof String) {
				String subject = (String) inMsg.getPart(InboundMessage.MessagePart.SUBJECT);
				existingAlertId = alertStorage.findMatchingAlertByMessage(
						alertSourceId, subject);
				if (existingAlertId != 0L) {
					logger.debug(
							"Corellating Alert found by subject. ID = {}",
							existingAlertId);
				}
			}
			break;
		default:
			break;
		}

		// new alert?
		if (existingAlertId == 0L) {
			long groupId = msg.getGroupId();
			if (groupId <= 0L) {
				groupId = routeToGroupRuleEvaluator.determineGroup(
						alertSourceId, msg);
				logger.debug(
						"routeToGroupRules for alertSource {} evalueated to group {}",
						alertSourceId, groupId);
			}
			logger.trace("     groupId = " + msg.getGroupId());
			if (groupId == 0L) {
				logger.info(
						"Message dropped because the routeToGroup rules for alertSource #{}",
						alertSourceId);
				throw new MessageDroppedException(
						"Message dropped because the routeToGroup rules",
						alertSourceId);
			}
			Group group = alertStorage.getGroupWithDefaultHidden(groupId);
			if (group == null) {
				throw new IllegalArgumentException("Group with ID=" + groupId
						+ " not found");
			}

			final PerfData perfData = this.perfDataTls.get();
			if (perfData != null) {
				perfData.existingAlert = false;
			}


			logger.debug("Creating new alert for ParsedMessageResult");
			return createNewAlert(msg, alertSource, group);

		} else {
			logger.debug("Adding message history record to Alert #{}",
					existingAlertId);
			Alert existingAlert = alertStorage
					.getAndLockAlert(existingAlertId);
			updateExistingAlertByMessage(existingAlert, msg);

			final PerfData perfData = this.perfDataTls.get();
			if (perfData != null) {
				perfData.existingAlert = true;
			}

			return existingAlert;
		}
	}

	private Alert createNewAlert(final ParsedMessageResult msg,
			final AlertSource alertSource, final Group group) {
		final InboundMessage inMsg = msg.getInboundMessage();

		User triggeredByUser = null;
		if (msg.getUserId() != 0L) {
			triggeredByUser = alertStorage.getUser(msg.getUserId());
			if (triggeredByUser == null) {
				throw new IllegalArgumentException("User with ID="
						+ msg.getUserId() + " not found");
			}
		}

		User assignToUser = null;
		if (msg.getDestinationUserId() != 0L) {
			assignToUser = alertStorage.getUser(msg.getDestinationUserId());
			if (assignToUser == null) {
				throw new IllegalArgumentException("User with ID="
						+ msg.getDestinationUserId() + " not found");
			}
		}

		AlertData alertData = new AlertData();
		alertData.setSourceType(LogicUtils
				.determineAlertHistorySourceType(inMsg));
		alertData.setSourceMessage(LogicUtils.buildAlertSourceMessage(msg));

		final Alert alert = new Alert();
		alert.setAlertSource(alertSource);
		if (msg.getTriggeredOn() != null) {
			alert.setTimeRaised(msg.getTriggeredOn());
		} else {
			alert.setTimeRaised(new Date());
		}
		alert.setGroup(group);
		if (msg.wasIdentityDetermined()) {
			alert.setIdentity(msg.getIdentity().toString());
		}
		if (msg.wasSeverityDetermined()) {
			alert.setSeverity(msg.getAlertSeverity());
		}
		if (msg.wasMessageParsed()) {
			alert.setMessage(msg.getMessage());
		}
		if (msg.wasObjectParsed()) {
			alert.setObject(msg.getObject());
		}
		// Data - properties
		for (Map.Entry<String, String> entry : msg.getProperties().entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			alert.getDataEntries().add(
					new AlertDataEntry(alert, key, value));
			alertData.getProperties().add(
					LogicUtils.createProperty(key, value));
		}

		// System properties
		for (Map.Entry<String, String> entry : msg.getSystemProperties()
				.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			alertData.getSystemProperties().add(
					LogicUtils.createProperty(key, value));
		}

		alert.setData(alertData);

		AlertHistoryTriggered histData = new AlertHistoryTriggered();
		histData.setSourceType(LogicUtils
				.determineAlertHistorySourceType(inMsg));
		histData.setSourceData(LogicUtils
				.buildAlertHistorySourceDataForHistory(msg, alert));

		final AlertHistory hist = new AlertHistory();
		hist.setData(histData);
		if (msg.wasNotesParsed())
			hist.setNote(msg.getNotes());
		if (triggeredByUser != null)
			hist.setUser(triggeredByUser);

		if (assignToUser != null) {
			Alert newAlert = alertStorage.createAlert(alert, hist);
			long alertId = newAlert.getId();

			AlertHistory histAssigned = workflowUtils
					.createAssignedAlertHistoryRecord(assignToUser,
							AlertHistoryAssignmentType.MANUAL_TRIGGER);
			if (triggeredByUser != null) {
				histAssigned.setUser(triggeredByUser);
			}

			newAlert.setState(AlertState.ACKNOWLEDGED);
			newAlert.setUser(assignToUser);
			alertStorage.updateAlert(newAlert, histAssigned);

			logger.info("Alert #{} created and assigned to user #{}", alertId,
					assignToUser.getId());

			List<UserNotificationPref> prefs = assignToUser
					.getNotificationPrefs();
			if (!prefs.isEmpty()) {
				UserNotificationPref firstNotifPref = prefs.get(0);
				if (firstNotifPref.isValidated()) {
					activitiWorkflowUtils.sendAlertReassignedToUserNotification(
							newAlert, triggeredByUser, assignToUser,
							firstNotifPref);
				} else {
					logger.warn(
							"Failed to notify user #{}('{}') about reassignment - first notification preference '{}' is not validated",
							assignToUser.getId(), assignToUser.getName(),
							firstNotifPref.getValue());
					alertStorage
							.addAlertHistoryRecord(
									alertId,
									activitiWorkflowUtils
											.createErrorHistoryRecord(
													AlertHistoryErrorCode.ALERTASSIGNED_NOTIFY_FAILED,
													AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED,
													assignToUser.getId(),
													0L,
													0L,
													firstNotifPref.getValue()));
				}
			} else {
				logger.warn(
						"Failed to notify user #{}('{}') about reassignment - no notification preferences configured",
						assignToUser.getId(), assignToUser.getName());
				alertStorage
						.addAlertHistoryRecord(
								alertId,
								activitiWorkflowUtils
										.createErrorHistoryRecord(
												AlertHistoryErrorCode.ALERTASSIGNED_NOTIFY_FAILED,
												AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY,
												assignToUser.getId(), 0L, 0L));
			}

			return newAlert;
		} else {
			final AtomicLong alertIdRef = new AtomicLong();

			transactionalExecutor.executeInNewTransaction(new Runnable() {
				public void run() {
					Alert newAlert = alertStorage.createAlert(alert, hist);
					alertIdRef.set(newAlert.getId());
				}
			});

			long alertId = alertIdRef.get();
			logger.info("Alert #{} created.", alertId);

			// start workflow processing
			Alert lockedAlert = alertStorage.getAndLockAlert(alertId);
			if (lockedAlert.getState() == AlertState.TRIGGERED
					&& lockedAlert.readGroupId() != DEFAULT_HIDDEN_GROUP_ID) {
				try {
					workflowEngine.newAlert(lockedAlert, group,
							group.readEscalationPolicyId());
				} catch (Exception ex) {
					logger.error(
							"Failed to start workflow process for new Alert #"
									+ alertId, ex);
				}
			}

			return lockedAlert;
		}
	}

	private AlertHistory buildAlertHistory_addNote(final UserRef userRef,
			String note) {
		AlertHistoryNote histData = new AlertHistoryNote();
		if (!userRef.hasId() && userRef.hasName()) {
			histData.setAccountId(userRef.getName());
		}

		AlertHistory hist = new AlertHistory();
		if (userRef.hasId()) {
			hist.setUser(new User(userRef.getId()));
		}
		hist.setData(histData);
		hist.setType(AlertHistoryType.NOTE);
		hist.setNote(note);
		return hist;
	}

	private void updateExistingAlertByMessage(final Alert existingAlert,
			ParsedMessageResult msg) {
		final InboundMessage inMsg = msg.getInboundMessage();

		User updatedByUser = null;
		if (msg.getUserId() != 0L) {
			updatedByUser = alertStorage.getUser(msg.getUserId());
			if (updatedByUser == null) {
				throw new IllegalArgumentException("User with ID="
						+ msg.getUserId() + " not found");
			}
		}

		if (msg.wasSeverityDetermined()) {
			existingAlert.setSeverity(msg.getAlertSeverity());
		}
		if (msg.wasIdentityDetermined()) {
			existingAlert.setIdentity(msg.getIdentity().toString());
		} else {
			existingAlert.setIdentity(null);
		}
		if (msg.wasMessageParsed()) {
			existingAlert.setMessage(msg.getMessage());
		} else {
			existingAlert.setMessage(null);
		}
		if (msg.wasObjectParsed()) {
			existingAlert.setObject(msg.getObject());
		} else {
			existingAlert.setObject(null);
		}
		// Data - properties
		AlertData alertData = existingAlert.getData();
		LogicUtils.replaceProperties(existingAlert, alertData.getProperties(), msg.getProperties());

		// System properties
		alertData.getSystemProperties().clear();
		for (Map.Entry<String, String> entry : msg.getSystemProperties()
				.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			alertData.getSystemProperties().add(
					LogicUtils.createProperty(key, value));
		}
		existingAlert.setData(alertData);

		AlertHistoryUpdated histData = new AlertHistoryUpdated();
		histData.setSourceType(LogicUtils
				.determineAlertHistorySourceType(inMsg));
		histData.setSourceData(LogicUtils
				.buildAlertHistorySourceDataForHistory(msg, existingAlert));

		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.UPDATED);
		hist.setData(histData);
		if (updatedByUser != null)
			hist.setUser(updatedByUser);
		if (msg.wasNotesParsed())
			hist.setNote(msg.getNotes());

		alertStorage.addAlertHistoryRecord(existingAlert.getId(), hist);
	}

	private UserContactType determineInboundMessageContactType(
			InboundMessage inMsg) {
		if (inMsg == null || inMsg.getType() == null)
			return null;

		switch (inMsg.getType()) {
		case EMAIL:
			return UserContactType.EMAIL;
		case SMS:
			return UserContactType.SMS;
		case VOICE:
			return UserContactType.PHONE;
		default:
			return null;
		}
	}

	private String determineInboundMessageDestinationId(InboundMessage inMsg) {
		String retVal = null;
		if (inMsg != null) {
			Object fromPart = inMsg.getPart(InboundMessage.MessagePart.FROM);
			if (fromPart != null) {
				String fromText = retVal = fromPart.toString();

				int openBracket = fromText.indexOf('<');
				int closeBracket = fromText.indexOf('>');
				if (openBracket > 0 && closeBracket > openBracket) {
					retVal = fromText.substring(openBracket + 1, closeBracket);
				}
			}
		}
		return retVal;
	}

	@Transactional
	@Override
	public void addNoteToAlert(long alertId, final UserRef userRef, String note)
			throws LogicException {
		if (note == null || note.isEmpty())
			throw new IllegalArgumentException("note is requireds");
		if (userRef == null)
			throw new IllegalArgumentException("userRef is null");
		if (!userRef.hasId() && !userRef.hasName())
			throw new IllegalArgumentException("invalid userRef");

		// alert
		Alert alert = alertStorage.getAndLockAlert(alertId);
		if (alert == null) {
			throw new LogicException("Alert with ID=" + alertId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					Alert.class.getSimpleName(), alertId);
		}

		// user
		long userId = userRef.getId();
		User user = null;
		if (userId != 0L) {
			user = alertStorage.getUser(userId);
			if (user == null) {
				throw new LogicException("User with ID=" + userId
						+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
						User.class.getSimpleName(), userId);
			}
		}

		// add note to the alert
		AlertHistory hist = buildAlertHistory_addNote(userRef, note);
		alertStorage.addAlertHistoryRecord(alertId, hist);

		// check if alert assigned to user, send notification
		User assignedToUser = alert.getUser();
		if (assignedToUser != null && assignedToUser.getId() != userId
				&& assignedToUser.getNotificationPrefs().size() > 0) {
			for (UserNotificationPref pref : assignedToUser
					.getNotificationPrefs()) {
				if (pref.isValidated()) {
					workflowUtils.sendNotificationNoteAdded(alert, pref, user);
				}
			}
		}

	}

	@Transactional
	@Override
	public void acknowledgeAlert(long alertId, final long userId, String note)
			throws LogicException {
		// alert
		Alert alert = alertStorage.getAndLockAlert(alertId);
		if (alert == null) {
			throw new LogicException("Alert with ID=" + alertId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					Alert.class.getSimpleName(), alertId);
		}

		// user
		User user = alertStorage.getUser(userId);
		if (user == null) {
			throw new LogicException("User with ID=" + userId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					User.class.getSimpleName(), userId);
		}

		if (alert.isAlreadyAcknowledged()) {
			throw new LogicException("Alert was already acknowledged.",
					LogicExceptionCause.ALERT_ALREADY_ACKNOWLEDGED);
		}
		logger.info("User {} acknowledged alert {}", userId, alertId);

		// hist
		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.ACKNOWLEDGED);
		hist.setUser(user);
		hist.setData(new AlertHistoryAcknowledged());
		if (note != null && !note.isEmpty()) {
			hist.setNote(note);
		}

		alert.setState(AlertState.ACKNOWLEDGED);
		alert.setUser(user);
		alert = alertStorage.updateAlert(alert, hist);

		alertStorage
				.addAlertHistoryRecord(
						alertId,
						workflowUtils
								.createAssignedAlertHistoryRecord(
										user,
										AlertHistoryAssignmentType.ACKNOWLEDGED));

		workflowEngine.acknowledgeAlert(alert, user);

	}

	@Transactional
	@Override
	public void declineAlert(final long alertId, final long userId, String note)
			throws LogicException {
		// alert
		Alert alert = alertStorage.getAndLockAlert(alertId);
		if (alert == null) {
			throw new LogicException("Alert with ID=" + alertId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					Alert.class.getSimpleName(), alertId);
		}

		// user
		final User user = alertStorage.getUser(userId);
		if (user == null) {
			throw new LogicException("User with ID=" + userId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					User.class.getSimpleName(), userId);
		}

		if (alert.getState() != AlertState.NOTIFIED) {
			throw new LogicException(
					"Cannot decline the alert - already acknowledged",
					LogicExceptionCause.ALERT_CANNOT_DECLINE);
		}

		WorkflowEngine.DeclineAlertCallback callback = new WorkflowEngine.DeclineAlertCallback() {
			@Override
			public void beforeTransition(boolean multiUser, boolean noMoreUsers) {
				logger.info("User #{} declined alert #{}", userId, alertId);
				AlertHistory histDeclined = new AlertHistory();
				histDeclined.setType(AlertHistoryType.DECLINED);
				histDeclined.setUser(user);
				histDeclined.setData(new AlertHistoryDeclined());
				if (note != null && !note.isEmpty())
					histDeclined.setNote(note);
				WorkflowControllerImpl.this.alertStorage.addAlertHistoryRecord(
						alertId, histDeclined);

				if (multiUser) {
					if (noMoreUsers) {
						AlertHistoryEscalating histData = new AlertHistoryEscalating();
						histData.setReason(AlertHistoryEscalationReason.NO_USER_TO_WAIT_FOR);

						AlertHistory hist = new AlertHistory();
						hist.setType(AlertHistoryType.ESCALATING);
						hist.setData(histData);

						WorkflowControllerImpl.this.alertStorage.addAlertHistoryRecord(alertId, hist);
					}
				}
				else {
					AlertHistoryEscalating histData = new AlertHistoryEscalating();
					histData.setReason(AlertHistoryEscalationReason.NO_USER_TO_WAIT_FOR);

					AlertHistory hist = new AlertHistory();
					hist.setType(AlertHistoryType.ESCALATING);
					hist.setData(histData);

					WorkflowControllerImpl.this.alertStorage.addAlertHistoryRecord(alertId, hist);
				}
			}
		};

		if (!workflowEngine.declineAlert(alert, user, callback)) {
			throw new LogicException(
					"Cannot decline the alert - different user",
					LogicExceptionCause.ALERT_CANNOT_DECLINE);
		}
	}

	@Transactional
	@Override
	public void closeAlert(long alertId, long userId, String note)
			throws LogicException {
		// alert
		Alert alert = alertStorage.getAndLockAlert(alertId);
		if (alert == null) {
			throw new LogicException("Alert with ID=" + alertId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					Alert.class.getSimpleName(), alertId);
		}

		// user
		User user = alertStorage.getUser(userId);
		if (user == null) {
			throw new LogicException("User with ID=" + userId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					User.class.getSimpleName(), userId);
		}

		if (alert.getState() == AlertState.CLOSED) {
			throw new LogicException("The alert was already closed",
					LogicExceptionCause.ALERT_ALREADY_CLOSED);
		}

		if (alert.isNotAcknowledgedYet()) {
			this.acknowledgeAlert(alertId, userId, null);
		}

		logger.info("User {} closed alert {}", userId, alertId);

		// hist
		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.CLOSED);
		hist.setUser(user);
		hist.setData(new AlertHistoryClosed());
		if (note != null && !note.isEmpty())
			hist.setNote(note);

		User prevUser = alert.getUser();

		alert.setState(AlertState.CLOSED);
		alert.setUser(user);
		alert = alertStorage.updateAlert(alert, hist);

		// user notification
		if (prevUser != null && prevUser.getId() != user.getId()) {
			for (UserNotificationPref pref : prevUser.getNotificationPrefs()) {
				if (pref.isValidated()) {
					workflowUtils.sendNotificationClosed(alert, pref, user);
				}
			}
		}
	}

	@Transactional
	@Override
	public void reassignAlertToUser(long alertId, long userId,
			long assignToUserId, String note) throws LogicException {

		// alert
		Alert alert = alertStorage.getAndLockAlert(alertId);
		if (alert == null) {
			throw new LogicException("Alert with ID=" + alertId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					Alert.class.getSimpleName(), alertId);
		}

		// user
		User user = alertStorage.getUser(userId);
		if (user == null) {
			throw new LogicException("User with ID=" + userId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					User.class.getSimpleName(), userId);
		}

		// assign to user
		User assignToUser = alertStorage.getUser(assignToUserId);
		if (assignToUser == null) {
			throw new LogicException("AssignToUser with ID="
					+ assignToUserId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND,
					User.class.getSimpleName(), assignToUserId);
		}
		if (!assignToUser.isEnabled()) {
			throw new LogicException("AssignToUser with ID="
					+ assignToUserId + " is disabled.",
					LogicExceptionCause.ALERT_USER_DISABLED, assignToUserId);
		}

		// hist
		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.REASSIGNED);
		hist.setUser(user);
		hist.setAffectedUser(assignToUser);
		hist.setData(new AlertHistoryReassigned());
		if (note != null && !note.isEmpty())
			hist.setNote(note);

		User prevUser = alert.getUser();

		alert.setState(AlertState.ACKNOWLEDGED);
		alert.setUser(assignToUser);
		alert = alertStorage.updateAlert(alert, hist);

		alertStorage.addAlertHistoryRecord(alertId, workflowUtils
				.createAssignedAlertHistoryRecord(assignToUser,
						AlertHistoryAssignmentType.REASSIGNED));

		workflowEngine.reassignAlertToUser(alert, user, assignToUser);

		// user notification
		if (prevUser != null && prevUser.getId() != user.getId()) {
			for (UserNotificationPref pref : prevUser.getNotificationPrefs()) {
				if (pref.isValidated()) {
					workflowUtils.sendNotificationReassigned(alert, pref, user);
				}
			}
		}
	}

	@Transactional
	@Override
	public void reassignAlertToGroup(long alertId, long userId,
			long groupId, String note) throws LogicException {

		// alert
		Alert alert = alertStorage.getAndLockAlert(alertId);
		if (alert == null) {
			throw new LogicException("Alert with ID=" + alertId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					Alert.class.getSimpleName(), alertId);
		}

		// user
		User user = alertStorage.getUser(userId);
		if (user == null) {
			throw new LogicException("User with ID=" + userId
					+ " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
					User.class.getSimpleName(), userId);
		}

		// group
		Group assignToGroup = groupLogic.getGroup(groupId);
		if (assignToGroup == null) {
			throw new LogicException("Group with ID="
					+ groupId + " not found.",
					LogicExceptionCause.ENTITY_NOT_FOUND,
					Group.class.getSimpleName(), groupId);
		}

		// hist
		AlertHistory hist = new AlertHistory();
		hist.setType(AlertHistoryType.REASSIGNED);
		hist.setUser(user);
		hist.setGroup(assignToGroup);
		hist.setData(new AlertHistoryReassigned());
		if (note != null && !note.isEmpty())
			hist.setNote(note);

		alert.setState(AlertState.TRIGGERED);
		alert.setUser(null);
		alert.setGroup(assignToGroup);
		alert = alertStorage.updateAlert(alert, hist);

		workflowEngine.reassignAlertToGroup(alert, assignToGroup,
				assignToGroup.readEscalationPolicyId());
	}

	@Override
	@Transactional
	public Alert triggerAlert(long alertSourceId, Long userId,
			Date triggeredOn, Long assignToGroupId, Long assignToUserId,
			AlertAttributes alertAttributes,
			Map<String, String> properties, InboundMessage inMsg, String note)
			throws LogicException {

		final long perfStartNanos = System.nanoTime();
		Exception perfException = null;

		try
		{

			if (alertAttributes == null) {
				throw new IllegalArgumentException("alertAttributes is null");
			}
			if (!StringUtils.hasText(alertAttributes.message)) {
				throw new IllegalArgumentException("message is required");
			}

			if (logger.isTraceEnabled()) {
				logger.trace(
						"Manually triggering alert. alertSource={}, triggeredOn={}, userId={}, object={}, msg={}, severity={}, assignToGroup={}, assignToUser={}, note={}",
						alertSourceId, triggeredOn, userId,
						alertAttributes.object, alertAttributes.message,
						alertAttributes.severity,
						assignToGroupId, assignToUserId, note);
			}

			// user
			User user = alertStorage.getUser(userId);
			if (user == null) {
				throw new LogicException("User with ID="
						+ userId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND,
						User.class.getSimpleName(), userId);
			}

			// alertSource
			AlertSource alertSource = alertStorage
					.getAlertSource(alertSourceId);
			if (alertSource == null) {
				throw new LogicException("AlertSource with ID="
						+ alertSourceId + " not found.",
						LogicExceptionCause.ENTITY_NOT_FOUND,
						AlertSource.class.getSimpleName(), alertSourceId);
			}

			if (inMsg == null)
				inMsg = new InboundMessage(
						InboundMessage.InboundMessageType.WEB);

			ParsedMessageResult msg = new ParsedMessageResult();
			msg.setSuccessfullyParsed(true);
			msg.setInboundMessage(inMsg);
			msg.setAlertSourceId(alertSourceId);
			msg.setObject(alertAttributes.object);
			msg.setMessage(alertAttributes.message);
			msg.setAlertSeverity(alertAttributes.severity);
			if (triggeredOn != null)
				msg.setTriggeredOn(triggeredOn);
			if (userId != null && userId != 0L)
				msg.setUserId(userId);
			if (note != null && !note.isEmpty())
				msg.setNotes(note);

			if (assignToGroupId != null && assignToGroupId != 0L) {
				Group assignToGroup = alertStorage
						.getGroup(assignToGroupId);
				if (assignToGroup == null) {
					throw new LogicException("Group with ID="
							+ assignToGroupId + " not found.",
							LogicExceptionCause.ENTITY_NOT_FOUND,
							Group.class.getSimpleName(), assignToGroupId);
				}

				msg.setGroupId(assignToGroupId);

				if (assignToUserId != null && assignToUserId != 0L) {
					User assignToUser = alertStorage
							.getUser(assignToUserId);
					if (assignToUser == null) {
						throw new LogicException("AssignToUser with ID="
								+ assignToUserId + " not found.",
								LogicExceptionCause.ENTITY_NOT_FOUND,
								User.class.getSimpleName(), assignToUserId);
					}
					if (!assignToUser.isEnabled()) {
						throw new LogicException("AssignToUser with ID="
								+ assignToUserId + " is disabled.",
								LogicExceptionCause.ALERT_USER_DISABLED,
								assignToUserId);
					}

					if (!assignToUser.getGroups()
							.contains(assignToGroup)) {
						throw new LogicException(
								"AssignToUser with ID="
										+ assignToUserId
										+ " is not part of the group with ID=#"
										+ assignToGroupId,
								LogicExceptionCause.ALERT_USER_NOT_PART_OF_GROUP,
								assignToGroupId);
					}

					msg.setDestinationUserId(assignToUserId);
				}
			}

			if (properties != null) {
				msg.getProperties().putAll(properties);
			}

			try {
				Alert alert = processParsedMessage(msg);
				return alert;
			} catch (MessageDroppedException ex) {
				throw new LogicException(
						"Alert was not created because the routeToGroup rules",
						LogicExceptionCause.ALERT_DROPPED_BY_RULES);
			}
		}
		catch (RuntimeException ex) {
			perfException = ex;
			throw ex;
		}
		catch (LogicException ex) {
			perfException = ex;
			throw ex;
		}
		finally {
			performanceTracker.recordManualAlertTrigger(
					perfException == null,
					System.nanoTime() - perfStartNanos,
					perfException);
		}

	}

}
