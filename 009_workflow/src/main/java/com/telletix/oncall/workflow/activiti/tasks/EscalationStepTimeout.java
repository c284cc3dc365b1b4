package com.telletix.oncall.workflow.activiti.tasks;

import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalating;
import com.telletix.oncall.db.entity.xml.AlertHistoryEscalationReason;
import com.telletix.oncall.workflow.config.WorkflowConfig;
import com.telletix.oncall.workflow.logic.AlertStorage;

import java.util.Date;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * This task gets called when a 'step timeout' event is reached.
 * It locks the alert, adds a 'no response in time' history record and flows to the end of the step.
 */
public class EscalationStepTimeout implements ActivityBehavior {

	private static final Logger logger = LoggerFactory.getLogger(EscalationStepTimeout.class);

	// Redirecting out activity execution
	private static final String TRANSITION_ENDSTEPSUBPROCESS = "noResponseInTimeEndFlow";

	@Autowired
	private AlertStorage alertStorage;

	/**
	 * Instances are created by the process engine rather than Spring, so fields are injected here;
	 * the static application context must exist first.
	 */
	public EscalationStepTimeout() {
		final AutowireCapableBeanFactory beanFactory = WorkflowConfig.getApplicationContext()
		    .getAutowireCapableBeanFactory();
		beanFactory.autowireBean(this);
	}

	@Override
	public void execute(final ActivityExecution execution) throws Exception {
		final long alertId = (long) execution.getVariable("alertId");
		if (logger.isTraceEnabled()) {
			logger.trace("[{}:{}:{}] EscalationStepTimeout", alertId, execution.getProcessInstanceId(), execution.getId());
		} else {
			logger.debug("[{}] EscalationStepTimeout", alertId);
		}

		// Update/lock the alert in the database
		alertStorage.getAndLockAlert(alertId);

		// The constant comes first so a null "stepMode" falls to the branch without a user.
		final boolean stepModeAllPrefs = "allPrefs".equals(execution.getVariable("stepMode"));
		if (stepModeAllPrefs) {
			// If step mode is allPrefs, the Alert History record gets the current userId,
			// in order to show who did not respond in time for the alert
			long currentUserId = (long) execution.getVariable("currentUserId");
			// "currentUserId" must be set in allPrefs mode; a missing value fails unboxing.
			alertStorage.addAlertHistoryRecord(alertId, createNoResponseInTimeHistoryRecord(currentUserId));
		} else {
			// 0 means no user is recorded on the history entry.
			alertStorage.addAlertHistoryRecord(alertId, createNoResponseInTimeHistoryRecord(0));
		}

		// Taken only after the history record is added.
		execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_ENDSTEPSUBPROCESS));
	}

	/**
	 * Creates AlertHistory record for Escalating Timeout - if no one responds for the alert in time.
	 *
	 * @param currentUserId
	 *            Specified only for stepMode allPrefs processes. If 0, the userId is not set in the Db for this record.
	 * @return AlertHistory record constructed
	 */
	private AlertHistory createNoResponseInTimeHistoryRecord(final long currentUserId) {
		final AlertHistoryEscalating histData = new AlertHistoryEscalating();
		histData.setReason(AlertHistoryEscalationReason.NO_RESPONSE_IN_TIME);
		final AlertHistory alertHist = new AlertHistory();
		alertHist.setType(AlertHistoryType.ESCALATING_TIMEOUT);
		alertHist.setTimeCreated(new Date());
		alertHist.setData(histData);
		// 0 is the no-user marker, so a real user id of 0 cannot be recorded.
		if (currentUserId != 0) {
			alertHist.setUser(new User(currentUserId));
		}
		return alertHist;
	}

}
