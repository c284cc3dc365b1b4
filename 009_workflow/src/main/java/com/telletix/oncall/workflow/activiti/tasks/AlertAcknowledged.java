package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AlertAcknowledged represents the activity behavior when the alert is acknowledged.
 * Currently it does not do anything actually, it just redirects to the successive activity via
 * the TRANSITION_END.
 */
public class AlertAcknowledged implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(AlertAcknowledged.class);

	// Redirecting out activity execution
	private static final String TRANSITION_END = "alertAcknowledgedEndFlow";

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// Unboxing throws NullPointerException when "alertId" is missing and ClassCastException
		// when it is not a Long.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] AlertAcknowledged",
			    alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] AlertAcknowledged", alertId);
		}
		// The transition id must match a sequence flow id in the process definition.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_END));
	}

}
