/*
 * Drives one Activiti process per escalated alert and keeps all per-alert state in its process
 * variables. newAlert copies the group, users and schedules into variables and starts the process.
 * Every other call finds the instance by its alertId variable, then the one execution subscribed
 * to the needed signal. It updates variables such as the notified-user or sent-notification lists
 * and stores a decline or failure mode, and only then sends the signal. The step mode variable,
 * which is set outside this class, decides how a decline or failure is judged. Ending calls signal
 * the process, or delete it when it does not listen.
 */
package com.telletix.oncall.workflow.activiti;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.EscalationStepAction;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryErrorCode;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalating;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalationReason;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.workflow.WorkflowEngine;
import com.telletix.oncall.workflow.entities.GroupScheduleSnapshot;
import com.telletix.oncall.workflow.entities.GroupSnapshot;
import com.telletix.oncall.workflow.entities.NotificationInfo;
import com.telletix.oncall.workflow.entities.NotifiedUserInfo;
import com.telletix.oncall.workflow.logic.AlertStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * WorkflowEngine on Activiti. Each alert under escalation has one instance of the process
 * WORKFLOW_PROCESS_KEY, found by its alertId variable. The engine talks to an instance only
 * through the signals the process waits for, and only to the execution that waits for the signal,
 * so no other alert is reached. All calls join the caller's transaction.
 */
@Component
public class ActivitiWorkflowEngine implements WorkflowEngine
{
    private static final Logger logger = LoggerFactory.getLogger(ActivitiWorkflowEngine.class);

    /**
     * This is the only way this class queries or changes a process: queries, variable reads and
     * writes, signals and deletes.
     */
    @Autowired
    private RuntimeService runtimeService;

    /**
     * Loads group schedule snapshots and writes alert history records.
     */
    @Autowired
    private AlertStorage alertStorage;

    /**
     * Sends the reassignment notification and builds error history records.
     */
    @Autowired
    private ActivitiWorkflowUtils activitiWorkflowUtils;


