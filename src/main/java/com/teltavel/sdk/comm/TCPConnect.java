package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.proxy.ConnectionInfo;
import com.teltavel.sdk.proxy.ProxyConfig;
import com.teltavel.sdk.proxy.ProxyServer;


import org.apache.log4j.Logger;

/**
 * Online connector that exchanges SLM messages with the Teltavel server, either over
 * pooled socket connections or in memory through the proxy server.
 * 
 */
public class TCPConnect extends TCPBase implements OnlineIF {
	// The in-memory proxy, started on the first transaction without listeners.
	private static ProxyServer proxyServer = null;

	public TCPConnect(ConfiguratorIF configurator, Logger logger) throws CommException {
        super(configurator, logger, "TCPConnect");
        try {
        	// Persistent connections enable the idle monitor below and suppress the
        	// close-on-next-read command in close.
        	persistentConnections = configurator.getTCPConnect().isPersistConnection();
        }
        catch (ConfiguratorException ex) {
        	throw new CommException(Error.INITIALIZATION_FAILURE, ex.getMessage(), ex);
        }
        logger.debug(Utils.getMethodReturnValues(this, "get"));
	}
	
	/**
	 * Writes the data to the socket in the socket channel.
	 * 
	 * @param cInfo The connected client.
	 * @param data A byte[] containing the data to be sent.
	 * @param timeout The time in seconds to wait for a write timeout.
	 * @param loopwait The time in milliseconds to wait between partial writes.
	 * @param blocking True to block to completion; otherwise False.
	 * @throws CommException Thrown if anything goes wrong at any point in the process.
	 */
	protected void sendMessage(ClientInfo cInfo, byte[] data, int timeout, int loopwait, boolean blocking)
	throws CommException {
		CommUtils.sendMessage(cInfo, data, timeout, loopwait, blocking, MessageType.SLM);
	}
	
	/**
	 * Reads bytes from the socket in the socket channel.
	 * 
	 * @param cInfo The connected client.
	 * @param timeout The time in seconds to wait for a read timeout.
	 * @param loopwait The time in milliseconds to wait between partial reads.
	 * @param blocking True to block to completion; otherwise False.
	 * @return A byte[] of the message read from the socket.
	 * @throws CommException Thrown if anything goes wrong at any point in the process.
	 */
	protected byte[] recvMessage(ClientInfo cInfo, int timeout, int loopwait, boolean blocking) throws CommException {
		return CommUtils.recvMessage(cInfo, timeout, loopwait, blocking, MessageType.SLM);
	}
	
	/**
	 * Sends a String over socket channel and returns a String with the response
	 * 
	 * @param args Object to send the command input in
	 * @return CommArgs object that contains the response data
	 * @throws CommException
	 * 
	 * @see com.teltavel.sdk.comm.TCPBase#completeTransactionImpl(com.teltavel.sdk.comm.CommArgs)
	 */
	protected CommArgs completeTransactionImpl(CommArgs args) throws CommException {	
		byte[] outstr = args.getData();
        CommArgs response;
		// With listeners enabled the request goes over pooled sockets. Otherwise it is handed to
		// the proxy in memory.
		if (ProxyServer.ENABLE_LISTENERS) {
			response = completeTransactionWithSockets(outstr);
		}
		else {
			response = completeTransactionInMemory(outstr);
		}
		return response;
	}
	
