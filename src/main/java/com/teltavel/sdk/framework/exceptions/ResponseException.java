package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.framework.interfaces.ResponseIF;

/**
 * 
 * The ResponseException<br>
 * 
 * <p>
 * A ResponseException looks like a normal Exception but has an Error also.
 * <br>
 * The default Error is NO_ERROR.
 * <h4>
 * Sample Usage
 * </h4>
 * Can be thrown without arguments or can be initialized with appropriate
 * Error, Message, and throwable cause (fail chain).
 */
public class ResponseException extends Exception {
	static final long serialVersionUID = 7714683345414455507L;
	/**
	 * Starts at NO_ERROR. Only the no-argument constructor keeps it; the other constructors store
	 * whatever error is passed, including null.
	 */
	private ResponseIF.Error error = ResponseIF.Error.NO_ERROR;
	
	/**
	 * Instantiates a new Response Exception.
	 *
	 */
	public ResponseException() {
		this.error = ResponseIF.Error.NO_ERROR;
	}
	
	/**
	 * Instantiates a new Response Exception with specific error, message, and cause.
	 *
	 */
	public ResponseException(ResponseIF.Error error, String message, Throwable cause) {
		super(message,cause);
		this.error = error;
	}
	
	/**
	 * Instantiates a new Response Exception with specific error and message.
	 *
	 */
	public ResponseException(ResponseIF.Error error, String message) {
		super(message);
		this.error = error;
	}

	public ResponseIF.Error getError() {
		return error;
	}

	/**
	 * Replaces the error and returns the previous one.
	 */
	public ResponseIF.Error setError(ResponseIF.Error error) {
		// Returning the prior value lets a caller swap in a more specific error and still inspect
		// or restore the old one.
		ResponseIF.Error prev = this.error;
		this.error = error;
		return prev;
	}
}
