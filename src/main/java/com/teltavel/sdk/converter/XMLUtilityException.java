/*
 * A checked exception that carries a message and, through the second constructor, the underlying
 * cause, so the original stack trace stays attached.
 */
package com.teltavel.sdk.converter;

/**
 * Thrown by XMLUtility when a document cannot be parsed or built.
 */
public class XMLUtilityException extends Exception {
	static final long serialVersionUID = 1L;

	public XMLUtilityException(String message) {
		super(message);
	}

	public XMLUtilityException(String message, Throwable cause) {
		super(message, cause);
	}
}
