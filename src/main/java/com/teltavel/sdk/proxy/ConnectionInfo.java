/*
 * Holds the settings and the runtime state of one proxy connection endpoint. The settings cover
 * the target host and port, TLS options, socket options, echo timing and message-framing
 * parameters; the state covers NIO channels, partial buffers, timestamps, flags and retry counts.
 * Each String setter parses configuration text and passes the result to its typed overload. Null
 * or empty text keeps the current value, a bad number throws NumberFormatException, and an unknown
 * header or endian name throws CommException. One instance can reference another ConnectionInfo as
 * its next destination, and a static cache keeps the local host address for all instances.
 */
package com.teltavel.sdk.proxy;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;

/**
 * Mostly plain storage: apart from lazy local-port lookup, retry decrement, connection-id
 * generation and the string helpers, every member just sets or returns one field.
 */
public class ConnectionInfo {
	/**
	 * Only stored and returned here; nothing in this class builds sockets from it.
	 */
	private SSLSocketFactory _socketFactory;

	public SSLSocketFactory getSocketFactory() {
		return _socketFactory;
	}

	public void setSocketFactory(SSLSocketFactory sf) {
		_socketFactory = sf;
	}
	private String host = null;
	private int port = 0;
	private int localPort=0;
    /**
     * Static, so every instance shares the cached address that getLocalHost fills on its first
     * successful lookup.
     */
    private static String localHost=null;
	
	private int priority = 1;
	private SocketChannel channel = null;
	private ServerSocketChannel serverChannel = null;
	/**
	 * The three leftover buffers are only stored and handed back; callers own them, and this class
	 * never clears, flips or resizes them.
	 */
	private ByteBuffer leftOverRead = null;
	private ByteBuffer leftOverHdr = null;
	private ByteBuffer leftOverWrite = null;
	private int outstanding = 0;
	private boolean isAcceptor = false;
	private long requestSentTime = 0;
	private long lastSuccessfulReadTime = 0;
	private boolean isClientSide = false;
	private boolean isServerSide = false;
	private String lastDestHost = null;
	private String lastDestPort = null;
	private String nextDestHost = null;
	private String nextDestPort = null;
	private ConnectionInfo nextDestConnection = null;
	private List<String> nextDestPortTypes = null;
	private List<String> nextDestHostTypes = null;
	private boolean isWriteDisabled = false;
	/**
	 * Starts true, so a new connection reports isDisabled() until some caller calls
	 * setIsDisabled(false).
	 */
	private boolean isDisabled = true;
	
	private boolean encrypt = false;
	private javax.net.ssl.SSLSocket sslSocket = null;
	private String serverCN = null;
	private SelectionKey selectionKey = null;
	private boolean closeOnNextReadEvent = false;
	
	/**
	 * Defaults used when the matching constructor argument is null or empty: a 5 second close
	 * linger, Nagle off, and no echo interval.
	 */
	private int closeLingerSecs=5;
	private boolean tcpNoDelay=true;
	private ConnectThread connectThread= null;
	private boolean connectPending=false;
	private Thread sourceThread=null;
	private boolean multiBuffered=false;
	private int echoIntervalSecs=0;
	private boolean echoWhenIdleOnly=true;
	
	private byte[] virtualRequest = null;
	private byte[] virtualResponse = null;
	private int retryCount = 0;
	private boolean translated = false;
	private int connectionID = 0;
	private boolean doingVerify = false;
	private String[] ciphers = null;
	

	enum HeaderType {SLM, PNS};
	/**
	 * Framing defaults: SLM header, a 2-byte big-endian length at offset 5, and a message body
	 * starting at offset 5.
	 */
	private HeaderType headerType = HeaderType.SLM;
	private int lengthSize = 2;
	private int lengthPosition = 5;
	
	enum EndianType {big, little};
	private EndianType lengthEndian = EndianType.big;
	private int messageStartPosition = 5;
	
	/**
	 * The magic check is on by default at offset 0 and compares against a two-byte array until
	 * setMagicValue replaces it.
	 */
	private boolean verifyMagic = true;
	private int magicPosition = 0;
	private byte[] magicValue = new byte[2];
	
