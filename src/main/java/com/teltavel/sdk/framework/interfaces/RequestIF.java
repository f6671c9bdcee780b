package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;
import com.teltavel.sdk.framework.exceptions.RequestException;

import java.lang.reflect.Field;

import org.w3c.dom.Document;

/**
 * Defines operations for working with request based documents. Data for
 * this document is based on a template (or DTD) defining its structure and 
 * rules. Templates are identified by a string. 
 * 
 */

public interface RequestIF {
	
	/**
	 * Used to identify error states in the RequestIF interface.
	 */
	public static class Error {

		/** Name of the error instance */
		private final String name;
		/**
		 * Returns the ordinal number of the error enumeration.
		 * @return integer value - ordinal of the error
		 */
		public int getOrdinal () {
			return this.ordinal;
		}
		
		/**
		 * Compares Error object with another object.
		 * @param o Error object to be compared 
		 * @return integer value indicating the comparison outcome (<0, =0 or >0).
		 */	
		public int compareTo(Object o) {
			// Ordinals are counted separately in each Error class, from 0 in declaration order. An
			// Error from ResponseIF or another interface is a different class, so the cast throws.
			return this.ordinal - ((Error)o).ordinal;
		}
		
		
		/**
		 * Override equals operation.
		 * @param o Error object to be compared with
		 * @return true if Error matches, false otherwise.
		 */
		@Override
		public boolean equals(Object o){
			// Two Errors are equal exactly when their ordinals match. The private constructor runs
			// once per constant below, so this matches identity.
			if(!(o instanceof Error)){
				return false;
			}
			if(this.compareTo(o) == 0){
				return true;
			}
			else{
				return false;
			}
		}
		
