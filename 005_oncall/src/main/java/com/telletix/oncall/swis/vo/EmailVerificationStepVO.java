/*
 * One recorded email verification step: its localized name and whether it passed.
 */
package com.telletix.oncall.swis.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("EmailVerificationStep")
public class EmailVerificationStepVO {
	public String StepName;
	public boolean StepPassed;
}
