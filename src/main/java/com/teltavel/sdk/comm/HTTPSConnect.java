package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/*
 * This class is the interface to the HTTPS interface of PaymentNet
 * used for the Authorization system.
 * */

public class HTTPSConnect extends HTTPSBase implements OnlineIF
{
	// Upload module that any uploads are passed to if they come in
	protected static HTTPSUpload uploadModule = null;

	/**
	 * Stays 0 until initFailoverDurationSecs is called. Passing null there selects the 120-second
	 * default.
	 */
	private int failoverDurationSecs;
	private static final int failoverDurationSecsDefault = 120;
	
	// Shared clients for the primary and the failover host
	private static HttpClient primaryClient = null;
	private static HttpClient failoverClient = null;

	/**
	 * These fields are static, so every instance shares one failover state. lastConnectFailed is
	 * cleared only by clientSuccess, so after a failure each request keeps switching hosts until
	 * one succeeds.
	 */
	private static long failoverStart = 0;				// Start of the time we've been in failover status, 0 means we aren't failing over
	protected static HttpHost lastUsedClient = null;	// The last host a request was sent to
	protected static boolean lastConnectFailed = false;	// Did the last connection attempt fail, but let us retry. 
			
	/*
	 * The constructor requires a configurator with the HTTPSConnect settings
	 */
	public HTTPSConnect(ConfiguratorIF configurator, Logger logger) throws CommException, ConfiguratorException
	{
		super (configurator, logger, "HTTPSConnect");
		
		// Configuration is checked here, before any client exists. An empty URI or zero
		// MaxConnections stops construction.
		if ((authorizationURI == null) || (authorizationURI.length() == 0))
		{
			throw new CommException(Error.INITIALIZATION_FAILURE, "AuthorizationURI in HTTPSConnectConfig.xml must be set");
		}

		if (getMaxConnections() == 0)
		{
			throw new CommException(Error.INITIALIZATION_FAILURE, "MaxConnections must be greater than 0");
		}

		logger.debug("\n" + Utils.getMethodReturnValues(this, "get"));
	}
	
