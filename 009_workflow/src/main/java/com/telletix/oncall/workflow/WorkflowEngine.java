/*
 * Declares the escalation operations that callers drive. One operation starts an escalation, and
 * three end it: acknowledge, reassign to a user, and reassign to a group, which starts a new one.
 * One declines within a running step, and one reports a failed notification.
 */
package com.telletix.oncall.workflow;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.SentNotification;
import com.telletix.oncall.db.entity.User;

/**
 * Runs the escalation process of alerts. WorkflowControllerImpl calls it inside its own
 * transaction, after it has locked the alert and written the alert's new state and history.
 */
public interface WorkflowEngine {

	/**
	 * Called by declineAlert after the decline was accepted and before the process moves on.
	 * multiUser is true when the step waits on several notified users; noMoreUsers is true when
	 * nobody is left to wait for in the step.
	 */
	public interface DeclineAlertCallback {
		/**
		 * Both flags describe the step as it stands after the decline. A single-user step passes
		 * false and true. A multi-user step passes true, and then whether no notified user is
		 * still active.
		 */
		public void beforeTransition(boolean multiUser, boolean noMoreUsers);
	}

	/**
	 * Starts the escalation of a new alert through the escalation policy of the group.
	 */
	public void newAlert(Alert alert, Group group, long escalationPolicyId);

	/**
	 * Ends the escalation of the alert.
	 */
	public void acknowledgeAlert(Alert alert, User user);

	/**
	 * Returns false when the user cannot decline the alert now: no running escalation, or the user
	 * is not one the current step waits on.
	 */
	public boolean declineAlert(Alert alert, User user, DeclineAlertCallback callback);

	/**
	 * Ends the escalation of the alert and notifies assignToUser that the alert is now theirs.
	 */
	public void reassignAlertToUser(Alert alert, User user, User assignToUser);

	/**
	 * Ends the escalation of the alert and starts a new one through the group's policy.
	 */
	public void reassignAlertToGroup(Alert alert, Group group, long escalationPolicyId);

	/**
	 * Called when sending an escalation notification failed.
	 */
	public void notfificationSendFailed(SentNotification sentNotification);
}
