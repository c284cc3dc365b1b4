package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NoMoreEscSteps represents the activity behaviour when there are no more escalation policy steps available.
 * This implies that the alert has reached the end of the escalation.
 * This class does not do anything actually, it just logs something and redirects to the successive activity via the TRANSITION_END.
 */
public class NoMoreEscSteps implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(NoMoreEscSteps.class);

	// Redirecting out activity execution
	private static final String TRANSITION_END = "noMoreEscStepsEndFlow";

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// A missing "alertId" fails unboxing; a non-Long value throws ClassCastException.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] NoMoreEscSteps",
			    alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] NoMoreEscSteps", alertId);
		}
		// Ends the escalation path; TRANSITION_END must match a sequence flow id in the process
		// definition.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_END));
	}

}
