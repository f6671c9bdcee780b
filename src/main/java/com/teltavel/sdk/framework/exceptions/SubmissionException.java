/*
 * SubmissionException is a checked exception that carries a SubmissionDescriptorIF.Error alongside
 * the usual message and cause. Some constructors store an error they are given. Others translate
 * one: from a FilerException's FilerIF.Error, from a ResponseException's error, or from a textual
 * error name. Each translation matches the source error against a fixed set of constants with the
 * same meaning. Any source error outside that set ends up as UNKNOWN_ERROR or NO_ERROR, depending
 * on the constructor. After construction, setError can swap the error.
 */
package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

/**
 * 
 * The SubmissionException<br>
 * 
 * <p>
 * A Submission Exception looks like a normal Exception but has an Error
 * also.
 * <br>
 * The default Error is NO_ERROR.
 * <h4>
 * Sample Usage
 * </h4>
 * Can be thrown without arguments or can be initialized with appropriate
 * Error, Message, and throwable cause (fail chain).
 */
public class SubmissionException extends Exception {
	/**
	 * Fixed serialization identifier; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	static final long serialVersionUID = -1847979826911065535L;
	/**
	 * This initializer runs after super() and before every constructor body, so a constructor that
	 * assigns nothing keeps NO_ERROR.
	 */
	private SubmissionDescriptorIF.Error error = SubmissionDescriptorIF.Error.NO_ERROR;
	
	/**
	 * Instantiates a new Submission Exception.
	 *
	 */
	public SubmissionException() {
		this.error = SubmissionDescriptorIF.Error.NO_ERROR;
	}
	
	/**
	 * Instantiates a new Submission Exception with specific error, message, and cause.
	 *
	 */
	public SubmissionException(SubmissionDescriptorIF.Error error, String message, Throwable cause) {
		super(message,cause);
		// Stored exactly as given, null included; no translation is attempted.
		this.error = error;
	}
	
