package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * This class defines the SFTP XML connections specifics for SFTP batch connection between client and primary/failover hosts.<br>
*/

public class SFTPBatchConfig extends ConfigurationData 
{

    /**
     * Getters index by position, so new names must be appended. None has a default, so missing
     * elements are null.
     */
    private static final String[] names =
    {
	 	 "Host" /* host */,
	 	 "Port" /* port */,
	 	 "FailOverHost" /* backup host */,
	 	 "FailOverPort" /* backup port */,
	 	 "RemoteDirectory" /* directory on remote (backup) host */,
	 	 "ConnectLoopWaitMSecs" /* for checking connect */,
	 	 "ConnectTimeOutSecs" /* to make initial connection */,
	 	 "ConnectFailRetries" /* before trying the other SFTP host */,
	 	 "ResponsePattern" /* response pattern */,
	 	 "ErrorPattern" /* error pattern */,
	 	 "HBCBINPattern" /* bin pattern */,
	 	 "USMCAccountUpdaterPattern" /* US mastercard account updated pattern */,
	 	 "USVIAccountUpdaterPattern" /* US visa account updated pattern */,
	 	 "EUMCAccountUpdaterPattern" /* EU mastercard account updated pattern */,
	 	 "EUVIAccountUpdaterPattern" /* EU visa account updated pattern */,
	 	 "DelimitedFileReportPattern" /* delimited file report pattern */,
	 	 "PinlessDebitBINPattern" /* pinless debit bin pattern */,
	 	 "PinDebitBINPattern" /* pin debit bin pattern */,
	 	 "FileExtension" /* file extension */,
	 	 "DeleteFromAll" /* delete from all sftp clients */,
	 	 "ErrorDelimiter" /* error delimiter for SFTP file report*/,
	 	 "VerifyPGPSignature" /* Should we verify the signature of an returned SFTP file */,
	 	 "DFRDelimiter" /* DFR/DFT file delimiter */,
	 	 "CHNBINPattern" /* chinese apayx bin pattern */,
    };

    public SFTPBatchConfig()
    { }

	public SFTPBatchConfig(Node source)
	{
		// Values are stored raw here. Each getter applies processString on read.
		super.parse(source, names);
	}

	public SFTPBatchConfig(ConfigurationData configure)
	{
		// Copies fields and masks from any ConfigurationData.
		super.copy(configure);
	}

	/**
	 * 
	 * @return host
	 */
	public String getHost()
	{
		// Blank or whitespace-only text is returned as null, so callers check only for null. The
		// TCP and HTTPS configs do not do this.
		return processString(configData.get(names[0]));
	}

	/**
	 * 
	 * @return port
	 */
	public String getPort()
	{
		return processString(configData.get(names[1]));
	}

	/**
	 * 
	 * @return backup host
	 */
	public String getFailOverHost()
	{
		return processString(configData.get(names[2]));
	}

	/**
	 * 
	 * @return backup port
	 */
	public String getFailOverPort()
	{
		return processString(configData.get(names[3]));
	}

	/**
	 * 
	 * @return directory on remote (backup) host
	 */
	public String getRemoteDirectory()
	{
		return processString(configData.get(names[4]));
	}

	/**
	 * 
	 * @return for checking connect
	 */
	public String getConnectLoopWaitMSecs()
	{
		return processString(configData.get(names[5]));
	}

	/**
	 * 
	 * @return to make initial connection
	 */
	public String getConnectTimeOutSecs()
	{
		return processString(configData.get(names[6]));
	}

	/**
	 * 
	 * @return before trying the other SFTP host
	 */
	public String getConnectFailRetries()
	{
		return processString(configData.get(names[7]));
	}

	/**
	 * 
	 * @return response pattern
	 */
	public String getResponsePattern()
	{
		return processString(configData.get(names[8]));
	}

	/**
	 * 
	 * @return error pattern
	 */
	public String getErrorPattern()
	{
		return processString(configData.get(names[9]));
	}

	/**
	 * 
	 * @return bin pattern
	 */
	public String getHBCBINPattern()
	{
		return processString(configData.get(names[10]));
	}

	/**
	 * 
	 * @return US mastercard account updated pattern
	 */
	public String getUSMCAccountUpdaterPattern()
	{
		return processString(configData.get(names[11]));
	}

	/**
	 * 
	 * @return US visa account updated pattern
	 */
	public String getUSVIAccountUpdaterPattern()
	{
		return processString(configData.get(names[12]));
	}

	/**
	 * 
	 * @return EU mastercard account updated pattern
	 */
	public String getEUMCAccountUpdaterPattern()
	{
		return processString(configData.get(names[13]));
	}

	/**
	 * 
	 * @return EU visa account updated pattern
	 */
	public String getEUVIAccountUpdaterPattern()
	{
		return processString(configData.get(names[14]));
	}

	/**
	 * 
	 * @return delimited file report pattern
	 */
	public String getDelimitedFileReportPattern()
	{
		return processString(configData.get(names[15]));
	}

	/**
	 * 
	 * @return pinless debit bin pattern
	 */
	public String getPinlessDebitBINPattern()
	{
		return processString(configData.get(names[16]));
	}

	/**
	 * 
	 * @return pin debit bin pattern
	 */
	public String getPinDebitBINPattern()
	{
		return processString(configData.get(names[17]));
	}

	/**
	 * 
	 * @return file extension
	 */
	public String getFileExtension()
	{
		return processString(configData.get(names[18]));
	}

	/**
	 * 
	 * @return delete from all sftp clients
	 */
	public String isDeleteFromAll()
	{
		// Returns the text, not a boolean. Blank text becomes null.
		return processString(configData.get(names[19]));
	}

	/**
	 * 
	 * @return error delimiter for SFTP file report
	 */
	public String getErrorDelimiter()
	{
		return processString(configData.get(names[20]));
	}

	/**
	 * 
	 * @return verify pgp signature when retrieving file from SFTP server
	 */
	public boolean isVerifyPGPSignature()
	{
		// Only "true" in any case gives true. Missing, blank or other text gives false.
		return toBoolean(configData.get(names[21]));
	}

	/**
	 * 
	 * @return DFR/DFT Delimiter
	 */
	public String getDFRDelimiter()
	{
		// Shares the DFRDelimiter element name with TCPBatchConfig but is read through
		// processString, so blank text gives null.
		return processString(configData.get(names[22]));
	}

}
