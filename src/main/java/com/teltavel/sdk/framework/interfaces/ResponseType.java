package com.teltavel.sdk.framework.interfaces;

/**
 * Contains types of responses supported by the SDK.
 * 
 */
public class ResponseType {
	/** The default response type */
	public static final String RESPONSE= "Response";
	
	/** Reads and provides access to the standard HBC BIN header as well as each record parsed as a Response 
	 * Provides provisions for later exploration and identification and mapping of the file types based on 
	 * the Trailer, Batch Header or Order Type
	 */
	public static final String HBC_BIN = "HBCBIN";
	
	/** Reads and provides access to the standard CHN BIN header as well as each record parsed as a Response 
	 * Provides provisions for later exploration and identification and mapping of the file types based on 
	 * the Trailer, Batch Header or Order Type
	 */
	public static final String CHN_BIN = "CHNBIN";
	
	/** Reads and provides access to each record parsed as a Response based on a delimited template.
	 * Assumes that the first row contains the column descriptions.
	 * Provides provisions to guess the file type based on field numbers
	 */
	public static final String DELIMITED_HBC_BIN = "HBCBINDelim";
	
	/** Reads and provides access to each record parsed as a Response based on a delimited template.
	 * Assumes that the first row contains the column descriptions.
	 * Provides provisions to guess the file type based on field numbers
	 * Provides the ability to get the file status code set
	 */
	public static final String DELIMITED_CHN_BIN = "CHNBINDelim";
	
	/** Reads and provides access to the standard USMCAccountUpdater header as well as each record parsed as a Response 
	 */
	public static final String US_MC_ACCOUNT_UPDATER = "USMCAccountUpdater";
	/**
	 * The Visa counterpart of US_MC_ACCOUNT_UPDATER. The two values differ only in "MC" versus
	 * "VI".
	 */
	public static final String US_VI_ACCOUNT_UPDATER = "USVIAccountUpdater";

	/** Reads and provides access to the standard EUMCAccountUpdater header as well as each record parsed as a Response 
	 */
	public static final String EU_MC_ACCOUNT_UPDATER = "EUMCAccountUpdater";
	/**
	 * The Visa counterpart of EU_MC_ACCOUNT_UPDATER.
	 */
	public static final String EU_VI_ACCOUNT_UPDATER = "EUVIAccountUpdater";
	/**
	 * Values are the type strings themselves, and field names do not always match them:
	 * DELIMITED_HBC_BIN is "HBCBINDelim".
	 */
	public static final String DELIMITED_FILE_REPORT = "DelimitedFileReport";
	
	/**
	 * Pinless and PIN debit have separate identifiers that share the "BIN" suffix of the other
	 * file types.
	 */
	public static final String PINLESS_DEBIT_BIN = "PinlessDebitBIN";
	public static final String PIN_DEBIT_BIN = "PinDebitBIN";
}
