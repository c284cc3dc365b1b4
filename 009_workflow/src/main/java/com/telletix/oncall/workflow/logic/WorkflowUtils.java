package com.telletix.oncall.workflow.logic;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.NotificationMessageType;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryAssigned;
import com.telletix.oncall.db.entity.xml.AlertHistoryAssignmentType;
import com.telletix.oncall.db.utils.DbEntityUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Collects notification requests per thread and puts them on the JMS queue only after the
 * surrounding transaction commits. The bean registers itself as the transaction synchronization
 * that does this.
 */
@Component
public class WorkflowUtils extends TransactionSynchronizationAdapter {
	private static final Logger logger = LoggerFactory.getLogger(WorkflowUtils.class);

	@Autowired private JmsTemplate notificationJmsQueue;

	@Autowired private AlertStorage alertStorage;

	/**
	 * The bean is a shared singleton, so each thread, and so each transaction, keeps its own
	 * pending list.
	 */
	private final ThreadLocal<List<NotificationData>> notificationRequestsTls = new ThreadLocal<List<NotificationData>>();
	
	/**
	 * Must be called while transaction synchronization is active. Otherwise Spring's
	 * registerSynchronization throws IllegalStateException, and the request is already in the list
	 * by then.
	 */
	public void sendNotification(NotificationData notification) {
		//collecting all notification requests for sending them all at once at the end of transaction
		List<NotificationData> notificationList  = notificationRequestsTls.get();
		if (notificationList == null) {
			notificationRequestsTls.set(notificationList = new ArrayList<>());
		}
		logger.info("Notification requested: {}", notification);
		notificationList.add(notification);
		TransactionSynchronizationManager.registerSynchronization(this);		
	}

	@Override
	public void afterCommit() {
		// On rollback nothing is sent. On commit, the requests are sent in the order they were
		// made.
		List<NotificationData> notificationList  = notificationRequestsTls.get();
		if (notificationList != null && !notificationList.isEmpty()) {
			//push the notification to notification queue only when the transaction committed successfully
			for (final NotificationData notifData : notificationList) {
				notificationJmsQueue.convertAndSend(notifData);
			}
		}
	}	
	
	@Override
	public void afterCompletion(int status) {
		// Runs after both commit and rollback. It empties the thread's list so a later transaction
		// on a pooled thread does not resend old requests.
		notificationRequestsTls.remove();
	}

	/**
     * Replies to the user that the response was invalid
     * @param msg
     * @param notifPref
     */
    public void sendInvalidNotificationReply(ParsedMessageResult msg, UserNotificationPref notifPref) {
    	logger.info("Notification reply from workflow: Invalid response");
    	sendReponseText(null, msg, NotificationMessageType.WF_REPLY_INVALID, notifPref);
    }

    /**
     * Sends note reception to the user
     * @param alert
     * @param notifPref
     * @param fromUser
     */
	public void sendNotificationNoteAdded(Alert alert, UserNotificationPref notifPref, User fromUser) {
		logger.info("Notification update from workflow: Note added");
		sendReponseText(alert, NotificationMessageType.WF_NOTE, notifPref, fromUser);
	}

	/**
	 * Sends remote alert closing
	 * @param alert
	 */
	public void sendNotificationClosed(Alert alert, UserNotificationPref notifPref, User fromUser) {
		logger.info("Notification update from workflow: Alert Closed");
		sendReponseText(alert, NotificationMessageType.WF_CLOSED, notifPref, fromUser);
	}
	
	/**
	 * Remote alert assignment
	 * @param alert
	 */
	public void sendNotificationReassigned(Alert alert, UserNotificationPref notifPref, User fromUser) {
		logger.info("Notification update from workflow: Alert was assigned to someone else");
		sendReponseText(alert, NotificationMessageType.WF_REASSIGNED, notifPref, fromUser);
	}	

	/**
	 * Sends the user request the alert is already acknowledged
	 * @param msg
	 * @param notifPref
	 */
	public void sendNotifyAlreadyAcknowledged(Alert alert, ParsedMessageResult msg, UserNotificationPref notifPref) {
		logger.info("Notification reply from workflow: Alert {} has been already acknowledged.", alert.getId());
		sendReponseText(alert, msg, NotificationMessageType.WF_REPLY_ALREADY_ACKED, notifPref);
	}	
	
	/**
	 * Sends the user request the alert is already assigned to another user
	 * @param msg
	 * @param notifPref
	 */
	public void sendNotifyAnotherUserWasNotified(Alert alert, ParsedMessageResult msg, UserNotificationPref notifPref) {
		logger.info("Notification reply from workflow: Alert {} has been already assigned to another user.", alert.getId());
		sendReponseText(alert, msg, NotificationMessageType.WF_REPLY_CANT_DECLINE, notifPref);
	}	
	