	protected HttpClient getHttpClient(String hostname, int portnum, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws SocketException, IllegalStateException, CommException
	{	
		// The total and per-route limits both equal MaxConnections, so a single host can take the
		// whole pool.
		PoolingClientConnectionManager conman = new PoolingClientConnectionManager();
		conman.setMaxTotal(getMaxConnections());
		// TODO: This needs to allocate the max connections per host and for potential failover
		conman.setDefaultMaxPerRoute(getMaxConnections());
		// Only a positive setting makes this call.
		if (getCloseIdleConnectionSecs() > 0)
		{
			conman.closeIdleConnections(getCloseIdleConnectionSecs(), TimeUnit.SECONDS);
		}
		
		return getHttpClient(hostname, portnum, proxyHost, proxyPort, proxyUser, proxyPass, conman);
	}
	
	/*
	 * This method determines which client to use. It insures the client is valid and if it needs to be allocated it does as well. 
	 */
	protected HttpClient determineClient(CommArgs request, boolean firstFailed) throws SocketException, CommException
	{
		ProtocolManager protoMan = request.getProtocolMan();
		String primaryHost = getHost();
		int primaryPort = getPort();
		HttpClient retval = null;
		/* Determine which client to use.
		 *
		 * Currently we failover in two instances:
		 *	1. Opening the connection failed on the previous request we sent. We might have never opened a connection (in which case no failover occurred). Let's try again.
		 *	2. We're still in our failover period.
		 */
		long currTime = System.currentTimeMillis();
		// Each client is built only once, with the proxy credentials of the request that first
		// needs it. Later requests reuse it whatever their own credentials.
		String proxyUserName = protoMan.getProxyUserName();
		
		// Allocate the primary client if it's not allocated.
		if (primaryClient == null)
			primaryClient = getHttpClient(primaryHost, primaryPort, proxyHost, proxyPort, proxyUserName, protoMan.getProxyPassword());
		
		// If we have a failover
		if (getFailoverHost() != null && getFailoverPort() > 0)
		{				
			// The last connection attempt failed (or maybe we couldn't create the socket). We're not sure. We check this condition first.
			if (lastConnectFailed)
			{
				// Allocate the failover client in case we need it.
				if (failoverClient == null)
					failoverClient = getHttpClient(getFailoverHost(), getFailoverPort(), proxyHost, proxyPort, proxyUserName, protoMan.getProxyPassword());
				
				// The last request went to primary, the failover client is used, during failover (one request for primary and one request for failover)
				String lastHost = "";
				int lastPort = 0;
				if (lastUsedClient != null)
				{
					lastHost = lastUsedClient.getHostName();
					lastPort = lastUsedClient.getPort();
				}

				// We allow a single retry in the case that we failed to send the last one out. This might be an active request so we try to send to an alternate if the retry is allowed. 
				if (lastHost.equals(primaryHost) && lastPort == primaryPort)
				{
					// A failure on the primary moves to the failover and starts the clock. A
					// failure on the failover (else branch) moves back to the primary and clears
					// the clock. So repeated failures alternate between the hosts.
					retval = failoverClient;
					resetProtocol(failoverClient, getFailoverPort());
					// Start the failover clock.
					// Note that we will update this everytime a request for connection is made, not just for actual connections, or the actual start of failover.
					failoverStart = currTime;
				}
				else	// The last request went to the failover and the current is intended for primary (for an established upload, or a new connection).
				{
					retval = primaryClient;
					resetProtocol(primaryClient, primaryPort);
					
					// We are back on the primary, so the failover period ends.
					failoverStart = 0;
				}
			}
			// We are still in our failover period.
			else if (failoverStart > 0)
			{
				// If our failover duration has expired, we go back to the primary.
				if (((failoverDurationSecs * 1000) + failoverStart) < currTime)
				{
					// Example: with the 120-second default and failoverStart at T, requests use
					// the failover client until currTime passes T + 120000 ms. Then this request
					// resets to the primary.
					failoverStart = 0;
					retval = primaryClient;
					resetProtocol(primaryClient, primaryPort);
				}
				else
					retval = failoverClient;
					
			}
			// No failure and no failover period, use primary
			else 
				retval = primaryClient;
		}
		else // We don't have a failover to consider, use primary
		{
			retval = primaryClient;
		}
			
		return retval;
	}
	
	protected CommArgs completeTransactionImpl(CommArgs request) throws CommException
	{
		CommArgs retval = null;
		// Check to see if the upload is active. If we never got that far, throw it as an online message
		ProtocolManager pman = request.getProtocolMan();
		// The ID joins the batch UID and the thread ID, so uploads are tracked per thread. Every
		// message of one upload must come from the thread that sent its header.
		String uploadID = pman.getPNSBatchUID() + Thread.currentThread().getId();

		// Create the uploadModule to receive the request.
		if (pman.isPNSBatchHeader() && (uploadModule == null))
		{
			try
			{
				// Created on the first batch header and then shared by all instances through the
				// static field. It reads the global Configurator instance, not the configurator
				// given to this object.
				uploadModule = new HTTPSUpload(Configurator.getInstance(), logger);
			}
			catch (ConfiguratorException e)
			{
				e.printStackTrace();
				throw new CommException(Error.INITIALIZATION_FAILURE, "\nFailed to create HTTPSUpload module", e);
			}
		}
		
		// After the setup part, then forward the request
		if ((uploadModule != null) && (pman.isPNSBatchHeader() || uploadModule.isActiveUpload(uploadID)))
		{
			// A header always starts the upload path. Later messages follow it only while the
			// upload module still holds a client for this ID. A PNS upload message with no active
			// upload is rejected rather than sent online.
			request.isPNSBatch(true);
			retval = uploadModule.completeTransactionImpl(request);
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
	
	/*
	 * Updates the failure states.
	 */
	protected void clientSuccess(HttpHost client)
	{
		lastConnectFailed = false;
		lastUsedClient = client;
	}
	
	/*
	 * Updates the failure states.
	 */
	protected void clientFailure(HttpHost client)
	{	
		// Set the state indicating that last connection attempt failed. We can still retry once since we're not certain that we ever got a connection. 
		lastConnectFailed = true;
		lastUsedClient = client;
	}

	public void close() throws CommException {}

	/*
	 * Closes the given upload in the upload module, if there is one.
	 */
	public void close(String uploadID) throws CommException
	{
		if (uploadModule != null)
			uploadModule.close(uploadID);
	}

	/*
	 * This method handles everything associated with sending the message and returning the response.
	 * It builds a post method object for the request and sends it, retrying on the failover host if configured.
	 */
    private CommArgs completeTransactionOnline(CommArgs request)
            throws CommException
    {
		CommArgs response = null;
		HttpClient httpClient = null;
        HttpResponse resp = null;
        byte[] respStr = null;

        // Used to track the target of the request
        HttpHost target = null;

        // We use this to track whether a request was sent as to allow for a resend after a failure.
        BasicHttpContext context = new BasicHttpContext();

        // If we fail on the first request, we allow a failover and a second attempt, if configured
        for (int i= 0; i < 2; i++)
        {
	        // The method is rebuilt on each pass because the second pass may use a different
	        // client.
	        HttpPost method = null;

	        // Determine which http client to use (only really will change depending on config and state of the failover).
	        try
	        {
	            httpClient = determineClient(request, i == 1);
				// target is the client's default host. It is used for logging and recorded by
				// clientSuccess and clientFailure for the host comparison in determineClient.
				target = (HttpHost)httpClient.getParams().getParameter("http.default-host");
	        }
	        catch (Exception ex)
	        {
	            String message = "Got exception: " + ex.getClass().getName() +
	                        " with message: " + ex.getMessage();
	            throw new CommException(Error.INITIALIZATION_FAILURE,
	                    message + "\nFailed to create httpclient", ex);
	        }

	        // Initialize the method
	        method = createMethod(httpClient, request);

	        try
	        {
	            logger.debug("Sending " + request.getData().length +
	                    " bytes to " + target.getHostName() + ":" +
	                    target.getPort());
	            // Execute the request.
	            resp = doRequest(method, httpClient, context);
			}
			catch (Exception e)
			{
				// We failed. Cleanup the connection. Log the error. And update the failure state.
				if ((resp != null) && (resp.getEntity() != null))
				{
					// On the second pass resp can still hold the first attempt's response.
					// Consuming its entity releases that connection.
					EntityUtils.consumeQuietly(resp.getEntity());
				}
				
				clientFailure(target);
				logger.warn("Failed using host: " + target.getHostName() + ":" + target.getPort());
				// A resend needs all of these: first pass, a configured failover, no read timeout,
				// and a failure before the request was written. So a request already written is
				// not resent from this path.
				Boolean requestSent = (Boolean)context.getAttribute("http.request_sent");
				
				// This is our first pass, we have a failover configured, and we haven't sent the request yet. Resend it.
				if ((i == 0) && (getFailoverHost() != null) && (getFailoverPort() != 0) && !requestSent && !(e instanceof SocketTimeoutException))
				{
					logger.warn("Retrying using alternate host ");
					continue;
				}

				// We want to throw CommExceptions we already know what to do with, and wrap all non-CommExceptions so we can "know" what to do with them
				if (e instanceof CommException)
					throw (CommException)e;
				else if (e instanceof SocketTimeoutException)
		            throw new CommException(Error.READ_TIMEOUT, e.getMessage(), e);
				else
					throw new CommException(Error.UNKNOWN_FAILURE, e.getMessage(), e);				
			}
				        
	        // Grab the status line
	        try
	        {
		        // An HTTPS_FAILURE on the first pass with a failover configured falls through to a
		        // second pass, even though this request was already sent.
		        respStr = handleResponse(resp);
		        logger.debug("Received " + respStr.length + " bytes from: " + target.getHostName() + ":" + target.getPort());
		    	// We break out of the retry loop.
		        break;
			}
			catch (CommException ex)
			{
				// Yup, we failed. Log it.
				clientFailure(target);
				
				// Retry on HTTPS failures if a failover is configured. 
				if ((i == 0) && (getFailoverHost() != null) && (getFailoverPort() != 0) && ex.getError().equals(Error.HTTPS_FAILURE))
				{}
				else
					throw ex;
			}	        
        }

        // The loop only ends through break, because every second-pass failure throws. So respStr
        // is always set here.
        response = new CommArgs();
        response.setData(respStr);
        
        // We received a response, record the success.
        clientSuccess(target);
        
        return response;
    }
    
	public void initFailoverDurationSecs(Integer failoverDurationSecs)
	{
		if(failoverDurationSecs != null)
			this.failoverDurationSecs = failoverDurationSecs;
		else
			this.failoverDurationSecs = failoverDurationSecsDefault;
	}
	
}
