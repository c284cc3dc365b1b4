/*
 * Holds one escalation step for XML and JSON and converts it to an EscalationStep entity;
 * EscalationPolicyVO.toEscalationPolicy calls this once for each non-null step.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.EscalationStep;
import com.telletix.oncall.db.entity.EscalationStepAction;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.User;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("EscalationStep")
public class EscalationStepVO {

	@XStreamAlias("Id") @JsonProperty("Id") public long id;
	@XStreamAlias("Action") @JsonProperty("Action") public EscalationStepAction action;
	@XStreamAlias("Order") @JsonProperty("Order") public int order;
	@XStreamAlias("Timeout") @JsonProperty("Timeout") public int timeout;
	@XStreamAlias("UserId") @JsonProperty("UserId") public Long userId;
	@XStreamAlias("GroupScheduleId") @JsonProperty("GroupScheduleId") public Long groupScheduleId;

	/**
	 * The user and group schedule are built from their ids alone. Either may be absent, and when
	 * both ids are null the step gets neither reference.
	 */
	public EscalationStep toEscalationStep() {
		EscalationStep es = new EscalationStep();
		es.setId(id);
		es.setAction(action);
		es.setOrder(order);
		es.setTimeout(timeout);
		
		if (userId != null) {
			es.setUser(new User(userId));
		}
		if (groupScheduleId != null) {
			es.setGroupSchedule(new GroupSchedule(groupScheduleId));
		}
		
		return es;
	}
}
