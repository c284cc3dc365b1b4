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
	 * get list of the alert source's rules for matching
	 * @param alertSourceId the id of the alert source
	 * @return the matching rules of the alert source
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public List<RuleData> getMatchingRules(long alertSourceId) throws LogicException;

	/**
	 * updates list of the alert source's rules for matching
	 * @param alertSourceId the id of the alert source whose matching rules should be set
	 * @param matchingRules the new set of matching rules to store
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void setMatchingRules(long alertSourceId, List<RuleData> matchingRules) throws LogicException;

	/**
	 * get the capturing rule of the given type
	 * @param alertSourceId the id of the alert source
	 * @param type the type of the capturing rule to get
	 * @return the capturing rule
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public CaptureRule getCaptureRule(long alertSourceId, RuleType type) throws LogicException;

	/**
	 * sets the capturing rule of the given type
	 * @param alertSourceId the id of the alert source whose capturing rule should be set
	 * @param type the type of the capturing rule to set
	 * @param captureRule the capturing rule
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void setCaptureRule(long alertSourceId, RuleType type, CaptureRule captureRule) throws LogicException;

	/**
	 * get the config for the leftover rules
	 * @param alertSourceId the id of the alert source for which the config should be obtained
	 * @return the config
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public RouteToGroupRules getRouteToGroupRules(long alertSourceId) throws LogicException;

	/**
	 * sets the config for the leftover rules
	 * @param alertSourceId the id of the alert source for which the config should be set
	 * @param rules the config to store
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void setRouteToGroupRules(long alertSourceId, RouteToGroupRules rules) throws LogicException;

	/**
	 * test the matching rules (usually being worked on in the UI) for the passed message
	 * @param ruleTestResult output param where the result of the testing is added
	 * @param alertSourceId the id of the alert source
	 * @param parsedMessage the message which will be tested
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void testMatchingRules(List<RuleTestResult> ruleTestResult, long alertSourceId, ParsedMessageResult parsedMessage) throws LogicException;

	/**
	 * test the capturing rules (usually being worked on in the UI) for the passed message
	 * @param ruleTestResult output param where the result of the testing is added
	 * @param alertSourceId the id of the alert source
	 * @param parsedMessage the message which will be tested
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void testCaptureRules(List<RuleTestResult> ruleTestResult, long alertSourceId, ParsedMessageResult parsedMessage) throws LogicException;

	/**
	 * test the routing rules (usually being worked on in the UI) for the passed message
	 * @param ruleTestResult output param where the result of the testing is added
	 * @param alertSourceId the id of the alert source
	 * @param parsedMessage the message which will be tested
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void testRoutingRules(List<RuleTestResult> ruleTestResult, long alertSourceId, ParsedMessageResult parsedMessage) throws LogicException;

	/**
	 * get all rules of the alert source in one aggregated object
	 * @param alertSourceId the id of the alert source
	 * @param friendlyName the name the export carries
	 * @return the aggregated object containing all the rules of the alert source
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public RulesImportExport exportRules(long alertSourceId, String friendlyName) throws LogicException;

	/**
	 * import the specified rules into the given alert source
	 * @param alertSourceId the id of the target alert source
	 * @param rules the rules to import (including escalation policies, their steps and groups)
	 * @throws LogicException thrown in the case of logic execution exception
	 */
	public void importRules(long alertSourceId, RulesImportExport rules) throws LogicException;
}
