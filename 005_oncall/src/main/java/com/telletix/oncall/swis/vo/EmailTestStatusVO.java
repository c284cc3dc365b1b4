/*
 * Poll result for an email test: a completion flag, an optional error title and detail, and the
 * recorded steps.
 */
package com.telletix.oncall.swis.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("EmailTestStatus")
public class EmailTestStatusVO {
	public boolean TestCompleted = false;
	public String ErrorTitle = null;
	public String ErrorDetails = null;
	public EmailVerificationStepVO[] EmailVerificationSteps;
}
