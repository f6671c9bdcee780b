/*
 * Carries a RequestIF.Error code together with the message and cause of a request-layer failure.
 * The code is either passed in or parsed from a message of the form "[CODE] text", falling back to
 * INITIALIZATION_ERROR when no usable code is found.
 */
package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.framework.interfaces.RequestIF;

public class RequestException extends Exception
{
	static final long serialVersionUID = -1835459830134127831L;
	private RequestIF.Error error = RequestIF.Error.NO_ERROR;

	public RequestException()
	{
		super();
		this.error = RequestIF.Error.NO_ERROR;
	}

	public RequestException(final String message, final Throwable cause)
	{
		super(message, cause);
		// Derives the code from the message text through getErrorCode.
		this.error = getErrorCode(message);
	}

	public RequestException(final RequestIF.Error error, final String message, final Throwable cause)
	{
		super(message, cause);
		this.error = error;
	}

	public RequestException(final RequestIF.Error error, final String message)
	{
		super(message);
		this.error = error;
	}

	public RequestIF.Error getError()
	{
		return error;
	}

	public RequestIF.Error setError(final RequestIF.Error error)
	{
		RequestIF.Error prev = this.error;
		this.error = error;
		return prev;
	}

	/**
	 * Example: "[X] text" splits on "]" into "[X" and " text", the leading "[" is dropped, and "X"
	 * goes to RequestIF.Error.getError. A message with no "]", or only a trailing one such as
	 * "X]", yields INITIALIZATION_ERROR. So do an INTERNAL_ERROR result, a null message and a null
	 * lookup result.
	 */
	private RequestIF.Error getErrorCode(final String message)
	{
		try 
		{
			RequestIF.Error error;
			final String[] split = message.split("]");
			
			if (split.length != 1)
			{
				final String errorCode = split[0].startsWith("[") ? split[0].substring(1) : split[0];
				error = RequestIF.Error.getError(errorCode);

				if (!error.equals(RequestIF.Error.INTERNAL_ERROR))
				{
					return error;
				}
			}
			
			return RequestIF.Error.INITIALIZATION_ERROR;
		}
		catch(Exception ex)
		{
			/* Eat any exceptions and return the initialization error */
		}
		
		return RequestIF.Error.INITIALIZATION_ERROR;
	}
}
