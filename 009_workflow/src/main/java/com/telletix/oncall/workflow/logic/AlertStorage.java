/*
 * Declares the storage operations the workflow needs beyond BasicAlertStorage. It covers lookups
 * by id for alert sources, groups, users, notification preferences and schedule snapshots. It also
 * covers creating alerts, recording processed messages and their outcome, logging sent
 * notifications, and finding an existing alert to match.
 */
package com.telletix.oncall.workflow.logic;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.ProcessedMessage;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.logic.BasicAlertStorage;
import com.telletix.oncall.workflow.entities.GroupScheduleSnapshot;

public interface AlertStorage extends BasicAlertStorage {

	public GroupScheduleSnapshot getGroupScheduleSnapshot(long groupScheduleId);

	public void addAlertHistoryRecord(long alertId, AlertHistory historyRecord);

	public AlertSource getAlertSource(long alertSourceId);

	public AlertSource getAlertSourceWithDefaultHidden(long alertSourceId);

	/**
	 * The creation history record is passed together with the new alert in a single call.
	 */
	public Alert createAlert(Alert alert, AlertHistory historyCreated);

	public ProcessedMessage createProcessedMessage(ProcessedMessage processedMessage);
	/**
	 * These take the id of a stored ProcessedMessage, such as one returned by
	 * createProcessedMessage.
	 */
	public void markProcessedMessageAsProcessed(long processedMessageId);
	public void markProcessedMessageAsFailed(long processedMessageId, String errorMessage);
	public void markProcessedMessageAsDropped(long processedMessageid, String reason);

	/**
	 * WorkflowUtils reads the id of the returned instance for its outgoing NotificationData, so
	 * the result must carry the stored record's id.
	 */
	public SentNotification addSentNotificationInfo(long alertId, SentNotification sentNotification);

	public SentNotification findSentNotificationInfo(long alertId, long notificationId);
		
	public long findMatchingAlert(long alertSourceId);
	public long findMatchingAlertByMessage(long alertSourceId, String messageText);

	public boolean checkIfPrefExists(UserContactType contactType, String value);

	public User getUser(long userId);

	Group getGroup(long groupId);
	Group getGroupWithDefaultHidden(long groupId);

	public UserNotificationPref getUserNotificationPref(long notificationPrefId);	
}
