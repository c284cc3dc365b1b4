package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AlertReassigned represents the activity behavior when the alert is reassigned to another user.
 * The process doesn't make any action on the alert, it only logs something and redirects the execution to the following task.
 */
public class AlertReassigned implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(AlertReassigned.class);

	// Redirecting out activity execution
	private static final String TRANSITION_END = "alertReassignedEndFlow";

	private static final String LOG_PREFIX = "AlertReassigned";

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// A missing "alertId" fails unboxing with NullPointerException; a non-Long value throws
		// ClassCastException.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] " + LOG_PREFIX, alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] " + LOG_PREFIX, alertId);
		}
		// TRANSITION_END must match the sequence flow id used in the process definition.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_END));
	}

}