    /**
     * Starts the process with snapshots of the group, its policy, the users the policy can reach
     * and the policy's group schedules; the process reads them instead of the database. The first
     * step runs before this returns. Nothing is started when the group has no escalation policy
     * (an id of 0 or less, e.g. the hidden default -1).
     */
    @Override
    public void newAlert(Alert alert, Group group, long escalationPolicyId)
    {
        long alertId = alert.getId();
        EscalationPolicy escPolicy = group.getEscalationPolicy();
        // Both checks are needed. The passed id gates the start, but the steps are read from
        // group.getEscalationPolicy() and not looked up by that id, which is only logged.
        if(escalationPolicyId <= 0 || escPolicy == null)
        {
            logger.info("No escalation for alert #{}: group #{} has no escalation policy", alertId, group.getId());
            return;
        }

        GroupSnapshot groupSnapshot = new GroupSnapshot(group);

        // Every user a step or the finish of the policy can reach, keyed by id
        Map<Long, User> usersSnapshot = new HashMap<>();
        // Group members come first, then the policy's assign-to and notify users. Keying by id
        // stores a user reached several ways only once, with the later put replacing the earlier.
        for(User user : group.getUsers())
            addUserToSnapshot(usersSnapshot, user);
        addUserToSnapshot(usersSnapshot, escPolicy.getAssignToUser());
        addUserToSnapshot(usersSnapshot, escPolicy.getNotifyUser());

        // One snapshot per group schedule of the on-call steps. A schedule that cannot be loaded
        // is left out, and its step then records GRPSCHEDULE_DELETED.
        Map<Long, GroupScheduleSnapshot> grpSchedulesSnapshot = new HashMap<>();
        for(EscalationStep step : escPolicy.getSteps())
        {
            // This runs before the filter below, so every step's user is kept whatever the step's
            // action is.
            addUserToSnapshot(usersSnapshot, step.getUser());

            long grpScheduleId = step.getGroupScheduleId();
            // Only calendar steps that have a schedule are loaded, and each schedule only once.
            // For example, two steps on schedule 7 load it once, and a schedule id of 0 is
            // skipped.
            if(step.getAction() != EscalationStepAction.NOTIFY_FROM_CALENDAR || grpScheduleId == 0
                    || grpSchedulesSnapshot.containsKey(grpScheduleId))
                continue;
            try
            {
                // A failure while copying the schedule's users below also lands in the catch.
                // Users added before the failure stay in the users snapshot, but the schedule gets
                // no entry.
                GroupScheduleSnapshot grpScheduleSnapshot = alertStorage.getGroupScheduleSnapshot(grpScheduleId);
                // The schedule's users go to the users snapshot, so they are stored only once
                if(grpScheduleSnapshot.getUsers() != null)
                {
                    for(User user : grpScheduleSnapshot.getUsers())
                        addUserToSnapshot(usersSnapshot, user);
                }
                grpScheduleSnapshot.setUsers(null);
                grpSchedulesSnapshot.put(grpScheduleId, grpScheduleSnapshot);
            }
            catch(RuntimeException ex)
            {
                logger.error("Failed to load group schedule #" + grpScheduleId + " for alert #" + alertId, ex);
            }
        }

        Map<String, Object> variables = new HashMap<>();
        // alertId is stored as a Long, the same type that findProcessInstance queries with.
        variables.put(ActivitiWorkflowUtils.VAR_ALERTID, Long.valueOf(alertId));
        variables.put(ActivitiWorkflowUtils.VAR_GROUP, groupSnapshot);
        variables.put(ActivitiWorkflowUtils.VAR_USERS_SNAPSHOT, usersSnapshot);
        variables.put(ActivitiWorkflowUtils.VAR_GRPSCHEDS_SNAPSHOT, grpSchedulesSnapshot);
        // The repeat index starts at 0 for every new process, including one started by
        // reassignAlertToGroup.
        variables.put(ActivitiWorkflowUtils.VAR_REPEATINDEX, Integer.valueOf(0));

        // An exception thrown while starting the process reaches the caller, since nothing here
        // catches it.
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(
                ActivitiWorkflowUtils.WORKFLOW_PROCESS_KEY, variables);
        logger.info("Escalation of alert #{} started by policy #{} of group #{} (process {})",
                alertId, escalationPolicyId, group.getId(), processInstance.getId());
    }


    @Override
    public void acknowledgeAlert(Alert alert, User user)
    {
        logger.debug("Ending escalation of alert #{} acknowledged by user #{}", alert.getId(), user.getId());
        // An alert with no running escalation is only logged, so acknowledging it changes nothing
        // here.
        endProcessInstance(alert.getId(), ActivitiWorkflowUtils.SIGNAL_ACKNOWLEDGED, "acknowledged");
    }


