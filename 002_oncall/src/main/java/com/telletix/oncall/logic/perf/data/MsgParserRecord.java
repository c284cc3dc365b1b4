/*
 * Immutable record of one inbound message parse. It holds the outcome, timestamp, duration, the
 * detected message type, the sender and subject, and any exception.
 */
package com.telletix.oncall.logic.perf.data;

import com.telletix.oncall.common.data.InboundMessage;

import java.io.Serializable;

public class MsgParserRecord extends PerfRecordWithDuration implements
		Serializable {
	private static final long serialVersionUID = 1L;
	private final boolean success;
	private final long time;
	private final Exception exception;
	private final String from;
	private final String subject;
	private final InboundMessage.InboundMessageType msgType;

	public boolean isSuccess() {
		return success;
	}

	/**
	 * The parameters run msgType, from, subject, so callers must pass the two strings in that
	 * order. Both are Strings, so swapping them still compiles.
	 */
	public MsgParserRecord(boolean success, long time, double duration,
			InboundMessage.InboundMessageType msgType, String from, String subject,
			Exception exception) {
		super(duration);
		this.success = success;
		this.time = time;
		this.exception = exception;
		this.from = from;
		this.subject = subject;
		this.msgType = msgType;
	}

	public long getTime() {
		return time;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	public InboundMessage.InboundMessageType getMsgType() {
		return msgType;
	}

	public Exception getException() {
		return exception;
	}
}
