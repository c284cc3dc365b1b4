package com.telletix.oncall.workflow.activiti.tasks;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryErrorCode;
import com.telletix.oncall.workflow.activiti.ActivitiWorkflowUtils;
import com.telletix.oncall.workflow.config.WorkflowConfig;
import com.telletix.oncall.workflow.entities.NotificationInfo;
import com.telletix.oncall.workflow.logic.AlertStorage;

import java.util.List;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Activiti activity that notifies the current user through the next validated contact preference,
 * then leaves by the wait flow with a timer or by the no-more-contacts flow. Activiti creates this
 * object itself, so the constructor wires its fields by hand.
 */
public class NotifyNextContact implements ActivityBehavior
{
    private static final Logger logger = LoggerFactory.getLogger(NotifyNextContact.class);

    private static final String TRANSITION_WAIT = "notificationGatewayFlow";
    private static final String TRANSITION_NOMORECONTACTS = "noMoreContactsFlow";

    @Autowired
    private AlertStorage alertStorage;

    @Autowired
    private ActivitiWorkflowUtils activitiWorkflowUtils;


    public NotifyNextContact()
    {
        // Uses the context saved by WorkflowConfig.processEngine(); until that bean method has
        // run, getApplicationContext() returns null and this line throws.
        AutowireCapableBeanFactory beanFactory = WorkflowConfig.getApplicationContext().getAutowireCapableBeanFactory();
        beanFactory.autowireBean(this);
    }