    /**
     * In a step that notifies one user through all his contacts, only that user can decline, and
     * the step ends. In a step that waits on several notified users, any of them still waited on
     * can decline; the step ends when nobody is left to wait for.
     */
    @Override
    public boolean declineAlert(Alert alert, User user, DeclineAlertCallback callback)
    {
        long alertId = alert.getId();
        // singleResult throws when more than one instance has this alertId, so each alert may have
        // at most one running process.
        ProcessInstance processInstance = findProcessInstance(alertId);
        if(processInstance == null)
        {
            logger.info("Decline of alert #{} by user #{} refused: no escalation is running", alertId, user.getId());
            return false;
        }
        String processInstanceId = processInstance.getId();
        // This is null when the process is not subscribed to the decline signal. The decline is
        // then refused and no variable changes.
        Execution execution = findSignalExecution(processInstanceId, ActivitiWorkflowUtils.SIGNAL_DECLINED);
        if(execution == null)
        {
            logger.info("Decline of alert #{} by user #{} refused: escalation does not wait for a response", alertId, user.getId());
            return false;
        }

        boolean multiUser;
        boolean noMoreUsers;
        String declineMode;
        // The step mode picks the rule. ALLPREFS lets only the current user decline, and WAITONLY
        // lets any notified user who is still active decline. Any other value, null included,
        // refuses.
        Object stepMode = runtimeService.getVariable(processInstanceId, ActivitiWorkflowUtils.VAR_STEPMODE);
        if(ActivitiWorkflowUtils.STEPMODE_ALLPREFS.equals(stepMode))
        {
            Object currentUserId = runtimeService.getVariable(processInstanceId, ActivitiWorkflowUtils.VAR_CURRENTUSERID);
            // The stored Long is unboxed and compared with the user's id, and a missing or
            // non-Long value refuses. For example, with current user 12, user 15 declining gets
            // false.
            if(!(currentUserId instanceof Long) || (Long)currentUserId != user.getId())
            {
                logger.info("Decline of alert #{} by user #{} refused: the step notifies user #{}", alertId, user.getId(), currentUserId);
                return false;
            }
            multiUser = false;
            // The single notified user declining leaves nobody to wait for, so noMoreUsers is
            // always true here.
            noMoreUsers = true;
            declineMode = ActivitiWorkflowUtils.FAILDECLINEMODE_SINGLE;
        }
        else if(ActivitiWorkflowUtils.STEPMODE_WAITONLY.equals(stepMode))
        {
            @SuppressWarnings("unchecked")
            List<NotifiedUserInfo> notifiedUsers = (List<NotifiedUserInfo>)runtimeService.getVariable(
                    processInstanceId, ActivitiWorkflowUtils.VAR_NOTIFIEDUSERS);
            NotifiedUserInfo declinedUser = null;
            // Only active entries count, and the first one with the user's id is taken.
            for(NotifiedUserInfo notifiedUser : notifiedUsers)
            {
                if(notifiedUser.isActive() && notifiedUser.getUserId() == user.getId())
                {
                    declinedUser = notifiedUser;
                    break;
                }
            }
            if(declinedUser == null)
            {
                logger.info("Decline of alert #{} by user #{} refused: the step does not wait for this user", alertId, user.getId());
                return false;
            }
            declinedUser.setDeclined(true);
            // The list read is a copy, so it is stored back
            runtimeService.setVariable(processInstanceId, ActivitiWorkflowUtils.VAR_NOTIFIEDUSERS, notifiedUsers);

            multiUser = true;
            // This is computed after the decliner is marked. For example, of three notified users,
            // if the decline leaves none active the mode is NOMOREUSERS. Otherwise it is WAIT and
            // the step keeps waiting.
            noMoreUsers = !hasActiveUser(notifiedUsers);
            declineMode = noMoreUsers ? ActivitiWorkflowUtils.FAILDECLINEMODE_NOMOREUSERS : ActivitiWorkflowUtils.FAILDECLINEMODE_WAIT;
        }
        else
        {
            logger.info("Decline of alert #{} by user #{} refused: unknown step mode {}", alertId, user.getId(), stepMode);
            return false;
        }

        // The callback runs after every check has passed and before the mode or signal reaches the
        // process. If it throws, neither is sent, although a WAITONLY step's updated
        // notified-users list was already written back.
        callback.beforeTransition(multiUser, noMoreUsers);

        logger.info("User #{} declined alert #{} (mode {})", user.getId(), alertId, declineMode);
        // The mode is written before the signal, so it is in place when the signal moves the
        // process on.
        runtimeService.setVariable(processInstanceId, ActivitiWorkflowUtils.VAR_DECLINEMODE, declineMode);
        runtimeService.signalEventReceived(ActivitiWorkflowUtils.SIGNAL_DECLINED, execution.getId());
        return true;
    }


