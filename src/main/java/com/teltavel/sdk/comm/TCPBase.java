package com.teltavel.sdk.comm;

import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Base class all online communication methods will be implemented with.  This class will handle all connection 
 * pooling and basic read/write operations while the subclasses will do all protocol implementation specific
 * work, for example, the SLM vs. SSL detail.
 * 
 */
public abstract class TCPBase extends ModuleBase implements OnlineIF {
	
	/**
	 * One connection per calling thread. A thread that calls again gets the same ClientInfo back
	 * until close removes it or its channel is found closed.
	 */
	protected Map<Thread, ClientInfo> clientList = new ConcurrentHashMap<Thread, ClientInfo>();
	
	protected boolean persistentConnections;
	protected TCPConnectMonitor monitor = null;
	protected Object monitorStart = new Object();
	protected Object syncConnect = new Object();
	
	public TCPBase(ConfiguratorIF configurator, Logger logger, String module) throws CommException {
        super(configurator, logger, module);		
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
	abstract protected void sendMessage(ClientInfo cInfo, byte[] data, int timeout, int loopwait, boolean blocking)
	throws CommException;
	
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
	abstract protected byte[] recvMessage(ClientInfo cInfo, int timeout, int loopwait, boolean blocking) throws CommException;

	/**
	 * Abstract method to be implemented by subclasses
	 * 
	 * @param args Object to send the command input in
	 * @return CommArgs object that contains the response data
	 * @throws CommException
	 * 
	 * @see com.teltavel.sdk.comm.OnlineIF#completeTransaction(com.teltavel.sdk.comm.CommArgs)
	 */
	abstract protected CommArgs completeTransactionImpl(CommArgs args) throws CommException;
	
	/**
	 * Sends a String over socket channel and returns a String with the response
	 * 
	 * @param args Object to send the command input in
	 * @return CommArgs object that contains the response data
	 * @throws CommException
	 * 
	 * @see com.teltavel.sdk.comm.OnlineIF#completeTransaction(com.teltavel.sdk.comm.CommArgs)
	 */
	public CommArgs completeTransaction(CommArgs args) throws CommException {
		return completeTransactionImpl(args);
	}
	
	/**
	 * Returns the current ClientInfo assigned to the current thread, a new connection,
	 * or null if a new connection cannot be created.
	 */
	protected ClientInfo getConnection() throws CommException {
		ClientInfo retval = null;
		Thread thread = Thread.currentThread();
		retval = clientList.get(thread);
		if (retval != null) {
			retval.setBusy(true);
			// A reused entry is pointed back at this object, so that finalize, which closes only
			// entries owned by this object, includes it.
			if (retval.getObjectPtr() != this) {
				retval.setObjectPtr(this);
			}
			// Check if the connection is still open.
			if ((retval.getChannel() == null) || (!retval.getChannel().isOpen())) {
				// A missing or closed channel is dropped, and a fresh connection is made below.
				clientList.remove(thread);
				retval = null;
			}
		}
		if (retval == null) {
			// The size counts the connections held by every thread, so the limit is shared across
			// threads rather than applied per thread.
			if (clientList.size() >= getMaxConnections()) {
				throw new CommException(Error.MAX_THREADS_EXCEEDED, "Maximum allowable threads/connections exceeded");
			}
			else {
				// Encrypted and plain connects are governed by separate settings. When the
				// relevant one is on, connects through this object run one at a time on
				// syncConnect.
				boolean doSync = false;
				if (doEncrypt()) {
					if (getSynchronizeSSLConnect()) {
						doSync = true;
					}
				}
				else {
					if (getSynchronizeConnect()) {
						doSync = true;
					}
				}
				if (doSync) {
					synchronized (syncConnect) {
						retval = doConnect();
					}
				}
				else {
					retval = doConnect();
				}
				// A null from doConnect is returned as is and leaves the map unchanged.
				if (retval != null) {
					retval.setThread(thread);
					retval.setBusy(true);
					retval.setObjectPtr(this);
					clientList.put(thread, retval);
				}
			}
		}
		return retval;
	}
	
	/**
	 * Closes the connection for the current thread.  The thread will no longer be associated to
	 * the ClientInfo item.
	 * 
	 * @see com.teltavel.sdk.comm.OnlineIF#close()
	 */
	public void close() throws CommException {
		close(true);
	}
	
	/**
	 * Closes the connection for the current thread.  The thread will no longer be associated to
	 * the ClientInfo item.
	 * 
	 * @param stillValid True if the connection is still known to be valid.
	 */
	public void close(boolean stillValid) throws CommException {
		Thread thread = Thread.currentThread();
		ClientInfo cInfo = (ClientInfo) clientList.get(thread);
		// The mapping is removed before closing, so the thread's next request opens a new
		// connection even if the close fails.
		clientList.remove(thread);
		if (cInfo != null) {
			cInfo.setBusy(true);
			cInfo.setLastAccessTime(System.currentTimeMillis());
			// The close command is sent only when it is configured, the link is believed usable,
			// connections are not persistent and encryption is on.
			if (getSendCloseOnNextRead()) {
				if ((stillValid) && (!persistentConnections)) {
					if (getEncrypt() == true) {
						this.sendCloseOnNextReadEvent(cInfo);
					}
				}
			}
			// The second argument is true only when a nonzero linger time is configured.
			if (getCloseLingerSecs() == 0) {
				CommUtils.closeConnection(cInfo, false);
			}
			else {
				CommUtils.closeConnection(cInfo, true);
			}
		}
	}
	
	/**
	 * Sends a close on next read command to the server
	 *
	 */
	private void sendCloseOnNextReadEvent(ClientInfo info) {
		// Failures here are only logged, so close always goes on to close the socket. A reply that
		// is not an exact echo of the command is also only logged.
		String outstr = "!c\r";
		byte[] respBytes = null;
		// Sends the Close On Next Read command
		try {
			sendMessage(info, outstr.getBytes(), getWriteTimeOutSecs(), getWriteLoopWaitMSecs(), getBlockingWrite());
		}
		catch (Exception ex) {
			logger.info("Sending of CloseOnNextReadEvent failed");
		}
		try {
			respBytes = recvMessage(info, getReadTimeOutSecs(), getReadLoopWaitMSecs(), getBlockingRead());
			if ((respBytes == null) || (respBytes.length == 0)) {
				logger.info("Empty Response Unexpected for: " + ("CloseOnNextReadEvent command"));
			}
			else {
				String respString = new String(respBytes);
				if (!respString.equals(outstr)) {
					logger.info("Response: " + respString + " Unexpected for: " + "CloseOnNextReadEvent command");
				}
			}
		}
		catch (Exception ex) {
			logger.info("Receiving response for CloseOnNextReadEvent failed");
		}
	}
	
	/**
	 * When this object is destroyed, make sure that all connections currently held in
	 * memory by the garbage collector are closed.
	 *
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		// Entries are collected first and removed in a second pass. Only entries whose owner
		// pointer is this object are closed.
		List<Thread> marked = new ArrayList<Thread>();
		for (Map.Entry<Thread, ClientInfo> entry : clientList.entrySet()) {
			ClientInfo cInfo = entry.getValue();
			if (cInfo.getObjectPtr() == this) {
				CommUtils.closeConnection(cInfo, false);
				marked.add(entry.getKey());
			}
		}
		for (Thread thread : marked) {
			clientList.remove(thread);
		}
	}
}
