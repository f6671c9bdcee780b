package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
* ModuleBase Class --- Base Class of Module JavaBeans used in Communications class
*/
public class ModuleBase implements CommIF {

	/* create data elements of a socket connection */
	private String host;
	/**
	 * 0 means no port was configured, and reloadConfiguration rejects it.
	 */
	private int port = 0;
	private String failoverHost;
	private int failoverPort = 0;
	private int connectFailRetries = 0;
	private int connectLoopWaitMSecs = 10;  // default here to 10 Msecs
	private int connectResourceRetryWaitMSecs = 1000;
	private int writeLoopWaitMSecs = 2000; 	
// default here to 2 seconds - Overridable as the writeLoopWaitMSecs element in the module config file
	private int readLoopWaitMSecs = 10;  // default here to 10 Msecs
	private int closeLingerSecs = 30;
	private int maxConnections = 20;
	
	/* The module name; this is assigned in the constructor and is
	 * used to locate the element which contains the configuration
	 * information for this module in the config file. */
	private String moduleName = null;
	
	private int closeIdleConnectionSecs = 0;
	private int resetWaitMSecs = 100; 

	private boolean verifyHost = true;
	/**
	 * Each isSet flag is raised only by the matching init method, and setSocketOptions applies an
	 * option only when its flag is set. The defaults in these fields therefore never reach the
	 * socket on their own.
	 */
	private boolean socketKeepAlive = false; protected boolean  isSetSocketKeepAlive      = false;
	private boolean socketReuseAddress = true; 
	protected boolean isSetSocketReuseAddress = false;
	/**
	 * -1 marks a size or timeout that has not been configured; the isSet flag, not this value,
	 * decides whether it is applied.
	 */
	private int socketReceiveBufferSize = -1; protected boolean  isSetSocketReceiveBufferSize = false;
	private int socketSendBufferSize    = -1; protected boolean  isSetSocketSendBufferSize    = false;
	private int socketTimeOutMSecs 	= -1; protected boolean  isSetSocketTimeOutMSecs   = false;
	private boolean socketTcpNoDelay = true; protected boolean  isSetSocketTcpNoDelay      = false;
	
	/**
	 * Separate from socketSendBufferSize, which is the value handed to the socket in
	 * setSocketOptions.
	 */
	private int sendBufferSize = 484;
	
	private int fileReadDebugTriggerMSecs = 100;
	private int fileWriteDebugTriggerMSecs = 100;	
	private int commWriteDebugTriggerMSecs = 100;
	private int commReadDebugTriggerMSecs = 100;

	/**
	 * Separate from socketReceiveBufferSize, which is the value handed to the socket in
	 * setSocketOptions.
	 */
	private int receiveBufferSize = 1024;
	
	/**
	 * The read, write and connect timeouts are in seconds, while socketTimeOutMSecs is in
	 * milliseconds.
	 */
	private int readTimeOutSecs = 50;
	
	private int writeTimeOutSecs = 50;
	
	private int connectTimeOutSecs = 50;	

    /* The configuration file may specify whether connect should block */
    private boolean blockingConnect = true;  
	protected boolean isSetBlockingConnect = false;

	/* The configuration file may specify whether read should block */
    private boolean blockingRead = true;  
	protected boolean isSetBlockingRead  = false;
	
	/* The configuration file may specify whether write should block */
    private boolean blockingWrite = true;  
	protected boolean isSetBlockingWrite  = false;

    /* The configuration file may specify whether this connection is used to encrypt communications */
    protected boolean encrypt = false;

	/* The configuration file may specify whether a create based on this module should be synchronized with a
	    later send for an SSL connection */
    protected boolean synchronizeSSLConnect = true;

	/* The configuration file may specify whether a create based on this module should be synchronized with a
	    later send for a non-SSL connection */
    protected boolean synchronizeConnect = false;

    /** 
     * serverCN:
     * The Common Name value specified in the SSL x509 certificate of the server. 
     * -- This value is only checked if the verifyHost variable is specified as true
     */
	private String serverCN = null;
    
	private String failoverServerCN = null;
	
	/* The trust file contains the certificates that this module trusts as legitimate. */
    private String trustStorePath = null;
	
	/* The password required to unlock the trust store file */
    private String trustStorePassword = null;
	
	/* Delay in seconds between file sends */
    private int fileSendDelaySecs = 0;
    
    private String [] ciphers = null;
    
    boolean sendCloseOnNextRead = false;

    protected Logger logger;

