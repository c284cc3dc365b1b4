package com.telletix.oncall.workflow.activiti.tasks;

import com.telletix.oncall.workflow.config.WorkflowConfig;
import com.telletix.oncall.workflow.logic.AlertStorage;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * This task gets called when a notification preference timeout event is reached.
 * It locks the alert and flows on via the TRANSITION_NEXT.
 */
public class NotificationPrefTimeout implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(NotificationPrefTimeout.class);

	// Flow redirecting out of activity execution
	private static final String TRANSITION_NEXT = "notificationPrefTimedOutFlow";

	@Autowired
	private AlertStorage alertStorage;

	/**
	 * Created by the process engine, not Spring, so AlertStorage is injected here from the static
	 * application context, which must already be set.
	 */
	public NotificationPrefTimeout() {
		final AutowireCapableBeanFactory beanFactory = WorkflowConfig.getApplicationContext()
		    .getAutowireCapableBeanFactory();
		beanFactory.autowireBean(this);
	}

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		// A missing or non-Long "alertId" throws before the alert is locked.
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] NotificationPrefTimeout", alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] NotificationPrefTimeout", alertId);
		}

		// Update/lock the alert in the database
		alertStorage.getAndLockAlert(alertId);

		// Taken only after the lock call returns; the id must match the process definition.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_NEXT));
	}

}
