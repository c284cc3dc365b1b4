/*
 * Carries an escalation policy and its ordered steps for XML and JSON, and turns it into an
 * EscalationPolicy entity for the persistence layer. Referenced users become User objects built
 * from their ids alone. Each step is converted by EscalationStepVO.toEscalationStep, so the whole
 * policy tree is built in one call.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.User;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("EscalationPolicy")
public class EscalationPolicyVO {

	@XStreamAlias("Id") @JsonProperty("Id") public long id;
	@XStreamAlias("Name") @JsonProperty("Name") public String name;
	@XStreamAlias("Steps") @JsonProperty("Steps") public List<EscalationStepVO> steps;
	@XStreamAlias("FinishMode") @JsonProperty("FinishMode") private EscalationPolicyFinishMode finishMode;
	@XStreamAlias("RepeatCount") @JsonProperty("RepeatCount") private int repeatCount;
	@XStreamAlias("AssignToUserId") @JsonProperty("AssignToUserId") private Long assignToUserId;
	@XStreamAlias("NotifyUserId") @JsonProperty("NotifyUserId") private Long notifyUserId;

	/**
	 * A null user id leaves that user reference on the entity unset rather than creating a User
	 * without an id.
	 */
	public EscalationPolicy toEscalationPolicy() {
		EscalationPolicy ep = new EscalationPolicy();
		ep.setId(id);
		ep.setName(name);
		ep.setFinishMode(finishMode);
		ep.setRepeatCount(repeatCount);
		
		if (assignToUserId != null) {
			ep.setAssignToUser(new User(assignToUserId));
		}
		if (notifyUserId != null) {
			ep.setNotifyUser(new User(notifyUserId));
		}
		if (steps != null) {
			List<EscalationStep> stepList =  new ArrayList<EscalationStep>(steps.size());
			for (EscalationStepVO step : steps) {
				if (step == null) {
					// A null entry stays null so that later steps keep their list positions.
					stepList.add(null);
				}
				else {
					stepList.add(step.toEscalationStep());
				}
			}
			ep.setSteps(stepList);
		}
		
		return ep;
	}
}
