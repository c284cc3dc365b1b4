/*
 * Returned by startEmailTest: the verification id to poll with and the localized step names.
 */
package com.telletix.oncall.swis.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("EmailStartTest")
public class EmailStartTestVO {
	public long Id;
	public String[] StepNames;
}
