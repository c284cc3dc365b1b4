/*
 * Runtime exception for a failed SWIS HTTP call, carrying the HTTP status, an optional SWIS error
 * code and the JSON response body.
 */
package com.telletix.oncall.orion.swis;

import org.codehaus.jackson.JsonNode;

public class JsonHttpCallException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public static final int HTTPSTATUS_FORBIDDEN = 403;
	public static final int HTTPSTATUS_NOTFOUND = 404;
	
	private final int statusCode;
	private final int errorCode;
	private final JsonNode response;
	
	public JsonHttpCallException(String message, int statusCode, JsonNode response)
	{
		super(message);
		this.statusCode = statusCode;
		this.response = response;
		
		// Zero marks "no error code", and getMessage then leaves the message unchanged.
		this.errorCode = 0;
	}
	
	public JsonHttpCallException(String message, int statusCode, int errorCode, JsonNode response)
	{
		super(message);
		this.statusCode = statusCode;
		this.response = response;
		
		this.errorCode = errorCode;
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public JsonNode getResponse()
	{
		return response;
	}
	
	@Override
	public String getMessage()
	{
		String message = super.getMessage();
		// For example, "Call failed" with error code 1100 reads "Call failed (errorCode: 1100)".
		if (errorCode != 0)
			return message + " (errorCode: " + errorCode + ")";
		else
			return message;
	}
}
