package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.framework.exceptions.SubmissionException;

/**
 * This interface defines operations for a class that represents a responseDescriptor document file or
 * message.
 *
 */
public interface ResponseDescriptorIF {
	/**
	 * Used to identify error states in the ResponseDescriptorIF interface.
	 */

	public static class Error {

		/** Has the next ordinal value */
		private final int ordinal;
		
		//Set the next ordinal to 0
		private static int nextOrdinal = 0;
		
		/** Name of the error instance */
		private final String name;
		
		
		/**
		 * Compares Error with another object.
		 * @param o Error object to be compared with.
		 * @return integer value showing the comparison result (<0, =0 or >0).
		 */
		public int compareTo(Object o) {
			// Ordinals are counted only within this class and start at INITIALIZATION_ERROR 0,
			// since there is no NO_ERROR here. A SubmissionDescriptorIF.Error with the same name
			// is another class, so the cast throws.
			return this.ordinal - ((Error)o).ordinal;
		}
		
		/**
		 * Override equals operation.
		 * @param o Error object to be compared with. 
		 * @return true if Error matches, false otherwise.
		 */
		@Override
		public boolean equals(Object o){
			// Equality follows the ordinal alone. A null or non-Error argument is not equal.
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
		 * Returns the ordinal number of the error enumeration.
		 * @return integer value - ordinal of the error
		 */
		public int getOrdinal () {
			// Same-named errors differ between the interfaces: BATCH_NOT_OPEN is 1 here but 3 in
			// SubmissionDescriptorIF.Error. Ordinals must not be compared across them.
			return this.ordinal;
		}
		
		/**
		 * Returns Error in String format.
		 * @return Error in String format.
		 */
		@Override
		public String toString() {
			// Gives the mixed case name, for example "BatchNotOpen", not the constant name.
			return this.name;
		}
		
		/**
		 * Constructor
		 * @param name name of the error object
		 */
		private Error (String name) {
			// The constructor is private, so the constants below are the only instances, and the
			// sequence ends at DECRYPTION_ERROR 15.
			this.name = name;
			// nextOrdinal is set to 0 above the constants, and static initialisers run in textual
			// order, so each constant takes the next number as it is built.
			this.ordinal = nextOrdinal++;
		}

		/** Initialization Error */
		public static final Error INITIALIZATION_ERROR      = new Error("InitializationError");
		
		/** Batch Not Open Error
		 * Occurs on a Submission (upload) or Response(download)
		 */
		public static final Error BATCH_NOT_OPEN      		= new Error("BatchNotOpen");
		
		/** Incomplete Response Error
		 * Occurs when less than the expected number of records are in a file when downloading.
		 */
		public static final Error INCOMPLETE_RESPONSE      	= new Error("IncompleteResponse");
		
		/** Received a Requset Error
		 * If the file being downloaded contains an embedded request.
		 */
		public static final Error REQUEST_ERROR      = new Error("RequestError");

		/** Conversion (Parsing) Error 
		 * If there is a problem parsing the field.
		 */
		public static final Error CONVERSION_ERROR   = new Error("ConversionError");

		/** Invalid Header */ 
		public static final Error INVALID_HEADER     = new Error("InvalidHeader");

		/** Create Response Error */
		public static final Error CREATE_RESPONSE_ERROR = new Error("CreateResponseError");

		/** Invalide File Name */
		public static final Error INVALID_FILE_NAME  = new Error("InvalidFileName");

		/** Invalid Record Length */
		public static final Error INVALID_RECORD_LENGTH   = new Error("InvalidRecordLength");
		
		/** No More Records Error
		 * Occurs when the consumer has finished reading all the Orders within a file but is 
		 * expecting additional Orders	 
		 */
		public static final Error NO_MORE_ORDERS   = new Error("NoMoreOrders");
		
		/** Obtained a ReadOnly Error */
		public static final Error READ_ONLY_ERROR = new Error("ReadOnlyError");
		
		/** Invalide Amount Error */
		public static final Error INVALID_AMOUNT = new Error("InvalidAmount");

		/** Method Not Supported */
		public static final Error METHOD_NOT_SUPPORTED 	= new Error("MethodNotSupported");
		/**
		 * These three follow METHOD_NOT_SUPPORTED 12 and take ordinals 13 to 15. Constants added
		 * after them keep all existing values.
		 */
		public static final Error FILE_NOT_FOUND 		= new Error("FileNotFound");
		public static final Error FILE_READ_ERROR 		= new Error("FileReadError");
		public static final Error DECRYPTION_ERROR= new Error("DecryptionError");
	}
	
