package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.framework.exceptions.ResponseException;

/**
 * Defines the access to data in XMLResponse interface. Identifies 
 * XMLResponse messages based on a template. Templates are identified by a 
 * string.
 * 
 */

public interface ResponseIF {

	/**
	 * Used to identify error states in the XMLResponse interface.
	 */
	public static class Error {
		/** Name of the error instance */
		private final String name;
		
		/**
		 * Returns the ordinal number of the error enumeration.
		 * @return integer value - ordinal of the error
		 */
		public int getOrdinal () {
			// Ordinals run NO_ERROR 0, INITIALIZATION_ERROR 1, PARSER_CONFIGURATION_ERROR 2,
			// IO_ERROR 3, SAX_ERROR 4, INVALID_FIELD 5, INVALID_DATA_TYPE 6, NULL_VALUE 7.
			return this.ordinal;
		}
		
		/**
		 * Compares Error with another object.
		 * @param o Error object to be compared with 
		 * @return integer value indicating the comparison result (<0, =0 or >0).
		 */
		public int compareTo(Object o) {
			// Valid only between ResponseIF.Error values. The cast throws on null, and on an Error
			// from another interface, whose numbering is independent.
			return this.ordinal - ((Error)o).ordinal;
		}
		/**
		 * Override equals operation
		 * @param o Error object to be compared to
		 * @return true if Error matches, false otherwise.
		 */
		@Override
		public boolean equals(Object o){
			// Same ordinal means same constant, because the private constructor is called once per
			// constant below.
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
			// Returns the mixed case name, such as "IOError", not the constant name IO_ERROR.
			return this.name;
		}
		/**
		 * Constructor
		 * @param name name of the error object
		 */
		private Error (String name) {
			this.name = name;
			// The nextOrdinal = 0 initialiser comes textually before the constants, so it has run
			// when the first constant is built. Inserting a constant among them shifts every later
			// ordinal.
			this.ordinal = nextOrdinal++;
		}
		/** Has the next ordinal value */
		private final int ordinal;
		/** Set the next ordinal to 0 */
		private static int nextOrdinal = 0;
		/** No error */
		public static final Error NO_ERROR                 = new Error("NoError");
		/** Initialisation Error */
		public static final Error INITIALIZATION_ERROR     = new Error("InitializationError");
		/** Parser Configuration Error */
		public static final Error PARSER_CONFIGURATION_ERROR     = new Error("ParserConfigurationError");
		/** IO Error */
		public static final Error IO_ERROR                 = new Error("IOError");
		/** SAX Error */
		public static final Error SAX_ERROR                = new Error("SAXError");
		/** Invalid Field */
		public static final Error INVALID_FIELD            = new Error("InvalidField");
		/** Invalid Data Type */
		public static final Error INVALID_DATA_TYPE        = new Error("InvalidDataType");
		/** Null Value */
		public static final Error NULL_VALUE               = new Error("NullValue");
	}
	
	/**
	 * Returns the value of a specified field.
	 * @param fieldName logical field name
	 * @return a String containing the encoded field, an empty String
	 *         if the field is omitted, or null if the field is not present.
	 * @throws ResponseException
	 */
	public String getField(String fieldName) throws ResponseException;
	
	/**	Returns the value of a specified field.
	* @param fieldName logical field name
	* @return a String containing the encoded field, an empty String if the field is omitted, or null if the field is not present.
	* @throws ResponseException
	*/
	public String getValue(String fieldName) throws ResponseException;
	
	/**
	 * Returns the values of a specified repeating field.
	 * @param fieldName logical field name
	 * @return an array of Strings containing the encoded field values
	 * @throws ResponseException
	 */
	public String[] getFieldArray(String fieldName) throws ResponseException;
	
	
	/**
	 * Returns the count of values of a specified repeating field
	 * @param fieldName logical field name
	 * @return the count
	 * @throws ResponseException
	 */
	public int getCount(String fieldName) throws ResponseException;
		
	/**
	 * Returns the value of a field in the ith indexed repeating field
	 * @param fieldName a String containing the name of the field
	 * @param index index of the repeating field
	 * @return a String containing the field value at the given index
	 * @throws ResponseException
	 */	
	public String getField(String fieldName, int index) throws ResponseException;
	
	/**
	 * Returns the value of a specified field as a integer.
	 * @param fieldName a String containing the name of the field
	 * @return an integer containing the field value
	 * @throws ResponseException
	 */	
	public int getIntField(String fieldName) throws ResponseException;
	
	/**
	 * Returns the value of a specified field as a long.
	 * @param fieldName a String containing the name of the field
	 * @return a long containing the field value
	 * @throws ResponseException
	 */	
	public long getLongField(String fieldName) throws ResponseException;

	
	/**
	 * Returns the contents as XML.
	 * @return a String containing the contents of the response as XML
	 */
	
	public String getXML();
	
	/**
	 * Returns the raw data of the response as recieved from the server
	 * @return a String containing the contents of the response as recieved from the server
	 */
	
	public String getRawData();
	
	/**
	 * Returns a String containing the response paths and their values.
	 * Used in case user wants to learn the location (ResponsePath)
	 * of specific responses within the XMLResponse instance
	 * @return a String containing the ResponsePaths (recieved from the server)
	 * and their associated values
	 */
	public String getResponseElementPaths();
	
	 
	/**
	 * Returns a boolean value indicating if a conversion error has been returned
	 * @throws ResponseException
	 * @return true if a conversion error is present in the Response
	 */
	public boolean isConversionError() throws ResponseException;
		
	/**
	 * The buffer of unparsed data during a conversion error is placed in this String.
	 * @return unparsed data from the conversion error or null if no errors occurred
	 * during the parsing of the Response
	 * @throws ResponseException
	 * 
	 */
	public String getLeftoverData() throws ResponseException;
	
	/**
	 * Returns a String containing the error description
	 * @throws ResponseException
	 * @return a String containing the information about the error    
	 */
	public String getErrorDescription() throws ResponseException;
	
	/**
	 * Returns the Host to which the request was sent and the reply (XMLResponse) was expected from.
	 * @return the host to which the request was sent    
	 */
	public String getHost();
	
	/**
	 * Returns the Port to which the request was sent and the reply (XMLResponse) was expected from.
	 * @return the port to which the request was sent    
	 */
	public String getPort();

	
	/**
	 * Returns the SDK Version number of the SDK that submitted the Request
	 * that may be used for debugging or support issues.
	 * @return SDK Version    
	 */
	public String getSDKVersion();
}
