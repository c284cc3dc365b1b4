package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NoUserToWaitFor represents the activity behavior when there are no users to wait for when the alert fails.
 * It does not do anything actually, it just logs something and redirects to the successive activity via the TRANSITION_ENDSTEPSUBPROCESS.
 */
public class NoUserToWaitFor implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(NoUserToWaitFor.class);

	// Redirecting out activity execution
	private static final String TRANSITION_ENDSTEPSUBPROCESS = "noUserToWaitForEndFlow";

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// Unboxing throws when "alertId" is missing or is not a Long.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] NoUserToWaitFor",
			    alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] NoUserToWaitFor", alertId);
		}
		// Leaves the step subprocess; the id must match a sequence flow in the process definition.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_ENDSTEPSUBPROCESS));
	}

}
