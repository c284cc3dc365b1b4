/*
 * Helpers for the Activiti alert escalation workflow: the names of process signals and execution
 * variables, ISO-8601 timer duration strings, and methods that record and dispatch notifications.
 * Each send method first calls DbEntityUtils.loadIfPossible on the alert's user, source and group
 * and on the preference. It then stores a SentNotification through AlertStorage to get its id, and
 * builds NotificationData carrying that id for WorkflowUtils to send. The history factories build
 * AlertHistory objects with id-only User, Group and GroupSchedule references and do not persist
 * them. The lookup methods read snapshot maps held as execution variables, so those variables must
 * be set on the execution before either lookup is called.
 */
package com.telletix.oncall.workflow.activiti;

import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.NotificationMessageType;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryError;
import com.telletix.oncall.db.entity.xml.AlertHistoryErrorCode;
import com.telletix.oncall.db.entity.xml.AlertHistoryUserNotified;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.logic.utils.LogicUtils;
import com.telletix.oncall.workflow.entities.GroupScheduleSnapshot;
import com.telletix.oncall.workflow.logic.AlertStorage;
import com.telletix.oncall.workflow.logic.WorkflowUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivitiWorkflowUtils
{   
    public static final String WORKFLOW_PROCESS_KEY = "alertManagerWorkflow";
    
    /**
     * Signal names; Activiti matches signals by name, so these strings must equal the names used
     * in the process definition.
     */
    public static final String SIGNAL_ACKNOWLEDGED = "alertAcknowledgedSignal";
    public static final String SIGNAL_REASSIGNED = "alertReassignedSignal";
    public static final String SIGNAL_DECLINED = "userDeclinedSignal";
    public static final String SIGNAL_NOTIFICATION_FAILED = "notificationFailedSignal";
    
    /**
     * Execution variable names; getUserById and getOncallUsersForGroupSchedule read
     * VAR_USERS_SNAPSHOT and VAR_GRPSCHEDS_SNAPSHOT as maps keyed by id.
     */
    public static final String VAR_ALERTID = "alertId";
    public static final String VAR_GROUP = "group";
    public static final String VAR_USERS_SNAPSHOT = "usersSnapshot";
    public static final String VAR_GRPSCHEDS_SNAPSHOT = "grpSchedulesSnapshot";
    public static final String VAR_STEPINDEX = "stepIndex";
    public static final String VAR_REPEATINDEX = "repeatIndex";
    public static final String VAR_STEPMODE = "stepMode";
    public static final String VAR_STEPTIMEOUT = "stepTimerDuration";
    public static final String VAR_CURRENTGRPSCHEDID = "currentGrpSchedId";
    public static final String VAR_NOTIFLIST = "notificationList";
    public static final String VAR_CURRENTUSERID = "currentUserId";
    public static final String VAR_NOTIFINDEX = "notificationIndex";
    public static final String VAR_CONTACTTIMEOUT = "notifyTimerDuration";
    public static final String VAR_NOMORECONTACTSREACHED = "noMoreContactsReached";
    public static final String VAR_SENT_NOTIFICATIONS = "sentNotifications";
    public static final String VAR_NOTIFIEDUSERS = "notifiedUsers";
    public static final String VAR_DECLINEMODE = "declineMode";
    public static final String VAR_NOTIFFAILMODE = "notifFailMode";

    public static final String STEPMODE_ALLPREFS = "allPrefs";
    public static final String STEPMODE_WAITONLY = "waitOnly";

    public static final String FAILDECLINEMODE_SINGLE = "single";
    public static final String FAILDECLINEMODE_NOMOREUSERS = "noMoreUsers";
    public static final String FAILDECLINEMODE_WAIT = "wait";

    @Autowired
    private WorkflowUtils workflowUtils;

    @Autowired
    private AlertStorage alertStorage;
    
    /**
     * Builds an ISO-8601 duration in whole seconds without normalising to larger units, e.g. 90
     * gives "PT90S", not "PT1M30S".
     */
    public String setupTimerDuration(int time)
    {
        return "PT" + time + "S";
    }
    
    /**
     * A ten-year duration, giving a timer a finite value that in practice does not expire during
     * an alert's life.
     */
    public String setupInfiniteTimerDuration()
    {
        return "P10Y";
    }
    
    /**
     * Sends an UNHANDLED_ALERT_ASSIGNED message to the preference's destination. The record is
     * stored first because its generated id goes into NotificationData, tying the delivery back to
     * that row.
     */
    public void sendNotificationUnhandledAssigned(Alert alert, 
            User user, UserNotificationPref notifPref)
    {
        DbEntityUtils.loadIfPossible(alert.getUser());
        DbEntityUtils.loadIfPossible(alert.getAlertSource());
        DbEntityUtils.loadIfPossible(alert.getGroup());
        DbEntityUtils.loadIfPossible(notifPref);

        SentNotification sentNotification = new SentNotification();
        sentNotification.setContactType(notifPref.getType());
        sentNotification.setDestinationId(notifPref.getValue());
        sentNotification.setUserUserNotificationPrefId(notifPref.getId());
        sentNotification.setUserId(user.getId());
        // The returned instance is the one that carries the id, so the local variable must be
        // reassigned before getId is read.
        sentNotification = alertStorage.addSentNotificationInfo(alert.getId(), 
                sentNotification);
        long notificationId = sentNotification.getId();

        // Maps the stored contact type to the channel name that NotificationData expects.
        String notificationType = LogicUtils.contactTypeToNotificationType(notifPref.getType());
        NotificationData notifData = new NotificationData(
                NotificationMessageType.UNHANDLED_ALERT_ASSIGNED,
                notificationType,
                notifPref.getValue(), 
                notificationId);
        notifData.setProperty("alert", alert);
        notifData.setProperty("notifPref", notifPref);
        workflowUtils.sendNotification(notifData);
    }

    /**
     * Same store-then-send sequence as the assigned variant, but with an UNHANDLED_ALERT_NOTIFY
     * message and the extra "assignedToUser" property.
     */
    public void sendNotificationUnhandledNotify(Alert alert, 
            User user, UserNotificationPref notifPref, 
            User assignedToUser)
    {
        DbEntityUtils.loadIfPossible(alert.getUser());
        DbEntityUtils.loadIfPossible(alert.getAlertSource());
        DbEntityUtils.loadIfPossible(alert.getGroup());
        DbEntityUtils.loadIfPossible(notifPref);

        SentNotification sentNotification = new SentNotification();
        sentNotification.setContactType(notifPref.getType());
        sentNotification.setDestinationId(notifPref.getValue());
        sentNotification.setUserUserNotificationPrefId(notifPref.getId());
        sentNotification.setUserId(user.getId());
        sentNotification = alertStorage.addSentNotificationInfo(alert.getId(), sentNotification);
        long notificationId = sentNotification.getId();

        String notificationType = LogicUtils.contactTypeToNotificationType(notifPref.getType());
        NotificationData notifData = new NotificationData(
                NotificationMessageType.UNHANDLED_ALERT_NOTIFY,
                notificationType,
                notifPref.getValue(), 
                notificationId);
        notifData.setProperty("alert", alert);
        notifData.setProperty("notifPref", notifPref);
        notifData.setProperty("assignedToUser", assignedToUser);

        workflowUtils.sendNotification(notifData);
    }

    /**
     * The only send method that stores workflowData on the record and returns the stored record,
     * so a caller can pass it on to createUserNotifiedHistoryRecord.
     */
    public SentNotification sendUserNotification(Alert alert, 
            User user, UserNotificationPref notifPref, long workflowData)
    {
        DbEntityUtils.loadIfPossible(alert.getUser());
        DbEntityUtils.loadIfPossible(alert.getAlertSource());
        DbEntityUtils.loadIfPossible(alert.getGroup());
        DbEntityUtils.loadIfPossible(notifPref);

        SentNotification sentNotification = new SentNotification();
        sentNotification.setContactType(notifPref.getType());
        sentNotification.setDestinationId(notifPref.getValue());
        sentNotification.setUserUserNotificationPrefId(notifPref.getId());
        sentNotification.setUserId(user.getId());
        sentNotification.setWorkflowData(workflowData);

        sentNotification = alertStorage.addSentNotificationInfo(alert.getId(), 
                sentNotification);
        long notificationId = sentNotification.getId();

        String notificationType = LogicUtils.contactTypeToNotificationType(notifPref.getType());
        NotificationData notifData = new NotificationData(
                NotificationMessageType.USER_NOTIFICATION,
                notificationType,
                notifPref.getValue(), 
                notificationId);
        notifData.setProperty("alert", alert);
        notifData.setProperty("notifPref", notifPref);
        workflowUtils.sendNotification(notifData);

        return sentNotification;
    }
    
    /**
     * The stored record's user is userToAssign, not user. The user who reassigned goes into the
     * "user" property and the target into "destUser".
     */
    public void sendAlertReassignedToUserNotification(Alert alert, 
            User user, User userToAssign, UserNotificationPref notifPref)
    {
        DbEntityUtils.loadIfPossible(alert.getUser());
        DbEntityUtils.loadIfPossible(alert.getAlertSource());
        DbEntityUtils.loadIfPossible(alert.getGroup());
        DbEntityUtils.loadIfPossible(notifPref);

        SentNotification sentNotification = new SentNotification();
        sentNotification.setContactType(notifPref.getType());
        sentNotification.setDestinationId(notifPref.getValue());
        sentNotification.setUserUserNotificationPrefId(notifPref.getId());
        sentNotification.setUserId(userToAssign.getId());
        sentNotification = alertStorage.addSentNotificationInfo(alert.getId(), sentNotification);
        long notificationId = sentNotification.getId();
        
        String notificationType = LogicUtils.contactTypeToNotificationType(notifPref.getType());
        NotificationData notifData = new NotificationData(
                NotificationMessageType.REASSIGNED_TO_USER,
                notificationType,
                notifPref.getValue(), 
                notificationId);
        notifData.setProperty("alert", alert);
        notifData.setProperty("user", user);
        notifData.setProperty("destUser", userToAssign);
        notifData.setProperty("notifPref", notifPref);
        workflowUtils.sendNotification(notifData);
    }

    /**
     * Builds a USER_NOTIFIED entry from a stored SentNotification, copying its address, contact
     * type and user id. A groupScheduleId of 0 means none and leaves the schedule unset.
     */
    public AlertHistory createUserNotifiedHistoryRecord(long alertId, 
            SentNotification sentNotification, long groupScheduleId)
    {
        AlertHistoryUserNotified alertHistoryData = new AlertHistoryUserNotified();
        alertHistoryData.setContactAddress(sentNotification.getDestinationId());
        alertHistoryData.setContactType(sentNotification.getContactType());
        AlertHistory alertHist = new AlertHistory();
        alertHist.setType(AlertHistoryType.USER_NOTIFIED);
        alertHist.setTimeCreated(new Date());
        alertHist.setData(alertHistoryData);
        alertHist.setAffectedUser(new User(sentNotification.getUserId()));
        if(groupScheduleId != 0)
        {
            alertHist.setGroupSchedule(new GroupSchedule(groupScheduleId));
        }

        return alertHist;
    }
    
    /**
     * The shorter overloads delegate to the six-argument form, passing null for the sub-code
     * and/or the parameter.
     */
    public AlertHistory createErrorHistoryRecord(AlertHistoryErrorCode errorCode, 
            long userId, long groupScheduleId, long groupId)
    {
        return createErrorHistoryRecord(errorCode, null, userId, groupScheduleId, groupId, null);
    }
    
    public AlertHistory createErrorHistoryRecord(AlertHistoryErrorCode errorCode, 
            long userId, long groupScheduleId, long groupId, String param)
    {
        return createErrorHistoryRecord(errorCode, null, userId, groupScheduleId, groupId, param);
    }
    
    public AlertHistory createErrorHistoryRecord(AlertHistoryErrorCode errorCode, 
            AlertHistoryErrorCode subErrorCode, long userId, long groupScheduleId, long groupId)
    {
        return createErrorHistoryRecord(errorCode, subErrorCode, userId, groupScheduleId, groupId, null);
    }
    
    /**
     * Each id of 0 is treated as absent and leaves that reference unset. For example, userId 0,
     * groupScheduleId 0 and groupId 7 yield an entry linked only to group 7.
     */
    public AlertHistory createErrorHistoryRecord(AlertHistoryErrorCode errorCode, 
            AlertHistoryErrorCode subErrorCode, long userId, long groupScheduleId, long groupId, String param)
    {
        AlertHistoryError histData = new AlertHistoryError();
        histData.setErrorCode(errorCode);
        histData.setSubErrorCode(subErrorCode);
        histData.setSparam1(param);
        AlertHistory alertHist = new AlertHistory();
        alertHist.setType(AlertHistoryType.ERROR);
        alertHist.setTimeCreated(new Date());
        alertHist.setData(histData);
        if(userId != 0)
        {
            alertHist.setUser(new User(userId));
        }
        if(groupScheduleId != 0)
        {
            alertHist.setGroupSchedule(new GroupSchedule(groupScheduleId));
        }
        if(groupId != 0)
        {
            alertHist.setGroup(new Group(groupId));
        }

        return alertHist;
    }
    
    
    /**
     * VAR_USERS_SNAPSHOT must already be set on the execution. An id absent from the snapshot
     * yields null.
     */
    public User getUserById(ActivityExecution execution, long userId)
    {
        @SuppressWarnings("unchecked")
        Map<Long, User> users = (Map<Long, User>) execution.getVariable(VAR_USERS_SNAPSHOT);
        return users.get(userId);
    }
    
    /**
     * Returns null when the schedule is missing from the snapshot or marked deleted. This is
     * distinct from an empty list, which means no one is on call right now.
     */
    public List<Long> getOncallUsersForGroupSchedule(ActivityExecution execution, 
            long grpScheduleId)
    {
        @SuppressWarnings("unchecked")
        Map<Long, GroupScheduleSnapshot> groupSchedules = 
            (Map<Long, GroupScheduleSnapshot>) execution.getVariable(
                    ActivitiWorkflowUtils.VAR_GRPSCHEDS_SNAPSHOT);
        GroupScheduleSnapshot grpSchedule = groupSchedules.get(grpScheduleId);
        if(grpSchedule == null || grpSchedule.isDeleted())
        {
            return null;
        }

        // On-call users are evaluated at the moment of the call, so repeated calls can return
        // different lists.
        Date now = new Date();
        List<Long> userIds = grpSchedule.getOncallUserId(now);
        // can be empty array, no issue here

        return userIds;
    }
    
}