    /**
     * Ends the escalation, then tells assignToUser through his first contact that the alert was
     * reassigned to him, the same way a new alert assigned at its creation does.
     */
    @Override
    public void reassignAlertToUser(Alert alert, User user, User assignToUser)
    {
        long alertId = alert.getId();
        // The process is ended first. The notification below goes out even when no escalation was
        // running.
        endProcessInstance(alertId, ActivitiWorkflowUtils.SIGNAL_REASSIGNED, "reassigned to user #" + assignToUser.getId());

        List<UserNotificationPref> prefs = assignToUser.getNotificationPrefs();
        // Only the first contact is tried. If it is not validated, or the user has no contacts, no
        // message is sent and an ALERTASSIGNED_NOTIFY_FAILED record with the reason is added
        // instead.
        if(!prefs.isEmpty())
        {
            UserNotificationPref firstNotifPref = prefs.get(0);
            if(firstNotifPref.isValidated())
            {
                activitiWorkflowUtils.sendAlertReassignedToUserNotification(alert, user, assignToUser, firstNotifPref);
            }
            else
            {
                logger.warn("Failed to notify user #{}('{}') about reassignment - first notification preference '{}' is not validated",
                        assignToUser.getId(), assignToUser.getName(), firstNotifPref.getValue());
                alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(
                        AlertHistoryErrorCode.ALERTASSIGNED_NOTIFY_FAILED, AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED,
                        assignToUser.getId(), 0L, 0L, firstNotifPref.getValue()));
            }
        }
        else
        {
            logger.warn("Failed to notify user #{}('{}') about reassignment - no notification preferences configured",
                    assignToUser.getId(), assignToUser.getName());
            alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(
                    AlertHistoryErrorCode.ALERTASSIGNED_NOTIFY_FAILED, AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY,
                    assignToUser.getId(), 0L, 0L));
        }
    }


    @Override
    public void reassignAlertToGroup(Alert alert, Group group, long escalationPolicyId)
    {
        // Ending must come first. newAlert starts a new instance with the same alertId, and two
        // such instances would make the singleResult in findProcessInstance throw. If the new
        // group has no policy, the alert is left without escalation.
        endProcessInstance(alert.getId(), ActivitiWorkflowUtils.SIGNAL_REASSIGNED, "reassigned to group #" + group.getId());
        newAlert(alert, group, escalationPolicyId);
    }


    /**
     * Only escalation notifications of the current step count (they carry workflowData and are in
     * the step's lists); others are ignored. In a step that notifies one user through all his
     * contacts, a failure of the current contact moves to the next contact at once. A failure of
     * an earlier contact only marks it failed, so the current contact's timer keeps counting from
     * that contact. Once the contacts have run out and all of them failed, the step ends. In a step
     * that waits on several users, the step ends when nobody is left to wait for.
     */
    @Override
    public void notfificationSendFailed(SentNotification sentNotification)
    {
        // Only escalation notifications carry workflowData. In an ALLPREFS step it is the contact
        // index the notification was sent at, which is compared with VAR_NOTIFINDEX below.
        Long workflowData = sentNotification.getWorkflowData();
        if(workflowData == null)
            return;

        long alertId = sentNotification.getAlertId();
        long notificationId = sentNotification.getId();
        ProcessInstance processInstance = findProcessInstance(alertId);
        if(processInstance == null)
        {
            logger.debug("Notification #{} failure ignored: no escalation is running for alert #{}", notificationId, alertId);
            return;
        }
        String processInstanceId = processInstance.getId();
        // This is null when the process is not subscribed to the failure signal. The report is
        // then dropped without changing any variable.
        Execution execution = findSignalExecution(processInstanceId, ActivitiWorkflowUtils.SIGNAL_NOTIFICATION_FAILED);
        if(execution == null)
        {
            logger.debug("Notification #{} failure ignored: escalation of alert #{} does not wait for a response", notificationId, alertId);
            return;
        }

        String failMode;
        Object stepMode = runtimeService.getVariable(processInstanceId, ActivitiWorkflowUtils.VAR_STEPMODE);
        if(ActivitiWorkflowUtils.STEPMODE_ALLPREFS.equals(stepMode))
        {
            @SuppressWarnings("unchecked")
            List<NotificationInfo> sentNotifications = (List<NotificationInfo>)runtimeService.getVariable(
                    processInstanceId, ActivitiWorkflowUtils.VAR_SENT_NOTIFICATIONS);
            NotificationInfo failedNotification = null;
            for(NotificationInfo notification : sentNotifications)
            {
                if(notification.getNotificationId() == notificationId)
                {
                    failedNotification = notification;
                    break;
                }
            }
            // An id not in the step's list, or one already marked failed, is ignored, so a
            // repeated failure report does not count twice.
            if(failedNotification == null || failedNotification.isFailed())
            {
                logger.debug("Notification #{} failure ignored: not a pending notification of the current step of alert #{}", notificationId, alertId);
                return;
            }
            failedNotification.setFailed(true);
            // The list read is a copy, so it is stored back
            runtimeService.setVariable(processInstanceId, ActivitiWorkflowUtils.VAR_SENT_NOTIFICATIONS, sentNotifications);

            Object noMoreContactsReached = runtimeService.getVariable(processInstanceId, ActivitiWorkflowUtils.VAR_NOMORECONTACTSREACHED);
            // Once every contact has been sent, the step ends only if all of them failed. For
            // example, of three sent contacts, the last one to fail gives NOMOREUSERS, while any
            // earlier failure gives WAIT.
            if(Boolean.TRUE.equals(noMoreContactsReached))
            {
                boolean allFailed = true;
                for(NotificationInfo notification : sentNotifications)
                {
                    if(!notification.isFailed())
                    {
                        allFailed = false;
                        break;
                    }
                }
                failMode = allFailed ? ActivitiWorkflowUtils.FAILDECLINEMODE_NOMOREUSERS : ActivitiWorkflowUtils.FAILDECLINEMODE_WAIT;
            }
            else
            {
                Object notificationIndex = runtimeService.getVariable(processInstanceId, ActivitiWorkflowUtils.VAR_NOTIFINDEX);
                // With VAR_NOTIFINDEX at 2, a failure with workflowData 1 returns here without a
                // signal, already marked failed and written back. A failure with workflowData 2
                // gives SINGLE and moves on to the next contact. A missing or non-Integer index
                // also returns here.
                if(!(notificationIndex instanceof Integer) || ((Integer)notificationIndex).longValue() != workflowData.longValue())
                {
                    logger.info("Notification #{} of alert #{} failed; an earlier contact, the current one is still waited on", notificationId, alertId);
                    return;
                }
                failMode = ActivitiWorkflowUtils.FAILDECLINEMODE_SINGLE;
            }
        }
        else if(ActivitiWorkflowUtils.STEPMODE_WAITONLY.equals(stepMode))
        {
            @SuppressWarnings("unchecked")
            List<NotifiedUserInfo> notifiedUsers = (List<NotifiedUserInfo>)runtimeService.getVariable(
                    processInstanceId, ActivitiWorkflowUtils.VAR_NOTIFIEDUSERS);
            NotifiedUserInfo failedUser = null;
            // Entries are matched by notification id among active ones only, so a user who is no
            // longer active is not counted again.
            for(NotifiedUserInfo notifiedUser : notifiedUsers)
            {
                if(notifiedUser.isActive() && notifiedUser.getNotificationId() == notificationId)
                {
                    failedUser = notifiedUser;
                    break;
                }
            }
            if(failedUser == null)
            {
                logger.debug("Notification #{} failure ignored: not a pending notification of the current step of alert #{}", notificationId, alertId);
                return;
            }
            failedUser.setFailed(true);
            // The list read is a copy, so it is stored back
            runtimeService.setVariable(processInstanceId, ActivitiWorkflowUtils.VAR_NOTIFIEDUSERS, notifiedUsers);

            // This is checked after the user is marked. For example, the failure of the last
            // active user gives NOMOREUSERS.
            failMode = hasActiveUser(notifiedUsers) ? ActivitiWorkflowUtils.FAILDECLINEMODE_WAIT : ActivitiWorkflowUtils.FAILDECLINEMODE_NOMOREUSERS;
        }
        else
        {
            logger.debug("Notification #{} failure ignored: unknown step mode {} for alert #{}", notificationId, stepMode, alertId);
            return;
        }

        // Nobody is left to wait for, so the step ends; recorded as when the last user declines
        if(ActivitiWorkflowUtils.FAILDECLINEMODE_NOMOREUSERS.equals(failMode))
            alertStorage.addAlertHistoryRecord(alertId, createNoUserToWaitForHistoryRecord());

        logger.info("Notification #{} of alert #{} failed (mode {})", notificationId, alertId, failMode);
        // The order is the same as for a decline: the mode first, then the signal, sent only to
        // the waiting execution.
        runtimeService.setVariable(processInstanceId, ActivitiWorkflowUtils.VAR_NOTIFFAILMODE, failMode);
        runtimeService.signalEventReceived(ActivitiWorkflowUtils.SIGNAL_NOTIFICATION_FAILED, execution.getId());
    }


    /**
     * The user's contacts are loaded now, because the process reads them after the session is
     * gone.
     */
    private void addUserToSnapshot(Map<Long, User> usersSnapshot, User user)
    {
        // Policy users and step users may be absent, so null is skipped.
        if(user == null)
            return;
        // loadIfPossible returns false when there is no session. The result is not checked, so
        // such a user is stored as it is.
        DbEntityUtils.loadIfPossible(user);
        DbEntityUtils.loadIfPossible(user.getNotificationPrefs());
        usersSnapshot.put(user.getId(), user);
    }

    private ProcessInstance findProcessInstance(long alertId)
    {
        // Matches on the process definition key and the alertId variable. singleResult returns
        // null when no instance is running and throws when several are.
        return runtimeService.createProcessInstanceQuery()
                .processDefinitionKey(ActivitiWorkflowUtils.WORKFLOW_PROCESS_KEY)
                .variableValueEquals(ActivitiWorkflowUtils.VAR_ALERTID, Long.valueOf(alertId))
                .singleResult();
    }

    private Execution findSignalExecution(String processInstanceId, String signalName)
    {
        // This is also singleResult: null when no execution of the instance listens for the
        // signal, and an exception if several do.
        return runtimeService.createExecutionQuery()
                .processInstanceId(processInstanceId)
                .signalEventSubscriptionName(signalName)
                .singleResult();
    }

    /**
     * Sends the signal to the alert's process, which then ends through its own activity. A process
     * that does not wait for the signal (its escalation step failed to start) is deleted.
     */
    private void endProcessInstance(long alertId, String signalName, String reason)
    {
        ProcessInstance processInstance = findProcessInstance(alertId);
        if(processInstance == null)
        {
            logger.debug("No escalation is running for alert #{}", alertId);
            return;
        }
        String processInstanceId = processInstance.getId();
        Execution execution = findSignalExecution(processInstanceId, signalName);
        // Signalling lets the process end through its own path. Deleting, with the reason as the
        // delete reason, is the fallback.
        if(execution != null)
        {
            runtimeService.signalEventReceived(signalName, execution.getId());
        }
        else
        {
            logger.warn("Escalation process {} of alert #{} does not wait for {}; deleting it", processInstanceId, alertId, signalName);
            runtimeService.deleteProcessInstance(processInstanceId, reason);
        }
        logger.info("Escalation of alert #{} ended: {}", alertId, reason);
    }

    /**
     * An empty list gives false, so a step with no notified users counts as having nobody to wait
     * for.
     */
    private boolean hasActiveUser(List<NotifiedUserInfo> notifiedUsers)
    {
        for(NotifiedUserInfo notifiedUser : notifiedUsers)
        {
            if(notifiedUser.isActive())
                return true;
        }
        return false;
    }

    private AlertHistory createNoUserToWaitForHistoryRecord()
    {
        // The record is built without an alert id, which the caller passes separately to
        // addAlertHistoryRecord. Its time is when the failure was handled.
        AlertHistoryEscalating histData = new AlertHistoryEscalating();
        histData.setReason(AlertHistoryEscalationReason.NO_USER_TO_WAIT_FOR);

        AlertHistory alertHist = new AlertHistory();
        alertHist.setType(AlertHistoryType.ESCALATING);
        alertHist.setTimeCreated(new Date());
        alertHist.setData(histData);
        return alertHist;
    }
}
