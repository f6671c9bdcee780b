/*
 * Converts errors raised by the communication, filing, conversion, configuration, submission,
 * request and response layers into one DispatcherIF.Error code. Each wrapping constructor keeps
 * the cause's message and the cause itself. It then walks an if/else chain that compares the
 * cause's own error enum with its values and assigns the matching dispatcher code. Every
 * constructor ends by calling InitSeverity, which reads a severity number for the chosen code from
 * the configuration's exception map, so it must run after error is set. Host and port are carried
 * only by the two constructors that take them.
 */
package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF.Error;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.util.Map;

public class DispatcherException extends Exception
{
	/**
	 * Fixed serialization id, so serialized instances stay readable as long as it is left
	 * unchanged.
	 */
	static final long serialVersionUID = -6128731168693981622L;
	/**
	 * Null unless one of the two host/port constructors set it; the port beside it is kept as
	 * text, not as a number.
	 */
	private String host = null;
	private String port = null;
	/**
	 * Stays 0 until InitSeverity finds a parsable entry for the current error; any lookup failure
	 * also leaves it at 0.
	 */
	private int severity = 0;
	/**
	 * This initializer runs before any constructor body, so a wrapping constructor whose chain
	 * matches no value leaves NO_ERROR in place.
	 */
	private Error error = Error.NO_ERROR;
	
	/**
	 * Default Constructor
	 */
	public DispatcherException()
	{
		super();
		this.error = Error.NO_ERROR;
		// The lookup is done for NO_ERROR, so a configured entry for NO_ERROR gives even this
		// exception a nonzero severity.
		InitSeverity();
	}
	
	/**
	 * Wraps any cause under a code the caller chooses; host and port stay null.
	 */
	public DispatcherException(final Error error, final String message, final Throwable cause)
	{
		super(message, cause);
		this.error = error;
		InitSeverity();
	}
	
	public DispatcherException(final Error error, final String message, final Throwable cause, final String host, final String port)
	{
		super(message, cause);
		this.error = error;
		this.host = host;
		this.port = port;
		InitSeverity();
	}
	