	/**
	 * Sends the user request the user cant be assigned
	 * @param msg
	 * @param notifPref
	 */
	public void sendNotifyDestinationUserUnknown(Alert alert, ParsedMessageResult msg, UserNotificationPref notifPref) {
		logger.info("Notification reply from workflow: Reassignment destination user is unknown");
		sendReponseText(alert, msg, NotificationMessageType.WF_REPLY_REASSIGN_INVALID_USER, notifPref);
	}
	
	/**
	 * Sends the user request the group can't be assigned
	 * @param msg
	 * @param notifPref
	 */
	public void sendNotifyDestinationGroupUnknown(Alert alert, ParsedMessageResult msg, UserNotificationPref notifPref) {
		logger.info("Notification reply from workflow: Reassignment destination group is unknown");
		sendReponseText(alert, msg, NotificationMessageType.WF_REPLY_REASSIGN_INVALID_GROUP, notifPref);
	}
    
	/**
	 * Sends reply to the sender of an inbound e-mail message
	 * @param alert
	 * @param msg
	 * @param messageType
	 * @param notifPref
	 */
	private void sendReponseText(Alert alert, ParsedMessageResult msg, NotificationMessageType messageType, UserNotificationPref notifPref) {
		//extracting the "from" address from message to be able to send reply
		InboundMessage inMsg = msg.getInboundMessage();
		// Replies go only to inbound e-mail whose FROM part is a String. For anything else the
		// method silently does nothing.
		if (inMsg == null || inMsg.getType() != InboundMessage.InboundMessageType.EMAIL 
				|| !(inMsg.getPart(InboundMessage.MessagePart.FROM) instanceof String)) {
			return;
		}
		String fromAddress = inMsg.getStringPart(InboundMessage.MessagePart.FROM);
		NotificationData data;
		// With an alert, a SentNotification is stored first so its id can go into the
		// notification. Without an alert, nothing is recorded.
		if (alert != null) {
			// These entities are placed in the notification data, which is sent only after the
			// transaction commits.
			DbEntityUtils.loadIfPossible(alert.getUser());
			DbEntityUtils.loadIfPossible(alert.getAlertSource());
			DbEntityUtils.loadIfPossible(alert.getGroup());
			DbEntityUtils.loadIfPossible(notifPref);

			SentNotification sentNotification = new SentNotification();		
			if (notifPref != null) {
				sentNotification.setContactType(notifPref.getType());
				sentNotification.setDestinationId(notifPref.getValue());
				sentNotification.setUserId(notifPref.getUserId());
				sentNotification.setUserUserNotificationPrefId(notifPref.getId());
			}
			sentNotification = alertStorage.addSentNotificationInfo(alert.getId(), sentNotification);

			data = new NotificationData(messageType, "email", fromAddress, sentNotification.getId());
		} else {
			data = new NotificationData(messageType, "email", fromAddress);			
		}
		//add original message
		data.setProperty("alert", alert);
		data.setProperty("originalMessage", inMsg);
		data.setProperty("notifPref", notifPref);
		data.setProperty("reassignDestUserName", msg.getProperty("reassignDestUserName"));
		sendNotification(data);
	}

	/**
	 * Sends an e-mail update to the notification preference's address
	 * @param alert
	 * @param messageType
	 * @param notifPref
	 * @param fromUser
	 */
	private void sendReponseText(Alert alert, NotificationMessageType messageType, UserNotificationPref notifPref, User fromUser) {
		DbEntityUtils.loadIfPossible(alert.getUser());
		DbEntityUtils.loadIfPossible(alert.getAlertSource());
		DbEntityUtils.loadIfPossible(alert.getGroup());
		DbEntityUtils.loadIfPossible(notifPref);
		
		SentNotification sentNotification = new SentNotification();		
		if (notifPref != null) {
			sentNotification.setContactType(notifPref.getType());
			sentNotification.setDestinationId(notifPref.getValue());
			sentNotification.setUserId(notifPref.getUserId());
			sentNotification.setUserUserNotificationPrefId(notifPref.getId());
		}
		sentNotification = alertStorage.addSentNotificationInfo(alert.getId(), sentNotification);
		
		NotificationData data = new NotificationData(messageType, "email", notifPref.getValue(), sentNotification.getId());
		data.setProperty("user", fromUser);
		data.setProperty("alert", alert);
		data.setProperty("notifPref", notifPref);
		sendNotification(data);
	}
	
	/**
	 * Returns a new ASSIGNED history record that is not yet saved. The caller attaches it to an
	 * alert, for example through addAlertHistoryRecord.
	 */
	public AlertHistory createAssignedAlertHistoryRecord(User user, AlertHistoryAssignmentType type) {
		AlertHistoryAssigned histDataAssigned = new AlertHistoryAssigned();
		histDataAssigned.setAssignmentType(type);

		AlertHistory histAssigned = new AlertHistory();
		histAssigned.setType(AlertHistoryType.ASSIGNED);
		histAssigned.setAffectedUser(user);
		histAssigned.setData(histDataAssigned);
		
		return histAssigned;
	}
}
