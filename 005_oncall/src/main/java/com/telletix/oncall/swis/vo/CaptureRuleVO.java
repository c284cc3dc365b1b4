/*
 * Maps both ways between a CaptureRule and its serialized form, handing its optional start and
 * stop matches to CaptureRuleStartEndMatchVO. The scalar settings copy straight across. Each match
 * is converted only when present, in both directions, so a rule lacking either match keeps it
 * null.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.xml.CaptureRule;
import com.telletix.oncall.db.entity.xml.CaptureRuleStartEndMatch;
import com.telletix.oncall.db.entity.xml.CaptureRuleStopMode;
import com.telletix.oncall.db.entity.xml.RuleMessagePart;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("CaptureRule")
public class CaptureRuleVO {
	@XStreamAlias("MessagePart")
	@JsonProperty("MessagePart")
	public RuleMessagePart messagePart;
	
	@XStreamAlias("UseAllText")
	@JsonProperty("UseAllText")
	public boolean useAllText;
	
	@XStreamAlias("StartMatch")
	@JsonProperty("StartMatch")
	public CaptureRuleStartEndMatchVO startMatch;
	
	@XStreamAlias("StopMode")
	@JsonProperty("StopMode")
	public CaptureRuleStopMode stopMode;
	
	@XStreamAlias("StopMatch")
	@JsonProperty("StopMatch")
	public CaptureRuleStartEndMatchVO stopMatch;

	public CaptureRuleVO() {
	}

	public CaptureRuleVO(CaptureRule rule) {
		if (rule == null) {
			throw new IllegalArgumentException("rule cannot be null");
		}
		
		this.messagePart = rule.getMessagePart();
		this.useAllText = rule.isUseAllText();
		this.stopMode = rule.getStopMode();
		
		// Without this check, a rule that lacks a start match would hit the null rejection in the
		// nested constructor.
		CaptureRuleStartEndMatch startMatchXml = rule.getStartMatch();
		if (startMatchXml != null) {
			this.startMatch = new CaptureRuleStartEndMatchVO(startMatchXml);
		}
		
		CaptureRuleStartEndMatch stopMatchXml = rule.getStopMatch();
		if (stopMatchXml != null) {
			this.stopMatch = new CaptureRuleStartEndMatchVO(stopMatchXml);
		}
	}

	public CaptureRule toCaptureRule() {
		CaptureRule rule = new CaptureRule();
		rule.setMessagePart(this.messagePart);
		rule.setUseAllText(this.useAllText);
		rule.setStopMode(this.stopMode);
		
		// A null start or stop match leaves its setter uncalled, so the new rule keeps whatever
		// value CaptureRule's constructor gives that field.
		if (this.startMatch != null) {
			rule.setStartMatch(this.startMatch.toCaptureRuleStartEndMatch());
		}
		
		if (this.stopMatch != null) {
			rule.setStopMatch(this.stopMatch.toCaptureRuleStartEndMatch());
		}
		
		return rule;
	}
}