	/**
	 * Applies each string through its setter in this order, so null or empty values keep the field
	 * defaults. Priority therefore stays 1, whereas the int constructors below set 0 unless told
	 * otherwise. A bad number throws NumberFormatException, and an unknown headerType throws
	 * CommException at the last step.
	 */
	public ConnectionInfo(String h, String p, String prio, String enc,
			String serverCNStr, String closeLingerStr, String tddoNoDelayStr,
			String echoIntervalSecsStr, String echoWhenIdleStr, String[] ciphers, String headerType) throws NumberFormatException, CommException 
	{
		setHost(h);
		setPort(p);
		setPriority(prio);
		setEncrypt(enc);
		setServerCN(serverCNStr);
		setCloseLingerSecs(closeLingerStr);
		setTcpNoDelay(tddoNoDelayStr);
		setEchoIntervalSecs(echoIntervalSecsStr);
		setEchoWhenIdleOnly(echoWhenIdleStr);
		setCiphers(ciphers);
		setHeaderType(headerType);
	}

	/**
	 * Sets only host, port and priority; every other field keeps its initializer, including the
	 * SLM framing defaults and isDisabled true.
	 */
	public ConnectionInfo(String h, int p, int prio)
	throws NumberFormatException {
		setHost(h);
		setPort(p);
		setPriority(prio);
	}

	public ConnectionInfo(String h, int p) throws NumberFormatException {
		this(h, p, 0);
	}

	/**
	 * A host-only connection gets port 0 and priority 0.
	 */
	public ConnectionInfo(String h) {
		this(h, 0, 0);
	}
	
	public ConnectionInfo() {
		this(null, 0, 0);
	}

	public void setEncrypt(boolean val) {
		encrypt = val;
	}

	/**
	 * The length is checked before trimming, so blank text such as "  " trims to "" and then
	 * matches neither word. Only "true" or "false" in any case changes the flag; anything else,
	 * such as "yes", is silently ignored.
	 */
	public void setEncrypt(String val) {
		if (null != val && val.length() > 0) {
			val = val.trim();
			if (val.equalsIgnoreCase("true")) {
				setEncrypt(true);
			}
			else if (val.equalsIgnoreCase("false")) {
				setEncrypt(false);
			}
		}
	}

	public void setMultiBuffered(boolean val) {
		multiBuffered = val;
	}

	/**
	 * Same parsing rules as setEncrypt(String).
	 */
	public void setMultiBuffered(String val) {
		if (null != val && val.length() > 0) {
			val = val.trim();
			if (val.equalsIgnoreCase("true")) {
				setMultiBuffered(true);
			}
			else if (val.equalsIgnoreCase("false")) {
				setMultiBuffered(false);
			}
		}
	}

	public void setSSLSocket(javax.net.ssl.SSLSocket s) {
		sslSocket = s;
	}

	public void setServerCN(String s) {
		serverCN = s;
	}

	public void setSelectionKey(SelectionKey key) {
		selectionKey = key;
	}
	
	public void setNextDestPortTypes(List<String> val) {
		nextDestPortTypes = val;
	}
	
	public void setNextDestHostTypes(List<String> val) {
		nextDestHostTypes = val;
	}
	
	public void setNextDestHost(String h) {
		nextDestHost = h;
	}

	public void setNextDestPort(String p) {
		nextDestPort = p;
	}

	public void setNextDestConnection(ConnectionInfo connectionInfo) {
		nextDestConnection = connectionInfo;
	}

	public void setLastDestHost(String h) {
		lastDestHost = h;
	}

	public void setLastDestPort(String p) {
		lastDestPort = p;
	}

	public void setRequestSentTime(long t) {
		requestSentTime = t;
	}

	public void setLastSuccessfulReadTime(long t) {
		lastSuccessfulReadTime = t;
	}

	public void setIsAcceptor(boolean isAcceptor) {
		this.isAcceptor = isAcceptor;
	}

	public void setIsClientSide(boolean isClientSide) {
		this.isClientSide = isClientSide;
	}

	public void setIsServerSide(boolean isServerSide) {
		this.isServerSide = isServerSide;
	}

	public void setIsWriteDisabled(boolean isWriteDisabled) {
		this.isWriteDisabled = isWriteDisabled;
	}