    /**
     * Configuration Element: blockingConnect (setBlockingConnect)
     * @param String indicating whether this connction should be set for blockingConnect 
     */
	public void initBlockingConnect(String boolString) {
		// Null or blank input is ignored. Text is trimmed and matched without regard to case, and
		// anything other than true or false leaves both the value and its isSet flag unchanged.
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			blockingConnect = true;
			isSetBlockingConnect = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			blockingConnect = false;
			isSetBlockingConnect = true;
		}
	}

    /**
     * Configuration Element: blockingRead (setBlockingRead)
     * @param String indicating whether this connction should be set for blockingRead 
     */
	public void initBlockingRead(String boolString) {
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			blockingRead = true;
			isSetBlockingRead = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			blockingRead = false;
			isSetBlockingRead = true;
		}
	}

    /**
     * Configuration Element: blockingWrite (setBlockingWrite)
     * @param String indicating whether this connction should be set for blockingWrite 
     */
	public void initBlockingWrite(String boolString) {
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			blockingWrite = true;
			isSetBlockingWrite = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			blockingWrite = false;
			isSetBlockingWrite = true;
		}
	}

	/**
	 * Same parsing rule as initBlockingConnect, but this one has no isSet flag.
	 */
	public void initEncrypt(String boolString) {
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			encrypt = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			encrypt = false;
		}
	}

	public void initSynchronizeSSLConnect(String boolString) {
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			synchronizeSSLConnect = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			synchronizeSSLConnect = false;
		}
	}

	public void initSynchronizeConnect(String boolString) {
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			synchronizeConnect = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			synchronizeConnect = false;
		}
	}

	public void initSendCloseOnNextRead(String boolString) {
		if ((boolString == null) || (boolString.length() <= 0))
			return;
		boolString = boolString.trim();
		if (boolString.equalsIgnoreCase("true")) {
			sendCloseOnNextRead = true;
		}
		else if (boolString.equalsIgnoreCase("false")) {
			sendCloseOnNextRead = false;
		}
	}
	

	/*
	* public void setServerCN(String value) & public void initServerCN(String value) -
	* These functions are used to assign the value assigned to the serverCN class element.
	* The serverCN element should be assigned the value of the Common Name listed in the 
	* server's SSL X509 certificate.
	*/
	public void initServerCN(String value) {
		serverCN = value;
	}

	public void setServerCN(String value) {
		serverCN = value;
	}
	
	public String getServerCN() {
		return serverCN;
	}

	public void initFailoverServerCN(String value) {
		failoverServerCN = value;
	}
	
	public void setFailoverServerCN(String value) {
		failoverServerCN = value;
	}
	
	public String getFailoverServerCN() {
		return failoverServerCN;
	}

	/**
	* assignProp function for closeIdleConnectionSecs integer element
	* @param Integer indicating the amount of time Communications Object can remain idle before it is closed 
	*/
	public void initCloseIdleConnectionSecs(Integer closeIdleConnectionSecs) {
		// Unlike the other Integer init methods, null resets this value to 0 rather than keeping
		// the current one.
		if (closeIdleConnectionSecs != null)
			this.closeIdleConnectionSecs = closeIdleConnectionSecs.intValue();
		else
			this.closeIdleConnectionSecs = 0;
	}

	
	/**
	* assignProp function for resetWaitMSecs integer element
	* @param Integer indicating amount of time to wait for final TCP messages before closing connection after resetting it 
	*/
	public void initResetWaitMSecs(Integer resetWaitMSecs) {
		if (resetWaitMSecs != null)
			this.resetWaitMSecs = resetWaitMSecs.intValue();
	}

	
	/**
	* assignProp function for host string element
	* @param String indicating name of host server to place connection 
	*/
	public void initHost(String host) {
		this.host = host;
	}
	
	
	/**
	* assignProp function for port integer element
	* @param Integer indicating host port number for connection
	*/

	public void initPort(Integer port) {
		// Null leaves the current port as it is, which is 0 unless it was set earlier.
		if (port != null)
			this.port = port.intValue();
	}
	
/**
* assignProp function for failoverHost string element
* @param String indicating name of host server to place connection 
*/
	public void initFailoverHost(String host) {
			failoverHost = host;
	}
	
