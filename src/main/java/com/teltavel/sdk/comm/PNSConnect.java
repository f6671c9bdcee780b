package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import org.apache.log4j.Logger;

/**
 * This class is the interface to the PNS interfaces.
 */
public class PNSConnect extends TCPBase implements OnlineIF 
{
	// Batch module that any uploads are passed to if they come in
	protected static volatile PNSUpload batchModule = null;
	
	/**
	 * The constructor requires a configurator with the PNSConnect settings
	 * @param logger
	 * @throws CommException
	 */
	public PNSConnect(ConfiguratorIF configurator, Logger logger) throws CommException
	{
		super(configurator, logger, "PNSConnect");

		try {
			// Persistent connections are taken from the PNSConnect configuration
			this.persistentConnections = configurator.getPNSConnect().isPersistConnection();
		} catch (ConfiguratorException ex) {
			throw new CommException(Error.INITIALIZATION_FAILURE, ex.getMessage(), ex);
		}
		logger.debug(Utils.getMethodReturnValues(this, "get"));
	}

	@Override
	protected void sendMessage(ClientInfo cInfo, byte[] data, int timeout, int loopwait, boolean blocking) throws CommException
	{
		CommUtils.sendMessage(cInfo, data, timeout, loopwait, blocking, MessageType.PNS);
	}

	@Override
	protected byte[] recvMessage(ClientInfo cInfo, int timeout, int loopwait, boolean blocking) throws CommException
	{
		return CommUtils.recvMessage(cInfo, timeout, loopwait, blocking, MessageType.PNS);
	}

	@Override
	protected CommArgs completeTransactionImpl(CommArgs request) throws CommException
	{
		CommArgs retval = null;

		// Check to see if the upload is active. If we never got that far, throw it as an online message
		ProtocolManager pman = request.getProtocolMan();
		// Batch UID plus thread ID, so each batch is tracked per thread and all its messages must
		// come from one thread.
		String batchID = pman.getPNSBatchUID() + Thread.currentThread().getId();

		// Create the batchModule to receive the request.
		if (pman.isPNSBatchHeader())
		{
			synchronized (PNSConnect.class)
			{
				if (batchModule == null)
				{
					try
					{
						// Created on the first batch header and shared through the static field. It reads
						// the global Configurator instance.
						batchModule = new PNSUpload(Configurator.getInstance(), logger);
					}
					catch (ConfiguratorException e)
					{
						e.printStackTrace();
						throw new CommException(Error.INITIALIZATION_FAILURE, "\nFailed to create PNSUpload module", e);
					}
				}
			}
		}

		// After the setup part, then forward the request
		if ((batchModule != null) && (pman.isPNSBatchHeader() || batchModule.isActiveBatch(batchID)))
		{
			// A header always goes to the batch module. Later messages go there only while it
			// reports the batch active. Upload messages with no active batch are rejected.
			request.isPNSBatch(true);
			retval = batchModule.completeTransactionImpl(request);
			retval.isPNSBatch(true);
		}
		else
		{
			// Check to see if this is a throw
			if (pman.isPNSUpload())
			{
				// throw since we aren't currently in an upload
				throw new CommException(Error.INITIALIZATION_FAILURE,
						"No current upload open for this transaction");
			}

			// Otherwise, kick it as an online message
			request.isPNSBatch(false);
			retval = completeTransactionOnline(request);
			retval.isPNSBatch(false);
		}

		return retval;
	}

	/**
	 * Complete a single online transaction using a byte array containing the online request, 
	 * return the result as byte array back to the caller.
	 * @param args
	 * @return
	 * @throws CommException
	 */	
	protected CommArgs completeTransactionOnline(CommArgs args) throws CommException
	{
		byte[] outstr = args.getData();
		ClientInfo cInfo = null;

		// A null connection is reported as CONNECT_FAILURE with nothing sent.
		cInfo = getConnection();

		CommArgs response = new CommArgs();
		byte[] respBytes  = null;	
		
		// write our message
		if (cInfo != null) 
		{
			logger.debug("writing " + outstr.length + " bytes to: " +  cInfo.connStr());
			
			// If we are persistant and the cleanup monitor thread is not running then start it.
			// Also, if we "think" we have persistent connections, but the monitor is shutdown, start it up.
			if (persistentConnections && (getCloseIdleConnectionSecs() != 0))
			{
				// Start the monitor if we're using persistent connections and we don't have a monitor going yet.
				// This has to be synchronized to prevent multiple threads from destroying each others connections.
				synchronized(monitorStart)
				{
					// Only start a new monitor if none is running
					if ((monitor == null) || !monitor.isAlive())
					{
						// The check and start happen under the monitorStart lock, so concurrent
						// callers cannot start two monitors over the same clientList.
						monitor = new TCPConnectMonitor(getCloseIdleConnectionSecs(), clientList, logger);
						monitor.start();
					}
				}
			}
			
			// bump the last access time
			cInfo.setLastAccessTime(System.currentTimeMillis());

			try
			{
				sendMessage(cInfo, outstr, getWriteTimeOutSecs(), getWriteLoopWaitMSecs(), getBlockingWrite());
			}
			catch (CommException ex)
			{
				// A send or receive failure closes the connection before the exception is
				// rethrown.
				close(false);
				throw ex;				
			}

        	int respsize = 0;
			try
			{
	        	// Zero-length reads are retried. A null ends the loop and is handled below as an
	        	// empty response.
	        	while(respsize == 0)
	        	{		
    				respBytes = recvMessage(cInfo, getReadTimeOutSecs(), getReadLoopWaitMSecs(), getBlockingRead());
    				if (respBytes == null)
    					break;
    				else
    					respsize = respBytes.length;
	        	}
			}							
			catch (CommException ex)
			{
				close(false);
				throw ex;
			}

			// if nothing was read, something is wrong!			
			if ((respBytes != null) && (respBytes.length != 0))
			{
				logger.debug("read " + respBytes.length + " bytes from: " +  cInfo.connStr());

				// Response is a byte[] 
				response.setData(respBytes.toString());

				// update last access time
				cInfo.setLastAccessTime(System.currentTimeMillis());
				// The connection is marked not busy only after a complete, non-empty response.
				cInfo.setBusy(false);
				response.setData(respBytes);
				return response;
			}
			
			// empty response!?
			close(false);

			throw new CommException(Error.RESPONSE_FAILURE,
					"Empty String returned");		
		}
		else 
		{
			throw new CommException(Error.CONNECT_FAILURE,
				"Failed to connect to server");
		}
	}

	/*
	 * Closes the given batch in the batch module, if there is one.
	 */
	public void close(String batchID) throws CommException
	{
		if (batchModule != null)
			batchModule.close(batchID);
	}
}
