/*
 * Immutable record of one sent email. It holds the outcome, timestamp, duration, recipient,
 * subject, message id, an HTML flag and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import java.io.Serializable;

public class SendEmailRecord extends PerfRecordWithDuration implements
		Serializable {
	private static final long serialVersionUID = 1L;
	private final boolean success;
	private final long time;
	private final Exception exception;
	private final String to;
	private final String subject;
	private final String messageId;
	private final boolean html;

	/**
	 * to, subject and messageId are three adjacent Strings, so callers must pass them in exactly
	 * this order.
	 */
	public SendEmailRecord(boolean success, long time, double duration,
			String to, String subject, String messageId, boolean html,
			Exception exception) {
		super(duration);
		this.success = success;
		this.time = time;
		this.exception = exception;
		this.to = to;
		this.subject = subject;
		this.messageId = messageId;
		this.html = html;
	}

	public boolean isSuccess() {
		return success;
	}

	public long getTime() {
		return time;
	}

	public Exception getException() {
		return exception;
	}

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessageId() {
		return messageId;
	}

	public boolean isHtml() {
		return html;
	}
}
