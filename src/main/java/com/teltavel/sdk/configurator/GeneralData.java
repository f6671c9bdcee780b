package com.teltavel.sdk.configurator;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;

import org.w3c.dom.Node;

/**
 * This class defines the general configuration data.<br>
*/

public class GeneralData extends ConfigurationData 
{

    /**
     * Entries with "=" carry a default that applies when the element is missing or blank. Getters
     * index by position, so reordering breaks them.
     */
    private static final String[] names =
    {
	 	 "Version" /* version */,
	 	 "FW" /* framework */,
	 	 "OnlineCommunicationMode" /* online mode - TCPConnect | HTTPSConnect */,
	 	 "BatchCommunicationMode" /* batch mode - TCPBatch | SFTPBatch */,
	 	 "ResponseReasonCodesSourcePath=ResponseReasonCode.txt" /* ResponseReasonCode source file */,
	 	 "DispatcherExceptionSourcePath=config/DispatcherException.txt" /* DispatcherException source file */,
	 	 "ConverterLoadOnDemand=true" /* load converters on-demand versus all-at-once */,
	 	 "LoadAndWatchLog=true" /* load configuration for logger */,
         "ForceLogInit" /* force logging initialization */,
         "HTTPClientLogLevel" /* httpclient logging level */
    };

    public GeneralData()
    { }

	public GeneralData(Node source)
	{
		super.parse(source, names);
	}

	public GeneralData(ConfigurationData configure)
	{
		super.copy(configure);
	}

	/**
	 * 
	 * @return version
	 */
	public String getVersion()
	{
		return configData.get(names[0]);
	}

	/**
	 * 
	 * @return framework
	 */
	public String getFramework()
	{
		return configData.get(names[1]);
	}

	/**
	 * an easy access to communication mode
	 * @return mode of online communication
	 */
	public CommIF.Module getOnlineCommunicationMode()
	{
		// Case-insensitive prefix match. "tcp" or "intranet" gives TCP_CONNECT, and "https" or
		// "internet" gives HTTPS_CONNECT. Anything else, or a missing value, gives UNKNOWN.
		String mode = configData.get(names[2]);
		
		if(mode == null)
			return CommIF.Module.UNKNOWN;
			
		if(mode.toLowerCase().startsWith("tcp") || mode.toLowerCase().startsWith("intranet"))
			return CommIF.Module.TCP_CONNECT;
		if(mode.toLowerCase().startsWith("https") || mode.toLowerCase().startsWith("internet"))
			return CommIF.Module.HTTPS_CONNECT;
		
		return CommIF.Module.UNKNOWN;
	}

	/**
	 * an easy access to communication mode
	 * @return mode of batch communication
	 */
	public CommIF.Module getBatchCommunicationMode()
	{
		// "tcp" or "intranet" gives TCP_BATCH, and "sftp" or "internet" gives SFTP_BATCH. Anything
		// else, or a missing value, gives UNKNOWN.
		String mode = configData.get(names[3]);
		
		if(mode == null)
			return CommIF.Module.UNKNOWN;
			
		if(mode.toLowerCase().startsWith("tcp"))
			return CommIF.Module.TCP_BATCH;
		if(mode.toLowerCase().startsWith("intranet"))
			return CommIF.Module.TCP_BATCH;
		if(mode.toLowerCase().startsWith("sftp"))
			return CommIF.Module.SFTP_BATCH;
		if(mode.toLowerCase().startsWith("internet"))
			return CommIF.Module.SFTP_BATCH;
		
		return CommIF.Module.UNKNOWN;
	}

	/**
	 * 
	 * @return response reason codes source path
	 */
	public String getResponseReasonCodesSourcePath()
	{
		// A literal key is needed here because names[4] still includes the "=default" suffix and
		// would never match.
		return configData.get("ResponseReasonCodesSourcePath");
	}

	/**
	 * 
	 * @return dispatcher exception source path
	 */
	public String getDispatcherExceptionSourcePath()
	{
		return configData.get("DispatcherExceptionSourcePath");
	}

	/**
	 * 
	 * @return load converters on-demand versus all-at-once
	 */
	public boolean getConverterLoadOnDemand()
	{
		// Reads the literal key for the same reason. The parsed default is "true".
		return Utils.stringToBoolean(configData.get("ConverterLoadOnDemand"));
	}

	/**
	 * 
	 * @return load/watch configuration for logging if true
	 */
	public boolean getLoadAndWatchLog()
	{
		return Utils.stringToBoolean(configData.get("LoadAndWatchLog"));
	}

	/**
	 * 
	 * @return if true always override the log4j setup
	 */
	public boolean getForceLogInit()
	{
		// names[8] is "ForceLogInit", which has no default.
		return Utils.stringToBoolean(configData.get(names[8]));
	}

	/**
	 * 
	 * @return log level for httpclient
	 */
	public String getHTTPClientLogLevel()
	{
		return configData.get(names[9]);
	}
    }
