package com.telletix.oncall.logic;

import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.RuleType;
import com.telletix.oncall.db.entity.xml.CaptureRule;
import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.db.entity.xml.RulesImportExport;
import com.telletix.oncall.logic.entities.RouteToGroupRules;
import com.telletix.oncall.logic.entities.RuleTestResult;

import java.util.List;

/**
 * interface of the alert routing rules management
 */
public interface RuleLogic {

	/**
	 * get list of user's routing rules for matching
	 * @param userId the id of the current user
	 * @return the matching rules of the current user
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public List<RuleData> getMatchingRules(long userId) throws LogicException;

	/**
	 * updates list of user's routing rules for matching
	 * @param userId the id of the user whose matching rules should be set
	 * @param matchingRules the new set of matching rules to store
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void setMatchingRules(long userId, List<RuleData> matchingRules) throws LogicException;

	/**
	 * get the capturing rule of the given type
	 * @param userId the id of the current user
	 * @param type the type of the capturing rule to get
	 * @return the capturing rule
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public CaptureRule getCaptureRule(long userId, RuleType type) throws LogicException;

	/**
	 * sets the capturing rule of the given type
	 * @param userId the id of the user whose capturing rule should be set
	 * @param type the type of the capturing rule to set
	 * @param captureRule the capturing rule
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void setCaptureRule(long userId, RuleType type, CaptureRule captureRule) throws LogicException;

	/**
	 * get the config for the leftover rules
	 * @param userId the id of the user for which the config should be obtained
	 * @return the config
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public RouteToGroupRules getRouteToGroupRules(long userId) throws LogicException;

	/**
	 * sets the config for the leftover rules
	 * @param userId the id of the user for which the config should be set
	 * @param rules the config to store
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void setRouteToGroupRules(long userId, RouteToGroupRules rules) throws LogicException;

	/**
	 * test the matching rules (usually being worked on in the UI) for the passed message
	 * @param ruleTestResult output param where the result of the testing is added
	 * @param userId the id of the current user
	 * @param parsedMessage the message which will be tested
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void testMatchingRules(List<RuleTestResult> ruleTestResult, long userId, ParsedMessageResult parsedMessage) throws LogicException;

	/**
	 * test the capturing rules (usually being worked on in the UI) for the passed message
	 * @param ruleTestResult output param where the result of the testing is added
	 * @param userId the id of the current user
	 * @param parsedMessage the message which will be tested
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void testCaptureRules(List<RuleTestResult> ruleTestResult, long userId, ParsedMessageResult parsedMessage) throws LogicException;

	/**
	 * test the routing rules (usually being worked on in the UI) for the passed message
	 * @param ruleTestResult output param where the result of the testing is added
	 * @param userId the id of the current user
	 * @param parsedMessage the message which will be tested
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void testRoutingRules(List<RuleTestResult> ruleTestResult, long userId, ParsedMessageResult parsedMessage) throws LogicException;

	/**
	 * get all rules of the current user in one aggregated object
	 * @param userId the id of the current user
	 * @param tzId the time zone id for the current user
	 * @return the aggregated object containing all the rules of the user
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public RulesImportExport exportRules(long userId, String tzId) throws LogicException;

	/**
	 * import the specified rules into given user account
	 * @param userId the id of the target user (current user)
	 * @param rules the rules to import (including escalation policies, their steps and groups)
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void importRules(long userId, RulesImportExport rules) throws LogicException;
}
