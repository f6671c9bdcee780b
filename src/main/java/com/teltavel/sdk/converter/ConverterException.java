/*
 * The converters' checked exception, which keeps the ConverterIF.Error given to it next to the
 * message and optional cause. getError returns that error as given, even when it is null.
 */
package com.teltavel.sdk.converter;

/**
 * Checked exception of the converters, carrying a ConverterIF.Error.
 */
public class ConverterException extends Exception {
	static final long serialVersionUID = 1L;
	private ConverterIF.Error error;

	public ConverterException(ConverterIF.Error error, String message) {
		super(message);
		this.error = error;
	}

	public ConverterException(ConverterIF.Error error, String message, Throwable cause) {
		super(message, cause);
		this.error = error;
	}

	public ConverterIF.Error getError() {
		return error;
	}
}
