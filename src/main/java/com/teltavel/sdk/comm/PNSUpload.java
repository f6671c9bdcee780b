/*
 * Keeps one TCP connection open across the several messages of a PNS batch upload and sends each
 * message and reads its reply over it, using the PNS message type in CommUtils. A header message
 * opens a new connection and stores it in a concurrent map under a key made from the batch UID and
 * the calling thread's id. Later messages of that batch find the connection by the same key, so
 * header, body and trailer must all come through the same thread. The trailer, or any send,
 * receive or empty-reply failure, closes the connection and removes its entry.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class PNSUpload extends TCPBase implements OnlineIF
{
    /**
     * Key is the batch UID followed by the thread id. Entries are added only for a header message
     * and removed only by close, so a missing key means no upload is in progress on that thread.
     */
    private Map<String,ClientInfo> batchList = new ConcurrentHashMap<String,ClientInfo>();
    
    public PNSUpload(ConfiguratorIF configObj, Logger engLogger) throws CommException
    {
        super(configObj,engLogger,"PNSUpload");
        logger.debug(Utils.getMethodReturnValues(this,"get"));
    }
    
    protected void sendMessage(ClientInfo cInfo, byte[] data, int timeoutSecs, int loopWaitMS, boolean blocking) throws CommException
    {
        CommUtils.sendMessage(cInfo,data,timeoutSecs,loopWaitMS,blocking,com.teltavel.sdk.comm.CommIF.MessageType.PNS);    
    }
    
    protected byte[] recvMessage(ClientInfo cInfo, int timeoutSecs, int loopWaitMS, boolean blocking) throws CommException
    {
        return CommUtils.recvMessage(cInfo,timeoutSecs,loopWaitMS,blocking,com.teltavel.sdk.comm.CommIF.MessageType.PNS);    
    }
 
    protected CommArgs completeTransactionImpl(CommArgs commArgs) throws CommException
    {
        ClientInfo cInfo = null;
        byte[] outstr = commArgs.getData();       
        ProtocolManager protoMan = commArgs.getProtocolMan();
        // For example, a UID of "B7" on thread 12 gives the key "B712".
        String batchID = protoMan.getPNSBatchUID() + Thread.currentThread().getId();        
        if (protoMan.isPNSBatchHeader())
        {          
      	    cInfo = doConnect();
		    if ( cInfo == null )
			    throw new CommException( CommIF.Error.CONNECT_FAILURE, "Could not connect to host " + getHost() + ":" + getPort());
            this.batchList.put(batchID,cInfo);
        }
        else
        {
            // Null if no header was sent for this UID on this thread, or the batch was already
            // closed; that case ends in the error at the bottom.
            cInfo = this.batchList.get(batchID);    
        }
        
        CommArgs response = new CommArgs();

        byte[] respBytes = null;
		if ( cInfo != null )
		{
			logger.debug("writing " + outstr.length + " bytes to: " + cInfo.connStr());
            try
            {                
    			sendMessage(cInfo,outstr,getWriteTimeOutSecs(),getWriteLoopWaitMSecs(),getBlockingWrite());
            }
            catch (CommException ex)
            {
                // The entry is dropped before rethrowing, so later messages of the failed batch
                // get the "no upload in progress" error and a new header is needed.
                close(batchID);
                // A READ_FAILURE while writing means the peer closed the socket. It is reported as
                // ARGUMENT_MISMATCH, with a separate message when the connection is encrypted.
                if (ex.error == CommIF.Error.READ_FAILURE)
                {
                    if (cInfo.doEncrypt())
                        throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,"Failed to establish an encrypted connection");
                    else
                        throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,ex.getMessage()+ ", during write, upload socket was closed by remote server.");
                }
                else
                    throw ex;
            }
			try
            {
				respBytes = recvMessage(cInfo,getReadTimeOutSecs(),getReadLoopWaitMSecs(),getBlockingRead());
            }
            catch (CommException ex)
            {
                close(batchID);
                if (ex.error == CommIF.Error.READ_FAILURE)
                    throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,ex.getMessage()+ ", during read, upload socket was closed by remote server.");
                else
                    throw ex;
            }
			// A null or zero-length reply counts as a failure and also ends the batch.
			if ( respBytes == null || respBytes.length == 0 )
            {
                close(batchID);
			    throw new CommException( CommIF.Error.RESPONSE_FAILURE, "Empty String returned from PNS server");
            }
    		logger.debug("read " + respBytes.length + " bytes from: " + cInfo.connStr());
		
	        response.setData(respBytes);
            // The trailer's own reply is read and returned before the connection is closed.
            if (protoMan.isPNSBatchTrailer())
                close(batchID);
		    return response;
	    }
        else
        {
            // Nothing is stored under this key here, so close only removes an absent entry.
            close(batchID);
            throw new CommException( CommIF.Error.ARGUMENT_MISMATCH, "No upload currently in progress for MID/TID" + commArgs.getProtocolMan().getAuthMID() + "/" + commArgs.getProtocolMan().getAuthTID());
        }
    }   
	
    /**
     * Removes the entry before closing, so a second call for the same key does nothing. The second
     * argument to closeConnection is true only when a nonzero close linger time is configured.
     */
    protected void close(String batchID) throws CommException
    {
        ClientInfo cInfo = null;

        cInfo = this.batchList.get(batchID);
        this.batchList.remove(batchID);
        
        if ( cInfo != null )
        {
            if (this.getCloseLingerSecs() == 0)
            {        
                CommUtils.closeConnection(cInfo,false);
            }
            else
            {
                CommUtils.closeConnection(cInfo, true);
            }
        }    
    }
    
    /**
     * The caller must pass the same composite key (batch UID plus thread id) that
     * completeTransactionImpl builds.
     */
    public boolean isActiveBatch(String batchID)
    {
        return (this.batchList.get(batchID) != null);
    }
}
