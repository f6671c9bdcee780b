package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.ElementPath;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.factory.ResponseFactory;
import com.teltavel.sdk.framework.factory.ResponseFactoryIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Response extends DispatcherBase implements ResponseIF, ResponseImplIF {	
	private Document document = null;
	private String host = null;
	private String port = null;
	private byte[] rawData = null;
	private String sdkVersion = null;
	private BooleanMap duplicateFields = new BooleanMap();
	private String[] arrayFields = null;
		
	public Response() throws ResponseException {
		this (null, null, null, null, new ResponseFactory());
	}

	public Response(Document doc, byte[] rawData) throws ResponseException {
		this(doc, rawData, null, null, new ResponseFactory());
	}

	public Response(Document doc, String rawData) throws ResponseException {
		// getBytes uses the platform default charset, and getRawData decodes with the same
		// default. A null string throws NullPointerException.
		this(doc, rawData.getBytes(), null, null, new ResponseFactory());
	}

	public Response(Document doc, byte [] rawData, String version, BooleanMap duplicateFields) throws ResponseException {
		this (doc, rawData, version, duplicateFields, new ResponseFactory());	
	}

	public Response(Document doc, byte [] rawData, String version, BooleanMap duplicateFields, ResponseFactoryIF factory) throws ResponseException {
		this.document = doc;
		this.rawData = rawData;
		this.sdkVersion = version;
		// A null map keeps the empty default, so getField can query duplicateFields without a null
		// check.
		if(duplicateFields != null) this.duplicateFields = duplicateFields;
		// A configuration failure surfaces as INITIALIZATION_ERROR, carrying only the original
		// message.
		try{engineLogger = factory.getEngineLogger();}catch(ConfiguratorException pe){throw new ResponseException(Error.INITIALIZATION_ERROR, pe.getMessage());}
	}
	
	public Response(String rawData, String version, ConverterArgs args, ResponseFactoryIF factory) throws ResponseException {
		this(rawData.getBytes(), version, args, factory);	
	}
	
	public Response(byte[] rawData, String version, ConverterArgs args, ResponseFactoryIF factory) throws ResponseException {
		this.document = args.getRespDoc();
		// A zero-length payload is stored as null, so getData returns null rather than an empty
		// array.
		this.rawData = rawData.length > 0 ? rawData : null;
		this.sdkVersion = version;
		this.arrayFields = args.getArrayFields();
		if(args.getDuplicateFields() != null) duplicateFields = args.getDuplicateFields();
		try{engineLogger = factory.getEngineLogger();}catch(ConfiguratorException pe){throw new ResponseException(Error.INITIALIZATION_ERROR, pe.getMessage());}
	}
    
    
// ResponseImplIF Interface Methods
    
	/**
	 * Set the host name that this response was submitted to.
	 *
	 * @param host the host name
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Set the port used for connecting to the host.
	 *
	 * @param port the port
	 */
	public void setPort(String port) {
		this.port = port;
	}
    
    
// ResponseIF Interface Methods
    
	/**
	 * Get the host name used when finalizing the transaction.
	 *
	 * @return the hostname
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the port used when finalizing the transaction.
	 *
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Return the full Stax response as an XML string.
	 *
	 * @return the full Stax response
	 */
	public String getXML() {
		return Utils.documentToXML(document);
	}
    
	/**
	 * Returns the entire response in its raw form. 
	 * 
	 * @return the raw data
	 */
    public String getRawData() {
    	return rawData == null ? null : new String(rawData);
    }

    /**
     * Returns a byte[] representation of the response structure.
     * 
     * @return Response data as a byte[]
     */
	public byte[] getData() {
		return rawData;
	}

	/**
	 * Get an integer value for the given STAX field name. If the field does not 
	 * exist then a ResponseException is thrown.
	 *
	 * @param xmlElementName the name of the XML node you want to get the value of
	 * @return the value
	 */
	public int getIntField(String xmlElementName) throws ResponseException {
		String value = getField(xmlElementName);
		if (value == null)
			throw makeException(Error.NULL_VALUE, "The value is null.");

        try {
            // The value is already trimmed by getField. Overflow fails as well: "2147483648" is
            // rejected here but parses in getLongField.
            return Integer.parseInt(value);
        } catch (Exception ex) {
        	StringBuffer msg = new StringBuffer();
        	msg.append("The field value \"");
        	msg.append(xmlElementName);
        	msg.append("\" is not a valid integer.");
            throw makeException(Error.INVALID_FIELD, msg.toString());
        }
	}
 
	/**
	 * Get an long value for the given STAX field name. If the field does not 
	 * exist then a ResponseException is thrown.
	 *
	 * @param xmlElementName the name of the XML node you want to get the value of
	 * @return the value
	 */
	public long getLongField(String xmlElementName) throws ResponseException {
		String value = getField(xmlElementName);
		if (value == null)
			throw makeException(Error.NULL_VALUE, "The value is null.");

		try {
			// Values beyond the long range, or with a decimal point, fail and are reported as
			// INVALID_FIELD.
			return Long.parseLong(value);
		} catch (Exception ex) {
			StringBuffer msg = new StringBuffer();
			msg.append("The field value \"");
			msg.append(xmlElementName);
			msg.append("\" is not a valid integer.");
			throw makeException(Error.INVALID_FIELD, msg.toString());
		}
	}

	/**
	 * Get the value of the given field name. If the field doesn't have a 
	 * value then a <code>null</code> is returned.
	 *
	 * @param fieldName the field name to retrieve the value for
	 * @return the field value
	 */
	public String getValue(String fieldName) throws ResponseException {
		return getField(fieldName);
	}
    
	/**
	 * Get the number of nodes that match the given element path.
	 *
	 * @param elementPath the path of the element to get
	 * @return Number of nodes that match the element path
	 */
	public int getCount(String elementPath) throws ResponseException {
		int retval = 0;
		String[] array = new String[0];

		try {
			array = getFieldArray(elementPath);
		} catch (Exception ex) {
			// The array lookup failed. If the path itself resolves to no nodes, the count is
			// reported as 0; if resolving it throws, the first exception's message is rethrown.
			// Otherwise the count stays 0.
			ElementPath path = new ElementPath(elementPath);
			try {
				Node[] nodes = path.getNodes(document);
				if (nodes.length == 0)
					return 0;
			} catch (Exception e) {
				throw new ResponseException(Error.INVALID_FIELD, ex.getMessage(), ex);
			}
		}

		if (array != null)
			retval = array.length;

		return retval;
	}

	/**
	 * Get a specific value from within an array.  If a field has more than one
	 * value then the field exists as an array.  To access these array elements
	 * you have to specify an index in the array.
	 *
	 * @param elementPath the path of the element to get
	 * @param index the index within the array
	 */
	public String getField(String elementPath, int index) throws ResponseException {
		String[] fields = getFieldArray(elementPath);
		// An index outside the array throws ArrayIndexOutOfBoundsException, not ResponseException.
		return fields[index];
	}

	/**
	 * Get an array of values for the given field name.  This could come from
	 * a single node, or from an array that has more then one node.
	 *
	 * @param elementPath the path of the element to get
	 * @return the array of values for the given element
	 */
	public String[] getFieldArray(String elementPath) throws ResponseException {
		ElementPath path = new ElementPath(elementPath);
		Node[] nodes = path.getNodes(document);

		if (nodes.length == 0) {
			String msg = Utils.concat("The field ", elementPath, " does not exist.");
			throw makeException(Error.INVALID_FIELD, msg);
		}

		int count = 0;
		String[] array = null;
		if (nodes != null) {
			count = nodes.length;
			array = new String[count];
			for (int i = 0; i < count; ++i)
				array[i] = Utils.getTextContent(nodes[i]);
		}
		return array;
	}

	/**
	 * Get the value of the given field name.  If the field doesn't have a
	 * value then a <code>null</code> is returned.  A simple node name is
	 * looked up directly in the document; anything else is treated as an
	 * element path.
	 *
	 * @param fieldName the field name to retrieve the value for
	 * @return the field value
	 */
	public String getField(String fieldName) throws ResponseException {
		String response = null;
		String field = fieldName;

		// If the field name keys to an array then the caller must supply an index
		if (isFieldAnArray(fieldName)) {
			throw makeException(Error.INVALID_FIELD, "The field [" + fieldName + "] is an array. You must specify an index.");
		}
		// A name flagged as duplicated is refused here even if its copies hold equal values; only
		// unflagged names reach the equal-value check in getDOMValue.
		if (duplicateFields.get(fieldName)) {
			String msg = "There is more than one field by the name \"" + fieldName + "\". You must use an element path to get this value.";
			throw makeException(Error.INVALID_FIELD, msg);
		}
		try {
			// matches() must cover the whole name, so only names made wholly of letters, digits
			// and underscores (or an empty name) take the direct tag lookup. Anything containing
			// '/' or another character is resolved as an element path.
			if(field.matches("^\\w*")){
	    		response = getDOMValue(field);
			} else {
	    		try {				
	    			ElementPath path = new ElementPath(field);
	    			response = path.getField(document);
	    		} catch (Exception ex) {
	    			// If path resolution fails, fall back to the first entry of the field array.
	    			// Any failure in that fallback is swallowed, and the original path error is
	    			// what gets thrown.
	    			try {
	    				if (getCount(fieldName) > 0)
	    					return getField(fieldName, 0);
	    			} catch (Exception e) {}
	    			String msg = Utils.concat("The field ", fieldName, " does not exist.");
	    			throw makeException(Error.INVALID_FIELD, msg, ex);
	    		}
			}
		} finally {
			// Trim the white space around the field values
			if (response != null)
				response = response.trim(); 
		}
		// Treat blank fields as null
		if (((response == null) || (response.length() == 0)))
			response = null;
		return response;
	}
    
	/**
	 * True if a conversion error occurred.
	 *
	 * @return <code>true</code> if a conversion error occurred
	 */
	public boolean isConversionError() throws ResponseException {
		String value = getField("IsConvError");
		// This is true only when the trimmed field is exactly "1".
		if ("1".equals(value))
			return true;
		return false;
	}
    
	/**
	 * Get any data that occurred after a tag that could not be resolved.
	 *
	 * @return the leftover data value
	 */
	public String getLeftoverData() throws ResponseException {
		return getField("LeftoverData");
	}
    
	/**
	 * Get the error description for a conversion error.
	 *
	 * @return the error description
	 */
	public String getErrorDescription() throws ResponseException {
		return getField("ErrorDescription");
	}
	 
	/**
	 * Get the version of the SDK that was used to call the gateway
	 * @return the SDK version string
	 */
	public String getSDKVersion(){
		return sdkVersion;
	}	 
	
	/**
	 * Set the version of the SDK that was used to call the gateway
	 *
	 */
	public void setSDKVersion(String version){
		sdkVersion = version;
	}

	/**
	 * Get the value of the field.  If there is more than one differing value it
	 * will blow up.  You must use an element path then.
	 *
	 * @param xmlElementName the name of the DOM node
	 * @return the field value
	 */
	private String getDOMValue(String xmlElementName) throws ResponseException {
		entering("getDOMValue");
		try {
			NodeList nodes = document.getElementsByTagName(xmlElementName);
			if (nodes.getLength() == 0) {
				String msg = Utils.concat("The field \"", xmlElementName, "\" does not exist.");
				// A missing field is logged as a warning and thrown directly, bypassing
				// makeException's error-level logging.
				warn(msg);
				throw new ResponseException(Error.INVALID_FIELD, msg);
			}
			// Duplicate nodes are accepted as long as all of their values are equal
			if (nodes.getLength() > 1 && ! areNodeValuesEqual(nodes)) {
				String msg = "There is more than one field by the name \"" + xmlElementName + "\". You must use an element path to get this value.";
				throw makeException(Error.INVALID_FIELD, msg);
			}
			return Utils.getTextContent(nodes.item(0)).trim();
		} finally {
			leaving("getDOMValue");
		}
	}
        
	// Must be called with the length of nodes > 1
	private boolean areNodeValuesEqual(NodeList nodes) {
		String prev = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			String value = Utils.getTextContent(nodes.item(i));
			if (value == null) {
				if (prev != null) {
					return false;
				}
			} else if (i > 0 && prev != null && !value.equals(prev)) {
					return false;
			}
			if (i > 0 && prev == null) {
			  if (value != null) {
					return false;
			  }
			}
			prev = value;
		}
		return true;
	}

	/**
	 * Create an exception.  This method does some debug type processing
         *
	 * @param error the error code to use for the exception
	 * @param message the description of the error exception
	 * @return a response exception
	 */
	private ResponseException makeException(Error error, String message) {
		return makeException(error, message, null);
	}

	/**
	 * Create an exception.  This method does some debug type processing
         *
	 * @param error the error code to use for the exception
	 * @param message the description of the error exception 
	 * @param cause the throwable exception that occurred
	 * @return the response exception
	 */
	private ResponseException makeException(Error error, String message, Throwable cause) {
		return makeException(error, message, cause, false);
	}

	/**
	 * Create an exception.  This method does some debug type processing
         *
	 * @param error the error code to use for the exception
	 * @param message the description of the error exception 
	 * @param cause the throwable exception that occurred
	 * @param isDebug log at debug level instead of error level
	 * @return the response exception
	 */
	private ResponseException makeException(Error error, String message, Throwable cause, boolean isDebug) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ResponseException: ");	
		buffer.append(error.toString());
		buffer.append(", ");
		buffer.append(message);
		// Every exception built here is logged before it is returned, at error level unless
		// isDebug is set.
		if (isDebug)
			debug(buffer.toString());
		else
			error(buffer.toString());
		if (cause == null)
			return new ResponseException(error, message);
		return new ResponseException(error, message, cause);
	}
        
	/**
	 * Returns a string containing all of the possible element paths in an XML response,
	 * one quoted path per line.
	 */
	public String getResponseElementPaths() {
		StringBuffer result = new StringBuffer();
		// Paths start below the document's first child, so its own name never appears. For
		// example, <Resp><A>1</A><B/></Resp> yields "/A" and "/B".
		getElementPaths(document.getFirstChild().getChildNodes(), "", result);
		return result.toString();
	}
	
	/**
	 * Appends all possible element paths within a given nodeList.
	 * The element paths build on the parent name; a text node yields its parent's path.
	 */
	private void getElementPaths(NodeList list, String parentName, StringBuffer result) {
		
		String elementName;
		
		for(int i = 0; i < list.getLength(); i++) {
			elementName = list.item(i).getNodeName();
			if(list.item(i).hasChildNodes()) {
				getElementPaths(list.item(i).getChildNodes(), parentName + "/" + elementName, result);
			} else {
				// A leaf text node, including whitespace between elements, yields its parent's
				// path. So an element with mixed content can appear more than once.
				if(elementName.equals("#text")) {
					result.append( "\"" + parentName + "\"\n");
				} else {
					result.append( "\"" + parentName + "/" + elementName + "\"\n");
				}
			}
		}
	}	
        
	/**
	 * Check to see if a given element path represents an array.
	 * 
	 * If the element represents an array, the user must access that value using the index
	 * of the element
	 * @param elementPath the element path to check
	 * @return <code>true</code> if the path starts with a known array field
	 */
	private boolean isFieldAnArray(String elementPath){
		
		// With no array fields known, nothing is treated as an array and getField never demands an
		// index.
		if(arrayFields == null) return false;
		
		ElementPath path = new ElementPath(elementPath);
		for (int i = 0; i < arrayFields.length; i++) {
			// This is a plain string prefix test, so any path whose text begins with an array
			// field's text counts as an array.
			if(path.toString().startsWith(arrayFields[i])) return true;
		}
	
		return false;
	}
}
