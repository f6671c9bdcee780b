package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.SubmissionException;

/**
 * This interface defines the base interface for 
 * submittable files to the PNS Server.
 * 
 */
public interface SubmissionDescriptorIF {
	
	/**
	 * This returns a unique identifier of the submission.
	 * On Files, it is the fully qualified File Name. On 
	 * Messages it is a unique key
	 * @return getFileName The File Name including the full path
	 */
	public String getFileName();
	
	/**
	 * This returns a unique static name of the file.
	 * @return getName The File Name excluding the full path
	 */
	public String getName();

	/**
	 * This returns the SFTP fileName used to upload/download.
	 * @return SFTPFileName The File Name on the SFTP Server
	 */
	public String getSFTPFileName();

	/**
	 * This sets the SFTP fileName used to upload/download.
	 * @return Nothing
	 */
	public void setSFTPFileName(String sftpFileName);

	/**
	 * Returns the password of the submission
	 * @return password The password for the lockbox file
	 */
	public String getPassword();	
	
	
	/**
	 * Creates an upload batch
	 * @return true it the batch was created, false if it could not create or already created
	 * @throws SubmissionException
	 */
	public boolean createBatch() throws SubmissionException;
	
	
	/**
	 * Creates an upload batch with the specific delimiters defined based on the type of data being
	 * uploaded if it is delimited (single byte can handle and prevents conflicts with parsing).
	 * The standard delimiters using the FPF at the defined level overrides a parent delimiters defined at the 
	 * parent layer.
	 * Name/value pairs use standard '\x09' nameValueDelimiter and '\x0A' offsetDelimiter values if not provided.
	 * @param req The request used to set specific level delimiters (Header/Order/Trailer)
	 * @return true it the batch was created, false if it could not create or already created
	 * @throws SubmissionException
	 */
	public boolean createBatch(RequestIF req) throws SubmissionException;
	
	
	/**
	 * Adds a record to the open batch
	 * @param request The record to be added (as a request)
	 * @throws SubmissionException
	 */
	public void add(RequestIF request) throws SubmissionException;
	
	
	/**
	 * Closes an open batch. Outputs the trailer record as part of the creation 
	 * @throws SubmissionException
	 */
	public void closeBatch() throws SubmissionException;
	
	/**
	 * Closes an open batch using a request template to add a Footer record. Outputs the trailer record as part of the creation.
	 * If the request/template contains other info such as Header data and items that need
	 * to be added in, then closeBatch must be called instead.  
	 * @throws SubmissionException
	 */
	public void closeBatch(RequestIF req) throws SubmissionException;
		
	/**
	 * Clears an open batch. Only has an affect if a lock box file. Message files will 
	 * not process the messages. 
	 * @throws SubmissionException
	 */
	public void clear() throws SubmissionException;
	
	/**
	 * Closes SubmissionDescriptor on the server and on the internal storage.
	 * Has no affect on Message submissions
	 */
	public void close();
	
	/**
	 * This returns the number of orders (and implicitly records written as part
	 * of the batch upload as can be determined by the framework. If the framework
	 * cannot determine this, the method will return zero. For Files based
	 * Fints (Lockbox Specifications) this will return the number of records in the
	 * File or Batch. Message submissions will simply return zero.
	 * The number returned is inconsistent from what the server will count
	 * to it due to certain header, trailer or meta data records added to the 
	 * batch by this process.
	 * @return getNumberOfRecords The number of records in the file
	 */
	public long getOrderCount();
	
	
	/**
	 * Checks to see if a batch is open
	 * @return			true if an open batch is in progress
	 * 
	 */
	public boolean isBatchOpen();
	
	/**Checks to see if the batch is closed 
	 * @return isBatchClosed true if a batch has been closed
	 */
	public boolean isBatchClosed();
	
	/**Checks to see if the batch is created. 
	 * This can only indicate if the batch is a newly created file.
	 * @return isBatchCreated true if the fileName is in the memory mapping to Batch Ids
	 */
	public boolean isBatchCreated();
	
	/** Checks total number of records maintained by this batch 
	 * @throws SubmissionException 
	 */
	public long getTotalRecords() throws SubmissionException;

	/** Checks total amount of records maintained by this batch 
	 * @throws SubmissionException 
	 */	
	public long getTotalAmounts() throws SubmissionException;

	/** Checks total Sales amount of records maintained by this batch 
	 * @throws SubmissionException 
	 */	
	public long getTotalSalesAmounts() throws SubmissionException;


	/** Checks total Refunds amount of records maintained by this batch 
	 * @throws SubmissionException 
	 */	
	public long getTotalRefundAmounts() throws SubmissionException;



	/**
	 * Returns the protocol for use in this request instance.
	 * @throws SubmissionException
	 */
	public ProtocolManager getProtocolManager() throws SubmissionException;

	
	/**
	 * Sets the protocol for use in this Submission instance.
	 * @param securityManager SecurityManagerIF security manager
	 */	
	public void setProtocolManager(SecurityManagerIF securityManager);

	
	/**
	 *  Error is used to identify error states in the SubmissionDescriptorIF interface.
	 */
		
	public static class Error {

		/**
		 * Compares Error with another object.
		 * @param o Error object to compare with
		 * @return integer value showing the comparison result (<0, =0 or > 0).
		 */
		public int compareTo(Object o) {
			// Ordinals belong to this class only. A ResponseDescriptorIF.Error with the same name
			// is another class, so the cast throws, and its number differs anyway: BATCH_NOT_OPEN
			// is 3 here and 1 there.
			return this.ordinal - ((Error)o).ordinal;
		}
		