		/**
		 * Returns Error in String format. 
		 * @return Error in String format.
		 */
		@Override
		public String toString() {
			// Returns the mixed case name, such as "FieldNotFound", not the constant name
			// FIELD_NOT_FOUND. getError maps the former back to the latter.
			return this.name;
		}

		
		/**
		 * Looks up an Error by its mixed case name (e.g. "FieldNotFound" maps to
		 * FIELD_NOT_FOUND). Returns INTERNAL_ERROR if no such constant exists.
		 * @param errorName mixed case error name
		 * @return the matching Error
		 */
		public static Error getError(String errorName) {
			// Builds the public field name from the mixed case name.
			StringBuffer newName = new StringBuffer();
			// A null errorName throws NullPointerException here, outside the try, instead of
			// yielding INTERNAL_ERROR.
			for (int i = 0; i < errorName.length(); i++) {
				// Lowercase letters are upper-cased. Uppercase letters, digits and other
				// characters are copied unchanged.
				if (Character.isLowerCase(errorName.charAt(i))) {
					newName.append(Character.toUpperCase(errorName.charAt(i)));	
					// An underscore goes between a lowercase letter and the uppercase letter after
					// it, and before the last capital of a run when a lowercase letter follows it:
					// "XMLLoadError" becomes "XML_LOAD_ERROR". The bound check stops the last
					// character from reading past the end.
					if (i + 1 < errorName.length() && 
						Character.isUpperCase(errorName.charAt(i + 1))) {
						newName.append("_");
					}
				} else {
					if (i > 0 && i + 1 < errorName.length() &&
						Character.isUpperCase(errorName.charAt(i)) &&
						Character.isUpperCase(errorName.charAt(i - 1)) &&
						Character.isLowerCase(errorName.charAt(i + 1))) {
						newName.append("_");
					}
					newName.append(errorName.charAt(i));
				}
			}
			
			try {
			    Class<?> errorClass = Error.class;
			    // getField finds only public fields, so the lookup can reach only the constants
			    // declared below.
			    Field field = errorClass.getField(newName.toString());
			    // The fields are static, so no instance is passed.
			    return (Error)field.get(null);
			} catch (Exception ex) {
			    // Any failed lookup, including a name with no matching constant, returns
			    // INTERNAL_ERROR rather than throwing.
			    return INTERNAL_ERROR;
			}
		}
		/**
		 * Constructor
		 * @param name name of the error object
		 */
		private Error (String name) {
			this.name = name;
			// nextOrdinal is set to 0 before the constants below are built, because static
			// initialisers run in textual order. Each constructor call takes the next number.
			this.ordinal = nextOrdinal++;
		}
		/** Has the next ordinal value */
		private final int ordinal;
		/** Set the next ordinal to 0 */
		private static int nextOrdinal = 0;
		/** Error definitions */
		public static final Error NO_ERROR                 = new Error("NoError");               // no error
		public static final Error INITIALIZATION_ERROR     = new Error("InitializationError");   // Initialisation Error
		public static final Error TEMPLATE_NOT_FOUND       = new Error("TemplateNotFound");     // Template not found
		public static final Error FIELD_NOT_FOUND          = new Error("FieldNotFound");        // Field does not exist in document
		public static final Error FIELD_MISSING            = new Error("FieldMissing");         // Field does not exist in document
		public static final Error TEMPLATE_NOT_LOADED      = new Error("TemplateNotLoaded");    // Template is not initialised
		public static final Error INVALID_FIELD            = new Error("InvalidField");         // Invalid field
		public static final Error FORMAT_ALREADY_EXISTS    = new Error("FormatAlreadyExists");  // Format already exists
		/**
		 * getError returns this constant whenever a name cannot be mapped, so it also stands for
		 * lookup failures.
		 */
		public static final Error INTERNAL_ERROR           = new Error("InternalError");        // Internal errror. Should never happen
		public static final Error XML_LOAD_ERROR           = new Error("XMLLoadError");         // Problem occured parsing XML document
		public static final Error INVALID_OPERATION        = new Error("InvalidOperation");     // Invalid operation for the given request
		public static final Error INVALID_TEMPLATE         = new Error("InvalidTemplate");      // Invalid Template
		public static final Error FORMAT_DOES_NOT_EXISTS   = new Error("FormatDoesNotExists");  // Format does not exist
		public static final Error FORMAT_VALIDATION_ERROR  = new Error("FormatValidationError"); // Format Validation Error
		public static final Error REMOVED_FROM_TEMPLATE    = new Error("RemovedFromTemplate");  // Item removed from the template
		/**
		 * Ordinals run from NO_ERROR 0 to READ_ONLY_FIELD 15. Constants appended after this one
		 * keep existing values, while one inserted earlier renumbers every constant that follows
		 * it.
		 */
		public static final Error READ_ONLY_FIELD		   = new Error("ReadOnlyField");		//Read only field - cannot be updated
	}
	
	/**
	 * Returns the value of the specified field as 
	 * a String.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @return a String containing the field value
	 */
	public String getField(String fieldName) throws RequestException;

	/**
	 * Returns the value of the specified field as 
	 * an integer.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @return an integer containing the field value
	 */
	public int getIntField(String fieldName) throws RequestException;

	/**
	 * Returns the value of the specified field as 
	 * a long.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @return a long containing the field value
	 */
	public long getLongField(String fieldName) throws RequestException;
	
	/**
	 * Sets the value of the specified field as a  String.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @param value field value    
	 */
	public void setField(String fieldName, String value) throws RequestException;

	/**
	 * Sets the value of the specified field as  byte array.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @param value field value    
	 */
	public void setField(String fieldName, byte[] value) throws RequestException;
	
	/**
	 * Sets the value of the specified field as an integer.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @param value field value    
	 */
	public void setField(String fieldName, int value) throws RequestException;

	
	/**
	 *  Sets the value of the specified field as a long.
	 * @throws RequestException
	 * @param fieldName logical field name
	 * @param value field value
	 */
	public void setField(String fieldName, long value) throws RequestException;
	
