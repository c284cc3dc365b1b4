/*
 * Immutable record of one received email. It holds the outcome, timestamp, duration, content type,
 * the classified inbound message type, recipient, subject and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.common.data.InboundMessage;

import java.io.Serializable;

public class RecvEmailRecord extends PerfRecordWithDuration implements
		Serializable {
	private static final long serialVersionUID = 1L;
	private final boolean success;
	private final long time;
	private final Exception exception;
	private final String contentType;
	private final InboundMessage.InboundMessageType type;
	private final String to;
	private final String subject;

	/**
	 * The last three parameters before exception are type, to, subject. to and subject are both
	 * Strings, so swapping them still compiles.
	 */
	public RecvEmailRecord(boolean success, long time, double duration,
			String contentType, InboundMessage.InboundMessageType type, String to,
			String subject, Exception exception) {
		super(duration);
		this.success = success;
		this.time = time;
		this.exception = exception;
		this.contentType = contentType;
		this.type = type;
		this.to = to;
		this.subject = subject;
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

	public String getContentType() {
		return contentType;
	}

	public InboundMessage.InboundMessageType getType() {
		return type;
	}

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

}
