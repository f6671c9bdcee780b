/*
 * The contract of a converter. convertRequest and convertResponse both work on one ConverterArgs,
 * reading their input from it and writing their result back into it. The nested Error class gives
 * the fixed set of failure kinds that ConverterException carries.
 */
package com.teltavel.sdk.converter;

/**
 * Behaviour shared by the online and batch converters: request XML to Spectrum message and
 * Spectrum response back to XML.
 */
public interface ConverterIF {

	/**
	 * Type-safe error constants, compared by ordinal (equals and compareTo).
	 */
	class Error implements Comparable<Object> {
		private final String name;
		/**
		 * A shared counter, declared before the constants so that it is 0 when the first one is
		 * built. Each constant takes the next number in declaration order.
		 */
		private static int nextOrdinal = 0;
		private final int ordinal = nextOrdinal++;

		private Error(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		public int compareTo(Object rhs) {
			// Ordinals are small, so the subtraction cannot overflow. An argument that is not an
			// Error throws ClassCastException.
			return ordinal - ((Error) rhs).ordinal;
		}

		public boolean equals(Object rhs) {
			// The constructor is private, so the thirteen constants below are the only instances,
			// and equal ordinals always mean the same constant.
			return rhs instanceof Error && compareTo(rhs) == 0;
		}

		public int hashCode() {
			return ordinal;
		}

		/**
		 * Ordinals run from 0 here to 12 at UNKNOWN_ERROR, so reordering these lines changes what
		 * compareTo returns.
		 */
		public static final Error REQ_BAD_DATA_ERROR = new Error("ReqBadDataError");
		public static final Error REQ_FORMAT_NOT_FOUND_ERROR = new Error("ReqFormatNotFoundError");
		public static final Error REQ_INITIALIZATION_ERROR = new Error("ReqInitializationError");
		public static final Error REQ_MISSING_ATTR_ERROR = new Error("ReqMissingAttrError");
		public static final Error REQ_UNKNOWN_VER_ERROR = new Error("ReqUnknownVerError");
		public static final Error REQ_XML_PARSER_ERROR = new Error("ReqXMLParserError");
		public static final Error RES_BAD_DATA_ERROR = new Error("ResBadDataError");
		public static final Error RES_FORMAT_NOT_FOUND_ERROR = new Error("ResFormatNotFoundError");
		public static final Error RES_INITIALIZATION_ERROR = new Error("ResInitializationError");
		public static final Error RES_XML_CREATION_ERROR = new Error("ResXMLCreationError");
		public static final Error RES_XML_PARSER_ERROR = new Error("ResXMLParserError");
		public static final Error MISSING_ATTR_ERROR = new Error("MissingAttrError");
		public static final Error UNKNOWN_ERROR = new Error("UnknownError");
	}

	/** Converts args.getRequestDoc() into the Spectrum request (setRequest/setReqByteArray). */
	void convertRequest(ConverterArgs args) throws ConverterException;

	/** Converts the Spectrum response held in args into the response document (setRespDoc). */
	void convertResponse(ConverterArgs args) throws ConverterException;

	/** Fills args with the attributes (length, type, format) of the response record it holds. */
	void getResponseAttr(ConverterArgs args) throws ConverterException;

	/** True if outboundMessage is a response format allowed for the request format inboundMessage. */
	boolean messageMatches(String inboundMessage, String outboundMessage);

	int getMinBytesToRead();

	int getBatchRecordLength();

	/** Resets the cached request template. */
	void reset();
}
