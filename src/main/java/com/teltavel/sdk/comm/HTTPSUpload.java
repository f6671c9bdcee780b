package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;

/*
 * This class is the submodule of the HTTPSConnect module that handles dispatching multi-transaction uploads.
 * Uploads are a sequenced set of messages (with the entire upload length unknown) that keep context information during that upload (client and cookies).
 * */

public class HTTPSUpload extends HTTPSBase implements OnlineIF
{	
	// We maintain a map of uploadID to httpclients to track uploads
	//	TODO: These really need to time out if the upload gets terminated halfway through.
	private Map<String, HttpClient> uploadList = new ConcurrentHashMap<String, HttpClient>();

	// Map of cookies a response passed back that we need to provide for continuing an upload. 
	private Map<String, HeaderElement[]> cookieList = new ConcurrentHashMap<String, HeaderElement[]>();

	/*
	 * The constructor requires a configurator with the HTTPSConnect settings
	 */
	public HTTPSUpload(ConfiguratorIF configurator, Logger logger) throws CommException, ConfiguratorException
	{
		// Uses the same "HTTPSConnect" settings section as HTTPSConnect.
		super(configurator, logger, "HTTPSConnect");

		if ((authorizationURI == null) || (authorizationURI.length() == 0))
		{
			throw new CommException(Error.INITIALIZATION_FAILURE, "AuthorizationURI in HTTPSUploadConfig.xml must be set");
		}

		if (getMaxConnections() == 0)
		{
			throw new CommException(Error.INITIALIZATION_FAILURE, "MaxConnections must be greater than 0");
		}
		
		logger.debug("\n" + Utils.getMethodReturnValues(this, "get"));
	}
	
	/*
	 * This method determines which client to use. It insures the client is valid and if it needs to be allocated it does as well. 
	 */
	protected HttpClient determineClient(CommArgs request, boolean primaryFailed) throws SocketException, CommException
	{
		// required initialization
		HttpClient retval = null;
		// Only the header picks a host. primaryFailed is true only on the header's second pass,
		// which goes to the failover host.
		ProtocolManager protoMan = request.getProtocolMan();
		String host = getHost();
		int port = getPort();

		// Same ID rule as HTTPSConnect: batch UID plus thread ID. The header, every message and
		// the trailer must run on one thread.
		String uploadID = protoMan.getPNSBatchUID() + Thread.currentThread().getId();

		// Determine which httpclient to allocate
		if (protoMan.isPNSBatchHeader())
		{
			// The primary failed, so use the failover host. Only done on the header since all others must go to the same host.
			if (primaryFailed)
				retval = getHttpClient(getFailoverHost(), getFailoverPort(), proxyHost, proxyPort, protoMan.getProxyUserName(), protoMan.getProxyPassword());
			else
				retval = getHttpClient(host, port, proxyHost, proxyPort, protoMan.getProxyUserName(), protoMan.getProxyPassword());
			
			// This insures that we use the same client for all uploads
			uploadList.put(uploadID, retval);
		}
		else
		{
			// Retrieve the httpclient we determined during the header message
			retval = uploadList.get(uploadID);
		}
		
		// On the trailer, remove the client from the list
		if (protoMan.isPNSBatchTrailer())
		{
			// The entry is removed before the trailer is sent, so isActiveUpload is already false
			// while the trailer is in flight. A message that is both header and trailer is added
			// and removed in the same call.
			uploadList.remove(uploadID);
		}

		// A non-header message with no stored client gets null. The caller's getParams call then
		// fails, and this is reported as INITIALIZATION_FAILURE.
		return retval;
	}
	