	private CommArgs completeTransactionInMemory(byte[] data) throws CommException {
		startProxyServer();
		Thread currentThread = Thread.currentThread();
		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.setHost("InMemory");
		connectionInfo.setIsServerSide(true);
		// The proxy is given this thread as the source, and the wait below is on the same Thread
		// object, up to the response timeout.
		connectionInfo.setSourceThread(currentThread);
		connectionInfo.setRetryCount(ProxyConfig.getRetryAttempts());
		connectionInfo.setVirtualResponse(null);
		connectionInfo.setVirtualRequest(data);
		// The proxy's loop thread transfers the request, so its reply is not read before the
		// request is recorded as waiting.
		ProxyServer.addVirtualRequest(connectionInfo);
		ProxyServer.wakeupSelector();
		try {
			synchronized (currentThread) {
				// A reply already set (e.g. to "!H") is not waited for. A timeout of 0
				// waits until notified, with no limit. If nothing arrives in time, the response data
				// is null. An interrupt is only printed.
				if (connectionInfo.getVirtualResponse() == null) {
					currentThread.wait(ProxyConfig.getResponseTimeOutSecs() * 1000);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		CommArgs response = new CommArgs();
		byte[] responseBytes = connectionInfo.getVirtualResponse();
        response.setData(responseBytes);
        return response;
	}
	
	/**
	 * Starts the in-memory proxy once, from the proxy configuration under the SDK home, with its
	 * process loop on a daemon thread.
	 */
	private void startProxyServer() throws CommException {
		synchronized (TCPConnect.class) {
			if (proxyServer != null) {
				return;
			}
			try {
				final ProxyServer proxy = new ProxyServer();
				proxy.startupComm();
				Thread loop = new Thread("ProxyServer") {
					public void run() {
						try {
							proxy.processLoop();
						} catch (Exception ex) {
							logger.error("The in-memory proxy stopped", ex);
						}
					}
				};
				loop.setDaemon(true);
				loop.start();
				// Requests wait until the proxy's Destination at this module's Host and Port is
				// connected, up to the proxy's response timeout.
				for (int i = 0; i < ProxyConfig.getResponseTimeOutSecs() * 10 && ProxyServer.noClients(getHost(), Integer.toString(getPort())); i++) {
					Thread.sleep(100);
				}
				proxyServer = proxy;
			} catch (Exception ex) {
				throw new CommException(Error.INITIALIZATION_FAILURE, "could not start the in-memory proxy: " + ex.getMessage(), ex);
			}
		}
	}

	private CommArgs completeTransactionWithSockets(byte[] outstr) throws CommException {
		ClientInfo cInfo = null;
	
		
		// Get (or create) a connection
		cInfo = getConnection();
		if (cInfo == null) {
			throw new CommException(Error.CONNECT_FAILURE, "could not connect to host: " + getHost() + " port: " + getPort());
		}
		
		CommArgs response = new CommArgs();
		byte[] respBytes = null;
		
		logger.debug("writing " + outstr.length + " bytes to: " + cInfo.connStr());

		// Spawn monitor for this connector type if not already started.  This
		// monitor closes connections that aren't used for getCloseIdleConnectionSecs time
		// in seconds.
		if ((this.persistentConnections) && (getCloseIdleConnectionSecs() != 0)) {
			// Started at most once per instance under monitorStart, and restarted if its thread
			// has ended. It is given this object's clientList.
			synchronized (monitorStart) {
				if ((monitor == null) || (!monitor.isAlive())) {
					monitor = new TCPConnectMonitor(getCloseIdleConnectionSecs(), clientList, logger);
					monitor.start();
				}
			}
		}
		
		// Send the request data to the Teltavel server
		cInfo.setLastAccessTime(System.currentTimeMillis());
		// The access time is refreshed before sending and again after a reply.
		try {
			sendMessage(cInfo, outstr, getWriteTimeOutSecs(), getWriteLoopWaitMSecs(), getBlockingWrite());
		}
		catch (CommException ex)
		{
			// close(false) drops this thread's connection without sending the close command, since
			// the link may be broken.
			close(false);
			throw ex;
		}
		
		// Get the response from the previous request
		try {
			respBytes = recvMessage(cInfo, getReadTimeOutSecs(), getReadLoopWaitMSecs(), getBlockingRead());
		}
		catch (CommException ex)
		{
			close(false);
			throw ex;
		}
        
        // A missing or empty reply is treated as a failed exchange, and the connection is closed.
        if((respBytes != null) && (respBytes.length != 0)) {
			logger.debug("read " + respBytes.length + " bytes from: " + cInfo.connStr());
	        response.setData(respBytes.toString());
		    cInfo.setLastAccessTime(System.currentTimeMillis());
		    // On success the connection stays mapped to this thread for its next request. Only
		    // close releases it.
		    cInfo.setBusy(false);
            
		    response.setData(respBytes);
		    return response;
        }
        else {
        	close(false);
            throw new CommException(Error.RESPONSE_FAILURE, "Empty String returned from proxy");
        }
	}
	
}
