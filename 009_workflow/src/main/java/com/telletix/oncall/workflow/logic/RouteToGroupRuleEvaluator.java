package com.telletix.oncall.workflow.logic;

import com.telletix.oncall.common.data.ParsedMessageResult;

public interface RouteToGroupRuleEvaluator {

	/**
	 * Finds group for incoming message
	 * @param alertSourceId 
	 * @param msg
	 * @return groupId
	 */
	public long determineGroup(long alertSourceId, ParsedMessageResult msg);
		
}