	protected HttpClient getHttpClient(String hostname, int portnum, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws SocketException, IllegalStateException, CommException
	{
		// BasicClientConnectionManager holds a single connection. Each upload gets its own
		// manager, so all of its messages share that one connection while it stays open.
		BasicClientConnectionManager conman = new BasicClientConnectionManager();
		// If users have set their close idle setting, still leverage it.
		if (getCloseIdleConnectionSecs() > 0)
			conman.closeIdleConnections(getCloseIdleConnectionSecs(), TimeUnit.SECONDS);
		
		return getHttpClient(hostname, portnum, proxyHost, proxyPort, proxyUser, proxyPass, conman);
	}
	
	protected CommArgs completeTransactionImpl(CommArgs request) throws CommException
	{
		CommArgs response = null;
		HttpClient httpClient = null;
        HttpResponse resp = null;
        byte[] respStr = null;
        
        ProtocolManager protoMan = request.getProtocolMan();
        HttpPost method = null;
        
        // Used to track the target of the request
        HttpHost target = null;

        // We use this to track whether a request was sent as to allow for a resend after a failure.
        BasicHttpContext context = new BasicHttpContext();
        
		String uploadID = protoMan.getPNSBatchUID() + Thread.currentThread().getId();
		
        boolean requestSent = false;
        
        String failoverHost = getFailoverHost();
        int failoverPort = getFailoverPort(); 
        
        if(protoMan == null) {
    		throw new CommException(Error.INITIALIZATION_FAILURE, "Protocol manager is a required for call to HTTPSUpload.completeTransaction()");
        }
        	
        // If we fail on the first request, we allow a failover and a second attempt, if configured ON THE HEADER RECORD only
        // All subsequent requests must be sent to the same target.
        for (int i= 0; i < 2; i++)
        {
			// Determine which http client to use (only really will change depending on config and state of the failover).
			try
			{
			    httpClient = determineClient(request, ((i == 1) && protoMan.isPNSBatchHeader()));
				target = (HttpHost)httpClient.getParams().getParameter("http.default-host");
			}
			catch (Exception ex)
			{
			    String message = "Got exception: " + ex.getClass().getName() + " with message: " + ex.getMessage();
			    throw new CommException(Error.INITIALIZATION_FAILURE, message + "\nFailed to create httpclient", ex);
			}
			
            // Initialize the method
            method = createMethod(httpClient, request);

            // Mark the request as part of a stateful upload
            method.setHeader("Stateless-Transaction", "false");
            
            // If it's not the end of the transaction, try to insure that we don't close the connection
            if (!protoMan.isPNSBatchTrailer())
            {
				// The trailer leaves this out because its connection manager is shut down after
				// the reply.
				method.addHeader("Connection", "Keep-Alive, Persistent");
            }

			// If it's the header record, tag it.
			if (protoMan.isPNSBatchHeader())
			{
				method.addHeader("Header-Record", "true");
			}
			
            // If it isn't the header record, need to add all cookie values
            if (!protoMan.isPNSBatchHeader())
            {
            	// Each stored element is sent as its own Cookie header, as name=value, in the
            	// order saved.
            	HeaderElement[] cookies = cookieList.get(uploadID);
            	if (cookies != null)
            		for (int j = 0; j < cookies.length; j++)
            			method.addHeader("Cookie", cookies[j].getName() + "=" + cookies[j].getValue());
            }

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
				// Yup, we failed, log it.
				logger.warn("Failed using host: " + target.getHostName() + ":" + target.getPort());
				
				// This is false if we were able to set up the httpclient, but encountered some error in the connection process
				requestSent = (Boolean)context.getAttribute("http.request_sent");
				
				// This is our first pass through and we have a failover to consider, retry it.
				// Don't retry if we get a socket time out since we are probably waiting for a sequenced transaction.
				if (protoMan.isPNSBatchHeader() && (i == 0) && (failoverHost != null) && (failoverPort != 0) && !requestSent && !(e instanceof SocketTimeoutException))
				{
					// Only the header may move hosts. Later messages must reach the same host as
					// their header.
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
		        respStr = handleResponse(resp);
		        logger.debug("Received " + respStr.length + " bytes from: " + target.getHostName() + ":" + target.getPort());							
		        // We break on a successful response.
		        break;
			}
			catch (CommException ex)
			{
				if (protoMan.isPNSBatchHeader() && (i == 0) && (failoverHost != null) && (failoverPort != 0))
				{
					// Retry on HTTPS failures in the hopes that the failover is working properly
					if (!requestSent)
					{
						// requestSent is updated only in the exception catch above. When doRequest
						// succeeded it still holds its initial false, so an HTTPS_FAILURE on the
						// header's first pass retries on the failover.
						if (ex.getError().equals(Error.HTTPS_FAILURE))
							continue;
					}
				}

				// Only the header may be retried, other messages must work properly or they won't continue anyway.
				throw ex;
			}	        
        }
        
        
        // On the header, replace the cookies kept for this upload
        if (protoMan.isPNSBatchHeader())
        {
        	// right off the bat, this lets us replace any values for this transaction.
        	cookieList.remove(uploadID);
        	
	        // Save the retrieved cookies    
	        Header[] setCookieHeaders = resp.getHeaders("Set-Cookie");
	        // cookieList was cleared just above, so an upload only keeps cookies from its latest
	        // header.
	        if (setCookieHeaders != null )
	        {
	        	// determine if we need to set them in the cookie jar
	        	saveCookies(setCookieHeaders, uploadID);
	        }
        }
        
		// On the trailer, close the connection, since we won't need it again
		if (protoMan.isPNSBatchTrailer())
		{
			// The client already left uploadList in determineClient. Shutting down its manager
			// closes the single connection.
			cookieList.remove(uploadID);
			httpClient.getConnectionManager().shutdown();
		}
		
        logger.debug("Received " + respStr.length + " bytes from: " + target.getHostName() + ":" + target.getPort());

		response = new CommArgs();
        response.setData(respStr);
        
        return response;
	}
	
	/*
	 * This method Tests to see if a upload is currently active
	 */
	public boolean isActiveUpload(String uploadID)
	{
		// True from the header until the trailer or close(uploadID) removes the entry.
		return (uploadList.get(uploadID) != null);
	}

	/*
	 * This method parses the Set-Cookie headers for cookies and keeps them until needed.
	 * The elements of all non-null headers are collected and stored for the upload.
	 */
	private void saveCookies(Header[] setCookieHeaders, String uploadID)
	{
		// Example: non-null headers with 2 and 1 elements give a jar of 3, with the first header's
		// elements first.
		HeaderElement[] cookieJar = null;
		
		for (int i = 0; i < setCookieHeaders.length; i++)
		{
			// Null headers are skipped.
			if (setCookieHeaders[i] != null)
			{
				HeaderElement[] cookies = setCookieHeaders[i].getElements();
				
	    		if (cookieJar == null)
	    		{
	    			cookieJar = cookies;
	    		}
	    		else
	    		{
	    			if (cookies.length > 0)
	    			{
		    			// Preserve the previous values and append the new ones. 
		    			HeaderElement[] newJar = new HeaderElement[cookies.length + cookieJar.length];
		    			
		    			int j = 0;
		    			for (; j < cookieJar.length; j++)
		    			{
		    				newJar[j] = cookieJar[j];
		    			}
		    			
		    			for (int c = 0; c < cookies.length;)
		    			{
		    				newJar[j++] = cookies[c++];
		    			}
						cookieJar = newJar;	    		
	    			}
	    		}
	    		
	    		// If we get to the last element, and we have something in the cookieJar, update it.
	    		if (i == (setCookieHeaders.length - 1))
	    		{
	    			// The jar is stored only while handling the last array slot, and never as an
	    			// empty array.
	    			if((cookieJar != null) && (cookieJar.length > 0))
			    		cookieList.put(uploadID, cookieJar);
	    		}
			}
		}
	}

	public void close() throws CommException
	{
	}

	/*
	 * Forgets the client and cookies kept for the given upload.
	 */
	public void close(String uploadID) throws CommException
	{
		// Later messages with this ID are no longer treated as part of an upload.
		uploadList.remove(uploadID);
		cookieList.remove(uploadID);
	}
}
