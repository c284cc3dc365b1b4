/*
 * Defines the two hooks that complete a background process's status view. Subclasses fill each
 * step's ProcessStepStatusVO and then the whole ProcessStatusVO. Both the runtime status and its
 * view are passed in, so a step hook can read process-wide data.
 */
package com.telletix.oncall.logic.process;

import com.telletix.oncall.logic.perf.PerfDataUtils;
import com.telletix.oncall.swis.vo.ProcessStatusVO;
import com.telletix.oncall.swis.vo.ProcessStepStatusVO;

/**
 * Fills in the view of a background process before it is returned to the client, for example
 * localized step names and messages. ProcessStatusVO calls postprocessStepStatus for each step and
 * postprocessProcessStatus last. It lives beside the swis.vo types it takes, while
 * BackgroundProcessStatusHolder keeps it as a plain Object.
 */
public abstract class BackgroundProcessPostprocessor {

	public abstract void postprocessProcessStatus(BackgroundProcessStatus status, ProcessStatusVO vo);

	public abstract void postprocessStepStatus(BackgroundProcessStep step, ProcessStepStatusVO vo,
			BackgroundProcessStatus status, ProcessStatusVO processStatusVO);

	/**
	 * Returns the full stack trace as text, or null when given null.
	 */
	protected String exceptionToString(Throwable ex) {
		// Delegates to PerfDataUtils, so all subclasses format exceptions the same way.
		return PerfDataUtils.exceptionToString(ex);
	}
}