	/**
	 * Translates a submission-layer code. Names match one to one, except DECRYPTION_ERROR and
	 * ENCRYPTION_ERROR, which become DECRYPTION_FAILURE and ENCRYPTION_FAILURE. Both cause and
	 * cause.getError() must be non-null, since the chain dereferences each of them.
	 */
	public DispatcherException(final SubmissionException cause)
	{
		super(cause.getMessage(), cause);
		
		// The branches are tested in order with equals and stop at the first match; a submission
		// code with no branch here leaves the NO_ERROR default.
		if (cause.getError().equals(SubmissionDescriptorIF.Error.BATCH_NOT_CLOSED))
		{
			this.error = Error.BATCH_NOT_CLOSED;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN))
		{
			this.error = Error.BATCH_NOT_OPEN;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.CONVERSION_ERROR))
		{
			this.error = Error.CONVERSION_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR))
		{
			this.error = Error.CREATE_RESPONSE_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.DECRYPTION_ERROR))
		{
			this.error = Error.DECRYPTION_FAILURE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.ENCRYPTION_ERROR))
		{
			this.error = Error.ENCRYPTION_FAILURE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_ALREADY_OPEN))
		{
			this.error = Error.FILE_ALREADY_OPEN;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE))
		{
			this.error = Error.FILE_CREATION_FAILURE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_EXISTS))
		{
			this.error = Error.FILE_EXISTS;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_NOT_FOUND))
		{
			this.error = Error.FILE_NOT_FOUND;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_NOT_OPEN))
		{
			this.error = Error.FILE_NOT_OPEN;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_READ_ERROR))
		{
			this.error = Error.FILE_READ_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_WRITE_ERROR))
		{
			this.error = Error.FILE_WRITE_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.FILE_WRITE_INCOMPLETE))
		{
			this.error = Error.FILE_WRITE_INCOMPLETE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INCOMPLETE_RESPONSE))
		{
			this.error = Error.INCOMPLETE_RESPONSE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_AMOUNT))
		{
			this.error = Error.INVALID_AMOUNT;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_FILE_NAME))
		{
			this.error = Error.INVALID_FILE_NAME;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_FILE_POSITION))
		{
			this.error = Error.INVALID_FILE_POSITION;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_FILE_TYPE))
		{
			this.error = Error.INVALID_FILE_TYPE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_HEADER))
		{
			this.error = Error.INVALID_HEADER;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_ORDER_SEPARATOR))
		{
			this.error = Error.INVALID_ORDER_SEPARATOR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH))
		{
			this.error = Error.INVALID_RECORD_LENGTH;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_REQUEST))
		{
			this.error = Error.INVALID_REQUEST;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.INVALID_RESPONSE_TYPE))
		{
			this.error = Error.INVALID_RESPONSE_TYPE;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.NO_ERROR))
		{
			this.error = Error.NO_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.NO_MORE_ORDERS))
		{
			this.error = Error.NO_MORE_ORDERS;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.NOT_SUPPORTED))
		{
			this.error = Error.NOT_SUPPORTED;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.REQUEST_ERROR))
		{
			this.error = Error.REQUEST_ERROR;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.RULE_ENGINE_INIT_FAILED))
		{
			this.error = Error.RULE_ENGINE_INIT_FAILED;
		}
		else if (cause.getError().equals(SubmissionDescriptorIF.Error.UNKNOWN_ERROR))
		{
			this.error = Error.UNKNOWN_ERROR;
		}
		
		// Runs after the chain so that the lookup uses the translated code rather than the
		// NO_ERROR default.
		InitSeverity();
	}
	
	/**
	 * Converter codes come in request-side (REQ_) and response-side (RES_) forms. Bad data and
	 * missing formats keep separate request and response dispatcher codes.
	 * REQ_INITIALIZATION_ERROR and RES_INITIALIZATION_ERROR both collapse to INITIALIZATION_ERROR,
	 * so the dispatcher code alone no longer tells which side failed.
	 */
	public DispatcherException(final ConverterException cause)
	{
		super(cause.getMessage(), cause);
		
		if (cause.getError().equals(ConverterIF.Error.REQ_BAD_DATA_ERROR))
		{
			this.error = Error.BAD_REQUEST_DATA;
		}
		else if (cause.getError().equals(ConverterIF.Error.REQ_FORMAT_NOT_FOUND_ERROR))
		{
			this.error = Error.REQUEST_FORMAT_NOT_FOUND;
		}
		else if (cause.getError().equals(ConverterIF.Error.REQ_INITIALIZATION_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		else if (cause.getError().equals(ConverterIF.Error.REQ_MISSING_ATTR_ERROR))
		{
			this.error = Error.MISSING_REQUEST_ATTR;
		}
		else if (cause.getError().equals(ConverterIF.Error.REQ_UNKNOWN_VER_ERROR))
		{
			this.error = Error.UNKNOWN_VERSION;
		}
		else if (cause.getError().equals(ConverterIF.Error.REQ_XML_PARSER_ERROR))
		{
			this.error = Error.XML_PARSER_ERROR;
		}
		else if (cause.getError().equals(ConverterIF.Error.RES_XML_CREATION_ERROR))
		{
			this.error = Error.XML_CREATION_ERROR;
		}
		else if (cause.getError().equals(ConverterIF.Error.UNKNOWN_ERROR))
		{
			this.error = Error.UNKNOWN_ERROR;
		}
		else if (cause.getError().equals(ConverterIF.Error.RES_BAD_DATA_ERROR))
		{
			this.error = Error.BAD_RESPONSE_DATA;
		}
		else if (cause.getError().equals(ConverterIF.Error.RES_FORMAT_NOT_FOUND_ERROR))
		{
			this.error = Error.RESPONSE_FORMAT_NOT_FOUND;
		}
		else if (cause.getError().equals(ConverterIF.Error.RES_INITIALIZATION_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		
		InitSeverity();
	}
	
	public DispatcherException(final FilerException cause)
	{
		// Reuses the filer's own message and delegates the code translation to the two-argument
		// constructor.
		this(cause, cause.getMessage());
		InitSeverity();
	}
	
	/**
	 * Lets the caller replace the filer's message while keeping the filer exception as the cause.
	 * INIT_FAILURE maps to INITIALIZATION_FAILURE, not INITIALIZATION_ERROR. UNKNOWN_FILE_ERROR
	 * maps to UNKNOWN_ERROR. A filer code with no branch leaves NO_ERROR.
	 */
	public DispatcherException(final FilerException cause, final String message)
	{
		super(message, cause);
		
		if (cause.getError().equals(FilerIF.Error.DECRYPTION_ERROR))
		{
			this.error = Error.DECRYPTION_FAILURE;
		}
		else if (cause.getError().equals(FilerIF.Error.ENCRYPTION_ERROR))
		{
			this.error = Error.ENCRYPTION_FAILURE;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_ALREADY_OPEN))
		{
			this.error = Error.FILE_ALREADY_OPEN;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_CREATION_FAILURE))
		{
			this.error = Error.FILE_CREATION_FAILURE;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_EXISTS))
		{
			this.error = Error.FILE_EXISTS;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_NOT_FOUND))
		{
			this.error = Error.FILE_NOT_FOUND;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_READ_ERROR))
		{
			this.error = Error.FILE_READ_ERROR;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_WRITE_ERROR))
		{
			this.error = Error.FILE_WRITE_ERROR;
		}
		else if (cause.getError().equals(FilerIF.Error.FILE_WRITE_INCOMPLETE))
		{
			this.error = Error.FILE_WRITE_INCOMPLETE;
		}
		else if (cause.getError().equals(FilerIF.Error.INIT_FAILURE))
		{
			this.error = Error.INITIALIZATION_FAILURE;
		}
		else if (cause.getError().equals(FilerIF.Error.INVALID_FILE_POSITION))
		{
			this.error = Error.INVALID_FILE_POSITION;
		}
		else if (cause.getError().equals(FilerIF.Error.INVALID_FILE_TYPE))
		{
			this.error = Error.INVALID_FILE_TYPE;
		}
		else if (cause.getError().equals(FilerIF.Error.INVALID_ORDER_SEPARATOR))
		{
			this.error = Error.INVALID_ORDER_SEPARATOR;
		}
		else if (cause.getError().equals(FilerIF.Error.INVALID_RESPONSE_TYPE))
		{
			this.error = Error.INVALID_RESPONSE_TYPE;
		}
		else if (cause.getError().equals(FilerIF.Error.NO_ERROR))
		{
			this.error = Error.NO_ERROR;
		}
		else if (cause.getError().equals(FilerIF.Error.NOT_SUPPORTED))
		{
			this.error = Error.NOT_SUPPORTED;
		}
		else if (cause.getError().equals(FilerIF.Error.RULE_ENGINE_INIT_FAILED))
		{
			this.error = Error.RULE_ENGINE_INIT_FAILED;
		}
		else if (cause.getError().equals(FilerIF.Error.UNKNOWN_FILE_ERROR))
		{
			this.error = Error.UNKNOWN_ERROR;
		}
		
		InitSeverity();
	}
	
	/**
	 * Communication codes mostly keep their names, and timeouts keep separate connect, read and
	 * write codes. UNKNOWN_FAILURE becomes UNKNOWN_ERROR. An unmatched code leaves NO_ERROR.
	 */
	public DispatcherException(final CommException cause)
	{
		super(cause.getMessage(), cause);
		
		if (cause.getError().equals(CommIF.Error.ARGUMENT_MISMATCH))
		{
			this.error = Error.ARGUMENT_MISMATCH;
		}
		else if (cause.getError().equals(CommIF.Error.CLOSE_FAILURE))
		{
			this.error = Error.CLOSE_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.TRUST_FAILURE))
		{
			this.error = Error.TRUST_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.CONNECT_FAILURE))
		{
			this.error = Error.CONNECT_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.DELETE_FAILURE))
		{
			this.error = Error.DELETE_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.GATEWAY_FAILURE))
		{
			this.error = Error.GATEWAY_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.HTTPS_FAILURE))
		{
			this.error = Error.HTTPS_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.INITIALIZATION_FAILURE))
		{
			this.error = Error.INITIALIZATION_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.MAX_THREADS_EXCEEDED))
		{
			this.error = Error.MAX_THREADS_EXCEEDED;
		}
		else if (cause.getError().equals(CommIF.Error.MODULE_UNAVAILABLE))
		{
			this.error = Error.MODULE_UNAVAILABLE;
		}
		else if (cause.getError().equals(CommIF.Error.NO_ERROR))
		{
			this.error = Error.NO_ERROR;
		}
		else if (cause.getError().equals(CommIF.Error.READ_FAILURE))
		{
			this.error = Error.READ_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.RESPONSE_FAILURE))
		{
			this.error = Error.RESPONSE_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.SELECT_FAILURE))
		{
			this.error = Error.SELECT_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.CONNECT_TIMEOUT))
		{
			this.error = Error.CONNECT_TIMEOUT;
		}
		else if (cause.getError().equals(CommIF.Error.READ_TIMEOUT))
		{
			this.error = Error.READ_TIMEOUT;
		}
		else if (cause.getError().equals(CommIF.Error.WRITE_TIMEOUT))
		{
			this.error = Error.WRITE_TIMEOUT;
		}
		else if (cause.getError().equals(CommIF.Error.WRITE_FAILURE))
		{
			this.error = Error.WRITE_FAILURE;
		}
		else if (cause.getError().equals(CommIF.Error.UNKNOWN_FAILURE))
		{
			this.error = Error.UNKNOWN_ERROR;
		}
		else if (cause.getError().equals(CommIF.Error.UNKNOWN_SFTP_DIRECTROY))
		{
			this.error = Error.UNKNOWN_SFTP_DIRECTROY;
		}
		else if (cause.getError().equals(CommIF.Error.UNKNOWN_SFTP_FILENAME))
		{
			this.error = Error.UNKNOWN_SFTP_FILENAME;
		}
			
		InitSeverity();
	}
	
	/**
	 * Only FATAL_ERROR and INIT_ERROR are translated, to FATAL_CONFIG_ERROR and
	 * INITIALIZATION_ERROR; any other ConfigEnum value leaves NO_ERROR.
	 */
	public DispatcherException(final ConfiguratorException cause)
	{
		super(cause.getMessage(), cause);
		
		if (cause.getError().equals(ConfiguratorIF.ConfigEnum.FATAL_ERROR))
		{
			this.error = Error.FATAL_CONFIG_ERROR;
		}
		else if (cause.getError().equals(ConfiguratorIF.ConfigEnum.INIT_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		
		InitSeverity();
	}
	
	/**
	 * READ_ONLY_FIELD becomes READ_ONLY_ERROR; every other mapped request code keeps its name.
	 */
	public DispatcherException(final RequestException cause)
	{
		super(cause.getMessage(), cause);
		
		if (cause.getError().equals(RequestIF.Error.FIELD_MISSING))
		{
			this.error = Error.FIELD_MISSING;
		}
		else if (cause.getError().equals(RequestIF.Error.FIELD_NOT_FOUND))
		{
			this.error = Error.FIELD_NOT_FOUND;
		}
		else if (cause.getError().equals(RequestIF.Error.FORMAT_ALREADY_EXISTS))
		{
			this.error = Error.FORMAT_ALREADY_EXISTS;
		}
		else if (cause.getError().equals(RequestIF.Error.FORMAT_DOES_NOT_EXISTS))
		{
			this.error = Error.FORMAT_DOES_NOT_EXISTS;
		}
		else if (cause.getError().equals(RequestIF.Error.FORMAT_VALIDATION_ERROR))
		{
			this.error = Error.FORMAT_VALIDATION_ERROR;
		}
		else if (cause.getError().equals(RequestIF.Error.INITIALIZATION_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		else if (cause.getError().equals(RequestIF.Error.INTERNAL_ERROR))
		{
			this.error = Error.INTERNAL_ERROR;
		}
		else if (cause.getError().equals(RequestIF.Error.INVALID_FIELD))
		{
			this.error = Error.INVALID_FIELD;
		}
		else if (cause.getError().equals(RequestIF.Error.INVALID_OPERATION))
		{
			this.error = Error.INVALID_OPERATION;
		}
		else if (cause.getError().equals(RequestIF.Error.INVALID_TEMPLATE))
		{
			this.error = Error.INVALID_TEMPLATE;
		}
		else if (cause.getError().equals(RequestIF.Error.NO_ERROR))
		{
			this.error = Error.NO_ERROR;
		}
		else if (cause.getError().equals(RequestIF.Error.READ_ONLY_FIELD))
		{
			this.error = Error.READ_ONLY_ERROR;
		}
		else if (cause.getError().equals(RequestIF.Error.REMOVED_FROM_TEMPLATE))
		{
			this.error = Error.REMOVED_FROM_TEMPLATE;
		}
		else if (cause.getError().equals(RequestIF.Error.TEMPLATE_NOT_FOUND))
		{
			this.error = Error.TEMPLATE_NOT_FOUND;
		}
		else if (cause.getError().equals(RequestIF.Error.TEMPLATE_NOT_LOADED))
		{
			this.error = Error.TEMPLATE_NOT_LOADED;
		}
		else if (cause.getError().equals(RequestIF.Error.XML_LOAD_ERROR))
		{
			this.error = Error.XML_LOAD_ERROR;
		}
		
		InitSeverity();
	}
	
	/**
	 * Several response codes share one dispatcher code. INVALID_DATA_TYPE and INVALID_FIELD both
	 * give INVALID_FIELD. IO_ERROR gives FILE_READ_ERROR and NULL_VALUE gives RESPONSE_FAILURE.
	 * PARSER_CONFIGURATION_ERROR and SAX_ERROR join INITIALIZATION_ERROR.
	 */
	public DispatcherException(final ResponseException cause)
	{
		super(cause.getMessage(), cause);
		
		if (cause.getError().equals(ResponseIF.Error.INITIALIZATION_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		else if (cause.getError().equals(ResponseIF.Error.INVALID_DATA_TYPE))
		{
			this.error = Error.INVALID_FIELD;
		}
		else if (cause.getError().equals(ResponseIF.Error.INVALID_FIELD))
		{
			this.error = Error.INVALID_FIELD;
		}
		else if (cause.getError().equals(ResponseIF.Error.IO_ERROR))
		{
			this.error = Error.FILE_READ_ERROR;
		}
		else if (cause.getError().equals(ResponseIF.Error.NO_ERROR))
		{
			this.error = Error.NO_ERROR;
		}
		else if (cause.getError().equals(ResponseIF.Error.NULL_VALUE))
		{
			this.error = Error.RESPONSE_FAILURE;
		}
		else if (cause.getError().equals(ResponseIF.Error.PARSER_CONFIGURATION_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		else if (cause.getError().equals(ResponseIF.Error.SAX_ERROR))
		{
			this.error = Error.INITIALIZATION_ERROR;
		}
		
		InitSeverity();
	}

	/**
	 * Constructor
	 * 
	 * @param message Short one line message of what happened
	 */
	public DispatcherException(final Error error, final String message)
	{
		// No cause is recorded, so getCause() returns null for exceptions built here.
		super(message);
		this.error = error;
		InitSeverity();
	}

	/**
	 * Constructor
	 * 
	 * @param message Short one line message of what happened
	 * @param host the host name where the exception occurred
	 */
	public DispatcherException(final Error error, final String message, final String host, final String port)
	{
		// Host and port are stored as given, null included.
		super(message);
		this.error = error;
		this.host = host;
		this.port = port;
		InitSeverity();
	}
	
	/**
	 * Reads the severity for the current code from the exception map of
	 * Configurator.getInstance(), keyed by error.toString(). For example, an entry with the value
	 * " 3 " is trimmed and parsed, giving severity 3. A missing key, non-numeric text, a null
	 * error or a failure to obtain the configuration leaves severity unchanged, which is 0 unless
	 * an earlier call set it.
	 */
	private void InitSeverity()
	{
		try 
		{
			final ConfiguratorIF config = Configurator.getInstance();
			final String err = error.toString();
			final Map<String, String> severities = config.getExceptionMap();
			
			// An absent key returns early. A key that is present but mapped to null reaches trim,
			// throws, and is absorbed by the catch below.
			if (!severities.containsKey(err))
			{
				return;
			}
			
			final String text = severities.get(err);
			// NumberFormatException from text like "high" falls into the catch, so a bad map entry
			// never stops the exception from being built.
			severity = Integer.parseInt(text.trim());
		}
		catch(Exception e)
		{
			/* Eat any exceptions */
		}
	}
	
	/**
	 * Fixed by InitSeverity at construction; setError does not recompute it.
	 */
	public int getSeverity()
	{
		return severity;
	}
	
	public String getHost()
	{
		// Null unless a host/port constructor was used.
		return host;
	}
	
	public String getPort()
	{
		return port;
	}
	
	public Error getError()
	{
		return error;
	}
	
	/**
	 * Replaces the code and returns the previous one. Severity is not recomputed, so it still
	 * reflects the code held at construction.
	 */
	public Error setError(final Error error)
	{
		Error prev = this.error;
		this.error = error;
		return prev;
	}
}
