package com.telletix.oncall.db.entity;

/**
 *  Types of rules used in {@link AlertSourceRule}s.
 *  All types except {@link AlertSourceRuleType#StringMatchExtract} and {@link AlertSourceRuleType#LineNumberExtract} are used just for matching.
 */
public enum AlertSourceRuleType {
	/**
	 * Reordering constants changes their ordinal() values.
	 */
	StringMatch,
	RegExMatch,
	LineNumberMatch,
	StringMatchExtract,
	LineNumberExtract,
	UnknownMatch,
}
