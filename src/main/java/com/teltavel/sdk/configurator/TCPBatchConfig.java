package com.teltavel.sdk.configurator;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * This class defines the TCP connections specifics for TCP batch connection between client and primary/failover hosts.<br>
*/

public class TCPBatchConfig extends ConfigurationData 
{

    /**
     * Getters read by position, so entries can only be appended. No name has a default: missing
     * elements give null, and flag getters give false. Timeouts, sizes and retries are returned as
     * unparsed strings, so callers parse them and handle bad text.
     */
    private static final String[] names =
    {
	 	 "Host" /* host */,
	 	 "Port" /* port */,
	 	 "WriteLoopWaitMSecs" /* for checking writing */,
	 	 "WriteTimeOutSecs" /* secs to wait for writing */,
	 	 "ReadLoopWaitMSecs" /* for checking reading */,
	 	 "ReadTimeOutSecs" /* secs to wait for reading */,
	 	 "ConnectLoopWaitMSecs" /* for checking connect */,
	 	 "ConnectTimeOutSecs" /* to make initial connection */,
	 	 "ConnectFailRetries" /* before getting permanently disconnected */,
	 	 "CloseLingerSecs" /* after the last connection is closed, listen for more calls. */,
	 	 "BlockingConnect" /* if true, sockets will call connect and verify complete prior to send */,
	 	 "BlockingWrite" /* if true, channels will block on write */,
	 	 "BlockingRead" /* if true, channels will block on read */,
	 	 "CommWriteDebugTriggerMSecs" /* specify a number of milliseconds when exceeded, a dump of a batch write will be generated. */,
	 	 "CommReadDebugTriggerMSecs" /* specify a number of milliseconds when exceeded, a dump of the batch payload received will be generated. */,
	 	 "FileWriteDebugTriggerMSecs" /* specify a number of milliseconds when exceeded, a dump of the batch payload sent prior to write will be generated. */,
	 	 "FileReadDebugTriggerMSecs" /* specify a number of milliseconds when exceeded, a dump of the batch payload received after read will be generated. */,
	 	 "SendBufferSize" /* send buffer specifier */,
	 	 "ReceiveBufferSize" /* read buffer specifier */,
	 	 "ResetWaitMSecs" /* to wait after closing the socket on socket error */,
	 	 "Encrypt" /* if true, the stream between client and server is SSL encrypted */,
	 	 "ServerCN" /* server CN */,
	 	 "TrustStorePath" /* trust store path */,
	 	 "SocketTcpNoDelay" /* minimize latency */,
	 	 "SocketReceiveBufferSize" /* read socket buffer specifier */,
	 	 "VerifyPGPSignature" /* should the PGP signature of the returned batch file be verified */,
	 	 "FileSendDelaySecs" /* when sending a file if a non-zero value is specified, this will govern how long to delay between sending chunks */,
	 	 "DFRDelimiter" /* default value for detail file record text delimiter */,
    };

    public TCPBatchConfig()
    { }

	public TCPBatchConfig(Node source)
	{
		// Values are stored raw. Blank text stays blank and is not turned into null.
		super.parse(source, names);
	}

	public TCPBatchConfig(ConfigurationData configure)
	{
		// Copies fields and masks from any ConfigurationData.
		super.copy(configure);
	}

	public TCPBatchConfig(Map<String, String> fields)
	{
		// The map is copied as given. Keys outside this list are kept, and masks start empty.
		super.parse(fields);
	}

	/**
	 * 
	 * @return host
	 */
	public String getHost()
	{
		// Returns blank text as is, unlike SFTPBatchConfig, which turns it into null.
		return configData.get(names[0]);
	}

	/**
	 * 
	 * @return port
	 */
	public String getPort()
	{
		return configData.get(names[1]);
	}

	/**
	 * 
	 * @return for checking writing
	 */
	public String getWriteLoopWaitMSecs()
	{
		return configData.get(names[2]);
	}

	/**
	 * 
	 * @return secs to wait for writing
	 */
	public String getWriteTimeOutSecs()
	{
		return configData.get(names[3]);
	}

	/**
	 * 
	 * @return for checking reading
	 */
	public String getReadLoopWaitMSecs()
	{
		return configData.get(names[4]);
	}

	/**
	 * 
	 * @return secs to wait for reading
	 */
	public String getReadTimeOutSecs()
	{
		return configData.get(names[5]);
	}

