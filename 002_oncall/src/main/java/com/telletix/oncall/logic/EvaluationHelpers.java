/*
 * Decides whether a parsed inbound message satisfies configured rules, and pulls a text fragment
 * out of a message by locating start and stop matches. doesMatch walks a tree of rules: list
 * entries and Or containers need any child to match, And containers need every child to match.
 * Leaf rules compare one message field with an expression by one of several match types. capture
 * builds a regex per boundary through getCaptureStartStopRegEx, widens the boundary with
 * adjustforIncludeText, and slices the text between the two indices. The class keeps no state
 * beyond the shared logger.
 */
package com.telletix.oncall.logic;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.xml.AndRuleContainer;
import com.telletix.oncall.db.entity.xml.CaptureRule;
import com.telletix.oncall.db.entity.xml.CaptureRuleStartEndMatch;
import com.telletix.oncall.db.entity.xml.CaptureRuleStopMode;
import com.telletix.oncall.db.entity.xml.CaptureStartEndMode;
import com.telletix.oncall.db.entity.xml.MatchingRule;
import com.telletix.oncall.db.entity.xml.OrRuleContainer;
import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.db.entity.xml.RuleMatchType;
import com.telletix.oncall.db.entity.xml.RuleMessagePart;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationHelpers {

	private final static Logger logger = LoggerFactory.getLogger(EvaluationHelpers.class);

	/**
	 * Common methods used evaluating rules for matching and capturing strings.
	 * Note that these should be idempotent.
	 */

	public static boolean doesMatch(List<RuleData> rules, ParsedMessageResult pmr) {
		if (rules == null) {
			logger.warn("rules is null for does match, returning false");
			return false;
		}
		for (RuleData data : rules) {
			if (doesMatch(data, pmr))
				return true;
		}
		return false;
	}

	private static boolean doesMatch(RuleData data, ParsedMessageResult pmr) {
		if (data instanceof MatchingRule)
			return doesMatch((MatchingRule) data, pmr);
		// An And container with no children matches, since no child can fail, while an empty Or
		// container falls through to false, as does any other RuleData subtype.
		if (data instanceof AndRuleContainer) {
			for (RuleData childData : ((AndRuleContainer) data).getChildren()) {
				if (!doesMatch(childData, pmr))
					return false;
			}
			return true;
		}
		if (data instanceof OrRuleContainer) {
			for (RuleData childData : ((OrRuleContainer) data).getChildren()) {
				if (doesMatch(childData, pmr))
					return true;
			}
		}
		return false;
	}

	/**
	 * Determines if the parsed message matches the alert parsing rule.
	 */
	private static boolean doesMatch(MatchingRule mr, ParsedMessageResult pmr) {
		InboundMessage inbMsg = pmr.getInboundMessage();
		String expression = mr.getExpression();
		String expressionTest = "";
		RuleMessagePart messagePart = mr.getMessagePart();
		RuleMatchType matchType = mr.getMatchType();

		if ((expression == null) || (messagePart == null) || (matchType == null)) {
			logger.warn("expression or message part or message type for the rule is null, returning false");
			return false;
		}

		// An absent FROM, TO, SUBJECT or BODY entry leaves the test string empty rather than null,
		// so an "equals empty" rule can match a missing header. PROPERTY with no name is tested as
		// empty too.
		Object o;
		switch (messagePart) {
		case FROM:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.FROM);
			if (o != null)
				expressionTest = o.toString();
			break;
		case TO:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.TO);
			if (o != null)
				expressionTest = o.toString();
			break;
		case SUBJECT:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.SUBJECT);
			if (o != null)
				expressionTest = o.toString();
			break;
		case BODY:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.BODY);
			if (o != null)
				expressionTest = o.toString();
			break;
		case SEVERITY:
			expressionTest = pmr.getAlertSeverity();
			break;
		case MESSAGE:
			expressionTest = pmr.getMessage();
			break;
		case OBJECT:
			expressionTest = pmr.getObject();
			break;
		case PROPERTY: // Dynamically lookup the property
			String name = mr.getPropertyName();
			if (name != null)
				expressionTest = pmr.getProperty(name);
			break;
		}
		// Only the SEVERITY, MESSAGE, OBJECT and PROPERTY lookups can leave this null, and that
		// fails the rule whatever its match type, including the negated ones.
		if (expressionTest == null) {
			logger.warn("expressionTest lookup not found for " + messagePart.name());
			return false;
		}

		// Both sides are normalized the same way, so case and spacing are ignored only for literal
		// match types; for example CONTAINS "disk full" with both flags matches the subject
		// "ALERT: Disk   Full" as "ALERT: DISK FULL" contains "DISK FULL".
		if (mr.isIgnoreCase() && (matchType != RuleMatchType.MATCHES_REGEX)
				&& (matchType != RuleMatchType.NOT_MATCHES_REGEX)) {
			expression = expression.toUpperCase();
			expressionTest = expressionTest.toUpperCase();
		}

		if (mr.isIgnoreWhitespace() && (matchType != RuleMatchType.MATCHES_REGEX)
				&& (matchType != RuleMatchType.NOT_MATCHES_REGEX)) {
			expression = trimAllWhiteSpace(expression);
			expressionTest = trimAllWhiteSpace(expressionTest);
		}

		boolean result = false;

		switch (matchType) {
		case EQUALS:
		case NOT_EQUALS:
			result = expressionTest.equals(expression);
			if (matchType == RuleMatchType.NOT_EQUALS)
				result = !result;
			break;
		case CONTAINS:
		case NOT_CONTAINS:
			result = expressionTest.contains(expression);
			if (matchType == RuleMatchType.NOT_CONTAINS)
				result = !result;
			break;
		case STARTSWITH:
		case NOT_STARTSWITH:
			result = expressionTest.startsWith(expression);
			if (matchType == RuleMatchType.NOT_STARTSWITH)
				result = !result;
			break;
		case ENDSWITH:
		case NOT_ENDSWITH:
			result = expressionTest.endsWith(expression);
			if (matchType == RuleMatchType.NOT_ENDSWITH)
				result = !result;
			break;
		case MATCHES_REGEX:
		case NOT_MATCHES_REGEX:
			try {
				// Check for regex
				Pattern pattern = Pattern.compile(expression);
				Matcher matcher = pattern.matcher(expressionTest);
				// find() looks for the pattern anywhere in the text, so it need not span the whole
				// value. A regex that fails to compile leaves result false for both MATCHES_REGEX
				// and NOT_MATCHES_REGEX.
				result = matcher.find();
				if (matchType == RuleMatchType.NOT_MATCHES_REGEX)
					result = !result;
			} catch (Exception e) {
				logger.warn("[Matching Rule] Problem with regex " + expression + " " + e.getMessage());
			}
			break;
		}
		return result;
	}

	/**
	 * Collapses every run of whitespace to one space and trims the ends, for example "  a \t b\n c
	 * " becomes "a b c".
	 */
	private static String trimAllWhiteSpace(String value) {
		value = value.trim();
		// This early return keeps the final substring from being called with a negative end on
		// blank input.
		if (value.length() == 0)
			return value;

		// Splitting on single whitespace characters leaves empty tokens between adjacent
		// separators; those are skipped so only one space joins each pair of words.
		String[] split = value.split("\\s");
		StringBuilder b = new StringBuilder();
		for (String s : split) {
			s = s.trim();
			if (s.length() != 0) {
				b.append(s).append(' ');
			}
		}
		return b.substring(0, b.length() - 1);
	}

	/**
	 * Helper function that parses out the rule message part.
	 */
	public static String capture(CaptureRule rule, InboundMessage inbMsg) {

		if (rule == null) {
			return "";
		}

		String part = "";
		Object o;
		// Parts other than FROM, TO, SUBJECT and BODY leave the captured text empty.
		switch (rule.getMessagePart()) {
		case FROM:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.FROM);
			if (o != null)
				part = o.toString();
			break;
		case TO:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.TO);
			if (o != null)
				part = o.toString();
			break;
		case SUBJECT:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.SUBJECT);
			if (o != null)
				part = o.toString();
			break;
		case BODY:
			o = inbMsg.getParts().get(InboundMessage.MessagePart.BODY);
			if (o != null)
				part = o.toString();
			break;
		}

		if (rule.isUseAllText())
			return part.trim();

		CaptureRuleStartEndMatch start = rule.getStartMatch();
		String startExpression = start.getExpression();
		String startExpressionTest = part;

		// Each line is collapsed on its own and the newlines are kept, so the (?m) line anchors
		// and line skipping in the generated regex still count lines. From here on, the start
		// index points into this normalized text, not the raw part.
		if (start.isIgnoreWhitespace()) {
			startExpression = trimAllWhiteSpace(startExpression);

			String[] split = startExpressionTest.split("\\n");
			StringBuilder b = new StringBuilder();
			for (String s : split) {
				b.append(trimAllWhiteSpace(s)).append('\n');
			}
			// The split yields at least one element, so there is always a trailing newline to
			// drop.
			startExpressionTest = b.subSequence(0, b.length() - 1).toString();
		}

		String startRegex = getCaptureStartStopRegEx(start, startExpression);
		Pattern startPattern;
		try {
			startPattern = Pattern.compile(startRegex);
		} catch (Exception e) {
			logger.warn("[Capture Start Rule] Problem with regex " + startRegex + " " + e.getMessage());
			return "";
		}
		Matcher startMatcher = startPattern.matcher(startExpressionTest);

		if (!startMatcher.find()) {
			return "";
		}

		// The capture begins right after the start match; with include text the index is moved
		// back by the negative offset so the matched words are part of the result.
		int startIndex = startMatcher.end();
		if (start.isIncludeText()) {
			startIndex += adjustforIncludeText(start, startExpression, startExpressionTest.substring(0, startIndex),
					startMatcher);
		}
		if (rule.getStopMode() == CaptureRuleStopMode.END)
			return startExpressionTest.substring(startIndex).trim();
		if (rule.getStopMode() == CaptureRuleStopMode.END_OF_LINE) {
			int i = startExpressionTest.indexOf('\n', startIndex);
			if (i > 0)
				return startExpressionTest.substring(startIndex, i).trim();
			else
				return startExpressionTest.substring(startIndex).trim();
		}

		// The stop pattern is searched from the beginning of the text, not after the start match,
		// so a stop found before the start makes the capture empty.
		CaptureRuleStartEndMatch stop = rule.getStopMatch();
		String stopExpressionTest = part;
		String stopExpression = stop.getExpression();

		if (stop.isIgnoreWhitespace()) {
			stopExpression = trimAllWhiteSpace(stopExpression);

			String[] split = stopExpressionTest.split("\\n");
			StringBuilder b = new StringBuilder();
			for (String s : split) {
				b.append(trimAllWhiteSpace(s)).append('\n');
			}
			stopExpressionTest = b.subSequence(0, b.length() - 1).toString();
		}
		String stopRegex = getCaptureStartStopRegEx(stop, stopExpression);
		Pattern stopPattern;

		try {
			stopPattern = Pattern.compile(stopRegex);
		} catch (Exception e) {
			logger.warn("[Capture Stop Rule] Problem with regex " + stopRegex + " " + e.getMessage());
			return "";
		}

		Matcher stopMatcher = stopPattern.matcher(stopExpressionTest);
		if (!stopMatcher.find()) {
			return "";
		}

		int stopIndex = stopMatcher.end();
		if (!stop.isIncludeText()) {
			stopIndex += adjustforIncludeText(stop, stopExpression, stopExpressionTest.substring(0, stopIndex),
					stopMatcher);
		}

		// If exactly one side normalized whitespace, the two indices belong to differently shaped
		// strings, so the text after each boundary is reduced to the longest common subsequence of
		// the two instead of one substring.
		if (startIndex > stopIndex)
			return "";
		if (!start.isIgnoreWhitespace() && !stop.isIgnoreWhitespace())
			return part.substring(startIndex, stopIndex).trim();
		if (start.isIgnoreWhitespace() == stop.isIgnoreWhitespace())
			return startExpressionTest.substring(startIndex, stopIndex).trim();
		if (start.isIgnoreCase())
			return longestCommonSubsequence(startExpressionTest.substring(startIndex),
					trimAllWhiteSpace(stopExpressionTest.substring(stopIndex)));
		else
			return longestCommonSubsequence(trimAllWhiteSpace(startExpressionTest.substring(startIndex)),
					stopExpressionTest.substring(stopIndex));
	}

	/**
	 * Returns a zero or negative offset to add to a matcher end. ANY_WORD subtracts the length of
	 * the earliest listed word found in the text, EXACT_PHRASE subtracts the phrase length, and
	 * other modes subtract the matched group minus its skipped-line prefix.
	 */
	private static int adjustforIncludeText(CaptureRuleStartEndMatch rule, String expression, String expressionTest,
			Matcher matcher) {
		int retVal = 0;
		CaptureStartEndMode mode = rule.getMode();
		if (mode == CaptureStartEndMode.ANY_WORD) {
			// The text is cut to start at the configured line so a word on a skipped line is not
			// picked as the earliest one.
			int line = rule.getStartAtLine() == null ? 0 : rule.getStartAtLine();
			if (line > 1) {
				String[] lines = expressionTest.split("\\n");
				if (line <= lines.length) {
					expressionTest = lines[line - 1];
					for (int i = line; i < lines.length; i++) {
						expressionTest += '\n' + lines[i];
					}
				}
			}
			if (rule.isIgnoreCase()) {
				expression = expression.toUpperCase();
				expressionTest = expressionTest.toUpperCase();
			}
			int i = 0, wordLength = 0;
			String[] split = expression.split("\\s");
			for (String word : split) {
				int j;
				if ((j = expressionTest.indexOf(word)) == -1)
					continue;
				if ((i == 0) || (j < i)) {
					i = j;
					wordLength = word.length();
				}
			}
			retVal -= wordLength;
		} else if (mode == CaptureStartEndMode.EXACT_PHRASE) {
			retVal -= expression.length();
		} else {
			// For example, with startAtLine 3 the group "l1\nl2\nERROR" loses two lines, becomes
			// "ERROR", and the offset is -5.
			String matched = matcher.group();
			int line = rule.getStartAtLine() == null ? 0 : rule.getStartAtLine();
			// Drop the skipped lines consumed by the line-skipping prefix.
			for (int k = 1; k < line; k++) {
				matched = matched.substring(matched.indexOf('\n') + 1);
			}
			retVal -= matched.length();
		}
		return retVal;
	}

	/**
	 * For startAtLine 3, ANY_WORD, expression "Host: name" and include text off, this builds
	 * "(?m)(?:^.*\n){2}.*?(?:Host:|name)"; with ignore case "(?i)" follows "(?m)".
	 */
	private static String getCaptureStartStopRegEx(CaptureRuleStartEndMatch rule, String expression) {

		int lineNumber = rule.getStartAtLine() == null ? 0 : rule.getStartAtLine();
		StringBuilder s = new StringBuilder("(?m)");
		if (rule.isIgnoreCase())
			s.append("(?i)");

		// Add lines to skip, if necessary
		if (lineNumber > 1)
			s.append("(?:^.*\n){").append(lineNumber - 1).append('}');

		if (rule.getMode() == CaptureStartEndMode.ANY_WORD) {
			// The group is capturing only when include text is set; otherwise "?:" makes it
			// non-capturing.
			s.append(".*?(");
			if (!rule.isIncludeText()) {
				s.append("?:");
			}
			String[] split = expression.split("\\s");
			for (String word : split) {
				escapeRegexSpecials(word, s).append('|');
			}
			s.deleteCharAt(s.length() - 1); // remove last delimiter
			s.append(')');
		} else if (rule.getMode() == CaptureStartEndMode.MATCHES_REGEX) {
			// MATCHES_REGEX inserts the expression unescaped, while every other mode except
			// ANY_WORD treats it as a literal phrase.
			s.append(expression);
		} else {
			escapeRegexSpecials(expression, s);
		}

		return s.toString();
	}

	/**
	 * Fills a table from the ends backward where each cell holds the common subsequence length of
	 * the two suffixes, then walks forward choosing matches. For "abcd" and "acbd" the walk yields
	 * "acd".
	 */
	private static String longestCommonSubsequence(String a, String b) {
		char[] charsA = a.toCharArray();
		char[] charsB = b.toCharArray();
		final int aLen = charsA.length;
		final int bLen = charsB.length;
		StringBuilder s = new StringBuilder();
		int[][] computeMatrix = new int[aLen + 1][bLen + 1];
		for (int i = aLen - 1; i >= 0; i--) {
			for (int j = bLen - 1; j >= 0; j--) {
				if (charsA[i] == charsB[j]) {
					computeMatrix[i][j] = computeMatrix[i + 1][j + 1] + 1;
				} else {
					computeMatrix[i][j] = Math.max(computeMatrix[i + 1][j], computeMatrix[i][j + 1]);
				}
			}
		}
		int i = 0, j = 0;
		while (i < aLen && j < bLen) {
			if (charsA[i] == charsB[j]) {
				s.append(charsA[i++]);
				j++;
			} else {
				// On a tie the character from a is dropped.
				if (computeMatrix[i + 1][j] >= computeMatrix[i][j + 1]) {
					i++;
				} else {
					j++;
				}
			}
		}
		return s.toString();
	}

	/**
	 * Appends the input to the builder with a backslash before each regex metacharacter in the
	 * case list, so a literal phrase or word matches itself.
	 */
	private static StringBuilder escapeRegexSpecials(final String in, StringBuilder b) {

		if (in == null)
			return b;

		for (char c : in.toCharArray()) {
			switch (c) {
			case '(':
			case '[':
			case '{':
			case '\\':
			case '^':
			case '$':
			case '|':
			case ']':
			case '}':
			case ')':
			case '?':
			case '*':
			case '+':
			case '.':
				b.append('\\');
				break;
			}
			b.append(c);
		}

		return b;
	}
}
