/*
 * Connector kinds for MatchingRuleVO containers; a null connector there marks a leaf rule.
 */
package com.telletix.oncall.swis.vo;

public enum RuleVOContainerType {
	AND, OR
}