/**
* assignProp function for failoverPort integer element
* @param Integer indicating host port number for connection
*/
	
	public void initFailoverPort(Integer port) {
		if (port != null)
			failoverPort = port.intValue();
	}	

	/**
	* Configuration Element: connectFailRetries (setConnectFailRetries)
	* @param Integer indicating number of retries for Socket Connection attempt 
	*/
	public void initConnectFailRetries(Integer connectFailRetries) {
		if (connectFailRetries != null)
			this.connectFailRetries = connectFailRetries.intValue();		
	}


	/**
	* Configuration Element: connectLoopWaitMSecs (setConnectLoopWaitMSecs)
	* @param Integer indicating waiting period for socket connection attemt 
	*/
	public void initConnectLoopWaitMSecs(Integer connectLoopWaitMSecs) {
		if (connectLoopWaitMSecs != null)
			this.connectLoopWaitMSecs= connectLoopWaitMSecs.intValue();
	}


	/**
	* Configuration Element: connectResourceRetryWaitMSecs (setConnectResourceRetryWaitMSecs)
	* @param Integer indicating waiting period for resources before Socket connection attemt is failed
	*/
	public void initConnectResourceRetryWaitMSecs(Integer connectResourceRetryWaitMSecs) {
		if (connectResourceRetryWaitMSecs != null)
			this.connectResourceRetryWaitMSecs= connectResourceRetryWaitMSecs.intValue();
	}


	/**
	* Configuration Element: writeLoopWaitMSecs (setWriteLoopWaitMSecs)
	* @param Integer indicating waiting period to write in connection
	*/
	public void initWriteLoopWaitMSecs(Integer writeLoopWaitMSecs) {
		if (writeLoopWaitMSecs != null)
			this.writeLoopWaitMSecs = writeLoopWaitMSecs.intValue();
	}


	/**
	* Configuration Element: readLoopWaitMSecs (setReadLoopWaitMSecs)
	* @param Integer indicating amount of time Communications Object can wait for incoming messages into Comm Object
	*/
	public void initReadLoopWaitMSecs(Integer readLoopWaitMSecs) {
		if (readLoopWaitMSecs != null)
			this.readLoopWaitMSecs = readLoopWaitMSecs.intValue();
	}


	/**
	* Configuration Element: closeLingerSecs (setCloseLingerSecs)
	* @param Integer indicating amount of time to wait until collecting unused resources
	*/
	public void initCloseLingerSecs(Integer closeLingerSecs) {
		if (closeLingerSecs != null)
			this.closeLingerSecs = closeLingerSecs.intValue();
	}


	/**
	* Configuration Element: maxConnections (setMaxConnections)
	* @param Integer indicating total number of client connections allowed
	*/
	public void initMaxConnections(Integer maxConnections) {
		if (maxConnections != null)
			this.maxConnections = maxConnections.intValue();
	}


	/**
	 * Configuration Element: socketReceiveBufferSize
	 * @param Integer indicating Socket Buffer Size in bytes 
	 */
	public void initSocketReceiveBufferSize(Integer size) {
		if (size != null){
			this.socketReceiveBufferSize = size.intValue();
			isSetSocketReceiveBufferSize = true;
		}
	}

	/**
	 * Configuration Element: socketSendBufferSize
	 * @param Integer indicating Socket Buffer Size in bytes 
	 */
	public void initSocketSendBufferSize(Integer size) {
		if (size != null){
			this.socketSendBufferSize = size.intValue();
			isSetSocketSendBufferSize = true;
		}
	}

	/**
	 * Configuration Element: sendBufferSize
	 * @param Integer indicating amount of info the Send Buffer will hold 
	 */
	public void initSendBufferSize(Integer size) {
		if (size != null)
			this.sendBufferSize = size.intValue();
	}


	public void initFileReadDebugTriggerMSecs(Integer msecs) {
		if (msecs != null)
			this.fileReadDebugTriggerMSecs = msecs.intValue();
	}


	public void initFileWriteDebugTriggerMSecs(Integer msecs) {
		if (msecs != null)
			this.fileWriteDebugTriggerMSecs = msecs.intValue();
	}


	public void initCommWriteDebugTriggerMSecs(Integer msecs) {
		if (msecs != null)
			this.commWriteDebugTriggerMSecs = msecs.intValue();
	}
	
	public void initCommReadDebugTriggerMSecs(Integer msecs) {
		if (msecs != null)
			this.commReadDebugTriggerMSecs = msecs.intValue();
	}

	

	/**
	 * initSocketTimeOutMSecs 
	 * @param duration
	 */
	public void initSocketTimeOutMSecs(Integer duration) {
		if (duration != null){
			socketTimeOutMSecs = duration.intValue();
			isSetSocketTimeOutMSecs = true;
		}
			
	}
	
	/**
	 * initReadTimeOutSecs 
	 * @param duration
	 */
	public void initReadTimeOutSecs(Integer duration) {
		if (duration != null){
			readTimeOutSecs = duration.intValue();
		}
	}


	/**
	 * initWriteTimeOutSecs 
	 * @param duration
	 */
	public void initWriteTimeOutSecs(Integer duration) {
		if (duration != null)
			writeTimeOutSecs = duration.intValue();
	}

	/**
	 * initConnectTimeOutSecs 
	 * @param duration
	 */
	public void initConnectTimeOutSecs(Integer duration) {
		if (duration != null){
			connectTimeOutSecs = duration.intValue();
		}
	}

	/**
	 * initSocketKeepAlive 
	 * @param keepAlive
	 */
	public void initSocketKeepAlive(String keepAlive) {
		if ((keepAlive == null) || (keepAlive.length() <= 0))
			return;
		keepAlive = keepAlive.trim();
		if (keepAlive.equalsIgnoreCase("true")) {
			socketKeepAlive = true;
			isSetSocketKeepAlive = true;
		}
		else if (keepAlive.equalsIgnoreCase("false")) {
			socketKeepAlive = false;
			isSetSocketKeepAlive = true;
		}
	}
	
	public void initSocketReuseAddress(String reuseAddress) {
		if ((reuseAddress == null) || (reuseAddress.length() <= 0))
			return;
		reuseAddress = reuseAddress.trim();
		if (reuseAddress.equalsIgnoreCase("true")) {
			socketReuseAddress = true;
			isSetSocketReuseAddress = true;
		}
		else if (reuseAddress.equalsIgnoreCase("false")) {
			socketReuseAddress = false;
			isSetSocketReuseAddress = true;
		}
	}
	
	public void initSocketTcpNoDelay(String tcpNoDelay) {
		if ((tcpNoDelay == null) || (tcpNoDelay.length() <= 0))
			return;
		tcpNoDelay = tcpNoDelay.trim();
		if (tcpNoDelay.equalsIgnoreCase("true")) {
			socketTcpNoDelay = true;
			isSetSocketTcpNoDelay = true;
		}
		else if (tcpNoDelay.equalsIgnoreCase("false")) {
			socketTcpNoDelay = false;
			isSetSocketTcpNoDelay = true;
		}
	}


	/**
	* Configuration Element: verifyHost (setVerifyHost)
	* @param String indicating whether Common Name listed on certificate should be verified against host
	*/
	public void initVerifyHost(String verifyHostStr) {
		if ((verifyHostStr == null) || (verifyHostStr.length() <= 0))
			return;
		verifyHostStr = verifyHostStr.trim();
		if (verifyHostStr.equalsIgnoreCase("true")) {
			verifyHost = true;
		}
		else if (verifyHostStr.equalsIgnoreCase("false")) {
			verifyHost = false;
		}
	}

	/**
	* Configuration Element: receiveBufferSize (setReceiveBufferSize)
	* @param Integer indicating Receive Buffer size in bytes 
	*/
	public void initReceiveBufferSize(Integer size) {
		if (size != null)
			this.receiveBufferSize = size.intValue();	
	}

	/**
	 * initTrustStorePath
	 * @param value
	 */
	public void initTrustStorePath(String value) {
		trustStorePath = value;
	}

	/**
	 * initTrustStorePassword
	 * @param value
	 */
	public void initTrustStorePassword(String value) {
		trustStorePassword = value;
	}

	/**
	* Configuration Element: fileSendDelaySecs
	* @param Integer indicating amount of time during which no files can be sent after preceding file was sent 
	*/
	public void initFileSendDelaySecs(Integer size) {
		if (size != null)
			this.fileSendDelaySecs = size.intValue();
	}

	/**
	 * Configuration Element: ciphers -- a list separated by commas, quotes or whitespace
	 * @param rawString
	 */
	public void initCiphers(String rawString) {
		String cipherStrings[] = null;
		String cipherCleanString = null;
		String cipherNoComma = null;
		String cipherNoDoubleQuote = null;
		String[] goodCiphers = null;
		// Commas, double quotes and single quotes all become spaces before splitting on runs of
		// whitespace. For example, "\"A\", 'B' C" splits into {"", "A", "B", "C"}, and the leading
		// empty element is dropped below, leaving three ciphers.
		if (rawString != null) {
			cipherNoComma = rawString.replace(',', ' ');
			cipherNoDoubleQuote = cipherNoComma.replace('"', ' ');
			cipherCleanString = cipherNoDoubleQuote.replace('\'', ' ');
			cipherStrings = cipherCleanString.split("\\s+");
		}

		// A null input ends with ciphers set to null.
		if (cipherStrings == null)
			cipherStrings = new String[0];
		// a leading separator yields an empty first element; drop it
		if ((cipherStrings.length > 1) && (cipherStrings[0].equals("")))
		{
			goodCiphers = new String[cipherStrings.length - 1];
			for (int i = 0; i < goodCiphers.length; i++)
			{
				goodCiphers[i] = cipherStrings[i + 1];
			}
		}
		else if (cipherStrings.length > 0)
			goodCiphers = cipherStrings;

		// The cipher report is logged only for the TCPConnect and TCPBatch modules, and only when
		// a list was given.
		if (logger.isInfoEnabled() && (goodCiphers != null) && (moduleName.equals("TCPConnect") || moduleName.equals("TCPBatch"))) {
			StringBuffer outstr = new StringBuffer();
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			String[] curr = factory.getDefaultCipherSuites();
			outstr.append("The system default cipher suites are: ");
			for ( int i = 0; i < curr.length; i++) {
				outstr.append("\n" + curr[i]);
			}
			outstr.append("\nEncrypted connections using the " + moduleName + " module will only have these ciphers enabled: ");
			for (int i = 0; i < goodCiphers.length; i++)
			{
				outstr.append("\n" + goodCiphers[i]);
			}
			logger.info(outstr.toString());
		}
		setCiphers(goodCiphers);
	}

	
	/**
	* Configuration Get: blockingConnect (setBlockingConnect)
	* @return Boolean indicating if connection should be set for blocking
	*/
	public boolean getBlockingConnect() {
		return blockingConnect;
	}
	

	/**
	* Configuration Get: blockingRead (setBlockingRead)
	* @return Boolean indicating if connection should be set for blocking read
	*/
	public boolean getBlockingRead() {
		return blockingRead;
	}
	

	/**
	* Configuration Get: blockingWrite (setBlockingWrite)
	* @return Boolean indicating if connection should be set for blocking write
	*/
	public boolean getBlockingWrite() {
		return blockingWrite;
	}
	

	public boolean getEncrypt() {
		return encrypt;
	}

	public boolean getSynchronizeSSLConnect() {
		return synchronizeSSLConnect;
	}

	public boolean getSynchronizeConnect() {
		return synchronizeConnect;
	}

	public boolean getSendCloseOnNextRead() {
		return sendCloseOnNextRead;
	}

	public boolean doEncrypt() {
		return getEncrypt();
	}
	

	/**
	* Configuration Get: closeIdleConnectionSecs (setCloseIdleConnectionSecs)
	* @return Integer indicating amount of time idle connection will be allowed to remain open
	*/
	public int getCloseIdleConnectionSecs() {
		return closeIdleConnectionSecs;
	}
	

	/**
	* Configuration Get: resetWaitMSecs (setResetWaitMSecs)
	* @return Integer indicating amount of time to wait for final TCP messages after resetting the connection
	*/
	public int getResetWaitMSecs() {
		return resetWaitMSecs;
	}
	
	
	/**
	* Configuration Get: host (setHost)
	* @return String indicating the host name of connection to be opened
	*/
	public String getHost() {
		return host;
	}
	
	/**
	 * Configuration Get: port (setPort)
	 * @return int indicating the host relative port of the TCP connection
	 */
	public int getPort() {
		return port;
	}
	
	/**
	* Configuration Get: failoverHost (setFailoverHost)
	* @return String indicating the failover host name of connection to be opened
	*/
	public String getFailoverHost() {
		return failoverHost;
	}
	
	/**
	 * Configuration Get: failoverPort (setFailoverPort)
	 * @return int indicating the failover host relative port of the TCP connection
	 */
	public int getFailoverPort() {
		return failoverPort;
	}

	/**
	* Configuration Get: connectFailRetries (setConnectFailRetries)
	* @return Integer indicating number of allowed retries for Socket Connection attempt
	*/
	public int getConnectFailRetries() {
		return connectFailRetries;
	}
	
	
	/**
	* Configuration Get: connectLoopWaitMSecs (setConnectLoopWaitMSecs)
	* @return Integer indicating waiting period for socket connection attemt 
	*/
	public int getConnectLoopWaitMSecs() {
		return connectLoopWaitMSecs;
	}
	
	
	/**
	* Configuration Get: connectResourceRetryWaitMSecs (setConnectResourceRetryWaitMSecs)
	* @return Integer indicating waiting period for resources before Socket connection attemt is failed
	*/
	public int getConnectResourceRetryWaitMSecs() {
		return connectResourceRetryWaitMSecs;
	}
	
	
	/**
	* Configuration Get: writeLoopWaitMSecs (setWriteLoopWaitMSecs)
	* @return Integer indicating waiting period to write in connection
	*/
	public int getWriteLoopWaitMSecs() {
		return writeLoopWaitMSecs;
	}
	
	
	/**
	* Configuration Get: readLoopWaitMSecs (setReadLoopWaitMSecs)
	* @return Integer indicating amount of time Communications Object can wait for incoming messages into Comm Object
	*/
	public int getReadLoopWaitMSecs() {
		return readLoopWaitMSecs;
	}
	
	
	/**
	* Configuration Get: closeLingerSecs (setCloseLingerSecs)
	* @return Integer indicating amount of time to wait until collecting unused resources
	*/
	public int getCloseLingerSecs() {
		return closeLingerSecs;
	}
	
	
	/**
	* Configuration Get: maxConnections (setMaxConnections)
	* @return Integer indicating total number of client connections allowed
	*/
	public int getMaxConnections() {
		return maxConnections;
	}
	
	public boolean getVerifyHost() {
		return verifyHost;
	}
	
	public int getCommWriteDebugTriggerMSecs() {
		return commWriteDebugTriggerMSecs;
	}
	
	public int getCommReadDebugTriggerMSecs() {
		return commReadDebugTriggerMSecs;
	}

	public int getFileReadDebugTriggerMSecs() {
		return fileReadDebugTriggerMSecs;
	}
	
	public int getFileWriteDebugTriggerMSecs() {
		return fileWriteDebugTriggerMSecs;
	}
	
	public int getReadTimeOutSecs() {
		return readTimeOutSecs;
	}

	public int getWriteTimeOutSecs() {
		return writeTimeOutSecs;
	}

	public int getConnectTimeOutSecs() {
		return connectTimeOutSecs;
	}

	public int getFileSendDelaySecs() {
		return fileSendDelaySecs;
	}	
	
	protected boolean getSocketKeepAlive() {
		return socketKeepAlive;
	}

	protected boolean getSocketReuseAddress() {
		return socketReuseAddress;
	}
	
	protected boolean getSocketTcpNoDelay() {
		return socketTcpNoDelay;
	}
	
	protected int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	protected int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}
	protected int getSocketSendBufferSize() {
		return socketSendBufferSize;
	}


	protected int getSendBufferSize() {
		return sendBufferSize;
	}

	protected int getSocketTimeOutMSecs() {
		return socketTimeOutMSecs;
	}
	
	protected String getTrustStorePath() {
		return trustStorePath;
	}
	protected String getTrustStorePassword() {
		return trustStorePassword;
	}
	
	protected String [] getCiphers() {
		return ciphers;
	}



	/**
	* SetBlockingConnect(Boolean blockingConnect) -
	* Modifies blocking connection characteristic of connection
	* @param Boolean indicating if socket should be allowed to block or not
	*/
	public void setBlockingConnect(boolean value) {
		blockingConnect = value;
	}
	

	/**
	* SetBlockingRead(Boolean blockingRead) -
	* Modifies blocking read characteristic of connection
	* @param Boolean indicating if socket should be allowed to block or not
	*/
	public void setBlockingRead(boolean value) {
		blockingRead = value;
	}
	

	/**
	* SetBlockingWrite(Boolean blockingWrite) -
	* Modifies blocking write characteristic of connection
	* @param Boolean indicating if socket should be allowed to block or not
	*/
	public void setBlockingWrite(boolean value) {
		blockingWrite = value;
	}
	

	public void setEncrypt(boolean value) {
		encrypt = value;
	}

	public void setSynchronizeSSLConnect(boolean value) {
		synchronizeSSLConnect = value;
	}

	public void setSynchronizeConnect(boolean value) {
		synchronizeConnect = value;
	}

	public void setSendCloseOnNextRead(boolean value) {
		sendCloseOnNextRead = value;
	}
	

	/**
	* setCloseIdleConnectionSecs(integer idleConnectTimeoutSecs) -
	* Modifies maximum idle connection time of connection
	* @param Integer indicating max idle Connection Time extenstion in seconds
	*/

	public void setCloseIdleConnectionSecs(int closeIdleConnectionSecs) {
		this.closeIdleConnectionSecs = closeIdleConnectionSecs;
	}
	

	/**
	*  setResetWaitMSecs(integer) -
	* Modifies amount of time to wait for TCP messages before the connection is reset
	* @param Integer indicating amount of time to wait for final TCP messages before closing connection after resetting it
	*/
	public void setResetWaitMSecs(int resetWaitMSecs) {
		this.resetWaitMSecs = resetWaitMSecs;
	}
	

	
	/**
	* setHost(String) -
	* Modifies the host name of the connection
	* @param String indicating name of host server
	*/
	public void setHost(String host) {
		this.host = host;
	}
	

