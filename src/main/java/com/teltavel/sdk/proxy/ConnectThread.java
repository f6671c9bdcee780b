/*
 * Opens a client connection to the host and port held in a ConnectionInfo on its own daemon
 * thread, optionally wraps it in SSL, and publishes the result through that ConnectionInfo and the
 * valid, connected and established flags. run() calls startConnection() first; on success it may
 * then loop sending echo requests, which it hands to ProxyServer as virtual requests and then
 * waits on its own thread for a response. The selector is woken each time state changes so that it
 * sees the new channel or the failure. The echo payloads are fixed byte templates whose time, date
 * and version fields are overwritten from the current UTC clock and ProxyConfig before each send.
 */
package com.teltavel.sdk.proxy;

import com.teltavel.sdk.comm.CommUtils;
import com.teltavel.sdk.comm.SocketTimeout;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class ConnectThread extends Thread
{
  /**
   * Target of the connection; this thread fills in its channel, SSL socket and disabled flags, so
   * the constructor only accepts an unconnected one.
   */
  private ConnectionInfo info = null;
  /**
   * Cleared when connecting fails, an exception escapes the connect step, or an echo gets no
   * response; callers poll it through isValid().
   */
  private boolean valid = true;
  private boolean connected = false;
  /**
   * Set once the selector may use the connection: right after connecting when no verify echo is
   * required, otherwise after the first echo pass or at thread end if still connected.
   */
  private boolean established = false;
  /**
   * Zero until startConnection() succeeds and takes a fresh ID from info; the echo loop and the
   * final wake-up only act while this still equals info's current ID.
   */
  private int connectionID = 0;
  
  /**
   * One daemon timer shared by every instance, used only to schedule connect timeouts, so it never
   * keeps the JVM alive.
   */
  private static java.util.Timer timer = new Timer("Connect Thread Timer",true);
  
  public boolean isValid()
  {
    return valid;
  }

  public boolean isConnected()
  {
    return connected;
  }
  
  public boolean isEstablished()
  {
    return established;
  }


  /**
   * Static, so the logger passed to the first constructor is used by every later instance and
   * later arguments are ignored.
   */
  private static Logger logger = null;

  /**
   * Rejects a null info, a missing host, a zero port, or an info that already holds an SSL socket,
   * channel or server channel.
   */
  ConnectThread(ConnectionInfo cInfo, Logger logging) throws Exception
  {
    super("Spectrum Connect Thread");
    if (logger == null)
      logger = logging;
    
    if (cInfo == null){
      throw new Exception("ConnectionInfo cannot be null");
    }
    if (cInfo.getHost() == null || cInfo.getPort() == 0){
      throw new Exception("ConnectionInfo must have destination host and port");
    }
    if (cInfo.getSSLSocket() != null || cInfo.getChannel() != null || cInfo.getServerChannel() != null){
      throw new Exception("ConnectionInfo must not be already connected");
    }
    info = cInfo;
    setDaemon(true);
  }

  /**
   * Outcomes: a failed connect clears the channel and disables info; a success enables reads and
   * writes and then, if an echo interval or connect verify is configured, runs the echo loop until
   * the ID changes, info is disabled, an echo fails or echoing is turned off.
   */
  public void run()
  {
    boolean firstTime = true;
    logger.debug("Starting Connection Thread");
    try {
      if (startConnection()){
        info.setIsWriteDisabled(false);
        info.setIsDisabled(false);
        connected = true;
        // Without connect verify, the connection is usable at once, so the selector is woken now
        // instead of after the first echo.
        if (!ProxyConfig.doConnectVerify() && !established){
          established = true;
          logger.debug("Connection Thread Waking up Selector");
          ProxyServer.wakeupSelector();
        }
      }else{
        info.setChannel(null);
        info.setIsDisabled(true);
        valid = false;
      }
    }catch(Exception ex){
      info.setChannel(null);
      info.setIsDisabled(true);
      valid = false;
      logger.debug("ConnectionThread generated exception: "+ex.getMessage());
    }
    if (connected && (info.getEchoIntervalSecs() > 0 || ProxyConfig.doConnectVerify())){
      // send echo messages
      Thread currT = Thread.currentThread();
      // A server-side pseudo source whose next destination is info; ProxyServer routes its virtual
      // request to this connection, and the source thread reference lets the reply wake this
      // thread.
      ConnectionInfo srcInfo = new ConnectionInfo();
      srcInfo.setIsServerSide(true);
      int threadId = currT.hashCode();
      srcInfo.setPort(threadId);
      srcInfo.setHost(currT.getName());
      srcInfo.setNextDestConnection(info);
      srcInfo.setSourceThread(currT);
      srcInfo.setDoingVerify(ProxyConfig.doConnectVerify());
      // A failed echo should surface as a missing response, not be resent.
      srcInfo.setRetryCount(0);  // disable retry on echo messages
      long interval = info.getEchoIntervalSecs()*1000;
      // Treats the connection as just read, so an idle-only echo is not due until one full
      // interval from now.
      info.setLastSuccessfulReadTime(System.currentTimeMillis());
      while (connectionID == info.getConnectionID() && !info.isDisabled() && !info.isWriteDisabled()){
        // Sends when always-echo is on and this is not the first pass, when the echo is due within
        // the next second, or on the first pass of a verify. Example: interval 30000 ms, last read
        // at 0, now 29500: 30000 <= 30500, so it sends.
        if ((!info.getEchoWhenIdleOnly() && !firstTime) || (info.getLastSuccessfulReadTime()+interval) <= (System.currentTimeMillis()+1000) || (ProxyConfig.doConnectVerify() && firstTime)){
          if (info.getHeaderType() == ConnectionInfo.HeaderType.SLM)
            srcInfo.setVirtualRequest(buildSLMEchoRequest());
          else if (info.getHeaderType() == ConnectionInfo.HeaderType.PNS){
            srcInfo.setVirtualRequest(buildPNSEchoRequest(ProxyConfig.enhancedHostProcessing()));
          }else{
            logger.debug("Echo on connection type: "+info.getHeaderType()+" not supported");
            break;
          }
          // Clears any old response so that a null read after the wait can only mean no reply
          // arrived in time.
          srcInfo.setVirtualResponse(null);
          ProxyServer.addVirtualRequest(srcInfo);
          logger.debug("Connection Thread Waking up Selector");
          ProxyServer.wakeupSelector();
          
          // wait up to the response timeout, then check to see
          // if something went wrong
          try{
            synchronized(currT){
              // Blocks for at most the response timeout; an earlier notify on this thread object
              // ends the wait sooner.
              currT.wait(ProxyConfig.getResponseTimeOutSecs()*1000);
            }
          }catch(InterruptedException e){
            e.printStackTrace();
          }
          byte[] response = srcInfo.getVirtualResponse();
          // No response in time ends the loop and marks the connection neither connected nor
          // valid; the final block below then disables writes.
          if (response == null){
            connected = false;
            valid = false;
            if (firstTime && ProxyConfig.doConnectVerify()){
              logger.warn("Echo (a.k.a. heartbeat) message verifying connection: "+info.connStr()+" has failed");
              break;
            }
            logger.warn("Echo (a.k.a. heartbeat) message using connection: "+info.connStr()+" has failed");
            break;
          }
          if (firstTime && ProxyConfig.doConnectVerify()){
            logger.info("Echo (a.k.a. heartbeat) message verifying connection: "+info.connStr()+" has succeeded");
          }else{
            logger.debug("Echo (a.k.a. heartbeat) using connection: "+info.connStr()+" succeeded");
          }
          srcInfo.setVirtualResponse(null);
          srcInfo.setTranslated(false);
        }else{
          logger.debug("Skipping echo (a.k.a. heartbeat) for connection: "+info.connStr());
        }
        // handle waiting for next echo interval
        firstTime = false;
        // Verify applies only to the first echo; later ones are plain heartbeats.
        srcInfo.setDoingVerify(false);
        long waittime = interval;
        // In idle-only mode it waits only for what remains of the interval since the last read.
        // Example: interval 30000, last read 12000 ms ago, so it waits 18000; if 30000 or more
        // have passed it skips waiting and checks again at once.
        if (info.getEchoWhenIdleOnly()){
          long timeSinceLastRead = System.currentTimeMillis()-info.getLastSuccessfulReadTime();
          if (timeSinceLastRead < interval)
          	waittime = interval - timeSinceLastRead;
          else
          	waittime = 0;
        }
        // An interval of zero means the loop ran only for the verify echo.
        if (info.getEchoIntervalSecs() == 0)
          break; // don't do echo ever again.
        if (!established){
          established = true;
          logger.debug("Connection Thread Waking up Selector");
          ProxyServer.wakeupSelector();
        }
        logger.debug("Waiting "+waittime+" milliseconds to send next echo (a.k.a. heartbeat) message");
        // Re-read on each pass; once info no longer refers to a connect thread the loop stops.
        ConnectThread connectThread = info.getConnectThread();
        if (connectThread == null)
          break;
        if (waittime > 0){
          try{
            synchronized(connectThread){
              connectThread.wait(waittime);
            }
          }catch(InterruptedException e){
            e.printStackTrace();
          }
        }
      }
    }
    // Only the thread owning the current connection ID, or one that never obtained an ID, may
    // update state and wake the selector. Older threads just exit.
    if (connectionID == 0 || connectionID == info.getConnectionID()){
      // A connection that survived the loop counts as established; otherwise writes are disabled,
      // and the wake-up lets the selector act on either state.
      if (connected){
        established = true;
      }else{
        logger.warn("Communication with: "+info.getHost()+":"+info.getPort()+" has failed");
        info.setIsWriteDisabled(true);
      }
      ProxyServer.wakeupSelector();
    }
    logger.debug("Ending Connection Thread");
  }
  
  /**
   * Returns true only when the TCP connect finished and, if encryption is configured, the SSL
   * handshake produced a socket. On success the channel is left non-blocking and stored in info
   * with a new connection ID; on failure both sockets are closed and info's channel and SSL socket
   * are cleared. The request-sent time is stamped either way.
   */
  private boolean startConnection(){
    boolean isSuccess = false;
    SSLSocket sslSock = null;
    
    SocketChannel channel = null;
    long startTime = System.currentTimeMillis();
    SocketTimeout st = null;
    try {
      // Cleared first so that no earlier channel is left in info if this attempt fails.
      info.setChannel(null);  // clear out any previous channel
      // connect to host
      channel = SocketChannel.open();
      channel.configureBlocking(ProxyConfig.isConnectBlocking());
      InetSocketAddress sockAddr = new InetSocketAddress(info.getHost(), info.getPort());
      // A blocking connect has no timeout of its own, so a SocketTimeout task on the shared timer
      // is scheduled to fire after the configured seconds.
      if (ProxyConfig.isConnectBlocking() && ProxyConfig.getConnectTimeOutSecs() > 0)
      {
      	st = new SocketTimeout(channel);
      	timer.schedule(st, ProxyConfig.getConnectTimeOutSecs() * 1000);
      	channel.connect(sockAddr);
      	// TimerTask.cancel() returns false once the task has already run, so a false result means
      	// the timeout fired during connect and the attempt is failed as a timeout.
      	if (st.cancel())
      	{
      	}
      	else
      	{
      		st = null;
      		throw new SocketTimeoutException("connect timeout to host: " + info.getHost() + " and remote port: " + info.getPort());
      	}
      }
      else
      {
      	channel.connect(sockAddr);
      }

      // For a non-blocking connect, polls finishConnect(), passing the start time and the timeout
      // in milliseconds to CommUtils.checkTimeout and sleeping the configured gap between polls.
      while (!channel.finishConnect())
      {
      	// wait till finished
        CommUtils.checkTimeout(startTime, ProxyConfig.getConnectTimeOutSecs()*1000L, true);
      	logger.debug("finishing connect");
      	Thread.sleep(ProxyConfig.getFinishConnectWaitMSecs());
      }
      if (channel.finishConnect())
        isSuccess = true;
    } catch(AsynchronousCloseException ex){
    	logger.warn("connect timeout to host: " + info.getHost() + " and remote port: " + info.getPort());
    }catch (Exception ex) {
      logger.warn("Got exception: "+ex.getClass().getName()+" with message: "+ex.getMessage());
    }finally{
      // Any failure up to here closes the half-open channel before the SSL stage is tried.
      if (!isSuccess){
        if (channel != null){
          try{
            channel.close();
          }catch(Exception ex){
            logger.info("While closing failed connection, got exception: "+ex.getClass().getName()+" with message: "+ex.getMessage());
          }
        }
      }
    }
    
    
    if (isSuccess){
      info.setIsDisabled(false);
      info.setIsWriteDisabled(false);
      // A new ID per successful connect lets run() tell this connection apart from ones opened
      // later for the same info.
      connectionID = info.getNewConnectionID();
      info.setChannel(channel);
      info.setIsClientSide(true);
      java.net.Socket sock = channel.socket();
      info.setLocalPort(sock.getLocalPort());
      logger.info("connect() succeeded, creating connection: "+info.connStr());
      try{
        // Socket option failures are logged and ignored; the connection still counts as made.
        sock.setSoLinger(true,info.getCloseLingerSecs());
      }catch(Exception ex){
        logger.info("While calling setSoLinger(), got exception: "+ex.getClass().getName()+" with message: "+ex.getMessage());
      }
      try{
        sock.setTcpNoDelay(info.getTcpNoDelay());
      }catch(Exception ex){
        logger.info("While calling setTcpNoDelay(), got exception: "+ex.getClass().getName()+" with message: "+ex.getMessage());
      }
      if (info.doEncrypt()){
        try{
          logger.debug("Starting SSL Handshake");
          // The handshake runs on the stored channel with the read timeout; a null socket or any
          // exception fails the whole connect.
          sslSock = CommUtils.doSSL(info.getChannel(), info.getHost(), info.getPort(), info.getServerCN(), info.getSocketFactory(), ProxyConfig.getReadTimeOutSecs(),  true, info.getCiphers());
          logger.debug("Ending SSL Handshake");
          
          // Make sure we set TCP_NODELAY according to the boolean returned by getTcpNoDelay()
          if(sslSock != null && !info.getTcpNoDelay())
          {
          	try{
          		sslSock.setTcpNoDelay(false);
          	}catch(SocketException ex){
          		logger.debug("Failed to set \"TcpNoDelay\" socket option", ex);
          	}
          }
          
          if (sslSock != null){
            // The SSL socket's own channel, when it has one, replaces the plain channel in info.
            if (sslSock.getChannel() != null)
              info.setChannel(sslSock.getChannel());
            info.setSSLSocket(sslSock);
            info.setMultiBuffered(true);
            isSuccess = true;
          }else{
            isSuccess = false;
          }
        }catch(Exception ex){
          logger.warn("SSL Handshake Failure: "+ex.getMessage());
          isSuccess = false;
        }
        if (isSuccess){
          try{
            sslSock.setSoTimeout(1);   // we're only going to do nonblocking operations
          }catch(SocketException ex){
            logger.warn("Unable to set SSL Socket timeout value");
          }
        }
      }
    }
    if (isSuccess){
      // connection is successful, switch the channel to non-blocking mode
      try {
        // After setup the channel is switched to non-blocking, the mode the rest of the proxy
        // expects, whatever mode was used to connect.
        channel.configureBlocking(false);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }else{
      // Failures here come from the SSL stage, so both the SSL socket and the connected channel
      // are closed and info is cleared.
      if (sslSock != null)
        try{
          sslSock.close();
        }catch(Exception ex){
        	
        }
      if (channel != null)
        try{
          channel.close();
        }catch(Exception ex){
          
        }
      info.setSSLSocket(null);
      info.setChannel(null);
      logger.warn("Failed to establish communication with: "+info.getHost()+":"+info.getPort());
    }
    info.setRequestSentTime(System.currentTimeMillis());
    return isSuccess;
  }
  
  final byte one = (byte)'1';
  /**
   * Twenty bytes; buildSLMEchoRequest overwrites indexes 3 to 10 and 11 to 18 with the time stamp.
   */
  final byte[] defaultSLMEcho = { 0x4D, 0x49, one, one, one, one, one, one, one, one, one, one, one, one, one, one, one, one, one, one };

  /**
   * Returns a calendar set to the current time in UTC, or null if the zone lookup throws, in which
   * case the builders keep their fixed fallback digits.
   */
  private GregorianCalendar getCal(){
    java.util.TimeZone tz = null;
    GregorianCalendar retval = null;
    try{
      tz = TimeZone.getTimeZone("UTC");
    }catch(java.lang.Throwable ex){
      // time zone unavailable; no calendar is returned
    }
    if (tz != null)
      retval = new GregorianCalendar(tz);
    return retval;
  }
  
  /**
   * Builds the SLM echo from the configured verify message or the default, writing the same
   * eight-digit UTC day, hour, minute and second string twice into it. Example: day 5, 09:30:07
   * gives "05093007", copied to indexes 3 to 10 and 11 to 18.
   */
  private byte[] buildSLMEchoRequest(){
    byte[] retval = ProxyConfig.getConnectVerifyMessage();
    // Writes reach index 18, so a missing message or one shorter than 20 bytes is replaced by
    // the default.
    if (retval == null || retval.length < 20)
      retval = defaultSLMEcho;
    //Format is: DDHHMMSS
    String dtstr = "11111111";
    GregorianCalendar cal = getCal();
    if (cal != null){
      Integer day = new Integer(cal.get(Calendar.DAY_OF_MONTH));
      Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
      Integer min = new Integer(cal.get(Calendar.MINUTE));
      Integer sec = new Integer(cal.get(Calendar.SECOND));
      // Each field is zero-padded to two digits, so the string is 8 characters long and the length
      // check below passes.
      dtstr = (day.intValue() < 10 ? "0" : "")+day.toString()+
      (hour.intValue() < 10 ? "0" : "")+hour.toString()+
      (min.intValue() < 10 ? "0" : "")+min.toString()+
      (sec.intValue() < 10 ? "0" : "")+sec.toString();
    }
    byte[] buf = dtstr.getBytes();
    if (dtstr.length() == 8){
      // insert into retval buffer at correct locations
      for(int i=0; i < 8; i++){
        retval[i+3] = buf[i];
        retval[i+11] = buf[i];
      }
    }else{
      logger.debug("Date format error");
    }
    return retval;
  }
  final byte[] defaultPNSEcho = { 0x4C, 0x2E, 0x50, 0x54, 0x49, 0x49, 0x53, 0x4F, 0x4E, 0x4E, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                                  0x20, 0x20, 0x20, 0x20, 0x31, 0x38, 0x30, 0x30, (byte)0x80, 0x18, 0x00, 0x00, 0x08, (byte)0xC0, 0x00, 0x04,
                                  0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31, 0x32, 0x33, 0x33, 0x33, 0x33, 0x31, 0x31,
                                  0x31, 0x31, 0x32, 0x30, 0x32, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39,
                                  0x39, 0x39, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
                                  0x30, 0x30, 0x30, 0x33, 0x31, 0x54, 0x31, 0x30, 0x32, 0x36, 0x53, 0x50, 0x50, 0x52, 0x4F, 0x58,
                                  0x59, 0x20, 0x20, 0x20, 0x30, 0x34, 0x33, 0x30, 0x32, 0x39, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                                  0x20, 0x20, 0x20, 0x20, 0x33, 0x30, 0x31 };
  
  final byte[] EHPPNSEcho = { 0x4C, 0x2E, 0x50, 0x54, 0x49, 0x49, 0x53, 0x4F, 0x4E, 0x4E, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
			      	  					 0x20, 0x20, 0x20, 0x20, 0x31, 0x38, 0x30, 0x30, (byte)0x80, 0x18, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 
			      	  					 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31, 0x32, 0x33, 0x33, 0x33, 0x33, 0x31, 0x31,
			      	  					 0x31, 0x31, 0x32, 0x30, 0x32, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39,
			      	  					 0x39, 0x39, 0x33, 0x30, 0x31 };
  
  /**
   * Picks one of the two fixed templates and writes the 14-character UTC time and date into
   * indexes 40 to 53. Example: 09:05:03 on the 7th day of month 3 gives "090503" then "0307" then
   * the four-digit year. Only the non-enhanced template also gets a build date at 99 and a version
   * at 105.
   */
  private byte[] buildPNSEchoRequest(boolean EHP){
    byte[] retval = null;
    GregorianCalendar cal = getCal(); // null if no time zone is available
    //Format is: HHMMSSMMDDYYYY
    //Note:  HDR_TX_DATE_TIME starts at the 40th byte of PNS echo (see arrays above)
    int timeDateStart = 40;
    int timeDateEnd = 54;
    int versionPos = 105;
    int versionMaxLen = 10;
    int buildDatePos = 99;
    int buildDateMaxLen = 6;
    if (EHP)
    	retval = EHPPNSEcho;
    else
    	retval = defaultPNSEcho;
    // Fallback used when no UTC calendar is available; it fills the full 14 bytes as well.
    String tdstr = "11111111112011";
    if (cal != null){
      Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
      Integer min = new Integer(cal.get(Calendar.MINUTE));
      Integer sec = new Integer(cal.get(Calendar.SECOND));
      // Calendar.MONTH is zero-based, hence the added one.
      Integer month = new Integer(cal.get(Calendar.MONTH)+1);
      Integer day = new Integer(cal.get(Calendar.DAY_OF_MONTH));
      tdstr = (hour.intValue() < 10 ? "0" : "")+hour.toString()+
      (min.intValue() < 10 ? "0" : "")+min.toString()+
      (sec.intValue() < 10 ? "0" : "")+sec.toString()+
      (month.intValue() < 10 ? "0" : "")+month.toString()+
      (day.intValue() < 10 ? "0" : "")+day.toString()+cal.get(Calendar.YEAR);
    }
    byte[] tdbytes = tdstr.getBytes();
    for(int i = timeDateStart, j = 0; i < timeDateEnd; i++, j++)
      retval[i] = tdbytes[j];
    

    if(!EHP)
    {
	    String buildDate = ProxyConfig.getBuildDate();
	    // Without a configured build date it uses today's month, day and year minus 2000, for
	    // example "0307" followed by a two-digit year.
	    if (buildDate == null){
	      String dstr = "111111";
	      if (cal != null){
	        Integer month = new Integer(cal.get(Calendar.MONTH)+1);
	        Integer day = new Integer(cal.get(Calendar.DAY_OF_MONTH));
	        dstr = (month.intValue() < 10 ? "0" : "")+month.toString()+
	        (day.intValue() < 10 ? "0" : "")+day.toString()+
	        (cal.get(Calendar.YEAR)-2000);
	      }
	      buildDate = dstr;
	    }
	    byte[] dBytes = buildDate.getBytes();
	    // Copies at most 6 build-date bytes and at most 10 version bytes, so longer values are
	    // truncated and shorter ones leave the template's remaining bytes unchanged.
	    for(int buildDateIndex = buildDatePos, b = 0; b < dBytes.length && b < buildDateMaxLen; buildDateIndex++, b++)
	      retval[buildDateIndex] = dBytes[b];
	    // Prefixes the configured version with "J" before copying it in.
	    String verStr = "J"+ProxyConfig.getVersion();
	    byte[] verBytes = verStr.getBytes();
	    for(int versionIndex = versionPos, v = 0; v < verBytes.length && v < versionMaxLen; versionIndex++, v++)
	      retval[versionIndex] = verBytes[v];
    }
    return retval;
  }
}
