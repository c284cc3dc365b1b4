package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NoMoreContacts represents the activity behavior when there are no more contacts to notify
 * about the alert. It does not do anything actually, it just
 * logs something and redirects to the successive activity via the TRANSITION_WAIT.
 */
public class NoMoreContacts implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(NoMoreContacts.class);

	// Redirecting out activity execution
	private static final String TRANSITION_WAIT = "noMoreContactsWaitFlow";

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// Unboxing fails with NullPointerException if "alertId" is missing, or ClassCastException
		// if it is not a Long.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] NoMoreContacts",
			    alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] NoMoreContacts", alertId);
		}
		// Leads to a wait state instead of ending; the id must match the process definition.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_WAIT));
	}

}
