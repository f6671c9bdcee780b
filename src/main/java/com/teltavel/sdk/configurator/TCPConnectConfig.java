/*
 * A typed view of a TCP or PNS online module file. The constructor has ConfigurationData parse the
 * elements listed in names from the given node into configData. Each getter then turns one entry
 * into a boolean, using that entry's index in names.
 */
package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * This class defines the TCP connections specifics for TCP and PNS online connection between client and primary/failover hosts.<br>
*/

public class TCPConnectConfig extends ConfigurationData 
{

    /**
     * Getters read by position, so entries can only be appended. No name has a default: missing
     * elements give false.
     */
    private static final String[] names =
    {
	 	 "Encrypt" /* if true, the stream between client and server is SSL encrypted */,
	 	 "PersistConnection" /* if true, the connection stays open after a transaction */,
	 	 "GetHost" /* if true, the host is asked of the proxy after a transaction */,
	 	 "GetPort" /* if true, the port is asked of the proxy after a transaction */,
    };

    public TCPConnectConfig()
    { }

	/**
	 * A null source, which Configurator passes when the module file is missing, is handed to parse
	 * unchanged.
	 */
	public TCPConnectConfig(Node source)
	{
		super.parse(source, names);
	}

	/**
	 * Takes the entries of another ConfigurationData instead of parsing XML.
	 */
	public TCPConnectConfig(ConfigurationData configure)
	{
		super.copy(configure);
	}

	/**
	 * 
	 * @return if true, the stream between client and server is SSL encrypted
	 */
	public boolean isEncrypt()
	{
		return toBoolean(configData.get(names[0]));
	}

	/**
	 * 
	 * @return if true, the connection stays open after a transaction
	 */
	public boolean isPersistConnection()
	{
		return toBoolean(configData.get(names[1]));
	}

	/**
	 * 
	 * @return if true, the host is asked of the proxy after a transaction
	 */
	public boolean isGetHostSet()
	{
		return toBoolean(configData.get(names[2]));
	}

	/**
	 * 
	 * @return if true, the port is asked of the proxy after a transaction
	 */
	public boolean isGetPortSet()
	{
		return toBoolean(configData.get(names[3]));
	}

}
