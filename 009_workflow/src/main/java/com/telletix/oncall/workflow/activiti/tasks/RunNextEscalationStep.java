/*
 * Picks and starts the next escalation step for an alert when the workflow engine runs this
 * activity. execute reads the alert id, group snapshot, step index and repeat index from process
 * variables, advances the step index (wrapping into a new repeat at the end of the list), and
 * dispatches on the step's action to one of three handlers. A handler either sets the subprocess
 * variables for "allPrefs" or "waitOnly" mode and returns the start transition, or records error
 * history and returns null, in which case execute logs the failure and tries the following step.
 * When repeats run out, handleNoMoreSteps assigns or closes the alert, may notify one more user,
 * and takes the no-more-steps transition.
 */
package com.telletix.oncall.workflow.activiti.tasks;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertHistoryAssignmentType;
import com.telletix.oncall.db.entity.xml.AlertHistoryClosed;
import com.telletix.oncall.db.entity.xml.AlertHistoryErrorCode;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalating;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalationReason;
import com.telletix.oncall.db.entity.xml.AlertHistoryUserNotified;
import com.telletix.oncall.workflow.activiti.ActivitiWorkflowUtils;
import com.telletix.oncall.workflow.config.WorkflowConfig;
import com.telletix.oncall.workflow.entities.EscalationStepSnapshot;
import com.telletix.oncall.workflow.entities.GroupSnapshot;
import com.telletix.oncall.workflow.entities.NotifiedUserInfo;
import com.telletix.oncall.workflow.logic.AlertStorage;
import com.telletix.oncall.workflow.logic.WorkflowUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * The fields hold only injected services; all progress of an escalation lives in the execution's
 * process variables, so nothing here changes between calls.
 */
public class RunNextEscalationStep implements ActivityBehavior {
  private static final Logger logger = LoggerFactory.getLogger(RunNextEscalationStep.class);

  /**
   * Both ids are looked up among the current activity's outgoing transitions, so they must match
   * the flow ids used in the process definition.
   */
  private static final String TRANSITION_STARTSTEP= "startEscStepSubProcessFlow";
  private static final String TRANSITION_NOMORESTEPS= "noMoreEscStepsFlow";

  @Autowired
  private AlertStorage alertStorage;
  @Autowired
  private WorkflowUtils workflowUtils;
  @Autowired
  private ActivitiWorkflowUtils activitiWorkflowUtils;

  /**
   * Fields are filled by autowiring this object through the context held by WorkflowConfig, so
   * that context has to be set before any instance is constructed.
   */
  public RunNextEscalationStep() {
    AutowireCapableBeanFactory beanFactory = WorkflowConfig
        .getApplicationContext().getAutowireCapableBeanFactory();
    beanFactory.autowireBean(this);
  }

  // set params for subprocess to notify one user using all his notification preferences
  private PvmTransition initStepSubprocessAllPreferences(ActivityExecution execution, long userId, List<UserNotificationPref> prefs) {
    // Besides setting stepMode, this clears what a previous waitOnly step left behind:
    // notifiedUsers and notificationIndex are removed, and sentNotifications restarts as an empty
    // list of ids.
    execution.setVariable("stepMode", "allPrefs");

    execution.setVariable("currentUserId", userId);
    execution.removeVariable("notifiedUsers");
    execution.setVariable("noMoreContactsReached", false);
    execution.setVariable("notificationList", prefs);
    execution.setVariable("sentNotifications", new ArrayList<Long>());
    execution.removeVariable("notificationIndex");

    // The transition is only returned, not taken; execute takes it after storing the timer
    // duration and indexes.
    return execution.getActivity().findOutgoingTransition(TRANSITION_STARTSTEP);
  }

  // set params for subprocess to only wait for confirmation from any of the already notified users
  private PvmTransition initStepSubprocessOnlyWait(ActivityExecution execution, List<NotifiedUserInfo> notifiedUsers) {
    // The per-user variables of allPrefs mode are removed below, so after this call notifiedUsers
    // is the only list describing who was contacted in this step.
    execution.setVariable("stepMode", "waitOnly");

    execution.setVariable("notifiedUsers", notifiedUsers);

    execution.removeVariable("currentUserId");
    execution.removeVariable("noMoreContactsReached");
    execution.removeVariable("notificationList");
    execution.removeVariable("notificationIndex");

    return execution.getActivity().findOutgoingTransition(TRANSITION_STARTSTEP);
  }

