/*
 * Runtime exception signalling that a SWIS response is missing or has an unexpected shape.
 */
package com.telletix.oncall.orion.swis;

public class InvalidSwisResponse extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InvalidSwisResponse()
	{
	}

	public InvalidSwisResponse(String message)
	{
		super(message);
	}

	public InvalidSwisResponse(String message, Throwable cause)
	{
		super(message, cause);
	}
}
