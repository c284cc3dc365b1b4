/*
 * Carries the status of one background process step to clients. The constructor copies only id,
 * state and details from the BackgroundProcessStep. Name, message, exception and params stay null
 * unless other code sets them, such as the postprocessor that ProcessStatusVO hands each instance
 * to.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.process.BackgroundProcessStep;
import com.telletix.oncall.logic.process.BackgroundProcessStepState;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ProcessStepStatus")
public class ProcessStepStatusVO {

	@XStreamAlias("Id") @JsonProperty("Id") public String id;
	@XStreamAlias("State") @JsonProperty("State") public BackgroundProcessStepState state;
	@XStreamAlias("Details") @JsonProperty("Details") public String details;
	@XStreamAlias("Exception") @JsonProperty("Exception") public String exception;
    @XStreamAlias("Name") @JsonProperty("Name") public String name;
    @XStreamAlias("Message") @JsonProperty("Message") public String message;
	@XStreamAlias("Params") @JsonProperty("Params") public Map<String, Object> params; 

    public ProcessStepStatusVO() {}

	public ProcessStepStatusVO(BackgroundProcessStep step){
        // A null step is rejected so the copies below cannot dereference null.
        if (step == null) {
            throw new IllegalArgumentException("step cannot be null");
        }

		id = step.getId();
		state = step.getState();
		details = step.getDetails();
	}
	
}
