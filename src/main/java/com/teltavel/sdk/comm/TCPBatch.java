/*
 * Sends a file's records to the batch server and receives output records from it into a file.
 * sendFile connects, packs records into a cache buffer, writes the cache each time it fills or the
 * last record is read, then writes the trailer after a reset wait. receiveFile writes the request
 * through sendRFR, then reads chunks and hands each one to the file writer until the writer
 * reports end of file. Both methods close the file and the connection in a finally block. Early
 * write or read failures are turned into a message asking to check the local host's registration.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.ProtocolManager;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Class to handle the batch protocol
 * Creates sockets, writes data to socket channel, and reads data from socket channel.
 * 
 * @see com.teltavel.sdk.comm.CommIF
 */
public class TCPBatch extends ModuleBase implements BatchIF {
	
	/**
	 * Written once, after every record has been sent, to end the transmission.
	 */
	private static byte[] trailerRec = new byte[] {'E','O','F','E','O','F','E','O','F','\r','\r' };
	/**
	 * With the 11-byte trailer this is 121 bytes; sendFile uses the larger of this and the
	 * configured send buffer size.
	 */
	private static final int MINIMUM_CACHE_SIZE = trailerRec.length + 110;
	/**
	 * Static, so when connect synchronization is enabled, connects from every TCPBatch instance
	 * are serialized on one lock.
	 */
	private static Object syncConnect = new Object();
	
   	public TCPBatch(ConfiguratorIF configurator, Logger logger) throws CommException {
		super(configurator, logger, "TCPBatch");
		// Unless blocking reads were set explicitly, receiveFile polls in non-blocking mode.
		if (!isSetBlockingRead) {
			setBlockingRead(false);
		}
		logger.debug(Utils.getMethodReturnValues(this, "get"));
	}
	
   	/**
	 * Delete a file from the Teltavel server
	 * 
	 * @param fileName file name to delete
	 * @return true - success 
	 */
	public boolean deleteFromServer(ProtocolManager protMgr, String fileName) {
		return true;
	}	

	/**
	 * Always throws. It is called only when a failure happens so early that the server likely
	 * refused the connection.
	 */
	private void firstTimeFailure(int numbytes, boolean isWrite) throws CommException {
		String msg = "There was a failure while " +
			(isWrite ? "writing " : "reading ") + numbytes + " bytes.  The Teltavel server may have rejected the " +
			"connection,\n make sure IP address: " + ClientInfo.getLocalHost() + " is registered with the server and all identity data is correct.";  
		throw new CommException(isWrite ? Error.WRITE_FAILURE : Error.READ_FAILURE, msg);		
	}

