/*
 * Mutable holder of three strings, filled through setters, with every field null until set.
 * Nothing here checks result against the three values the class comment lists.
 */
package com.telletix.oncall.logic.entities;

/**
 * Outcome of one rule tested against a sample message. result is "success", "failed" or
 * "warning"; message is the localized text and detail the captured value or the group name.
 */
public class RuleTestResult {

	private String result;
	private String message;
	private String detail;

	public RuleTestResult() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
