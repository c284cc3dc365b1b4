/*
 * Carries a default group id and an ordered list of routing rules, converting the whole set to and
 * from RouteToGroupRules by delegating each rule to RouteToGroupRuleVO. Rule order is kept in both
 * directions.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.entities.RouteToGroupRule;
import com.telletix.oncall.logic.entities.RouteToGroupRules;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RouteToGroupRules")
public class RouteToGroupRulesVO {

    @XStreamAlias("DefaultGroupId") @JsonProperty("DefaultGroupId") public long defaultGroupId;
    @XStreamAlias("Rules") @JsonProperty("Rules") public List<RouteToGroupRuleVO> rules;

    public RouteToGroupRulesVO() {}

    public RouteToGroupRulesVO(RouteToGroupRules routeToGroupRules) {
        if (routeToGroupRules == null) {
            throw new IllegalArgumentException("routeToGroupRules cannot be null");
        }
        // Each rule is also checked by RouteToGroupRuleVO, so a single rule without a matching
        // rule fails the whole conversion.
        if (routeToGroupRules.getRules() == null) {
            throw new IllegalArgumentException("routeToGroupRules.rules cannot be null");
        }

        defaultGroupId = routeToGroupRules.getDefaultGroupId();

        rules = new ArrayList<RouteToGroupRuleVO>(routeToGroupRules.getRules().size());
        for (RouteToGroupRule rule : routeToGroupRules.getRules()) {
            rules.add(new RouteToGroupRuleVO(rule));
        }
    }

    /**
     * Expects rules to be set; each element is converted in list order into a fresh list on the
     * result.
     */
    public RouteToGroupRules toRouteToGroupRulesResult() {
        RouteToGroupRules res = new RouteToGroupRules();
        res.setDefaultGroupId(defaultGroupId);
        res.setRules(new ArrayList<RouteToGroupRule>(rules.size()));
        for (RouteToGroupRuleVO rule : rules) {
            res.getRules().add(rule.toRouteToGroupRule());
        }
        return res;
    }
}
