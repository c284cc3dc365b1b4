/*
 * A checked exception that carries a cause code plus an optional string and an optional long
 * parameter for callers to read back. The message always begins with the cause code, followed by "
 * - " and the text when one is given. The constructors without a message pass null to their
 * message-taking counterparts.
 */
package com.telletix.oncall.logic;

/**
 * indicates an exceptional situation in the Logic tier
 */
public class LogicException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Must be non-null, because the message constructors call toString on it and would throw
	 * NullPointerException.
	 */
	private final LogicExceptionCause causeCode;
	private String strParam;
	private Long longParam;

	public LogicException(LogicExceptionCause causeCode) {
		this(null, causeCode);
	}
	public LogicException(LogicExceptionCause causeCode, String strParam) {
		this(null, causeCode, strParam);
	}
	public LogicException(LogicExceptionCause causeCode, Long longParam) {
		this(null, causeCode, longParam);
	}
	public LogicException(LogicExceptionCause causeCode, String strParam, Long longParam) {
		this(null, causeCode, strParam, longParam);
	}

	public LogicException(String message, LogicExceptionCause causeCode) {
		// Example: a null message gives "ENTITY_NOT_FOUND", while the message "x" gives
		// "ENTITY_NOT_FOUND - x".
		super(causeCode.toString() + (message == null ? "" : " - " + message));
		this.causeCode = causeCode;
	}
	public LogicException(String message, LogicExceptionCause causeCode, String strParam) {
		super(causeCode.toString() + (message == null ? "" : " - " + message));
		this.causeCode = causeCode;
		this.strParam = strParam;
	}
	public LogicException(String message, LogicExceptionCause causeCode, Long longParam) {
		super(causeCode.toString() + (message == null ? "" : " - " + message));
		this.causeCode = causeCode;
		this.longParam = longParam;
	}
	public LogicException(String message, LogicExceptionCause causeCode, String strParam, Long longParam) {
		super(causeCode.toString() + (message == null ? "" : " - " + message));
		this.causeCode = causeCode;
		this.strParam = strParam;
		this.longParam = longParam;
	}

	/** get the cause code of this exception */
	public LogicExceptionCause getCauseCode() {
		return causeCode;
	}
	/** gets the optional string parameter or null */
	public String getStrParam() {
		return strParam;
	}
	/** gets the optional long parameter or null */
	public Long getLongParam() {
		return longParam;
	}

	/**
	 * Returning LogicException lets throw new LogicException(...).initCause(e) compile without a
	 * cast.
	 */
	@Override
	public LogicException initCause(Throwable cause) {
		super.initCause(cause);
		return this;
	}
}
