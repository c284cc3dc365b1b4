/*
 * Builds the client view of a background process run from a BackgroundProcessStatus, converting
 * each step into a ProcessStepStatusVO in the order the status lists them. An optional
 * postprocessor is called once per step and then once for the whole process. It receives this
 * object while it is still being built, so it can fill fields the constructor leaves unset, such
 * as message, exception and params.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.process.BackgroundProcessPostprocessor;
import com.telletix.oncall.logic.process.BackgroundProcessState;
import com.telletix.oncall.logic.process.BackgroundProcessStatus;
import com.telletix.oncall.logic.process.BackgroundProcessStep;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ProcessStatus")
public class ProcessStatusVO {

	@XStreamAlias("ProcessId") @JsonProperty("ProcessId") public String processId;
	@XStreamAlias("State") @JsonProperty("State") public BackgroundProcessState state;
	@XStreamAlias("Finished") @JsonProperty("Finished") public boolean finished;
	@XStreamAlias("Result") @JsonProperty("Result") public Object result;
	@XStreamAlias("Steps") @JsonProperty("Steps") public List<ProcessStepStatusVO> steps;
	@XStreamAlias("Exception") @JsonProperty("Exception") public String exception; 
    @XStreamAlias("Message") @JsonProperty("Message") public String message;
	@XStreamAlias("Details") @JsonProperty("Details") public String details;
	@XStreamAlias("Params") @JsonProperty("Params") public Map<String, Object> params; 

    public ProcessStatusVO() {}

	public ProcessStatusVO(BackgroundProcessStatus processStatus, BackgroundProcessPostprocessor postprocessor){
        if (processStatus == null) {
            throw new IllegalArgumentException("processStatus cannot be null");
        }

		processId = processStatus.getProcessId();
		state = processStatus.getState();
		finished = processStatus.isFinished();
		// The result object is passed through as is and serialized with whatever runtime type it
		// has.
		result = processStatus.getResult();
		
		steps = new ArrayList<ProcessStepStatusVO>(processStatus.getSteps().size());
		for (BackgroundProcessStep step : processStatus.getSteps()) {
			ProcessStepStatusVO stepStatus = new ProcessStepStatusVO(step);
			if (postprocessor != null) {
				// Runs before the step is added, so at this point steps holds only the earlier
				// steps.
				postprocessor.postprocessStepStatus(step, stepStatus, processStatus, this);
			}
			steps.add(stepStatus);
		}

		if (postprocessor != null) {
			// Runs last, after every step is in place.
			postprocessor.postprocessProcessStatus(processStatus, this);
		}
	}
}