	/**
	 * 
	 * @return for checking connect
	 */
	public String getConnectLoopWaitMSecs()
	{
		return configData.get(names[6]);
	}

	/**
	 * 
	 * @return to make initial connection
	 */
	public String getConnectTimeOutSecs()
	{
		return configData.get(names[7]);
	}

	/**
	 * 
	 * @return before getting permanently disconnected
	 */
	public String getConnectFailRetries()
	{
		return configData.get(names[8]);
	}

	/**
	 * 
	 * @return after the last connection is closed, listen for more calls.
	 */
	public String getCloseLingerSecs()
	{
		return configData.get(names[9]);
	}

	/**
	 * 
	 * @return if true, sockets will call connect and verify complete prior to send
	 */
	public boolean isBlockingConnect()
	{
		// Only "true" in any case gives true. "yes", "1", blank or missing all give false.
		return toBoolean(configData.get(names[10]));
	}

	/**
	 * 
	 * @return if true, channels will block on write
	 */
	public boolean isBlockingWrite()
	{
		return toBoolean(configData.get(names[11]));
	}

	/**
	 * 
	 * @return if true, channels will block on read
	 */
	public boolean isBlockingRead()
	{
		return toBoolean(configData.get(names[12]));
	}

	/**
	 * 
	 * @return specify a number of milliseconds when exceeded, a dump of a batch write will be generated.
	 */
	public String getCommWriteDebugTriggerMSecs()
	{
		return configData.get(names[13]);
	}

	/**
	 * 
	 * @return specify a number of milliseconds when exceeded, a dump of the batch payload received will be generated.
	 */
	public String getCommReadDebugTriggerMSecs()
	{
		return configData.get(names[14]);
	}

	/**
	 * 
	 * @return specify a number of milliseconds when exceeded, a dump of the batch payload sent prior to write will be generated.
	 */
	public String getFileWriteDebugTriggerMSecs()
	{
		return configData.get(names[15]);
	}

	/**
	 * 
	 * @return specify a number of milliseconds when exceeded, a dump of the batch payload received after read will be generated.
	 */
	public String getFileReadDebugTriggerMSecs()
	{
		return configData.get(names[16]);
	}

	/**
	 * 
	 * @return send buffer specifier
	 */
	public String getSendBufferSize()
	{
		return configData.get(names[17]);
	}

	/**
	 * 
	 * @return read buffer specifier
	 */
	public String getReceiveBufferSize()
	{
		return configData.get(names[18]);
	}

	/**
	 * 
	 * @return to wait after closing the socket on socket error
	 */
	public String getResetWaitMSecs()
	{
		return configData.get(names[19]);
	}

	/**
	 * 
	 * @return if true, the stream between client and server is SSL encrypted
	 */
	public boolean isEncrypt()
	{
		// Same rule: false unless the text is "true" in any case.
		return toBoolean(configData.get(names[20]));
	}

	/**
	 * 
	 * @return server CN
	 */
	public String getServerCN()
	{
		return configData.get(names[21]);
	}

	/**
	 * 
	 * @return trust store path
	 */
	public String getTrustStorePath()
	{
		return configData.get(names[22]);
	}

	/**
	 * 
	 * @return minimize latency
	 */
	public boolean isSocketTcpNoDelay()
	{
		// False unless the element holds "true" in any case.
		return toBoolean(configData.get(names[23]));
	}

	/**
	 * 
	 * @return read socket buffer specifier
	 */
	public String getSocketReceiveBufferSize()
	{
		return configData.get(names[24]);
	}

	/**
	 * 
	 * @return should the PGP signature of the returned batch file be verified
	 */
	public boolean isVerifyPGPSignature()
	{
		return toBoolean(configData.get(names[25]));
	}

	/**
	 * 
	 * @return when sending a file if a non-zero value is specified, this will govern how long to delay between sending chunks
	 */
	public String getFileSendDelaySecs()
	{
		// Returned as text, so "0" and a missing element are not told apart here. The caller
		// decides.
		return configData.get(names[26]);
	}

	/**
	 * 
	 * @return default value for detail file record text delimiter
	 */
	public String getDFRDelimiter()
	{
		// Returns blank text as is. An empty delimiter stays empty rather than null.
		return configData.get(names[27]);
	}

}
