/*
 * Pairs a group id with the rule data that selects it, filled either through the setters or from
 * an AlertSourceToRule link.
 */
package com.telletix.oncall.logic.entities;

import com.telletix.oncall.db.entity.AlertSourceToRule;
import com.telletix.oncall.db.entity.Rule;
import com.telletix.oncall.db.entity.xml.RuleData;

public class RouteToGroupRule
{
	private long groupId;
	private RuleData matchingRule;
	
	public RouteToGroupRule()
	{		
	}
	
	/**
	 * The group id comes from the link itself and the rule data from the link's Rule, which must
	 * not be null.
	 */
	public RouteToGroupRule(AlertSourceToRule asToGroup)
	{
		Rule rule = asToGroup.getRule();
		groupId = asToGroup.getGroupId();
		matchingRule = rule.getData();
	}
	
	public long getGroupId() 
	{
		return groupId;
	}
	
	public void setGroupId(long groupId) 
	{
		this.groupId = groupId;
	}


	public RuleData getMatchingRule()
	{
		return matchingRule;
	}


	public void setMatchingRule(RuleData matchingRule) 
	{
		this.matchingRule = matchingRule;
	}
}