    /**
     * Used in 'waitOnly' step mode: no contact is notified, and only the escalation step timeout
     * can move the alert on.
     */
    private void handleOnlyWaitStep(ActivityExecution execution, long alertId)
    {
        // Calculate timer duration date
        execution.setVariable("notifyTimerDuration", activitiWorkflowUtils.setupInfiniteTimerDuration());
        execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_WAIT));
    }


    /**
     * The flag makes every later run of execute() go straight to the wait flow without notifying
     * anyone.
     */
    private void handleNoMoreContacts(ActivityExecution execution, Alert alert)
    {
        // Calculate timer duration date
        execution.setVariable("notifyTimerDuration", activitiWorkflowUtils.setupInfiniteTimerDuration());
        // Raise no-more-contacts indicator
        execution.setVariable("noMoreContactsReached", true);
        execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_NOMORECONTACTS));
    }


    private void handleNotifyNextContact(ActivityExecution execution, Alert alert, UserNotificationPref pref, int notificationIndex, List<UserNotificationPref> notificationList)
    {
        // Get input variables
        long alertId = alert.getId();
        // currentUserId must be set; a missing value fails when it is unboxed.
        long currentUserId = (Long)execution.getVariable("currentUserId");
        // A missing or non-Long group schedule id is recorded in the history as 0.
        long currentGrpSchedId = (execution.getVariable("currentGrpSchedId") instanceof Long? (Long)execution.getVariable("currentGrpSchedId") : 0);


        // Send notification
        if (logger.isDebugEnabled())
            logger.debug("Attempting to notify user #{} using notifyPref {}/{} via {}: {}", currentUserId, (notificationIndex+1), notificationList.size(), pref.getType(), pref.getValue());
        User currentUser = activitiWorkflowUtils.getUserById(execution, currentUserId);
        SentNotification sentNotification = activitiWorkflowUtils.sendUserNotification(alert, currentUser, pref, notificationIndex);

        // Update alert state and record notification event into the history
        alert.setState(AlertState.NOTIFIED);
        // The NOTIFIED state and the history record are saved in the same update call.
        alertStorage.updateAlert(alert, activitiWorkflowUtils.createUserNotifiedHistoryRecord(alertId, sentNotification, currentGrpSchedId));


        // Add sent notification to the list
        List<NotificationInfo> sentNotifications = (List<NotificationInfo>)execution.getVariable("sentNotifications");
        sentNotifications.add(new NotificationInfo(sentNotification.getId()));
        // Set again so the changed list is written back as the process variable.
        execution.setVariable("sentNotifications", sentNotifications);


        // If this was the last contact then go immediately to end.
        if (notificationIndex >= notificationList.size() - 1)
        {
            logger.info("Ran out of contacts. Waiting for escalation timeout.");
            handleNoMoreContacts(execution, alert);
            return;
        }


        // Get timeout for next contact
        int timeout = notificationList.get(notificationIndex + 1).getTimeout();
        if (timeout <0)
            timeout = 0;

        // Calculate timer duration date
        execution.setVariable("notifyTimerDuration", activitiWorkflowUtils.setupTimerDuration(timeout));
        execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_WAIT));
    }


    /**
     * Moves notificationIndex forward to the next validated preference and notifies it. Any
     * exception, including the one thrown below, is logged and rethrown to the engine.
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public void execute(ActivityExecution execution) throws Exception
    {
        // Get input parameter(s)
        long alertId = (Long)execution.getVariable("alertId");
        if (logger.isTraceEnabled())
            logger.trace("[{}:{}:{}] NotifyNextContact", alertId, execution.getProcessInstanceId(), execution.getId());
        else
            logger.debug("[{}] NotifyNextContact", alertId);

        try
        {
            // Is it in the step mode: 'wait only' ?
            boolean stepModeOnlyWait = "waitOnly".equals(execution.getVariable("stepMode"));
            if (stepModeOnlyWait)
            {
                logger.debug("Waiting only for escalation step timeout.");
                handleOnlyWaitStep(execution, alertId);
                return;
            }

            // Was the wait-indefinitely flag set (no more contacts)?
            boolean noMoreContactsReached = (Boolean)execution.getVariable("noMoreContactsReached");
            if (noMoreContactsReached)
            {
                // Proceed to the notification gateway
                execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_WAIT));
                return;
            }

            // Get and lock alert for the entire duration of notification
            Alert alert = alertStorage.getAndLockAlert(alertId);

            // Get current state
            List<UserNotificationPref> notificationList = (List<UserNotificationPref>)execution.getVariable("notificationList");
            Object notificationIndexObj = execution.getVariable("notificationIndex");
            // When no index is stored yet, -1 makes the first increment land on 0.
            int notificationIndex = (notificationIndexObj instanceof Integer? (Integer)notificationIndexObj : -1);


            // Go to the first validated contact to notify (skipping non-validated ones)
            for (int tmp=0; tmp<1000; tmp++)    // 'tmp' break condition is to avoid infinite loop in case of errors
            {
                notificationIndex++;
                if (notificationIndex >= notificationList.size())
                {
                    // No enabled contact was found
                    logger.info("Ran out of contacts. Waiting for escalation timeout.");
                    // The index is stored past the end, so a later run also finds no contact.
                    execution.setVariable("notificationIndex", notificationIndex);
                    handleNoMoreContacts(execution, alert);
                    return;
                }

                // Get notification contact
                UserNotificationPref pref = notificationList.get(notificationIndex);
                if (pref.isValidated())     // Validated contact found
                {
                    // Save current contact index
                    execution.setVariable("notificationIndex", notificationIndex);

                    // Send notification and set-up timer for notification timeout
                    handleNotifyNextContact(execution, alert, pref, notificationIndex, notificationList);
                    return;
                }

                // Disabled contact. Let's continue checking/looking for next enabled one
                long currentUserId = (Long)execution.getVariable("currentUserId");
                logger.warn("Skipping notification preference '{}' because it is not validated for user #{}", pref.getValue(), currentUserId);
                // Each skipped preference leaves an error record in the alert history.
                alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED, currentUserId, 0, 0, pref.getValue()));
            }

            // Reached only after 1000 preferences in a row have been skipped.
            throw new IllegalStateException("Internal error: cannot use any contact to notify");
        }
        catch (Exception ex)
        {
            logger.error("NotifyNextContact failed", ex);
            throw ex;
        }
    }
}
