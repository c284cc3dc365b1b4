/*
 * Represents a message matching rule tree for XML and JSON. A node with a connector is an AND or
 * OR container whose children are further nodes, and a node without one is a leaf test on part of
 * a message. The RuleData constructor walks the entity tree recursively into this form, and
 * toMatchingRule rebuilds an entity tree the same way, so a round trip keeps nesting and child
 * order. For example, an OrRuleContainer holding two MatchingRules becomes a node with connector
 * OR and two leaf children, and converts back to an OrRuleContainer with two MatchingRules.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.xml.AndRuleContainer;
import com.telletix.oncall.db.entity.xml.MatchingRule;
import com.telletix.oncall.db.entity.xml.OrRuleContainer;
import com.telletix.oncall.db.entity.xml.RuleContainerBase;
import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.db.entity.xml.RuleMatchType;
import com.telletix.oncall.db.entity.xml.RuleMessagePart;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("MatchingRule")
public class MatchingRuleVO {

	/**
	 * Null marks a leaf; only leaf nodes use the fields after children.
	 */
	@XStreamAlias("Connector") @JsonProperty("Connector") public RuleVOContainerType connector; 
	@XStreamAlias("Children") @JsonProperty("Children") public List<MatchingRuleVO> children;
	@XStreamAlias("MessagePart") @JsonProperty("MessagePart") public RuleMessagePart messagePart;
	@XStreamAlias("MatchType") @JsonProperty("MatchType") public RuleMatchType matchType;
	@XStreamAlias("Expression") @JsonProperty("Expression") public String expression;
	@XStreamAlias("PropertyName") @JsonProperty("PropertyName") public String propertyName;
	@XStreamAlias("IgnoreCase") @JsonProperty("IgnoreCase") public Boolean ignoreCase;
	@XStreamAlias("IgnoreWhitespace") @JsonProperty("IgnoreWhitespace") public Boolean ignoreWhitespace;

    public MatchingRuleVO() {}

    public MatchingRuleVO(RuleData ruleObj) {
        if (ruleObj == null) {
            throw new IllegalArgumentException("rule cannot be null");
        }

        // Containers are checked before leaves; any other RuleData subclass is rejected below
        // rather than silently dropped.
        if (ruleObj instanceof RuleContainerBase) {
            if (ruleObj instanceof AndRuleContainer) {
                connector = RuleVOContainerType.AND;
            }
            else if (ruleObj instanceof OrRuleContainer) {
                connector = RuleVOContainerType.OR;
            }
            else {
                throw new IllegalArgumentException("Invalid matching rule container class: " + ruleObj.getClass().getName());
            }

            RuleContainerBase ruleCont = (RuleContainerBase)ruleObj;

            // Each child is converted recursively, so a null child inside a container makes the
            // nested call throw IllegalArgumentException.
            children = new ArrayList<MatchingRuleVO>(ruleCont.getChildren().size());
            for (com.telletix.oncall.db.entity.xml.RuleData childObj : ruleCont.getChildren()) {
                children.add(new MatchingRuleVO(childObj));
            }
        }
        else if (ruleObj instanceof MatchingRule) {
            MatchingRule rule = (MatchingRule)ruleObj;

            messagePart = rule.getMessagePart();
            matchType = rule.getMatchType();
            expression = rule.getExpression();
            propertyName = rule.getPropertyName();
            ignoreCase = rule.isIgnoreCase();
            ignoreWhitespace = rule.isIgnoreWhitespace();
        }
        else {
            throw new IllegalArgumentException("Invalid matching rule class: "+ruleObj.getClass().getName());
        }
    }

    public RuleData toMatchingRule() {
        // The connector alone decides the node kind, so leaf fields set on a container node are
        // ignored.
        if (connector != null) {
            RuleContainerBase ruleCont;
            if (connector == RuleVOContainerType.AND) {
                ruleCont = new AndRuleContainer();
            }
            else if (connector == RuleVOContainerType.OR) {
                ruleCont = new OrRuleContainer();
            }
            else {
                throw new IllegalArgumentException("Invalid container type: "+connector);
            }

            // Missing children produce an empty container rather than an error.
            if (children != null) {
                for (MatchingRuleVO child : children) {
                    ruleCont.getChildren().add(child.toMatchingRule());
                }
            }

            return ruleCont;
        }
        else {
            MatchingRule rule = new MatchingRule();
            rule.setMessagePart(messagePart);
            rule.setMatchType(matchType);
            rule.setExpression(expression);
            rule.setPropertyName(propertyName);
            // Absent flags are treated as false.
            rule.setIgnoreCase(ignoreCase==null ? false : ignoreCase);
            rule.setIgnoreWhitespace(ignoreWhitespace==null ? false : ignoreWhitespace);
            return rule;
        }
    }
}
