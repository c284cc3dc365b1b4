/*
 * Maps both ways between a CaptureRuleStartEndMatch and its serialized form, and serves as both
 * the start and the stop match of a capture rule. The entity constructor rejects null and copies
 * six fields. toCaptureRuleStartEndMatch builds a new object from the same six fields, so a round
 * trip carries every field across.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.xml.CaptureRuleStartEndMatch;
import com.telletix.oncall.db.entity.xml.CaptureStartEndMode;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("CaptureRuleStartEndMatch")
public class CaptureRuleStartEndMatchVO {
	@XStreamAlias("Mode")
	@JsonProperty("Mode")
	public CaptureStartEndMode mode;
	
	@XStreamAlias("Expression")
	@JsonProperty("Expression")
	public String expression;
	
	@XStreamAlias("IncludeText")
	@JsonProperty("IncludeText")
	public boolean includeText;
	
	@XStreamAlias("StartAtLine")
	@JsonProperty("StartAtLine")
	public Integer startAtLine;
	
	@XStreamAlias("IgnoreCase")
	@JsonProperty("IgnoreCase")
	public boolean ignoreCase;
	
	@XStreamAlias("IgnoreWhitespace")
	@JsonProperty("IgnoreWhitespace")
	public boolean ignoreWhitespace;

	public CaptureRuleStartEndMatchVO() {
	}

	public CaptureRuleStartEndMatchVO(CaptureRuleStartEndMatch startStopMatch) {
		// Null is rejected here. CaptureRuleVO checks for null before calling, so a rule with no
		// match never reaches this constructor.
		if (startStopMatch == null) {
			throw new IllegalArgumentException("startStopMatch cannot be null");
		}
		
		this.mode = startStopMatch.getMode();
		this.expression = startStopMatch.getExpression();
		this.includeText = startStopMatch.isIncludeText();
		this.startAtLine = startStopMatch.getStartAtLine();
		this.ignoreCase = startStopMatch.isIgnoreCase();
		this.ignoreWhitespace = startStopMatch.isIgnoreWhitespace();
	}

	public CaptureRuleStartEndMatch toCaptureRuleStartEndMatch() {
		CaptureRuleStartEndMatch startStopMatch = new CaptureRuleStartEndMatch();
		startStopMatch.setMode(this.mode);
		startStopMatch.setExpression(this.expression);
		startStopMatch.setIncludeText(this.includeText);
		startStopMatch.setStartAtLine(this.startAtLine);
		startStopMatch.setIgnoreCase(this.ignoreCase);
		startStopMatch.setIgnoreWhitespace(this.ignoreWhitespace);
		return startStopMatch;
	}
}
