/*
 * Holds a list of routing rules and a default group id as plain fields; setRules stores the
 * caller's list reference, not a copy.
 */
package com.telletix.oncall.logic.entities;

import java.util.List;

public class RouteToGroupRules
{
	private List<RouteToGroupRule> rules;
	private long defaultGroupId;
	
	public List<RouteToGroupRule> getRules()
	{
		return rules;
	}
	
	public void setRules(List<RouteToGroupRule> rules)
	{
		this.rules = rules;
	}

	public long getDefaultGroupId()
	{
		return defaultGroupId;
	}

	public void setDefaultGroupId(long defaultGroupId)
	{
		this.defaultGroupId = defaultGroupId;
	}	
}