	/**
	 *  Returns the document type identifier.
	 * @return a String containing the document type
	 */
	public String getType();

	/**
	 * Sets the IP address of the online server for the Spectrum framework to use 
	 * for online processing.
	 * @param host name or IP address of the online server
	 */
	public void setHost(String host);
	
	/**
	 * Sets the TCP port number of the online server for the Spectrum Framework
	 * to use to for online processing.
	 * @param port port of the online Server
	 */
	public void setPort(String port);
	
	/**
	 * Returns the IP address of the online server for the Spectrum Framework
	 * online processing.
	 * @return the host name or IP address for the online server.
	 */
	public String getHost();
	
	/**
	 * Returns the TCP port number of the online server for the Teltavel Spectrum 
	 * Framework online processing.
	 * @return a String containing the host TCP port number.
	 */
	public String getPort();
	
	/**
	 * Returns the contents of the request as XML.
	 * @return a String that contains a physical document
	 * @throws RequestException
	 */
	public String getXML() throws RequestException;
	
	/**
	 * Returns the contents of the request as a XML
	 * document.
	 * @throws RequestException
	 * @return a reference to the contents encapsulated in a XML document 
	 */
	public Document getDocument() throws RequestException;
	
	
	/**
	 * Clears a specified field value.
	 * @throws RequestException
	 * @param fieldName logical field name
	 */
	public void clearField(String fieldName) throws RequestException;

	
	/**
	 * Remove all field values from the request.
	 * @throws RequestException
	 */
	public void clearAllFields() throws RequestException;
	
	/**
	 * Checks whether this request is an additional (non-header) format.
	 * @return true if this request is an additional format, false otherwise
	 */
	public boolean isAdditionalFormat();
	
	/**
	 * Returns the raw data in the additional format
	 * @return
	 */
	public String getRawData();
	
	/**
	 * Returns true if value of the specified flag has changed.
	 * @return true if the flag has changed, false otherwise
	 */ 	
	public boolean isVersionChanged();
	
	/**
	 * Sets value of the version flag.
	 * @param versionChanged value of the version
	 */ 

	public void setVersionChanged(boolean versionChanged);
	
	/**
	 * Gets an AdditionalFormat instance of an XML Request.
	 * @param formatName name of the format required
	 * @return a different format of the XMLRequest
	 * @throws RequestException
	 */
	public RequestIF getAdditionalFormat(String formatName) throws RequestException;

	/**
	 * Gets an IterativeFormat instance of an XML Request.
	 * @param formatName name of the format required
	 * @return an iterative format of the XMLRequest
	 * @throws RequestException
	 */
	public RequestIF getIterativeFormat(String formatName) throws RequestException;
	
	
	/**
	 * Used for METHOD based language.
	 * @return
	 */
	public String getTransactionType();
	
	/**
	 * used for XML
	 * @return
	 */
	public String getHeaderInfoName();
	
	/**
	 *  Creates a protocol for use in this XMLRequest instance.
	 * @param processingSystem The processing system for which the protocol should be created.
	 */
	public ProtocolManager getProtocolManager(CommIF.Module processingSystem) throws RequestException;
	
	/**
	 * Sets the protocol for use in this XMLRequest instance.
	 * @param securityManager 
	 */	
	public void setProtocolManager(SecurityManagerIF securityManager);
	
	/**
	 * Sets the processing system for this XMLRequest instance.
	 * @param remoteSystem destination of the request
	 */
	public void setProcessingSystem(SystemType remoteSystem, CommIF.Module protocol) throws RequestException;
	
	/**
	 * Returns the processing system for this XMLRequest instance.
	 * @return destination of the request
	 */
	public SystemType getProcessingSystem();
	
	/**
	 * Sets the SecurityManager for this request if supported.
	 * @param securityManager 
	 */		
	public void setSecurityManager(SecurityManagerIF securityManager);
	
}