/**
 * setPort(int) - Modifies the port number of the connection
 * @param int indicating the number of the port
 */
	public void setPort(int port) {
		this.port = port;
	}
	
	
	/**
	* setFailoverHost(String) -
	* Modifies the failover host name of the connection
	* @param String indicating name of host server
	*/
	public void setFailoverHost(String host) {
			this.failoverHost = host;
	}
	
	
	/**
	 * setFailoverPort(int) - Modifies the failover port number of the connection
	 * @param int indicating the number of the port
	 */
		public void setFailoverPort(int port) {
			this.failoverPort = port;
	}
	
	/**
	* setConnectFailRetries(int) -
	* Modifies number of retries for connection
	* @param Integer indicating the number of allowed Connection Retries
	*/
	public void setConnectFailRetries(int connectFailRetries) {
		this.connectFailRetries = connectFailRetries;
	}
	
	
	/**
	* setConnectLoopWaitMSecs(Integer) -
	* Modifies the amount of time to wait if a loop is encountered
	* @param Integer indicating the number of milliseconds to wait before loop behavior is interrupted
	*/
	public void setConnectLoopWaitMSecs(int connectLoopWaitMSecs) {
		this.connectLoopWaitMSecs = connectLoopWaitMSecs;
	}
	
	
	/**
	* setConnectResourceRetryWaitMSecs(Integer) -
	* Modifies the amount of time to wait for resource during loop
	* @param Integer indicating the number of milliseconds to wait for resource before assuming loop behavior
	*/
	public void setConnectResourceRetryWaitMSecs(int connectResourceRetryWaitMSecs) {
		this.connectResourceRetryWaitMSecs = connectResourceRetryWaitMSecs;
	}
	
	
	/**
	* setWriteLoopWaitMSecs(Integer) -
	* Modifies the amount of time to wait if a loop is encountered while sending information
	* @param Integer indicating the number of milliseconds to wait before interrupting sending loop behavior
	*/
	public void setWriteLoopWaitMSecs(int writeLoopWaitMSecs) {
		this.writeLoopWaitMSecs = writeLoopWaitMSecs;
	}
	
	
	/**
	* setReadLoopWaitMSecs(Integer) -
	* Modifies the amount of time to wait if a loop is encountered while receiving information.  
	* @param Integer indicating the number of milliseconds to wait before interrupting receieving loop behavior
	*/
	public void setReadLoopWaitMSecs(int readLoopWaitMSecs) {
		this.readLoopWaitMSecs = readLoopWaitMSecs;
	}
	
	
	/**
	* setConnectTimeOutSecs(Integer) -
	* Modifies the connect timeout
	* @param Integer indicating the number of seconds to wait before interrupting connection
	*/
	public void setConnectTimeOutSecs(int connectTimeOutSecs) {
		this.connectTimeOutSecs = connectTimeOutSecs;
	}

	
	/**
	* setWriteTimeOutSecs(Integer) -
	* Modifies the write timeout
	* @param Integer indicating the number of seconds to wait before interrupting connection
	*/
	public void setWriteTimeOutSecs(int writeTimeOutSecs) {
		this.writeTimeOutSecs = writeTimeOutSecs;
	}
	
	
	/**
	* setReadTimeOutSecs(Integer) -
	* Modifies the read timeout
	* @param Integer indicating the number of seconds to wait before interrupting connection
	*/
	public void setReadTimeOutSecs(int readTimeOutSecs) {
		this.readTimeOutSecs = readTimeOutSecs;
	}
	
	
	/**
	* setCloseLingerSecs(Integer) -
	* Modifies the amount of time to wait until collecting unused resources
	* @param Integer indicating the number of seconds to wait before collecting unused resources associated with the connection
	*/
	public void setCloseLingerSecs(int closeLingerSecs) {
		this.closeLingerSecs = closeLingerSecs;
	}

	
	/**
	* setMaxConnections(Integer) -
	* Modifies the total number of client connections allowed
	* @param Integer indicating the number of client connections allowed
	*/
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}


	/**
	* setVerifyHost(Boolean) -
	* Modifies host name verification with certificate Common Name (CN) value characteristic of connection
	* @param Boolean indicating whether host should be verified against certificate Common Name
	*/
	public void setVerifyHost(boolean verifyHost) {
		this.verifyHost = verifyHost;
	}


	/**
	* setReceiveBufferSize(Integer size) -
	* Sets the amount of bytes to set as the input buffer size
	* @param Integer indicating number of bytes to set as input buffer size
	*/
	public void setReceiveBufferSize(int size) {
		this.receiveBufferSize = size;
	}
	

	/**
	 * Overrides the list of allowable ciphers with the input list of ciphers
	 * @param value
	 */
	public void setCiphers(String[] value) {
		// The array is stored as given, not copied, so later changes by the caller show here.
		// getCiphers returns this same array.
		ciphers = value;
	}

	/**
	 * The constructor which loads the config file 
	 * @param configurator A Configurator implementation 
	 * @param logger The logger to use
	 * @param moduleName The type of connection, as it is called in the DOM
	 * @throws CommException 
	 */
	public ModuleBase(ConfiguratorIF configurator, Logger logger, String moduleName) throws CommException {
		// moduleName has to be set before the load, because it picks the config element and
		// initCiphers reads it while the configuration is being filled.
		this.moduleName = moduleName;
		reloadConfiguration(configurator, logger);

	}

	/**
	 * Re-initialize the communications object's DOM pointer from the
	 * config file so that the most-recent datum is used in configuring it.
	 * @param configurator
	 * @param logger
	 * @throws CommException  
	 */
	public void reloadConfiguration(ConfiguratorIF configurator, Logger logger) throws CommException 
	{
		// The logger is assigned before the fill step, since initCiphers logs through it while the
		// init methods run.
		this.logger = logger;
		CommUtils.setLogger(logger);
		Utils.setLogger(logger);
		Document dom = null;

		/* Get the document */
		try {
			// A ConfiguratorException and a null document both end as INITIALIZATION_FAILURE.
			dom = configurator.getDOM(moduleName);
		} catch (ConfiguratorException ex) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, ex.getMessage(), ex);
		}

		if (dom == null) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Could not find configuration file");
		}

		/* Fill data class */
		try {
			// Calls this object's init methods with values from elements under
			// "/<moduleName>Config/". Any failure in that step is wrapped as an
			// INITIALIZATION_FAILURE.
			Utils.fillDataClassWithDefaults(this, "init", "/" + moduleName + "Config/", dom,
				false);
		} catch (Exception e) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, e.getMessage(), e);
		}
		// A port of 0 and a null host mean "not configured", so both must come from the file. This
		// is checked after the fill so that configured values count.
		if ((port == 0) || (host == null))
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
				"Host and Port must be specified in config/" + moduleName + "Config.xml");
		if (doEncrypt()) {
			try {
				Utils.specifyTrustStore(getTrustStorePath(), getTrustStorePassword(), "config");
			} catch (FileNotFoundException ex) {
				// The message names the system trust store property first, then the configured
				// path, then the literal text "null".
				String path = System.getProperty("javax.net.ssl.trustStore");
				if (path == null)
					path = getTrustStorePath();
				if (path == null)
					path = "null";
				throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Trust Store File: " + path + " not found");
			}
		}
	}

	/**
	 * Reload the config from a fresh read of the config file,
	 * so that we can look for changes
	 * @throws CommException
	 */
	public void reloadConfiguration() throws CommException {
		ConfiguratorIF configurator = null;

		try {
			// Uses the shared configurator and its common engine logger, so the module is rebuilt
			// from the configurator's current DOM.
			configurator = Configurator.getInstance();
		} catch (ConfiguratorException ex) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Configuration object not initialized", ex);
		}
		if (configurator == null)
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Configuration object not initialized");
		reloadConfiguration(configurator, configurator.getCommonEngineLogger());
	}

	/**
	 * Open a connection over a serialized data stream through a channel-based socket.
	 */
	protected ClientInfo doConnect() throws CommException {
		// Tries the primary host, then the failover host if one is configured, and for encrypted
		// modules also runs the SSL handshake. It returns a connected ClientInfo, throws
		// CommException when no connection is made, or returns null when the handshake yields no
		// socket.
		ClientInfo retval = null;
		SocketChannel channel = null;
		SocketChannel retChan = null;
		// Replaced on failover, so a failure message names the last host tried.
		String connectStr = "Connection to: " + getHost() + ":" + getPort();
		String serverCN = getServerCN();


		try {
			channel = SocketChannel.open();
			if (channel == null)
				throw new CommException(CommIF.Error.CONNECT_FAILURE, "Allocation of new socket has failed.");
		} catch (IOException e) {
			throw new CommException(CommIF.Error.CONNECT_FAILURE, e.getMessage());
		}
		
		// Options are set before connecting, because some of them, such as receive buffer size and
		// address reuse, only take effect if set before the socket is connected or bound.
		setSocketOptions(channel.socket());

		try {
			retChan = CommUtils.establishConnection(channel, getHost(), getPort(), getConnectFailRetries(),
				getConnectLoopWaitMSecs(), getConnectTimeOutSecs(),getConnectResourceRetryWaitMSecs(),
				getBlockingConnect(), getCloseLingerSecs());
		} catch (Exception ex) {
			// The primary attempt's exception is only logged, so the failover branch below still
			// gets a chance to run.
			logger.warn("Failed to connect to: " + getHost() + ":" + getPort());
		}

		// Failover runs only when a failover host is configured and the primary channel is missing
		// or not connected.
		if ((getFailoverHost() != null) && ((retChan == null) || (!retChan.isConnected()))) {

			logger.warn("Failing over to host: "+ getFailoverHost() +":"+ getFailoverPort());
			
			connectStr = "Connection to: " + getFailoverHost() + ":" + getFailoverPort();
		
			try {
				channel = SocketChannel.open();
				if (channel == null)
					throw new CommException(CommIF.Error.CONNECT_FAILURE, "Allocation of new socket has failed.");
			} catch (IOException e) {
				throw new CommException(CommIF.Error.CONNECT_FAILURE, e.getMessage());
			}

			setSocketOptions(channel.socket());

			// From here on the handshake checks the failover server's Common Name instead of the
			// primary's.
			serverCN = getFailoverServerCN();
			
			// This call is not inside a try, so exceptions from the failover attempt leave the
			// method directly instead of being logged.
			retChan = CommUtils.establishConnection(channel, getFailoverHost(), getFailoverPort(), getConnectFailRetries(),
					getConnectLoopWaitMSecs(), getConnectTimeOutSecs(),getConnectResourceRetryWaitMSecs(),
					getBlockingConnect(), getCloseLingerSecs());

		}
		
		// A channel that exists but is not connected gives no ClientInfo and ends in
		// CONNECT_FAILURE below.
		if ((retChan != null) && (retChan.isConnected()))
			retval = CommUtils.saveInfo(retChan, closeLingerSecs);


		
		if (retval != null) {

			// Encrypted connections are marked on the ClientInfo and logged with an "SSL" prefix
			// before the handshake is attempted.
			if (doEncrypt()) {
				connectStr = "SSL " + connectStr;
				retval.setEncrypt(true);
			}
			logger.debug(connectStr + " Succeeded");

			String outstr = "";

			if (doEncrypt()) {
				outstr = "SSL Handshake to: " + getHost() + ":" + getPort();
				boolean success = false; 
				try {
					// With verifyHost false, null is passed as the expected Common Name.
					SSLSocket sslSock = CommUtils.doSSL(retval.getChannel(), retval.getHost(),
						retval.getLocalPort(), (getVerifyHost() ? serverCN : null), null, getConnectTimeOutSecs(), true, getCiphers() );

					if (sslSock != null) {

						// Only an explicit false is set again on the SSL socket; the other
						// configured options are not reapplied to it.
						if (isSetSocketTcpNoDelay && !getSocketTcpNoDelay()) {
							try {
								sslSock.setTcpNoDelay(false);
							} catch (SocketException ex) {
								logger.debug("Failed to set \"TcpNoDelay\" socket option", ex);
							}
						}
						success = true;
						retval.setSSLSocket(sslSock);
						// The SSL socket's own channel is kept when it has one, so later I/O goes
						// through it.
						if (sslSock.getChannel() != null)
							retval.setChannel(sslSock.getChannel());
					}
				} finally {
					// Any outcome other than a non-null SSL socket closes the connection and
					// clears retval. If doSSL threw, the exception continues after this cleanup.
					// If it returned null, the method returns null instead of throwing, so callers
					// must handle null.
					if (success)
						logger.debug(outstr + " succeeded.");
					else {
						CommUtils.closeConnection(retval);
						logger.error(outstr + " failed.");
						retval = null;
					}
						
				}
				
			}

			return retval;
		}
		else
			throw new CommException(CommIF.Error.CONNECT_FAILURE, connectStr + " failed.");
	}

    /**
     * Applies only options whose isSet flag was raised by an init method; otherwise the field
     * defaults are not applied and the platform defaults stay. Each failure is logged at debug
     * level and skipped, so one rejected option does not stop the others or the connection.
     */
    private void setSocketOptions(Socket sock) {

        if (isSetSocketReuseAddress) {
            try {
                sock.setReuseAddress(getSocketReuseAddress());
            } catch (SocketException ex) {
				logger.debug("Failed to set \"ReuseAddress\" socket option", ex);
            }
        }

        /* Set the receive buffer size -- Note this is really a hint */
		if (isSetSocketReceiveBufferSize) {
			try {
				sock.setReceiveBufferSize(getSocketReceiveBufferSize());
			} catch (SocketException ex) {
				logger.debug("Failed to set \"ReceiveBufferSize\" socket option", ex);
			}
		}
		else {
			// An unconfigured buffer size is logged with the platform value for diagnosis. Any
			// error while reading it is ignored.
			try {
				logger.debug("System default SocketReceiveBufferSize is: " + sock.getReceiveBufferSize());
			} catch (Exception ex) {
			}
		}
 
        /* Set the send buffer size -- Note this is really a hint */
		if (isSetSocketSendBufferSize) {
			try {
				sock.setSendBufferSize(getSocketSendBufferSize());
			} catch (SocketException ex) {
				logger.debug("Failed to set \"SendBufferSize\" socket option", ex);
			}
		}
		else {
			try {
				logger.debug("System default SocketSendBufferSize is: " + sock.getSendBufferSize());
			} catch (Exception ex) {
			}
		}

        if (isSetSocketKeepAlive) {
            try {
                sock.setKeepAlive(getSocketKeepAlive());
            } catch (SocketException ex) {
                logger.debug("Failed to set \"KeepAlive\" socket option", ex);
            }
        }

        /* Set tcpNoDelay indicating any data is to be sent immediately */
        if (isSetSocketTcpNoDelay) {
            try {
                sock.setTcpNoDelay(getSocketTcpNoDelay());
            } catch (SocketException ex) {
                logger.debug("Failed to set \"TcpNoDelay\" socket option", ex);
            }
        }

		if (isSetSocketTimeOutMSecs) {
			try {
				// This value is in milliseconds, unlike the Secs timeouts. A value of 0 means an
				// infinite read timeout for java.net.Socket.
				sock.setSoTimeout(getSocketTimeOutMSecs());
 			} catch (SocketException ex) {
				logger.debug("Failed to set \"Timeout\" socket option", ex);
			}
		}

    }
 

}