    /**
     * 
     *  Send the records of the given file to the Teltavel batch server
     * 
     */
	public void sendFile(FileReaderIF ofile) throws CommException {
		ClientInfo cInfo = null;
		try {
			cInfo = batchConnect(getBlockingWrite());
			if ((cInfo == null) || (cInfo.getChannel() == null) || (cInfo.getChannel().socket() == null)) {
				throw new CommException(Error.CONNECT_FAILURE, "Could not connect to batch server: " + getHost() + ":" + getPort());
			}
		    byte [] inbuf = null;
		    byte[] extraBytes = null;
		    // For example, a send buffer size of 4096 gives a 4096-byte cache, while 100 gives
		    // 121.
		    int cacheSize = (getSendBufferSize() > MINIMUM_CACHE_SIZE) ? getSendBufferSize() : MINIMUM_CACHE_SIZE;
		    ByteBuffer byteCache = ByteBuffer.allocate(cacheSize);
		    // Checked before the loop, so an empty file sends only the trailer.
		    boolean isEOF = !ofile.hasNextRecord();
			long startFileReadTime = 0L;
			long startCommWriteTime = 0L;
			long duration = 0L; 
			int writeCount = 0;
			int sendBufSize = 0;
			try {
				// Stays 0 if the socket cannot report its size, which narrows the first-failure
				// test below.
				sendBufSize = cInfo.getChannel().socket().getSendBufferSize();
			}
			catch (Exception ex) {
				// Ignored in this scenario.
				;
			}
			if (getFileSendDelaySecs() > 0) {
				logger.debug("Waiting " + getFileSendDelaySecs() + " seconds for server to recognize the connection . . .");
				try {
					Thread.sleep(getFileSendDelaySecs() * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				logger.debug("Now sending the file.");
			}
		    while (!isEOF) {
				if (logger.isDebugEnabled()) {
					startFileReadTime = System.currentTimeMillis();
				}
				try {
					inbuf = ofile.getNextRecord();
				}
				catch (FilerException e) {
					throw new CommException(Error.READ_FAILURE, e.getMessage(), e);
				}
				if (logger.isDebugEnabled()) {
					duration = System.currentTimeMillis() - startFileReadTime;
					if (duration > getFileReadDebugTriggerMSecs()) {
						logger.debug("Unusually long file record access of " + duration + " milliseconds");
					}
				}
		    	isEOF = !ofile.hasNextRecord();
		    	// A null record adds nothing, but it can still trigger the final flush when it is
		    	// the last one.
		    	if (inbuf != null) {
		    		extraBytes = appendBytes(byteCache, inbuf);
		    	}
		    	if ((byteCache.remaining() == 0) || (isEOF)) {
		    		byteCache.flip();
					if (logger.isDebugEnabled()) {
						startCommWriteTime = System.currentTimeMillis();
					}
					// writeCount adds the bytes actually written, even when the write fails
					// partway.
					int start = byteCache.position();
					try {
				    	CommUtils.writeMinimum(cInfo, byteCache, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
						writeCount += (byteCache.position() - start);
					}
					catch (CommException ex) {
						writeCount += (byteCache.position() - start);
						// If everything written so far still fits in the socket's send buffer, or
						// exactly one cache went out with TCP no-delay, the server probably never
						// accepted data. For example, with sendBufSize 8192 and writeCount 4000,
						// the registration message is thrown instead of the raw error.
						if ((writeCount <= sendBufSize) || ((writeCount == cacheSize) && (getSocketTcpNoDelay()))) {
							firstTimeFailure(byteCache.capacity(), true);
						}
						throw ex;
					}
					if (logger.isDebugEnabled()) {
						duration = System.currentTimeMillis() - startCommWriteTime;
						if (duration > getCommWriteDebugTriggerMSecs()) {
							logger.debug("Unusually long TCP write of " + duration + " milliseconds on " + cInfo.connStr());
						}
					}
			    	byteCache.clear();
			    	// Drains a record larger than the free space. Example: a 121-byte cache with
			    	// 100 free and a 300-byte record: 100 bytes fill the cache and it is written,
			    	// 121 more are written, and the last 79 stay buffered unless this was the last
			    	// record.
			    	while (extraBytes != null) {
			    		extraBytes = appendBytes(byteCache, extraBytes);
			    		if ((extraBytes != null) || (isEOF)) {
				    		byteCache.flip();
					    	CommUtils.writeMinimum(cInfo, byteCache, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
					    	byteCache.clear();
			    		}
			    	}
		    	}
		    }
			ByteBuffer outbuf = ByteBuffer.wrap(trailerRec);
			try {
				// Pauses before the trailer so the server can finish with the data.
				Thread.sleep(getResetWaitMSecs());
			} catch (InterruptedException e) {
			}
			try {
		    	CommUtils.writeMinimum(cInfo, outbuf, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
			}
			catch (CommException ex) {
				writeCount += byteCache.position();
				// The same first-failure test as the record writes, applied to the trailer.
				if ((writeCount <= sendBufSize) || ((writeCount == cacheSize) && (getSocketTcpNoDelay()))) {
					firstTimeFailure(writeCount, true);
				}
				throw ex;
			}
		}
		finally {
			// Runs even when connecting or writing fails, so the reader is always closed.
			ofile.close();
			CommUtils.closeConnection(cInfo);
		}
	}
	
	 /**
	 *	 Get output records from Teltavel
	 * 
	 */
	public int receiveFile(FileWriterIF ifile, byte[] reqMessage) throws CommException, FilerException {
		int readCount = 0;
		ClientInfo cInfo = null;
		ByteBuffer inbuf = null;
		int numBytes = 0;
		long totalBytes = 0L;
		SocketChannel channel = null;
		try {
			// Connects and writes the request; a write failure there already becomes the
			// registration message.
			cInfo = sendRFR(reqMessage);
			// The first read asks for exactly the writer's minimum byte count.
			inbuf = ByteBuffer.allocate(ifile.getMinBytesToRead());
			channel = cInfo.getChannel();
			if ((channel != null) && (channel.isConnected())) {
				try {
					// The request was written in write-blocking mode; reading switches the channel
					// to the read mode.
					channel.configureBlocking(getBlockingRead());
				}
				catch (Exception ex) {
					throw new CommException(Error.READ_FAILURE, "Could not set non-blocking I/O mode", ex);
				}
			}
			else {
				throw new CommException(Error.CONNECT_FAILURE, "Faile to connect");
			}
			long startTime = System.currentTimeMillis();
			byte[] nullArray = new byte[0];
			boolean isBlockingTimeOut = false;
		int readTimeOutSecs = getReadTimeOutSecs();
			long startFileWriteTime = 0L;
			long startCommReadTime = 0L;
			long duration = 0L;
			boolean firstTime = true;
			while (true) {
				if (ifile.isEOF()){
					break;
				}
				if (logger.isDebugEnabled()) {
					startCommReadTime = System.currentTimeMillis();
				}
				try {
					numBytes = CommUtils.readBuffer(cInfo, inbuf, readTimeOutSecs);
					firstTime = false;
				}
				catch (CommException ex) {
					// Only a read timeout in blocking mode is tolerated. Any other error is
					// rethrown, and an error on the very first read becomes the registration
					// message.
					if ((ex.error != CommIF.Error.READ_TIMEOUT) || (!getBlockingRead())) {
						if (firstTime) {
							firstTimeFailure(inbuf.limit(), false);
						}
						throw ex;
					}
					isBlockingTimeOut = true;
					// After a blocking timeout, whatever bytes already reached the buffer are
					// still delivered.
					numBytes = inbuf.position();
				}
				if (logger.isDebugEnabled()) {
					duration = System.currentTimeMillis() - startCommReadTime;
					if (duration > getCommReadDebugTriggerMSecs()) {
						logger.debug("Unusually long network read of " + duration + " milliseconds on " + cInfo.connStr());
					}
				}
				// A negative count means the stream ended.
				if (numBytes < 0) {
					break;
				}
				if (numBytes > 0) {
					totalBytes += numBytes;
					// Restarting the clock here means the idle timeout counts from the last data
					// received, not from the start.
					startTime = System.currentTimeMillis();
					readCount++;
					if (logger.isDebugEnabled()) {
						startFileWriteTime = System.currentTimeMillis();
					}
					ifile.writeRecord(extractBytes(inbuf));
					if (logger.isDebugEnabled()) {
						duration = System.currentTimeMillis() - startFileWriteTime;
						if (duration > getFileWriteDebugTriggerMSecs()) {
							logger.debug("Unusually long write to file of " + duration + " milliseconds");
						}
					}
				}
				else {
					// In non-blocking polling, an empty read checks the timeout since the last
					// data. The writer then gets an empty record, and the loop sleeps before
					// polling again unless the writer has reached EOF.
					if (!isBlockingTimeOut) {
						CommUtils.checkTimeout(startTime, getReadTimeOutSecs()*1000L, true);
					}
					ifile.writeRecord(nullArray);
					if (!ifile.isEOF()) {
						try {
							Thread.sleep(getReadLoopWaitMSecs());
						} catch (Exception ex) {
							;
						}
					}
				}
				// Data from a timed-out blocking read is written first; only then does the timeout
				// fail, if EOF was not reached.
				if ((isBlockingTimeOut) && (!ifile.isEOF())) {
					throw new CommException(Error.READ_TIMEOUT, "Read timed out");
				}
				// Tops up to the writer's minimum first. For example, a minimum of 1000 with 400
				// bytes read gives 600; after that the receive buffer size is used.
				int len = (int) (ifile.getMinBytesToRead() - totalBytes);
				if (len > 0) {
					inbuf = ByteBuffer.allocate(len);
				}
				else {
					inbuf = ByteBuffer.allocate(getReceiveBufferSize());
				}
			}
		}
		finally {
			ifile.close();
			CommUtils.closeConnection(cInfo);
		}
		// Runs after the finally block, so the file and connection are already closed when this is
		// reported.
		if (readCount == 0) {
			String msg = "Failed to read any data from server. The Teltavel server may have rejected the connection,\n make sure IP address: " + 
											ClientInfo.getLocalHost() + " is registered with the server and all identity data is correct.";
			throw new CommException(Error.READ_FAILURE, msg);
		}
		if (!ifile.isEOF()) {
			throw new CommException(Error.RESPONSE_FAILURE, "End of File not reached");
		}
		// Counts reads that returned data, not bytes.
		return readCount;
	}

	/**
	* Get Byte[] from ByteBuffer
	* @param ByteBuffer buf
	* @return byte[]
	*/
	private byte[] extractBytes(ByteBuffer buf) {
		// Returns null for an empty buffer. It copies from index 0 because every buffer here is
		// freshly allocated.
		byte[] retval = null;
		int pos = buf.position();
		if (pos > 0) {
			byte[] src = buf.array();
			retval = new byte[pos];
			for (int i = 0; i < pos; i++) {
				retval[i] = src[i];
			}
		}
		return retval;
	}

	/**
	* Initialize connection to the server and send RFR
	*/
	private ClientInfo sendRFR(byte[] reqMessage) throws CommException {
		final boolean blocking = getBlockingWrite();
        ClientInfo cInfo = batchConnect(blocking);
		ByteBuffer outbuf = ByteBuffer.allocate(reqMessage.length);
		outbuf.put(reqMessage);
		outbuf.flip();
		try {
			CommUtils.writeMinimum(cInfo, outbuf, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
		}
		catch (CommException ex) {
			// Every write failure on the request is reported as a first-time failure, so the
			// original exception is not rethrown.
			firstTimeFailure(reqMessage.length, true);
		}
		return cInfo;
	}
	
	/**
	 * Fills dest with as much of src as fits and returns the rest, or null if all of src fit. For
	 * example, with 5 bytes free and an 8-byte src, 5 are put and a 3-byte array is returned.
	 */
	private static byte[] appendBytes(ByteBuffer dest, byte[] src) {
		byte[] extra = null;
		if (dest.remaining() >= src.length) {
			dest.put(src);
		}
		else {
			int numExtras = (src.length - dest.remaining());
			extra = new byte[numExtras];
			int numThatFit = dest.remaining();
			dest.put(src, 0, numThatFit);
			int i, j;
			for (i=0, j=numThatFit; i<numExtras; i++,j++) {
				extra[i] = src[j];
			}
		}
		return extra;
	}
	
	private ClientInfo batchConnect(boolean blocking) throws CommException {
        ClientInfo retval = null;
		boolean doSync = false;
		// Encrypted and plain connections are governed by separate synchronization settings.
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
        // A null connection is returned unchanged, without setting the mode or logging.
        if (retval != null) {
        	try {
        		retval.getChannel().configureBlocking(blocking);
        	}
        	catch (Exception ex) {
        		throw new CommException(Error.INITIALIZATION_FAILURE, "Could not set blocking I/O mode", ex);
        	}
            logger.debug("SocketTcpNoDelay: " + getSocketTcpNoDelay());
            logger.debug("SocketReceiveBufferSize: " + getSocketReceiveBufferSize());
            logger.debug("SocketSendBufferSize: " + getSocketSendBufferSize());
            logger.debug("ReceiveBufferSize: " + getReceiveBufferSize());
            logger.debug("SendBufferSize: " + getSendBufferSize());
        }
        return retval;
	}
}