	public void setIsDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}
	
	public void setHost(String h) {
			host = h;
	}

	/**
	 * The text is not trimmed, so " 80" throws NumberFormatException, while null or "" leaves the
	 * port unchanged.
	 */
	public void setPort(String p) throws NumberFormatException {
		if (null != p && p.length() > 0) {
			port = Integer.parseInt(p);
		}
	}

	public void setPort(int p) {
			port = p;
	}

	/**
	 * Parsing follows setPort(String). A nonzero value set here stops getLocalPort from reading
	 * the channel's socket.
	 */
	public void setLocalPort(String p) throws NumberFormatException {
		if (null != p && p.length() > 0) {
			localPort = Integer.parseInt(p);
		}
	}
	
	public void setLocalPort(int p) {
		localPort = p;
	}
	

	public void setOutstanding(int val) {
		outstanding = val;
	}

	/**
	 * Same rules as setPort(String); empty text keeps the current priority.
	 */
	public void setPriority(String p) throws NumberFormatException {
		if (null != p && p.length() > 0) {
			priority = Integer.parseInt(p);
		}
	}

	public void setPriority(int p) {
			priority = p;
	}

	public void setChannel(SocketChannel c) {
		channel = c;
	}

	public void setServerChannel(ServerSocketChannel c) {
		serverChannel = c;
	}

	public void setLeftOverHdr(ByteBuffer hdrbuf) {
		leftOverHdr = hdrbuf;
	}

	

	public void setLeftOverWrite(ByteBuffer buf) {
		leftOverWrite = buf;
	}

	public void setCloseOnNextReadEvent(boolean b) {
		closeOnNextReadEvent = b;
	}

	public void setTcpNoDelay(boolean b) {
		tcpNoDelay = b;
	}
	
	/**
	 * Only null is skipped here. Empty or untrimmed text such as "" or " PNS" throws
	 * CommException, unlike the boolean setters, which ignore bad text.
	 */
	public void setHeaderType(String val) throws CommException {
		if (null != val) {
			if (val.equalsIgnoreCase("SLM")) {
				setHeaderType(HeaderType.SLM);
			}
			else if (val.equalsIgnoreCase("PNS")) {
				setHeaderType(HeaderType.PNS);
			}
			else {
				throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "Message header type: " + val + " not supported.");
			}
		}
	}
	
	public void setHeaderType(HeaderType val) {
		headerType = val;
	}

	public void setLengthSize(String val) throws NumberFormatException {
		if (null != val && val.length() > 0) {
			setLengthSize(Integer.parseInt(val));
		}
	}
	
	public void setLengthSize(int val) {
		lengthSize = val;
	}
	
	public void setLengthPosition(String val) throws NumberFormatException {
		if (null != val && val.length() > 0) {
			setLengthPosition(Integer.parseInt(val));
		}
	}
	
	public void setLengthPosition(int val) {
		lengthPosition = val;
	}
	
	/**
	 * Same rules as setHeaderType(String): case-insensitive "big" or "little", null ignored,
	 * anything else throws CommException.
	 */
	public void setLengthEndian(String val) throws CommException {
		if (null != val) {
			if (val.equalsIgnoreCase("big")) {
				setLengthEndian(EndianType.big);
			}
			else if (val.equalsIgnoreCase("little")) {
				setLengthEndian(EndianType.little);
			}
			else {
				throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "Message length endian type: " + val + " not supported.");
			}
		}
	}
	
	public void setLengthEndian(EndianType val) {
		lengthEndian = val;
	}
	
	public void setMessageStartPosition(String val) throws NumberFormatException {
		if (null != val && val.length() > 0) {
			setMessageStartPosition(Integer.parseInt(val));
		}
	}
	
	public void setMessageStartPosition(int val) {
		messageStartPosition = val;
	}

	public void setVerifyMagic(String val) {
		if (null != val && val.length() > 0) {
			val = val.trim();
			if (val.equalsIgnoreCase("true")) {
				setVerifyMagic(true);
			}
			else if (val.equalsIgnoreCase("false")) {
				setVerifyMagic(false);
			}
		}
	}
	
	public void setVerifyMagic(boolean val) {
		verifyMagic = val;
	}
	
	public void setMagicPosition(String val) throws NumberFormatException {
		if (null != val && val.length() > 0) {
			setMagicPosition(Integer.parseInt(val));
		}
	}
	
	public void setMagicPosition(int val) {
		magicPosition = val;
	}
	
	/**
	 * Decodes Base64 text into the magic byte array. The decoded length replaces the two-byte
	 * default, and nothing here checks it against magicPosition.
	 */
	public void setMagicValue(String val) throws NumberFormatException {
		if (null != val && val.length() > 0) {
			setMagicValue(Base64.decodeBase64(val));
		}
	}
	public void setMagicValue(byte[] val) {
		magicValue = val;
	}
	
	/**
	 * Trims and matches "true"/"false" case-insensitively; other text keeps the current setting.
	 */
	public void setTcpNoDelay(String val) {
		if (null != val && val.length() > 0) {
			val = val.trim();
			if (val.equalsIgnoreCase("true")) {
				setTcpNoDelay(true);
			}
			else if (val.equalsIgnoreCase("false")) {
				setTcpNoDelay(false);
			}
		}		
	}
	
	public void setEchoWhenIdleOnly(boolean b) {
		echoWhenIdleOnly = b;
	}


	public void setCiphers(String[] s) {
		ciphers = s;
	}


	/**
	 * Same parsing rules as setTcpNoDelay(String).
	 */
	public void setEchoWhenIdleOnly(String val) {
		if (null != val && val.length() > 0) {
			val = val.trim();
			if (val.equalsIgnoreCase("true")) {
				setEchoWhenIdleOnly(true);
			}
			else if (val.equalsIgnoreCase("false")) {
				setEchoWhenIdleOnly(false);
			}
		}		
	}


	public void setConnectThread(ConnectThread th) {	
		connectThread=th;
	}
	
	public boolean isConnectPending() {
		return connectPending;
	}
	
	public void setConnectPending(boolean val) {
		connectPending= val;
	}
	
	public void setSourceThread(Thread th) {
		sourceThread=th;
	}

	public void setCloseLingerSecs(int closeLingerSecs) {
		this.closeLingerSecs = closeLingerSecs;
	}
	
	/**
	 * Not trimmed: " 5" throws NumberFormatException, and null or "" keeps the 5 second default.
	 */
	public void setCloseLingerSecs(String sval) throws NumberFormatException {
		if (null != sval && sval.length() > 0) {
			closeLingerSecs = Integer.parseInt(sval);
		}		
	}
	
	public void setEchoIntervalSecs(int secs) {
		echoIntervalSecs=secs;
	}
	
	/**
	 * Same rules as setCloseLingerSecs(String); empty text keeps the interval at 0.
	 */
	public void setEchoIntervalSecs(String sectStr) throws NumberFormatException {
		if (null != sectStr && sectStr.length()>0) {
			echoIntervalSecs = Integer.parseInt(sectStr);
		}
	}

	public void setLeftOverRead(ByteBuffer leftOverBuf) {
		leftOverRead = leftOverBuf;
	}
	public void setVirtualRequest(byte[] message) {
		virtualRequest = message;
	}
	public void setVirtualResponse(byte[] message) {
		virtualResponse = message;
	}
	public void setRetryCount(int count) {
		retryCount  = count;
	}
	/**
	 * Stops at zero: with retryCount 1, two calls leave 0, not -1. A negative value set through
	 * setRetryCount is left as it is.
	 */
	public void decrementRetryCount() {
		if (retryCount > 0) retryCount--;
	}
	
	public byte[] getVirtualRequest() {
		return virtualRequest;
	}
	public byte[] getVirtualResponse() {
		return virtualResponse;
	}


	public SelectionKey getSelectionKey() {
		return selectionKey;
	}

	

	public javax.net.ssl.SSLSocket getSSLSocket() {
		return sslSocket;
	}

	public String getServerCN() {
		return serverCN;
	}

	public boolean getEncrypt() {
		return encrypt;
	}

	public boolean getMultiBuffered() {
		return multiBuffered;
	}

	public List<String> getNextDestPortTypes() {
		return nextDestPortTypes;
	}
	
	public List<String> getNextDestHostTypes() {
		return nextDestHostTypes;
	}
	
	public String getNextDestHost() {
		return nextDestHost;
	}

	public String getNextDestPort() {
		return nextDestPort;
	}

	public ConnectionInfo getNextDestConnection() {
		return nextDestConnection;
	}

	public String getLastDestHost() {
		return lastDestHost;
	}

	public String getLastDestPort() {
		return lastDestPort;
	}

	public long getRequestSentTime() {
		return requestSentTime;
	}

	public long getLastSuccessfulReadTime() {
		return lastSuccessfulReadTime;
	}
	
	public int getOutstanding() {
		return outstanding;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Reads the port lazily from the channel's socket while localPort is 0 and the channel is
	 * open, then caches it. Later calls return the cached value even if the channel changes, and 0
	 * comes back when no open channel exists.
	 */
	public int getLocalPort() {
		if (localPort==0 && channel!=null && channel.socket()!=null && channel.isOpen())  {
			localPort = channel.socket().getLocalPort();
		}
		return localPort;
	}
	
	// looks up the local host address once and caches it for later calls
	public static String getLocalHost() {
		// When the lookup throws UnknownHostException, the call returns "localhost" and leaves the
		// cache null, so the next call tries the lookup again.
		String retval="localhost";
        if (localHost==null) {
            try {
	           localHost= InetAddress.getLocalHost().getHostAddress();
	           retval=localHost;
            } catch (UnknownHostException e) {e.printStackTrace();}
        } else {
        	retval=localHost;
        }
       return retval;
    }
	
	

	public int getPriority() {
		return priority;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public ServerSocketChannel getServerChannel() {
		return serverChannel;
	}

	public ByteBuffer getLeftOverHdr() {
		return leftOverHdr;
	}

	

	public ByteBuffer getLeftOverRead() {
		return leftOverRead;
	}

	public ByteBuffer getLeftOverWrite() {
		return leftOverWrite;
	}

	public boolean getCloseOnNextReadEvent() {
		return closeOnNextReadEvent;
	}

	public int getCloseLingerSecs() {
		return closeLingerSecs;
	}

	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}
	
	public int getEchoIntervalSecs() {
		return echoIntervalSecs;
	}
	
	public boolean getEchoWhenIdleOnly() {
		return echoWhenIdleOnly;
	}
	
	public String[] getCiphers() {
		return ciphers;
	}
	

	public EndianType getLengthEndian() {
		return lengthEndian;
	}
	
	public int getLengthSize() {
		return lengthSize;
	}
	
	public int getLengthPosition() {
		return lengthPosition;
	}
	
	public int getMessageStartPosition() {
		return messageStartPosition;
	}
	
	public boolean getVerifyMagic() {
		return verifyMagic;
	}
	
	public int getMagicPosition() {
		return magicPosition;
	}

	public byte[] getMagicValue() {
		return magicValue;
	}

	public HeaderType getHeaderType() {
		return headerType;
	}
	
	public ConnectThread getConnectThread() {
		return(connectThread);
	}
	
	
	public Thread getSourceThread() {
		return sourceThread;
	}
	
	/**
	 * Alias of getEncrypt.
	 */
	public boolean doEncrypt() {
		return getEncrypt();
	}
	
	/**
	 * Alias of getMultiBuffered.
	 */
	public boolean isMultiBuffered() {
		return getMultiBuffered();
	}
	
	public boolean isAcceptor() {
		return isAcceptor;
	}

	public boolean isClientSide() {
		return isClientSide;
	}

	public boolean isServerSide() {
		return isServerSide;
	}

	public boolean isWriteDisabled() {
		return isWriteDisabled;
	}

	public boolean isDisabled() {
		return isDisabled;
	}
	
	public int getRetryCount() {
		return retryCount;
	}

	public boolean isTranslated() {
		return translated;
	}
	
	public void setTranslated(boolean val) {
		translated = val;
	}
	
	public int getConnectionID() {
		return connectionID;
	}
	
	// thread safe way of getting a new connection id
	public int getNewConnectionID() {
		int retval = 0;
		
		// Locks on this instance, so concurrent callers on the same object get distinct ids;
		// separate instances each count on their own.
		synchronized(this) {
			connectionID++;
			// Past Integer.MAX_VALUE the increment wraps to a negative value, which is reset to 0.
			// The sequence therefore runs ..., MAX_VALUE, 0, 1, ...
			if (connectionID < 0) {
				connectionID = 0;
			}
			retval = connectionID;
		}
		
		return retval;
	}
	
	public boolean isDoingVerify() {
		return doingVerify;
	}
	public void setDoingVerify(boolean val) {
		doingVerify = val;
	}
	
	/**
	 * Prints only the basic endpoint settings and the channel. Priority, framing fields and
	 * buffers are left out.
	 */
	public void dump(PrintStream out) {
		out.println("----------------------------");
		out.println("host: " + getHost());
		out.println("port: " + getPort());
		out.println("encrypt: " + getEncrypt());
		out.println("serverCN: " + getServerCN());
		out.println("closeLingerSecs: " + getCloseLingerSecs());
		out.println("tcpNoDelay: " + getTcpNoDelay());
		out.println("echoIntervalSecs: " + getEchoIntervalSecs());
		out.println("echoWhenIdleOnly: " + getEchoWhenIdleOnly());
		out.println("retryCount: " + getRetryCount());
		out.println("translated: " + isTranslated());
		out.println("socket: " + (channel==null?"null":channel.toString()));
		
	}
	
	/**
	 * Builds "host:port". When no source thread is set, it prefixes the local end, for example
	 * "localhost:51234 <--> h:443". That path calls getLocalPort, which may cache the port from
	 * the channel.
	 */
	public String connStr() {
		String retval=getHost() + ":" + getPort();
		
		if (getSourceThread()==null) 
			retval=getLocalHost() + ":" + getLocalPort()+" <--> " + retval;
		
		return retval;
	}
}
