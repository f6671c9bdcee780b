/*
 * Checked exception carrying a SpectrumRequest.Error code with the message and optional cause;
 * toString returns only the message.
 */
package com.teltavel.sdk.converter;

public class SpectrumRequestException extends Exception {
	static final long serialVersionUID = 3568128989884483763L;
	private SpectrumRequest.Error error;
	
	/**
	 * Leaves the error code null.
	 */
	public SpectrumRequestException() {
	}
	
	public SpectrumRequestException(SpectrumRequest.Error enumError, String message) {
	    super(message);
	    this.error = enumError;
	}
	
	public SpectrumRequestException(SpectrumRequest.Error enumError, String message, Throwable cause) {
		super(message, cause);
	    this.error = enumError;
	}
	
	public SpectrumRequest.Error getError() {
	    return error;
	}
	
	/**
	 * Replaces the code and returns the previous one.
	 */
	public SpectrumRequest.Error setError(SpectrumRequest.Error enumError) {
	        SpectrumRequest.Error prev = error;
	        error = enumError;
	        return prev;
	}
	
	public String toString(){
	    return this.getMessage();
	}
		
}
