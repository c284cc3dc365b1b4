/*
 * Routes a process execution after a user declines, choosing one of three outgoing transitions
 * from the one-shot "declineMode" variable. The mode is read and then removed, so a later pass
 * through this activity without a fresh mode falls through to the end-of-step transition.
 */
package com.telletix.oncall.workflow.activiti.tasks;

import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDeclined implements ActivityBehavior
{
    private static final Logger logger = LoggerFactory.getLogger(UserDeclined.class);

    private static final String TRANSITION_NOUSERTOWAITFOR = "userDeclinedNoUserToWaitFlow";
    private static final String TRANSITION_WAIT = "userDeclinedWaitFlow";
    private static final String TRANSITION_ENDSTEPSUBPROCESS = "userDeclinedEndFlow";


    @Override
    public void execute(ActivityExecution execution) throws Exception
    {
        // Fetch input parameters
        long alertId = (Long)execution.getVariable("alertId");
        if (logger.isTraceEnabled())
            logger.trace("[{}:{}:{}] UserDeclined", alertId, execution.getProcessInstanceId(), execution.getId());
        else
            logger.debug("[{}] UserDeclined", alertId);

        // Any value other than "wait" or "noMoreUsers", including null when the variable is
        // absent, takes the end-step-subprocess flow.
        String mode = (String)execution.getVariable("declineMode");
        execution.removeVariable("declineMode");

        if ("wait".equals(mode))
            execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_WAIT));
        else
            if ("noMoreUsers".equals(mode))
                execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_NOUSERTOWAITFOR));
            else
                execution.take(execution.getActivity().findOutgoingTransition(TRANSITION_ENDSTEPSUBPROCESS));
    }
}