	/**
	 * Instantiates a new Submission Exception with specific cause, using the cause's message.
	 *
	 */
	public SubmissionException(FilerException cause) {
		// Reuses the cause's message; a null cause fails here with NullPointerException before any
		// mapping.
		this(cause, cause.getMessage());
	}
	/**
	 * Instantiates a new Submission Exception with specific cause and message.
	 *
	 */
	public SubmissionException(FilerException cause, String message) {
		super(message, cause);
		// look for similar error types
		error = SubmissionDescriptorIF.Error.UNKNOWN_ERROR;
		if(cause.getError().equals(FilerIF.Error.DECRYPTION_ERROR)) {
			error = SubmissionDescriptorIF.Error.DECRYPTION_ERROR;
		} else
		if(cause.getError().equals(FilerIF.Error.ENCRYPTION_ERROR)) {
			error = SubmissionDescriptorIF.Error.ENCRYPTION_ERROR;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_ALREADY_OPEN)) {
			error = SubmissionDescriptorIF.Error.FILE_ALREADY_OPEN;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_CREATION_FAILURE)) {
			error = SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_EXISTS)) {
			error = SubmissionDescriptorIF.Error.FILE_EXISTS;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_NOT_FOUND)) {
			error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_NOT_OPEN)) {
			error = SubmissionDescriptorIF.Error.FILE_NOT_OPEN;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_READ_ERROR)) {
			error = SubmissionDescriptorIF.Error.FILE_READ_ERROR;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_WRITE_ERROR)) {
			error = SubmissionDescriptorIF.Error.FILE_WRITE_ERROR;
		} else
		if(cause.getError().equals(FilerIF.Error.FILE_WRITE_INCOMPLETE)) {
			error = SubmissionDescriptorIF.Error.FILE_WRITE_INCOMPLETE;
		} else
		if(cause.getError().equals(FilerIF.Error.INIT_FAILURE)) {
			// INIT_FAILURE maps to INITIALIZATION_ERROR
			error = SubmissionDescriptorIF.Error.INITIALIZATION_ERROR;
		} else
		if(cause.getError().equals(FilerIF.Error.INVALID_FILE_POSITION)) {
			error = SubmissionDescriptorIF.Error.INVALID_FILE_POSITION;
		} else
		if(cause.getError().equals(FilerIF.Error.INVALID_FILE_TYPE)) {
			error = SubmissionDescriptorIF.Error.INVALID_FILE_TYPE;
		} else
		if(cause.getError().equals(FilerIF.Error.INVALID_ORDER_SEPARATOR)) {
			error = SubmissionDescriptorIF.Error.INVALID_ORDER_SEPARATOR;
		} else
		if(cause.getError().equals(FilerIF.Error.INVALID_RESPONSE_TYPE)) {
			error = SubmissionDescriptorIF.Error.INVALID_RESPONSE_TYPE;
		} else
		if(cause.getError().equals(FilerIF.Error.NO_ERROR)) {
			// A cause reporting NO_ERROR produces a SubmissionException that also reports
			// NO_ERROR, not UNKNOWN_ERROR.
			error = SubmissionDescriptorIF.Error.NO_ERROR;
		} else
		if(cause.getError().equals(FilerIF.Error.NOT_SUPPORTED)) {
			error = SubmissionDescriptorIF.Error.NOT_SUPPORTED;
		} else
		if(cause.getError().equals(FilerIF.Error.RULE_ENGINE_INIT_FAILED)) {
			error = SubmissionDescriptorIF.Error.RULE_ENGINE_INIT_FAILED;
		}
	}
	/**
	 * Instantiates a new Submission Exception with specific cause, using the cause's message.
	 *
	 */
	public SubmissionException(ResponseException cause) {
		// Unlike the filer constructor, there is no UNKNOWN_ERROR fallback here. If none of the
		// tests below match, error keeps the NO_ERROR set by the field initializer.
		super(cause.getMessage(), cause);
		// look for similar error types
		if(cause.getError().equals(ResponseDescriptorIF.Error.BATCH_NOT_OPEN)) {
			error = SubmissionDescriptorIF.Error.BATCH_NOT_OPEN;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.CONVERSION_ERROR)) {
			error = SubmissionDescriptorIF.Error.CONVERSION_ERROR;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.CREATE_RESPONSE_ERROR)) {
			error = SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.DECRYPTION_ERROR)) {
			error = SubmissionDescriptorIF.Error.DECRYPTION_ERROR;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.FILE_NOT_FOUND)) {
			error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.FILE_READ_ERROR)) {
			error = SubmissionDescriptorIF.Error.FILE_READ_ERROR;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.INCOMPLETE_RESPONSE)) {
			error = SubmissionDescriptorIF.Error.INCOMPLETE_RESPONSE;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.INITIALIZATION_ERROR)) {
			error = SubmissionDescriptorIF.Error.INITIALIZATION_ERROR;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.INVALID_AMOUNT)) {
			error = SubmissionDescriptorIF.Error.INVALID_AMOUNT;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.INVALID_FILE_NAME)) {
			error = SubmissionDescriptorIF.Error.INVALID_FILE_NAME;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.INVALID_HEADER)) {
			error = SubmissionDescriptorIF.Error.INVALID_HEADER;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.INVALID_RECORD_LENGTH)) {
			error = SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.NO_MORE_ORDERS)) {
			error = SubmissionDescriptorIF.Error.NO_MORE_ORDERS;
		}
		if(cause.getError().equals(ResponseDescriptorIF.Error.REQUEST_ERROR)) {
			error = SubmissionDescriptorIF.Error.REQUEST_ERROR;
		}
	}
	/**
	 * Instantiates a new Submission Exception with specific exception name, message, and cause.
	 *
	 */
	public SubmissionException(String name, String message, Throwable cause) {
		// Matching here is by text. error starts as null so that the check at the end can tell
		// "nothing matched" apart from a genuine NO_ERROR match.
		super(message, cause);
		// look for similar error types
		error = null;
		// The name is compared with each constant's toString(). Constants not tested here, such as
		// FILE_ALREADY_OPEN or NOT_SUPPORTED, get no match of their own.
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN, name)) {
			error = SubmissionDescriptorIF.Error.BATCH_NOT_OPEN;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.CONVERSION_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.CONVERSION_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.DECRYPTION_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.DECRYPTION_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.ENCRYPTION_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.ENCRYPTION_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE,name)) {
			error = SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_EXISTS,name)) {
			error = SubmissionDescriptorIF.Error.FILE_EXISTS;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_NOT_FOUND,name)) {
			error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_READ_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.FILE_READ_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_WRITE_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.FILE_WRITE_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.INITIALIZATION_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_AMOUNT,name)) {
			error = SubmissionDescriptorIF.Error.INVALID_AMOUNT;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_FILE_NAME,name)) {
			error = SubmissionDescriptorIF.Error.INVALID_FILE_NAME;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_HEADER,name)) {
			error = SubmissionDescriptorIF.Error.INVALID_HEADER;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH,name)) {
			error = SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_REQUEST,name)) {
			error = SubmissionDescriptorIF.Error.INVALID_REQUEST;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.NO_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.NO_ERROR;
		}
		if(exceptionNameMatches(SubmissionDescriptorIF.Error.REQUEST_ERROR,name)) {
			error = SubmissionDescriptorIF.Error.REQUEST_ERROR;
		}
		// Unmatched names, including a null name, end as UNKNOWN_ERROR. For example, name "X"
		// matches no constant's toString(), so error is still null here and becomes UNKNOWN_ERROR.
		if(error == null) {
			error = SubmissionDescriptorIF.Error.UNKNOWN_ERROR;
		}
	}
	/**
	 * Instantiates a new Submission Exception with specific error and message.
	 *
	 */
	public SubmissionException(SubmissionDescriptorIF.Error error, String message) {
		// No cause is attached, so getCause() stays null unless initCause is called later.
		super(message);
		this.error = error;
	}

	/**
	 * This can be null if a constructor or setError received null.
	 */
	public SubmissionDescriptorIF.Error getError() {
		return error;
	}

	/**
	 * Replaces the error and returns the previous one.
	 */
	public SubmissionDescriptorIF.Error setError(SubmissionDescriptorIF.Error error) {
		// Returning the previous value lets a caller reclassify the exception temporarily and
		// restore the original error afterwards.
		SubmissionDescriptorIF.Error prev = this.error;
		this.error = error;
		return prev;
	}
	/**
	 * Case-sensitive exact comparison via String.equals, so a null name never matches. The error
	 * argument must be non-null, because toString() is called on it.
	 */
	private boolean exceptionNameMatches(SubmissionDescriptorIF.Error error, String name) {
		if(error.toString().equals(name)) {
			return true;
		}
		return false;
	}
}
