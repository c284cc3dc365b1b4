/*
 * Holds message fields and name/value properties for a rule test, with a nested type that copies
 * one RuleTestResult for output; the public field names are the serialized names.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.entities.RuleTestResult;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("RuleTest")
public class RuleTestVO {

	public String From;
	public String To;
	public String Subject;
	public String Body;
	public String Object;
	public String Message;
	public String Severity;
	
	public PropertyVO[] Properties;
	
	@XStreamAlias("RuleStepResult")
	public static class RuleStepResultVO {
		public String Result;
		public String Message;
		public String Detail;
		
		/**
		 * Copies the three strings from r, which must not be null.
		 */
		public static RuleStepResultVO fromRuleTestResult(RuleTestResult r) {
			RuleStepResultVO vo = new RuleStepResultVO();
			vo.Result = r.getResult();
			vo.Message = r.getMessage();
			vo.Detail = r.getDetail();
			return vo;
		}
	}
	
	@XStreamAlias("Property")
	public static class PropertyVO {
		public String Name;
		public String Value;
	}
}
