package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NotificationFailed represents the activity behavior when an attempt to notify a user
 * about the alert failed. Based on a configured failure mode (Stop notifying/Retry sending/
 * Move to the next contact in pref) it redirects to a successive activity via corresponding TRANSITION_X.
 */
public class NotificationFailed implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(NotificationFailed.class);

	// Redirecting out activity execution
	private static final String TRANSITION_NOUSERTOWAITFOR = "notificationFailedNoUserToWaitFlow";
	private static final String TRANSITION_WAIT = "notificationFailedWaitFlow";
	private static final String TRANSITION_GOTONEXTCONTACT = "notificationFailedNextFlow";

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// A missing or non-Long "alertId" throws before any transition is taken.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] NotificationFailed",
			    alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] NotificationFailed", alertId);
		}

		// Based on the failure mode chosen for this alert check which path to take
		String mode = (String) execution.getVariable("notifFailMode");
		// Removed before branching so a stale mode cannot steer a later failure; the local copy
		// still decides this one.
		execution.removeVariable("notifFailMode");

		// Notification Failure mode is to wait and retry later
		if ("wait".equals(mode)) {
			// The constant comes first, so a null mode is handled without error.
			execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_WAIT));

		} else if ("noMoreUsers".equals(mode)) {
			// The mode to stop notifying: there is no user left to wait for
			execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_NOUSERTOWAITFOR));

		} else {
			// The default mode is to move on to the next contact after notification failure
			execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_GOTONEXTCONTACT));
		}
	}

}