	/**
	 * Returns the responseDescriptor's fileName for display purposes
	 * @return Returns the fileName.
	 */
	public String getFileName();
	
	/**
	 * This returns a unique static name of the file.
	 * @return getName The File Name excluding the full path
	 * @throws SubmissionException
	 */
	public String getName() throws SubmissionException;

	/**
	 * Returns the Header record of the file
	 * @return The Header record or null if unavailable
	 * @throws SubmissionException
	 */
	public ResponseIF getHeader () throws SubmissionException;
	
	/**
	 * Returns the trailer record of the file
	 * @return The trailer record or null if unavailable
	 * @throws SubmissionException
	 */
	public ResponseIF getTrailer () throws SubmissionException;
	
	/**
	 * Returns the file's totals.
	 * @return The Totals record of this file
	 * @throws SubmissionException
	 */
	public ResponseIF getTotals () throws SubmissionException;
	
	/**
	 * Returns the file's batch totals.
	 * @return The Batch Totals record of this file
	 * @throws SubmissionException
	 */
	public ResponseIF getBatchTotals () throws SubmissionException;
	
	/**
	 * Returns the Number of orders for a specified batch  
	 * @return the number of orders in the file.
	 * @throws SubmissionException
	 */
	public int getOrderCount() throws SubmissionException;

	/**
	 * Checks to see if more orders are available.
	 * @return true if more orders are available
	 * @throws SubmissionException
	 */
	public boolean hasNextOrder() throws SubmissionException;
						
	/**
	 * Resets the internal order instance reader. This will allow getNextOrder to start
	 * from the beginning.
	 */
	public void resetReader() throws SubmissionException;
	
	/**
	 * Returns the next order. Orders are obtained by internal order reader.
	 *  Some ResponseDescriptors may not support this method if iterations are not supported.
	 * @return the next Response Order (ResponseIF) in this ResponseDescriptor
	 * @throws SubmissionException
	 */
	public ResponseIF getNextOrder() throws SubmissionException;
	
	
	/**
	 * Returns the last order. Orders are counted by SOC records.
	 * @return the last Response Order (ResponseIF) in this ResponseDescriptor
	 * @throws SubmissionException
	 */
	public ResponseIF getLastOrder() throws SubmissionException;
	
	
	/**
	 * Returns the previous order. Orders are determined if the previous records were obtained.
	 * @return the previous Response Order (ResponseIF) in this ResponseDescriptor
	 * @throws SubmissionException
	 */	
	public ResponseIF getPreviousOrder() throws SubmissionException;
	
	
	/**
	 * Returns the first request in this file.  A request is a record within this file that is not 
	 * a standard response (ie. a MOP Download response or a MOP Upload request)
	 * @return the next request parsed from the Response or null if not found
	 */
	public RequestIF getNextRequest() throws SubmissionException;
	
	
	/**
	 * Checks if there is more data left to read from this descriptor (File or In-Memory String)
	 * @return true if another record is available for processing    
	 */
	public boolean hasNextRecord();
	
	/**
	 * Checks if a previous order is available in this descriptor (File or In-Memory String)
	 * @return true if a previous record has been processed 
	 */
	public boolean hasPreviousOrder();
	
	/**
	 * Returns the next record (or Order) in this ResponseDescriptor's batch. 
	 * Some ResponseDescriptors may not support this method if iterations are not supported.
	 * @return the next Response Order (as a string) in this ResponseDescriptor
	 * @throws SubmissionException
	 */
	public String getNextRecord() throws SubmissionException;
	
	/**
	 * Returns the next Order in this ResponseDescriptor's batch. 
	 * Some ResponseDescriptors may not support this method if iterations are not supported.
	 * @return the next Response Order in this ResponseDescriptor
	 * @throws SubmissionException
	 */
	public ResponseIF getNextParsedRecord() throws SubmissionException;

	public String getResponseType();
	
	/**
	 * This returns the SFTP fileName used to upload/download.
	 * @return SFTPFileName The File Name on the SFTP Server
	 */
	public String getSFTPFilename();
	
	/**
	 * Closes the Input Streams to the input data.
	 */	
	public void close();
	
	/**
	 * Defines operations to allow consumer to work with responses files in an orderly manner, starting with a
	 * request if supported, followed by orders.
	 * The open allows consumer to open this file once it can be determined who will
	 * consume the file.
	 * @throws SubmissionException
	 */
	public void open() throws SubmissionException;

}