		/**
		 * Override equals operation
		 * @param o Error object to be compared with.
		 * @return true if Error matches, false otherwise.
		 */
		@Override
		public boolean equals(Object o){
			// Equal ordinals mean the same constant, since the private constructor runs once per
			// constant below. A null argument is not equal.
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
			// Ordinals run from NO_ERROR 0 to FILE_NOT_OPEN 30 in declaration order.
			return this.ordinal;
		}
		
		/**
		 * Returns Error in String format.
		 * @return Error in String format.
		 */
		@Override
		public String toString() {
			// Returns the mixed case name. For FILE_CREATION_FAILURE that is "FileCreationError",
			// which does not follow the constant name.
			return this.name;
		}
		/**
		 * Constructor
		 * @param name name of the error object
		 */
		private Error (String name) {
			this.name = name;
			// The static counter is set to 0 before the constants below are built, because static
			// initialisers run in textual order.
			this.ordinal = nextOrdinal++;
		}
		/** Has the next ordinal value */
		private final int ordinal;
		/** Set the next ordinal to 0 */
		private static int nextOrdinal = 0;
		/** Name of the error instance */
		private final String name;
		/** no error */
		public static final Error NO_ERROR                 = new Error("NoError");
		/**
		 * Sitting at ordinal 1, this puts INITIALIZATION_ERROR at 2 and BATCH_NOT_OPEN at 3,
		 * unlike RequestIF.Error and ResponseIF.Error, where INITIALIZATION_ERROR is 1. Moving it
		 * renumbers everything after it.
		 */
		public static final Error NOT_SUPPORTED                 = new Error("NotSupported");
		/** Initialisation Error */
		public static final Error INITIALIZATION_ERROR     = new Error("InitializationError");
		/** Batch Not Open */
		public static final Error BATCH_NOT_OPEN   	     = new Error("BatchNotOpen");
		/** Batch Not Closed */
		public static final Error BATCH_NOT_CLOSED   	 = new Error("BatchNotClosed");
		/** Received a Request */
		public static final Error REQUEST_ERROR            = new Error("RequestError");
		/** Conversion (Parsing) Error */
		public static final Error CONVERSION_ERROR         = new Error("ConversionError");
		/** Invalid Header */ 
		public static final Error INVALID_HEADER		   = new Error("InvalidHeader");
		/** Create Response Error */
		public static final Error CREATE_RESPONSE_ERROR    = new Error("CreateResponseError");
		/** Invalide File Name */
		public static final Error INVALID_FILE_NAME		 = new Error("InvalidFileName");
		/** Invalid Record Length */
		public static final Error INVALID_RECORD_LENGTH   = new Error("InvalidRecordLength");
		/** Invalid Amount */
		public static final Error INVALID_AMOUNT   = new Error("InvalidAmount");
		/** Invalid Request */
		public static final Error INVALID_REQUEST  = new Error("InvalidRequest");
		/** Invalid File Type */
		public static final Error INVALID_FILE_TYPE   = new Error("InvalidFileType");
		/** Unknown Error */
		public static final Error UNKNOWN_ERROR   = new Error("UnknownError");
		/** No More Records Error */
		public static final Error NO_MORE_ORDERS   	 = new Error("NoMoreOrders");
		/** Incomplete Response Error */
		public static final Error INCOMPLETE_RESPONSE      = new Error("IncompleteResponse");
		/** File Creation Error */
		public static final Error FILE_CREATION_FAILURE  	 = new Error("FileCreationError");
		/**
		 * File errors continue from FILE_CREATION_FAILURE 17: FILE_NOT_FOUND 18, FILE_EXISTS 19,
		 * FILE_WRITE_ERROR 20, FILE_READ_ERROR 21.
		 */
		public static final Error FILE_NOT_FOUND  	 = new Error("FileNotFound");
		public static final Error FILE_EXISTS  	 = new Error("FileExists");
		public static final Error FILE_WRITE_ERROR  	 = new Error("FileWriteError");
		public static final Error FILE_READ_ERROR  	 = new Error("FileReadError");
		/**
		 * ENCRYPTION_ERROR is 22 and DECRYPTION_ERROR 23. New constants belong after FILE_NOT_OPEN
		 * 30 so that existing ordinals stay the same.
		 */
		public static final Error ENCRYPTION_ERROR= new Error("EncryptionError");		
		/** Decryption - Unable to Decrypt data */
		public static final Error DECRYPTION_ERROR= new Error("DecryptionError");	
		/** file already open to append data.*/
		public static final Error FILE_ALREADY_OPEN= new Error("FileAlreadyOpen");	
		/** File write incomplete */
		public static final Error FILE_WRITE_INCOMPLETE= new Error("FileWriteIncomplete");	
		/** File position is invalid */
		public static final Error INVALID_FILE_POSITION= new Error("InvalidFilePosition");
		/** Order Separator is invalid for this file*/
		public static final Error INVALID_ORDER_SEPARATOR= new Error("InvalidOrderSeparator");
		/** Response type is invalid */
		public static final Error INVALID_RESPONSE_TYPE= new Error("InvalidResponseType");
		/** Rule Engine not intialized */
		public static final Error RULE_ENGINE_INIT_FAILED= new Error("RuleEngineInitFailed");
		/** File Not open */
		public static final Error FILE_NOT_OPEN			  = new Error ("FileNotOpen");
		
	}
	
}
