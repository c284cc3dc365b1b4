/*
 * Converts between rule value objects and the entities that RuleLogic stores for one alert source.
 * It covers matching rules, three kinds of capture rule told apart by RuleType, and route-to-group
 * rules. Getters return null when the logic layer returns nothing. Setters reject a null payload
 * with IllegalArgumentException before anything is written, and they always report true once
 * RuleLogic returns. testRules builds a ParsedMessageResult from a test request, runs the rule
 * stages in order so that each one appends to a shared result list, and then converts that list to
 * an array.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.RuleType;
import com.telletix.oncall.db.entity.xml.CaptureRule;
import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.RuleLogic;
import com.telletix.oncall.logic.entities.RouteToGroupRules;
import com.telletix.oncall.logic.entities.RuleTestResult;
import com.telletix.oncall.swis.vo.CaptureRuleVO;
import com.telletix.oncall.swis.vo.MatchingRuleVO;
import com.telletix.oncall.swis.vo.RouteToGroupRulesVO;
import com.telletix.oncall.swis.vo.RuleTestVO;
import com.telletix.oncall.swis.vo.RuleTestVO.RuleStepResultVO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class RuleService {
    @Autowired
    private RuleLogic ruleLogic;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public List<MatchingRuleVO> getAlertSourceMatchRules(long alertSourceId) throws LogicException {
        // A null list from RuleLogic becomes a null result rather than an empty one, while an
        // empty list gives an empty result, so callers see the two cases differently.
        List<RuleData> rules = ruleLogic.getMatchingRules(alertSourceId);
        if (rules != null) {
            List<MatchingRuleVO> matchingRules = new ArrayList<>(rules.size());
            for (RuleData matchingRule : rules) {
                matchingRules.add(new MatchingRuleVO(matchingRule));
            }
            return matchingRules;
        }

        return null;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean setAlertSourceMatchRules(long alertSourceId, MatchingRuleVO[] rules) throws LogicException {
        if (rules == null) {
            throw new IllegalArgumentException("rules is null");
        }
        // Every value object is converted before setMatchingRules is called, so if any conversion
        // throws, this method writes nothing.
        List<RuleData> matchingRules = new ArrayList<>(rules.length);
        for (MatchingRuleVO rule : rules) {
            matchingRules.add(rule.toMatchingRule());
        }

        ruleLogic.setMatchingRules(alertSourceId, matchingRules);

        return true;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public CaptureRuleVO getAlertSourceCaptureMessageRules(long alertSourceId) throws LogicException {
        // The three capture getter and setter pairs differ only in the RuleType they pass, and
        // that type selects which stored capture rule is read or replaced.
        CaptureRule captureRule = ruleLogic.getCaptureRule(alertSourceId, RuleType.CaptureMessage);
        if (captureRule != null) {
            return new CaptureRuleVO(captureRule);
        }

        return null;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean setAlertSourceCaptureMessageRules(long alertSourceId, CaptureRuleVO rule) throws LogicException {
        if (rule == null) {
            throw new IllegalArgumentException("rule is null");
        }

        ruleLogic.setCaptureRule(alertSourceId, RuleType.CaptureMessage, rule.toCaptureRule());

        return true;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public CaptureRuleVO getAlertSourceCaptureObjectRules(long alertSourceId) throws LogicException {
        CaptureRule captureRule = ruleLogic.getCaptureRule(alertSourceId, RuleType.CaptureObject);
        if (captureRule != null) {
            return new CaptureRuleVO(captureRule);
        }

        return null;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean setAlertSourceCaptureObjectRules(long alertSourceId, CaptureRuleVO rule) throws LogicException {
        if (rule == null) {
            throw new IllegalArgumentException("rule is null");
        }

        ruleLogic.setCaptureRule(alertSourceId, RuleType.CaptureObject, rule.toCaptureRule());

        return true;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public CaptureRuleVO getAlertSourceCaptureSeverityRules(long alertSourceId) throws LogicException {
        CaptureRule captureRule = ruleLogic.getCaptureRule(alertSourceId, RuleType.CaptureSeverity);
        if (captureRule != null) {
            return new CaptureRuleVO(captureRule);
        }

        return null;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean setAlertSourceCaptureSeverityRules(long alertSourceId, CaptureRuleVO rule) throws LogicException {
        if (rule == null) {
            throw new IllegalArgumentException("rule is null");
        }

        ruleLogic.setCaptureRule(alertSourceId, RuleType.CaptureSeverity, rule.toCaptureRule());

        return true;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public RouteToGroupRulesVO getAlertSourceRouteToGroupRules(long alertSourceId) throws LogicException {
        RouteToGroupRules res = ruleLogic.getRouteToGroupRules(alertSourceId);
        if (res != null) {
            return new RouteToGroupRulesVO(res);
        }

        return null;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public boolean setAlertSourceRouteToGroupRules(long alertSourceId, RouteToGroupRulesVO rules) throws LogicException {
        if (rules == null) {
            throw new IllegalArgumentException("rules is null");
        }
        // Both the wrapper and its rules array must be non-null; if either is null the method
        // throws before RuleLogic is reached.
        if (rules.rules == null) {
            throw new IllegalArgumentException("rules.rules is null");
        }

        ruleLogic.setRouteToGroupRules(alertSourceId, rules.toRouteToGroupRulesResult());

        return true;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public RuleStepResultVO[] testRules(long alertSourceID, RuleTestVO vo) throws LogicException {

        ParsedMessageResult pmr = new ParsedMessageResult();

        // Each test call appends its step results to this shared list, so the result order follows
        // the call order: matching and capture (email path only), then routing.
        List<RuleTestResult> list = new ArrayList<RuleTestResult>();
        // A missing or empty Properties array selects the email path, where To, From, Subject and
        // Body become parts of an EMAIL inbound message and the matching and capture rules run
        // against it. Any property present selects the ORION path instead: severity, object,
        // message and properties are set directly on the result, and the matching and capture
        // tests are skipped entirely.
        if (vo.Properties == null || vo.Properties.length == 0) {
            // test matching & capture rules



            InboundMessage inbMsg = new InboundMessage(InboundMessage.InboundMessageType.EMAIL);

            inbMsg.addPart(InboundMessage.MessagePart.TO, vo.To);
            inbMsg.addPart(InboundMessage.MessagePart.FROM, vo.From);
            inbMsg.addPart(InboundMessage.MessagePart.SUBJECT, vo.Subject);
            inbMsg.addPart(InboundMessage.MessagePart.BODY, vo.Body);

            // The message is attached to pmr before testing, because pmr is the only message input
            // the test calls receive besides the id and the list.
            pmr.setInboundMessage(inbMsg);

            // matching
            ruleLogic.testMatchingRules(list, alertSourceID, pmr);

            // capture
            ruleLogic.testCaptureRules(list, alertSourceID, pmr);
        } else {
            // On this path the inbound message gets no parts; only its ORION type is set.
            InboundMessage inbMsg = new InboundMessage(InboundMessage.InboundMessageType.ORION);
            pmr.setAlertSeverity(vo.Severity);
            pmr.setObject(vo.Object);
            pmr.setMessage(vo.Message);
            pmr.setInboundMessage(inbMsg);

            for (RuleTestVO.PropertyVO p : vo.Properties) {
                pmr.setProperty(p.Name, p.Value);
            }
        }
        // routing
        ruleLogic.testRoutingRules(list, alertSourceID, pmr);

        // conversion
        RuleStepResultVO[] vos = new RuleStepResultVO[list.size()];
        // Results are copied in list order, so the array index matches the order in which the
        // stages added their steps; an empty list gives an empty array.
        int i = 0;
        for (RuleTestResult r : list) {
            vos[i++] = RuleStepResultVO.fromRuleTestResult(r);
        }
        // return
        return vos;
    }
}
