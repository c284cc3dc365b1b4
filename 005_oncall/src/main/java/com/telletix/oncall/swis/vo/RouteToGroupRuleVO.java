/*
 * Pairs a target group id with the matching rule that routes messages to it, converting to and
 * from the RouteToGroupRule entity.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.entities.RouteToGroupRule;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RouteToGroupRule")
public class RouteToGroupRuleVO {

    @XStreamAlias("GroupId") @JsonProperty("GroupId")  public long groupId;
    @XStreamAlias("MatchingRule") @JsonProperty("MatchingRule") public MatchingRuleVO matchingRule;

    public RouteToGroupRuleVO() {}

    public RouteToGroupRuleVO(RouteToGroupRule rule) {
        if (rule == null) {
            throw new IllegalArgumentException("rule cannot be null");
        }
        // Requiring a rule here guarantees every VO built from an entity carries a matchingRule.
        if (rule.getMatchingRule() == null) {
            throw new IllegalArgumentException("rule.matchingRule cannot be null");
        }

        groupId = rule.getGroupId();
        matchingRule = new MatchingRuleVO(rule.getMatchingRule());
    }

    public RouteToGroupRule toRouteToGroupRule() {
        RouteToGroupRule res = new RouteToGroupRule();
        res.setGroupId(groupId);
        // Client input may omit the rule, in which case setMatchingRule is never called.
        if (matchingRule != null) {
            res.setMatchingRule(matchingRule.toMatchingRule());
        }
        return res;
    }
}