  /**
   * Checks run in order (missing or deleted, disabled, no preferences, no validated preference);
   * each failure writes an error record with zero schedule and group ids and returns null, which
   * makes execute move on to the next step.
   */
  private PvmTransition handleNotifyUserStep(ActivityExecution execution, EscalationStepSnapshot step, Alert alert) {
    final long alertId= alert.getId();
    final long userId= step.getUserId();
    User user= activitiWorkflowUtils.getUserById(execution, userId);

    if (user == null  ||  user.isDeleted()) {
      logger.warn("User #{} is deleted", userId);
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USER_DELETED, userId, 0, 0));
      return null;
    }
    if (!user.isEnabled()) {
      logger.warn("User #{} is not enabled", userId);
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USER_DISABLED, userId, 0, 0));
      return null;
    }

    List<UserNotificationPref> prefs= user.getNotificationPrefs();
    if (prefs.isEmpty()) {
      logger.warn("No notification preferences configured for user #{}('{}')", userId, user.getName());
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY, userId, 0, 0));
      return null;
    }

    // Any validated preference is enough here, not only the first: a list of [unvalidated,
    // validated] passes, and the full list, unvalidated entries included, goes to the subprocess.
    boolean hasValidatedPref= false;
    for (UserNotificationPref pref : prefs) {
      if (pref.isValidated()) {
        hasValidatedPref= true;
        break;
      }
    }
    if (!hasValidatedPref) {
      logger.warn("There is no validated notification preference for user #{}('{}')", userId, user.getName());
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.NO_VALIDATED_USERNOTIFYPREF, userId, 0, 0));
      return null;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Step: notify user #{}('{}') using all his notification preferences",
          user.getId(), user.getName());
    }

    // This step is not tied to a group schedule, so an id set by an earlier on-call step is
    // removed.
    execution.removeVariable("currentGrpSchedId");
    return initStepSubprocessAllPreferences(execution, user.getId(), prefs);
  }

  /**
   * Uses the escalation group passed from execute, not data from the step, and sends to each
   * eligible member right away using only that member's first preference.
   */
  private PvmTransition handleNotifyAllStep(ActivityExecution execution, GroupSnapshot group, Alert alert) {
    final long alertId= alert.getId();
    final long groupId= group.getId();
    final long[] groupUserIds= group.getUsers();

    // The group id goes in the last id slot of the error record, with user and schedule ids at 0.
    if (groupUserIds.length == 0) {
      logger.warn("There are no members of group #{}", groupId);
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.NO_USER_IN_GROUP, 0, 0, groupId));
      return null;
    }

    List<User> groupUsers= new ArrayList<>(groupUserIds.length);
    List<NotifiedUserInfo> notifiedUsers= new ArrayList<>(groupUserIds.length); // users from the group who received notification
    for (long userId : groupUserIds) {
      User user = activitiWorkflowUtils.getUserById(execution, userId);

      if (user == null  ||  user.isDeleted()) {
        logger.warn("Group user #{} is deleted", userId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USER_DELETED, userId, 0, groupId));
        continue;
      }
      if (!user.isEnabled()) {
        logger.warn("Group user #{} is not enabled", userId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USER_DISABLED, userId, 0, groupId));
        continue;
      }

      List<UserNotificationPref> prefs= user.getNotificationPrefs();
      if (prefs.isEmpty()) {
        logger.warn("No notification preferences configured for group user #{}('{}')", userId, user.getName());
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY, userId, 0, groupId));
        continue;
      }

      // Only the first preference is checked; a member whose first preference is unvalidated is
      // skipped even if a later one is validated.
      int prefIndex= 0;
      UserNotificationPref firstNotifPref= prefs.get(prefIndex);
      if (!firstNotifPref.isValidated()) {
        logger.warn("First notification preference is not validated for group user #{}('{}')", userId, user.getName());
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED, userId, 0, groupId, firstNotifPref.getValue()));
        continue;
      }

      groupUsers.add(user);
      // The last argument is the count of notifications sent so far in this step, so three
      // eligible members get 0, 1 and 2 in turn.
      SentNotification sentNotification= activitiWorkflowUtils.sendUserNotification(alert, user, firstNotifPref, notifiedUsers.size());
      // Each send sets the state to NOTIFIED and saves the alert with its own history record
      // (schedule id 0), so three sends mean three updates.
      alert.setState(AlertState.NOTIFIED);
      alertStorage.updateAlert(alert, activitiWorkflowUtils.createUserNotifiedHistoryRecord(alert.getId(), sentNotification, 0));
      notifiedUsers.add(new NotifiedUserInfo(sentNotification.getId(), userId));
    }

    // Empty only when every member was skipped, and each skip has already written its own error
    // record.
    if (notifiedUsers.isEmpty()) { // no one received notification
      logger.info("No group user to notify");
      return null;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Step: notify {} group users using first notification preference: {}",
          groupUsers.size(), convertUserListToStringForLogging(groupUsers));
    }

    execution.removeVariable("currentGrpSchedId");
    // Wait for notif confirmation from any user (first notif in the list).
    return initStepSubprocessOnlyWait(execution, notifiedUsers);
  }

  /**
   * A null id list from getOncallUsersForGroupSchedule is treated as a deleted schedule and an
   * empty one as nobody on call. Eligible users are filtered with the same checks as the
   * notify-all step, but nothing is sent until the filtering is done.
   */
  private PvmTransition handleNotifyOnCallStep(ActivityExecution execution, EscalationStepSnapshot step, Alert alert) {
    final long alertId= alert.getId();
    final long groupScheduleId= step.getGroupScheduleId();
    List<Long> oncallUserIds= activitiWorkflowUtils.getOncallUsersForGroupSchedule(execution, groupScheduleId);

    if (oncallUserIds == null) { // group schedule is deleted
      logger.warn("GroupSchedule #{} was deleted", groupScheduleId);
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.GRPSCHEDULE_DELETED, 0, groupScheduleId, 0));
      return null;
    }
    if (oncallUserIds.isEmpty()) { // it may be normal situation
      logger.info("Nobody is oncall now for groupSchedule #{}", groupScheduleId);
      alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.NOBODY_ONCALL, 0, groupScheduleId, 0));
      return null;
    }

    List<User> oncallUsers= new ArrayList<>(oncallUserIds.size()); // on-call users that can receive notifications
    for (long userId : oncallUserIds) {
      User user= activitiWorkflowUtils.getUserById(execution, userId);

      if (user == null  ||  user.isDeleted()) {
        logger.warn("On-call user #{} is deleted", userId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USER_DELETED, userId, groupScheduleId, 0));
        continue;
      }
      if (!user.isEnabled()) {
        logger.warn("On-call user #{} is disabled", userId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USER_DISABLED, userId, groupScheduleId, 0));
        continue;
      }

      List<UserNotificationPref> prefs= user.getNotificationPrefs();
      if (prefs.isEmpty()) {
        logger.warn("No notification preferences configured for on-call user #{}('{}')", userId, user.getName());
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY, userId, groupScheduleId, 0));
        continue;
      }

      int prefIndex= 0;
      UserNotificationPref firstNotifPref= prefs.get(prefIndex);
      if (!firstNotifPref.isValidated()) {
        logger.warn("First notification preference is not validated for on-call user #{}('{}')", userId, user.getName());
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED, userId, groupScheduleId, 0, firstNotifPref.getValue()));
        continue;
      }

      oncallUsers.add(user);
    }

    if (oncallUsers.isEmpty()) { // no one can be notified
      logger.info("No on-call user to notify");
      return null;
    }

    // With one eligible user the step behaves like a notify-user step: if the schedule lists two
    // users and one is disabled, the other is sent through allPrefs mode with his whole preference
    // list.
    if (oncallUsers.size() == 1) {
      User user= oncallUsers.get(0);
      if (logger.isDebugEnabled()) {
        logger.debug("Step: notify on-call user #{}('{}') using all his notification preferences", user.getId(), user.getName());
      }
      List<UserNotificationPref> prefs= user.getNotificationPrefs();
      // Unlike the other two step kinds, both on-call branches keep the schedule id in
      // currentGrpSchedId instead of removing it.
      execution.setVariable("currentGrpSchedId", groupScheduleId);
      return initStepSubprocessAllPreferences(execution, user.getId(), prefs);
    }

    // notify each on call user using first notification preference
    List<NotifiedUserInfo> notifiedUsers= new ArrayList<>(); // on-call users who received notification
    // prefs.get(0) cannot fail here because the filter above kept only users with a non-empty list
    // whose first entry is validated.
    for (User user : oncallUsers) {
      List<UserNotificationPref> prefs = user.getNotificationPrefs();
      UserNotificationPref firstNotifPref = prefs.get(0);
      SentNotification sentNotification = activitiWorkflowUtils.sendUserNotification(alert, user, firstNotifPref, notifiedUsers.size());
      alert.setState(AlertState.NOTIFIED);
      // The history record carries the schedule id, whereas the notify-all step passes 0.
      alertStorage.updateAlert(alert, activitiWorkflowUtils.createUserNotifiedHistoryRecord(alert.getId(), sentNotification, step.getGroupScheduleId()));
      notifiedUsers.add(new NotifiedUserInfo(sentNotification.getId(), user.getId()));
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Step: notify {} on-call users using first notification preference: {}",
          oncallUsers.size(), convertUserListToStringForLogging(oncallUsers));
    }

    execution.setVariable("currentGrpSchedId", groupScheduleId);
    // Wait for notif confirmation from any user (first notif in the list).
    return initStepSubprocessOnlyWait(execution, notifiedUsers);
  }

  /**
   * Runs in three phases: try the ASSIGN finish mode, close the alert if nobody was assigned, then
   * optionally notify the configured user; the no-more-steps transition is taken whatever the
   * outcome. Error records here pair an outer code (assign or notify failed) with the cause.
   */
  private void handleNoMoreSteps(ActivityExecution execution, Alert alert, GroupSnapshot group) {
    final long alertId= alert.getId();
    EscalationPolicyFinishMode finishMode= group.getFinishMode();

    User assignedToUser= null;
    // Only ASSIGN is examined; any other finish mode goes straight to closing.
    if (finishMode == EscalationPolicyFinishMode.ASSIGN) {
      long userId= group.getAssignToUserId();
      User user= activitiWorkflowUtils.getUserById(execution, userId);
      if (user == null  ||  user.isDeleted()) {
        logger.warn("FinishMode.ASSIGN failed because user #{} is deleted", userId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_ASSIGN_FAILED, AlertHistoryErrorCode.USER_DELETED, userId, 0, 0));

      } else if (!user.isEnabled()) {
        logger.warn("FinishMode.ASSIGN failed because user #{} is not enabled", userId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_ASSIGN_FAILED, AlertHistoryErrorCode.USER_DISABLED, userId, 0, 0));

      } else {
        logger.info("Assigning unhandled alert #{} to user #{}('{}')", alertId, userId, user.getName());
        assignedToUser= user;
        // The alert is acknowledged and assigned before the notification attempt, so a failed
        // notification below leaves the assignment in place and is only recorded in history.
        alert.setState(AlertState.ACKNOWLEDGED);
        alert.setUser(user);
        alertStorage.updateAlert(alert, workflowUtils.createAssignedAlertHistoryRecord(user, AlertHistoryAssignmentType.ALERT_UNHANDLED));

        List<UserNotificationPref> prefs= user.getNotificationPrefs();
        if (prefs.isEmpty()) {
          logger.warn("No notification preferences configured for FinishMode.ASSIGN user #{}('{}')", userId, user.getName());
          alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_ASSIGN_NOTIFY_FAILED, AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY, userId, 0, 0));
        } else {
          UserNotificationPref firstNotifPref= prefs.get(0);
          if (!firstNotifPref.isValidated()) {
            logger.warn("First notification preference is not validated for FinishMode.ASSIGN user #{}('{}')", userId, user.getName());
            alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_ASSIGN_NOTIFY_FAILED, AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED, userId, 0, 0, firstNotifPref.getValue()));
          } else {
            // to user who was assigned to the alert
            activitiWorkflowUtils.sendNotificationUnhandledAssigned(alert, user, firstNotifPref);
          }
        }
      }
    }

    // Reached when the mode is not ASSIGN or the assignee was missing, deleted or disabled; the
    // alert is closed with no user.
    if (assignedToUser == null) {
      logger.info("Closing unhandled alert #{}", alertId);
      alert.setState(AlertState.CLOSED);
      alert.setUser(null);
      alertStorage.updateAlert(alert, createUnhandledClosedHistoryRecord());
    }

    long notifyUserId= group.getNotifyUserId();
    // 0 means no notify user is configured. The notification goes out whether the alert was
    // assigned or closed, and assignedToUser is null in the closed case.
    if (notifyUserId != 0) {
      User notifyUser= activitiWorkflowUtils.getUserById(execution, notifyUserId);
      if (notifyUser == null  ||  notifyUser.isDeleted()) {
        logger.warn("Unhandled alert notifyUser failed because user #{} is deleted", notifyUserId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_NOTIFY_FAILED, AlertHistoryErrorCode.USER_DELETED, notifyUserId, 0, 0));

      } else if (!notifyUser.isEnabled()) {
        logger.warn("Unhandled alert notifyUser failed because user #{} is not enabled", notifyUserId);
        alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_NOTIFY_FAILED, AlertHistoryErrorCode.USER_DISABLED, notifyUserId, 0, 0));

      } else {
        List<UserNotificationPref> prefs= notifyUser.getNotificationPrefs();
        if (prefs.isEmpty()) {
          logger.warn("Unhandled alert notifyUser failed because no notification preferences configured for user #{}('{}')", notifyUserId, notifyUser.getName());
          alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_NOTIFY_FAILED, AlertHistoryErrorCode.USERNOTIFYPREF_EMPTY, notifyUserId, 0, 0));
        } else {
          UserNotificationPref firstNotifPref= prefs.get(0);
          if (!firstNotifPref.isValidated()) {
            logger.warn("Unhandled alert notifyUser failed because first notification preference is not validated for user #{}('{}')", notifyUserId, notifyUser.getName());
            alertStorage.addAlertHistoryRecord(alertId, activitiWorkflowUtils.createErrorHistoryRecord(AlertHistoryErrorCode.UNHANDLEDALERT_NOTIFY_FAILED, AlertHistoryErrorCode.USERNOTIFYPREF_NOT_VALIDATED, notifyUserId, 0, 0, firstNotifPref.getValue()));
          } else {
            logger.info("Notifying user #{}('{}') about unhandled alert #{}", notifyUserId, notifyUser.getName(), alertId);
            activitiWorkflowUtils.sendNotificationUnhandledNotify(alert, notifyUser, firstNotifPref, assignedToUser);
            // Unlike the assignment notification above, this send also adds a USER_NOTIFIED record
            // with the first preference's type and address.
            alertStorage.addAlertHistoryRecord(alertId, createUnhandledNotifiedHistoryRecord(notifyUserId, firstNotifPref));
          }
        }
      }
    }

    // Taken after every update above, so the alert is already assigned or closed when the flow
    // leaves this activity.
    execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_NOMORESTEPS));
  }

  @Override
  public void execute(ActivityExecution execution) throws Exception {
    // The variable must be present and hold a Long; the cast unboxes it and fails with an
    // exception if it is missing.
    final long alertId= (long)execution.getVariable("alertId");
    if (logger.isTraceEnabled()) {
      logger.trace("[{}:{}:{}] RunNextEscalationStep", alertId, execution.getProcessInstanceId(), execution.getId());
    } else {
      logger.debug("[{}] RunNextEscalationStep", alertId);
    }

    try {
      // Fetched once; the same Alert object is passed to every handler tried in this call and
      // updated by them.
      Alert alert= alertStorage.getAndLockAlert(alertId);

      GroupSnapshot group= (GroupSnapshot)execution.getVariable("group");
      List<EscalationStepSnapshot> stepList= group.getStepsSnapshot();

      Object stepIndexObj = execution.getVariable("stepIndex");
      // A missing stepIndex becomes -1, so the first increment below lands on step 0.
      int stepIndex = stepIndexObj instanceof Integer ? (int)stepIndexObj : -1;
      // Unlike stepIndex, repeatIndex has no default and must already be set as an Integer before
      // the first run.
      int repeatIndex = (int)execution.getVariable("repeatIndex");
      int repeatCount= group.getRepeatCount();

      // The bound counts step attempts within this one call, including wraps into new repeats.
      final int maxIgnoredSteps= 1000; // to prevent endless loops
      for (int i = 0; i < maxIgnoredSteps; ++i) {
        stepIndex++;
        // Example with 3 steps, repeatCount 1 and repeatIndex 0: after step index 2 the index
        // becomes 3, repeatIndex becomes 1 (not above 1), and step 0 runs again; the next wrap
        // makes repeatIndex 2 and ends the escalation, so the list runs repeatCount + 1 times.
        if (stepIndex >= stepList.size()) { // starts new repeat or finishes escalation
          repeatIndex++;
          if (repeatIndex > repeatCount) { // it's time to finish escalation
            logger.info("Reached end of the escalation policy. No more repeats");
            handleNoMoreSteps(execution, alert, group);
            return;
          } else {
            logger.info("Reached end of the escalation policy. {}/{} repeat", repeatIndex, repeatCount);
            stepIndex= 0;
            // handle step 0 (the first one)
          }
        }

        EscalationStepSnapshot step= stepList.get(stepIndex);
        if (logger.isTraceEnabled()) {
          logger.trace("Trying step {}/{} repeat {}: {}", stepIndex + 1, stepList.size(), repeatIndex, step);
        }

        PvmTransition transition= null;
        // An action without a case here leaves transition null and is handled like a step with
        // nobody to notify.
        switch (step.getAction()) {
          case NOTIFY_USER: {
            transition= handleNotifyUserStep(execution, step, alert);
            break;
          }
          case NOTIFY_FROM_CALENDAR: {
            transition = handleNotifyOnCallStep(execution, step, alert);
            break;
          }
          case NOTIFY_ALL: {
            transition= handleNotifyAllStep(execution, group, alert);
            break;
          }
        }
        // Indexes are stored only when a step starts, so the next run resumes just after the
        // chosen step and the failed steps skipped in this call are not saved separately.
        if (transition != null) {
          int timeout = step.getTimeout();
          // A negative timeout is clamped to 0 before being turned into a timer duration.
          if (timeout < 0) {
            timeout = 0;
          }
          execution.setVariable("stepTimerDuration", activitiWorkflowUtils.setupTimerDuration(timeout));
          execution.setVariable("stepIndex", stepIndex);
          execution.setVariable("repeatIndex", repeatIndex);
          execution.take(transition);
          return;
        } else {
          // Each failed step adds an ESCALATING record with reason NO_USER_TO_NOTIFY, on top of
          // the specific error record the handler already wrote.
          logger.info("Escalation step {}/{} failed in repeat {} - no user to notify: {}", stepIndex + 1, stepList.size(), repeatIndex, step);
          alertStorage.addAlertHistoryRecord(alertId, createNoUserToNotifyHistoryRecord());
        }
      }

      // Reached only after 1000 consecutive failed steps in one call; the catch below logs and
      // rethrows it.
      throw new IllegalStateException("Internal error: cannot choose any escalation step to use");

    } catch (Exception ex) {
      // The exception is logged and rethrown unchanged, so the engine still sees the failure.
      logger.error("RunNextEscalationStep failed", ex);
      throw ex;
    }
  }

  /**
   * Closing record with empty closed data and no affected user, stamped with the current time.
   */
  private AlertHistory createUnhandledClosedHistoryRecord() {
    AlertHistory alertHist = new AlertHistory();
    alertHist.setType(AlertHistoryType.CLOSED);
    alertHist.setTimeCreated(new Date());
    alertHist.setData(new AlertHistoryClosed());
    return alertHist;
  }

  /**
   * The affected user is built from the id alone, and the contact type and address come from the
   * preference that was used.
   */
  private AlertHistory createUnhandledNotifiedHistoryRecord(long userId, UserNotificationPref notifPref) {
    AlertHistoryUserNotified histData = new AlertHistoryUserNotified();
    histData.setContactType(notifPref.getType());
    histData.setContactAddress(notifPref.getValue());

    AlertHistory alertHist = new AlertHistory();
    alertHist.setType(AlertHistoryType.USER_NOTIFIED);
    alertHist.setTimeCreated(new Date());
    alertHist.setData(histData);
    alertHist.setAffectedUser(new User(userId));
    return alertHist;
  }

  /**
   * ESCALATING record written by execute for each step that notified nobody.
   */
  private AlertHistory createNoUserToNotifyHistoryRecord() {
    AlertHistoryEscalating histData = new AlertHistoryEscalating();
    histData.setReason(AlertHistoryEscalationReason.NO_USER_TO_NOTIFY);

    AlertHistory alertHist = new AlertHistory();
    alertHist.setType(AlertHistoryType.ESCALATING);
    alertHist.setTimeCreated(new Date());
    alertHist.setData(histData);
    return alertHist;
  }

  /**
   * Produces text such as "#5('x'), #7('y')", with a separator only between entries; an empty list
   * gives an empty string.
   */
  private String convertUserListToStringForLogging(List<User> users) {
    StringBuilder builder= new StringBuilder();
    for (User user : users) {
      if ( builder.length()>0 )
        builder.append(", ");
      builder.append('#').append(user.getId()).append("('").append(user.getName()).append("')");
    }
    return builder.toString();
  }
}
