package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * This class defines the HTTPS connections specifics for HTTPS connection between client and primary/failover hosts.<br>
*/

public class HTTPSConnectConfig extends ConfigurationData 
{

    /**
     * Getters index by position, so new names must be appended. None of these names has a default,
     * so missing elements read as null. Numeric values come back as unparsed strings.
     */
    private static final String[] names =
    {
	 	 "Host" /* host */,
	 	 "Port" /* port */,
	 	 "ProxyHost" /* proxy host */,
	 	 "ProxyPort" /* proxy port */,
	 	 "FailOverHost" /* backup host */,
	 	 "FailOverPort" /* backup port */,
	 	 "FailOverDurationSecs" /* secs before failing back */,
	 	 "TimeOutSecs" /* to complete a full message send/recv */,
	 	 "ConnectLoopWaitMSecs" /* for checking connect */,
	 	 "ConnectFailRetries" /* before getting permanently disconnected */,
	 	 "ConnectFailRetryExceptions" /* retry the send/recv if an exeption is thrown on connection short of one of the new retries. */,
	 	 "MaxConnections" /* max total http connections allowed by client */,
	 	 "CloseLingerSecs" /* after the last connection is closed, listen for more calls. */,
	 	 "AuthorizationURI" /* to allow the main connection to not require authentication */,
    };

    public HTTPSConnectConfig()
    { }

	/**
	 * Only built from a node or by copy. There is no map constructor.
	 */
	public HTTPSConnectConfig(Node source)
	{
		super.parse(source, names);
	}

	/**
	 * Accepts any ConfigurationData and copies its fields and masks whatever its subclass.
	 */
	public HTTPSConnectConfig(ConfigurationData configure)
	{
		super.copy(configure);
	}

	/**
	 * 
	 * @return host
	 */
	public String getHost()
	{
		// Blank text is returned as is, not turned into null as in SFTPBatchConfig.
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
	 * @return proxy host
	 */
	public String getProxyHost()
	{
		return configData.get(names[2]);
	}

	/**
	 * 
	 * @return proxy port
	 */
	public String getProxyPort()
	{
		return configData.get(names[3]);
	}

	/**
	 * 
	 * @return backup host
	 */
	public String getFailOverHost()
	{
		return configData.get(names[4]);
	}

	/**
	 * 
	 * @return backup port
	 */
	public String getFailOverPort()
	{
		return configData.get(names[5]);
	}

	/**
	 * 
	 * @return secs before failing back
	 */
	public String getFailOverDurationSecs()
	{
		return configData.get(names[6]);
	}

	/**
	 * 
	 * @return to complete a full message send/recv
	 */
	public String getTimeOutSecs()
	{
		return configData.get(names[7]);
	}

	/**
	 * 
	 * @return for checking connect
	 */
	public String getConnectLoopWaitMSecs()
	{
		return configData.get(names[8]);
	}

	/**
	 * 
	 * @return before getting permanently disconnected
	 */
	public String getConnectFailRetries()
	{
		return configData.get(names[9]);
	}

	/**
	 * 
	 * @return retry the send/recv if an exeption is thrown on connection short of one of the new retries.
	 */
	public String getConnectFailRetryExceptions()
	{
		return configData.get(names[10]);
	}

	/**
	 * 
	 * @return max total http connections allowed by client
	 */
	public String getMaxConnections()
	{
		return configData.get(names[11]);
	}

	/**
	 * 
	 * @return after the last connection is closed, listen for more calls.
	 */
	public String getCloseLingerSecs()
	{
		return configData.get(names[12]);
	}

	/**
	 * 
	 * @return to allow the main connection to not require authentication
	 */
	public String getAuthorizationURI()
	{
		return configData.get(names[13]);
	}

}
