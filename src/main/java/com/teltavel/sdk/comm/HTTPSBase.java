package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Base for HTTPS comm modules. Subclasses supply completeTransactionImpl() and the client
 * factories. completeTransaction() caps how many calls run at once at getMaxConnections(). All
 * instances share one SSL socket factory.
 */
public abstract class HTTPSBase extends ModuleBase
{
    // published attributes
    // -------------------------------------------------
    protected String authorizationURI;
    protected int timeOutSecs;
    protected String contentType;
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyAuthScheme;
    protected boolean proxyAuthPreempt;
    /**
     * Fully qualified exception class names, compared exactly by the retry handler; never null
     * once initConnectFailRetryExceptions() has run.
     */
    protected String[] connectFailRetryExceptions;
    //--------------------------------------------------
    private static final int timeOutSecsDefault = 90; // seconds
    private static final int proxyPortDefault = 0;
    private static final String proxyAuthSchemeDefault = null;
    private static final boolean proxyAuthPreemptDefault = true;
    //--------------------------------------------------

    // max concurrent connection support
    // -------------------------------------------------
    private int currThreads = 0; // connection count
    /**
     * Monitor for currThreads and waitingThreads; both are only touched while holding it.
     */
    private Object syncThreads = new Object(); // sync object
    private int waitingThreads = 0; // waiting thread count
    // -------------------------------------------------

    // there will be only one protocol for all instances
    private static SSLSocketFactory socketFactory = null;

    //the proxy authorization scheme starts out not pre-emptive; it becomes
    //pre-emptive after a successful proxy authentication when proxyAuthPreempt is set
    private boolean authPreemptive = false;
    /**
     * Scheme name the proxy last reported after execute. It is reused by doRequest() for
     * pre-emptive auth.
     */
    private String proxyAuthSchemeUsed = null;
    private NTLMSchemeFactory NTLMFactory = null;

    public HTTPSBase( ConfiguratorIF configurator, Logger logger, String moduleName) throws CommException
    {
        super( configurator, logger, moduleName);
        // socketFactory is static. The first constructor to run fixes the TLS context and hostname
        // verifier for every later instance, whatever getVerifyHost() returns for them.
        if (socketFactory == null)
        {
            SSLContext sslcontext = null;
            try
            {
                // Tried in order TLS, SSL, SSLv2; the first the runtime provides is used.
                // Construction fails only when none exists.
                sslcontext = SSLContext.getInstance("TLS");
            }
            catch(NoSuchAlgorithmException e1)
            {
                try
                {
                    sslcontext = SSLContext.getInstance("SSL");
                }
                catch(NoSuchAlgorithmException e2)
                {
                    try
                    {
                        sslcontext = SSLContext.getInstance("SSLv2");

                    }
                    catch(NoSuchAlgorithmException e3)
                    {
                        throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "No Secure Algorithms supported");
                    }
                }
            }
            try
            {
                // Null arguments make the context use the runtime's default key managers, trust
                // managers and random source, so server certificates are checked against the
                // default trust store.
                sslcontext.init(null, null, null);
            }
            catch(KeyManagementException e)
            {
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "SSL Context could not be initialized");
            }
            if ( getVerifyHost() )
            {
                // The strict verifier does not let a wildcard certificate cover more than one name
                // level; the browser-compatible verifier does.
                socketFactory = new SSLSocketFactory(sslcontext, new StrictHostnameVerifier());
            }
            else
            {
                socketFactory = new SSLSocketFactory(sslcontext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            }
        }
    }

    /**
     * This is the implementation of the complete transaction method. This class will count threads by a synchronized block before calling completeTransactionImpl().
     * Classes that extend this abstract class should put all code for the transaction here.
     * @param request - CommArgs - this is the CommArgs containing the request.
     * @return CommArgs - this is the CommArgs containing the response.
     * @throws CommException
     */
    abstract protected CommArgs completeTransactionImpl( CommArgs request) throws CommException;

    abstract protected HttpClient getHttpClient(String hostname, int portnum, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws SocketException, IllegalStateException, CommException;

    abstract protected HttpClient determineClient(CommArgs request, boolean flag) throws SocketException, CommException;

    //--------------------------------------------------------------------------------------
    // Function: initTimeOutSecs
    //
    // Purpose: Initialize the timeout seconds value based on whether the value is specified
    //
    // Parameters: Integer timeOutSecs - user value for timeout seconds
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initTimeOutSecs(Integer timeOutSecs)
    {
        // Null selects the 90 second default. Other values, including zero or negatives, are
        // stored as given.
        if(timeOutSecs != null)
        {
            this.timeOutSecs = timeOutSecs.intValue();
        }
        else
        {
            this.timeOutSecs = timeOutSecsDefault;
        }
    }

    //--------------------------------------------------------------------------------------
    // Function: initAuthorizationURI
    //
    // Purpose: Initialize authorization uri where requests are posted
    //
    // Parameters: String authorizationURI
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initAuthorizationURI(String authorizationURI)
    {
        this.authorizationURI = authorizationURI;
      }

    //--------------------------------------------------------------------------------------
    // Function: initProxyHost
    //
    // Purpose: Initialize proxy host if proxy used
    //
    // Parameters: String proxyHost - user value for host IP
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initProxyHost(String proxyHost)
    {
        this.proxyHost = proxyHost;
    }

    //--------------------------------------------------------------------------------------
    // Function: initProxyPort
    //
    // Purpose: Initialize proxy port if proxy used
    //
    // Parameters: Integer proxyPort - user value for proxy port
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initProxyPort(Integer proxyPort)
    {
        // Null selects port 0.
        if(proxyPort != null)
        {
            this.proxyPort = proxyPort.intValue();
        }
        else
        {
            this.proxyPort = proxyPortDefault;
        }
    }

    //--------------------------------------------------------------------------------------
    // Function: initContentType
    //
    // Purpose: Initialize content type for requests
    //
    // Parameters: String contentType
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initContentType(String contentType)
    {
        this.contentType = contentType;
    }

    //--------------------------------------------------------------------------------------
    // Function: initProxyAuthScheme
    //
    // Purpose: Initialize proxy authorization scheme used by HTTPS module.  Based on this
    // setting, the https module will setup the correct authorization scheme with the proxy.
    //
    // Parameters: String proxyAuthScheme -  supported settings are null, NTLM, BASIC, KERBEROS, SPNEGO, DIGEST
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initProxyAuthScheme(String proxyAuthScheme)
    {
        // The default is also null, so this stores the value as given.
        if(proxyAuthScheme != null)
        {
            this.proxyAuthScheme = proxyAuthScheme;
        }
        else
        {
            this.proxyAuthScheme = proxyAuthSchemeDefault;
        }
    }

    //--------------------------------------------------------------------------------------
    // Function: initProxyAuthPreempt
    //
    // Purpose: Initialize the pre-emptive setting which will determine if the authentication
    // into the proxy should be done in a pre-emptive or un-pre-emptive fashion.  Default
    // behavior will be to pre-emptively send proxy auth info for a second request to the same host.
    //
    // Parameters: String proxyAuthPreempt - "true to pre-empt auth, false to not pre-empt"
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initProxyAuthPreempt(String proxyAuthPreempt)
    {
        if(proxyAuthPreempt != null)
        {
            this.proxyAuthPreempt = Utils.stringToBoolean(proxyAuthPreempt);
        }
        else
        {
            this.proxyAuthPreempt = proxyAuthPreemptDefault;
        }
    }

    //--------------------------------------------------------------------------------------
    // Function: initConnectFailRetryExceptions
    //
    // Purpose: Initialize the list of caller specified exceptions which we should
    // retry when making an HTTPS connection to the gateway.
    //
    // Parameters: String raw string which holds the exception paths space delimited
    //
    // Return: None
    //--------------------------------------------------------------------------------------
    public void initConnectFailRetryExceptions(String rawString)
    {
          // Null, empty and whitespace-only input all end as an empty array. split drops trailing
          // empty entries but keeps a leading one.
          String[] splitStrings = null;
          // get the valid string
          if ( null != rawString )
          {
                //regexp for whitespace one or more
                splitStrings = rawString.split("\\s+");
          }
          // default to empty array
          if ( splitStrings == null )
          {
              splitStrings = new String[0];
          }
          // leading whitespace yields an empty first entry, drop it
          if ( splitStrings.length > 0 && splitStrings[0].equals("") )
          {
              // " java.net.ConnectException  java.net.SocketException " splits to ["",
              // "java.net.ConnectException", "java.net.SocketException"]. The leading entry is
              // dropped, leaving two names.
              connectFailRetryExceptions = new String[splitStrings.length - 1];
              for ( int i = 0; i < connectFailRetryExceptions.length; ++i )
              {
                  connectFailRetryExceptions[i] = splitStrings[i + 1];
              }
          }
          else
          {
              connectFailRetryExceptions = splitStrings;
          }

    }


    //--------------------------------------------------------------------------------------
    // Function: getTimeOutSecs
    //
    // Purpose: Get the timeout seconds configured for the commhttps module
    //
    // Parameters: void
    //
    // Return: int timeout seconds configured for the commhttps module
    //--------------------------------------------------------------------------------------
    public int getTimeOutSecs()
    {
        return timeOutSecs;
    }

    //--------------------------------------------------------------------------------------
    // Function: resetProtocol
    //
    // Purpose: Reregister the https protocol to use the correct port
    //
    // Parameters: HttpClient client,
    //                 port
    //
    // Return:
    //--------------------------------------------------------------------------------------
    protected void resetProtocol(HttpClient client, int port)
    {

        ClientConnectionManager manager = client.getConnectionManager();
        SchemeRegistry registry = manager.getSchemeRegistry();

        Scheme sch = registry.get("https");
        // The registry belongs to the connection manager, so re-registering https changes its
        // default port for every client sharing that manager. It is replaced only when the port
        // differs, and always with the shared socketFactory.
        if(sch.getDefaultPort() != port)
        {
            Scheme scheme = new Scheme("https", port, socketFactory);
            registry.register(scheme);
        }

    }

    //--------------------------------------------------------------------------------------
    // Function: setProxyAuthScheme
    //
    // Purpose: Set the proxy authSchemePref list based on the proxyAuthScheme setting.
    //
    // Parameters: HttpParams clientParams
    //                String value
    //
    // Return: N/A
    //--------------------------------------------------------------------------------------
    protected void setProxyAuthScheme(HttpParams clientParams, String value) throws CommException
    {
        List<String> authPrefs = new ArrayList<String>();
        // Matched case-insensitively; only BASIC and DIGEST are accepted. Any other non-null value
        // throws ARGUMENT_MISMATCH. Null stores an empty preference list.
        if ( null!=value )
        {
            if ( value.equalsIgnoreCase("BASIC") )
            {
                authPrefs.add(AuthPolicy.BASIC);
            }
            else if ( value.equalsIgnoreCase("DIGEST") )
            {
                authPrefs.add(AuthPolicy.DIGEST);
            }
            else        /* Unsupported or unknown for this provider */
            {
                 throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "The ProxyAuthScheme: " + value + " is not supported");
             }
        }
        clientParams.setParameter(AuthPNames.PROXY_AUTH_PREF, authPrefs);
    }


    //--------------------------------------------------------------------------------------
    // Function: createMethod
    //
    // Purpose: Create the HttpPost object, filling in the request headers
    //--------------------------------------------------------------------------------------
    protected HttpPost createMethod(HttpClient httpClient, CommArgs request) throws CommException
    {
        // Initialize local data
        HttpPost method = null;
        ProtocolManager pman = request.getProtocolMan();
        // Only null is rejected; an empty array is posted as an empty body.
        byte[] reqData = request.getData();

        // If no data was passed to us throw an exception
        if ( null==reqData )
        {
            throw new CommException( CommIF.Error.INITIALIZATION_FAILURE, "No data to send in request");
        }

        // create the payload with the data and mime type
        HttpHost host = (HttpHost)httpClient.getParams().getParameter(ClientPNames.DEFAULT_HOST);
        method = new HttpPost("https://" + host.getHostName() + ":" + host.getPort() + "/" + authorizationURI);
        method.addHeader("MIME-Version", "1.1");
        method.addHeader("Auth-MID", pman.getAuthMID());
        // Auth-TID is optional and sent only when present.
        if(pman.getAuthTID() != null)
        {
            method.addHeader("Auth-TID", pman.getAuthTID());
        }
        // The Host header carries the host name without the port.
        method.addHeader("Host", host.getHostName());
        method.addHeader("Auth-User", pman.getUserName());
        method.addHeader("Auth-Password", pman.getUserPassword());
        method.addHeader("Stateless-Transaction", "true");
        method.addHeader("Content-Type", pman.getContentType());

        // Attach the request data as the entity
        try
        {
            method.setEntity(new ByteArrayEntity(request.getData()));
        }
        catch(Exception ex)
        {
            throw new CommException( CommIF.Error.INITIALIZATION_FAILURE, "Failed to add payload", ex);
        }

        return method;
    }

    //--------------------------------------------------------------------------------------
    // Function: evaluateResponse
    //
    // Purpose: Check for error conditions based on the response from the gateway.
    //--------------------------------------------------------------------------------------
    protected void evaluateResponse(int respCode, String respStr, HttpResponse resp) throws CommException
    {
        CommException ex = null;

        // 412 carries a gateway error in headers. For example, Error-Code 5 with Error-Reason R
        // gives "Gateway error code 5: R" and external error 5.
        if (respCode == 412)
        {
            Header errorCodeHdr = resp.getFirstHeader("Error-Code");
            String errorCodeStr = null;
            int errorValue = 0;
            String errorStr = null;
            Header errorStrHdr = null;

            //read error header string
            if (errorCodeHdr != null)
            {
                errorCodeStr = errorCodeHdr.getValue();
            }
            //check for a successful header read
            if (errorCodeStr != null)
            {
                // A non-numeric Error-Code throws NumberFormatException out of this method rather
                // than a CommException.
                errorValue = Integer.parseInt(errorCodeStr);
            }
            //read message header string if we got a valid error code
            if (errorValue != 0)
            {
                // Error-Reason is read only for a non-zero code. With no usable code, the message
                // is respStr and the external error is 412.
                errorStrHdr = resp.getFirstHeader("Error-Reason");
            }
            //if the message header is valid set it as the error string
            if (errorStrHdr != null)
            {
                errorStr = errorStrHdr.getValue();
            }
            //populate the exception object
            if (errorStr != null)
            {
                ex = new CommException(CommIF.Error.GATEWAY_FAILURE, "Gateway error code " + errorValue + ": " + errorStr);
            }
            else
            {
                ex = new CommException(CommIF.Error.GATEWAY_FAILURE, respStr);
            }
            if (errorValue != 0)
            {
                ex.setExternalError(errorValue);
            }
            else
            {
                ex.setExternalError(respCode);
            }

            throw ex;
        }
        else if(respCode == 407)
        {
            ex = new CommException(CommIF.Error.CONNECT_FAILURE, "Firewall proxy authentication failed.");
            ex.setExternalError( respCode );
            throw ex;
        }
        else if (respCode != 200)
        {
            // Any status other than 200 fails here, including other 2xx codes.
            ex = new CommException(CommIF.Error.HTTPS_FAILURE, respStr);
            ex.setExternalError( respCode );
            throw ex;
        }

    }

    //--------------------------------------------------------------------------------------
    // Function: handleResponse
    //
    // Purpose: Deal with response from the gateway.
    //--------------------------------------------------------------------------------------
    protected byte[] handleResponse(HttpResponse resp) throws CommException
    {

        StatusLine respLine = resp.getStatusLine();
        int respCode = respLine.getStatusCode();
        byte[] respStr = null;

        // Get the response data
        try
        {
            // A failure reading the body is reported as an HTTPS failure. A missing entity gives
            // an empty array and the status checks still run.
            respStr = EntityUtils.toByteArray(resp.getEntity());
        }
        catch(IOException ex)
        {
            throw new CommException( CommIF.Error.HTTPS_FAILURE, "Failed to read response", ex);
        }
        catch(Exception ex)
        {
        }

        // Check for error return codes
        String holder = "HTTP response code " + respCode;
        // The body is decoded with the platform default charset only for the error text; the
        // returned bytes are not changed.
        if(respStr != null)
            holder += ": " + new String(respStr);
        else
            respStr = new byte[0];

            // Only positive codes are checked; otherwise the body is returned unchecked.
            if ( respCode > 0 )
         {
       	  	evaluateResponse(respCode, holder, resp);
         }

        return respStr;
    }

    //--------------------------------------------------------------------------------------
    // Function: doRequest
    //
    // Purpose: Execute the post, setting up pre-emptive proxy authentication when a
    // proxy scheme was already negotiated, and map failures to CommExceptions.
    //--------------------------------------------------------------------------------------
    protected HttpResponse doRequest(HttpPost method, HttpClient httpClient, HttpContext context) throws CommException, SocketTimeoutException
    {
        HttpResponse resp = null;
        Throwable ex = null;

        try
        {
            // The client's executor sets this attribute to true once the request has been written,
            // and the retry handler refuses retries after that. Resetting it before every execute
            // keeps a true left on a reused context from blocking retries of a new request.
            context.setAttribute("http.request_sent", Boolean.FALSE);

            // reuse the previously negotiated proxy scheme pre-emptively
            if ( authPreemptive && proxyAuthSchemeUsed != null )
            {
                AuthCache cache = new BasicAuthCache();
                AuthScheme scheme = null;
                if ( proxyAuthSchemeUsed.equalsIgnoreCase("BASIC") )
                {
                    scheme = new BasicScheme();
                }
                else if ( proxyAuthSchemeUsed.equalsIgnoreCase("DIGEST") )
                {
                    scheme = new DigestScheme();
                }
                else if ( proxyAuthSchemeUsed.equalsIgnoreCase("NTLM") )
                {
                    // Created once and reused for every later NTLM pre-emptive request.
                    if ( NTLMFactory == null )
                    {
                        NTLMFactory = new NTLMSchemeFactory();
                    }
                    scheme = NTLMFactory.newInstance(httpClient.getParams());
                }
                else if ( proxyAuthSchemeUsed.equalsIgnoreCase("KERBEROS") ||
                          proxyAuthSchemeUsed.equalsIgnoreCase("SPNEGO") )
                {
                    scheme = new SPNegoScheme();
                }
                if ( scheme != null )
                {
                    cache.put(new HttpHost(proxyHost, proxyPort), scheme);
                    // An auth cache entry for the proxy makes the client send proxy credentials on
                    // the first request instead of waiting for a 407 challenge. A scheme name not
                    // matched above leaves the cache unset, so the normal challenge flow applies.
                    context.setAttribute("http.auth.auth-cache", cache);
                }
            }

            resp = httpClient.execute(method, context);

            // remember the scheme the proxy accepted
            AuthState proxyAuthState = null;
            if ( proxyHost != null )
            {
                // This attribute holds the proxy auth state after execute. Whatever scheme it
                // names is recorded. Nothing here clears authPreemptive once it is set.
                proxyAuthState = (AuthState) context.getAttribute("http.auth.proxy-scope");
            }
            if ( proxyAuthState != null )
            {
                logger.debug("Proxy auth state: " + proxyAuthState.getState());
                AuthScheme authScheme = proxyAuthState.getAuthScheme();
                if ( authScheme != null )
                {
                    proxyAuthSchemeUsed = authScheme.getSchemeName();
                    if ( proxyAuthPreempt )
                    {
                        authPreemptive = true;
                    }
                }
                logger.debug("Proxy auth scheme: " + proxyAuthSchemeUsed);
            }
        }
        catch(SocketTimeoutException e)
        {
            // Rethrown unwrapped so callers can tell a read timeout from other failures. A connect
            // timeout arrives as the client's ConnectTimeoutException, which is not a
            // SocketTimeoutException and is mapped below.
            throw e;
        }
        catch(Throwable e)
        {
            ex = e;
        }

        if ( ex != null )
        {
            CommIF.Error err = CommIF.Error.UNKNOWN_FAILURE;
            // Classes are compared exactly, so subclasses of the listed exceptions fall through.
            // The package prefix catches the client's connection exceptions, such as
            // HttpHostConnectException and ConnectTimeoutException. Anything else, including
            // runtime exceptions and errors, becomes UNKNOWN_FAILURE.
            if ( ex.getClass().equals(UnknownHostException.class) ||
                 ex.getClass().equals(NoRouteToHostException.class) ||
                 ex.getClass().equals(ConnectException.class) ||
                 ex.getClass().getName().startsWith("org.apache.http.conn") )
            {
                err = CommIF.Error.CONNECT_FAILURE;
            }
            else if ( ex.getClass().equals(SSLPeerUnverifiedException.class) ||
                      ex.getClass().equals(SSLHandshakeException.class) )
            {
                err = CommIF.Error.TRUST_FAILURE;
            }
            // The message is the exception's class name, a colon, then its message.
            throw new CommException(err, ex.getClass().getName() + ": " + ex.getMessage(), ex);
        }

        return resp;
    }

    //--------------------------------------------------------------------------------------
    // Function: completeTransaction
    //
    // Purpose: Limit the number of concurrent transactions to the max connections setting
    // and hand the request to completeTransactionImpl().
    //--------------------------------------------------------------------------------------
    public CommArgs completeTransaction(CommArgs request) throws CommException
    {
        CommArgs retval = null;
        try
        {
            synchronized (syncThreads)
            {
                while ( atCapacity() )
                {
                    try
                    {
                        waitingThreads++;
                        syncThreads.wait();
                        waitingThreads--;
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                currThreads++;
            }
            // The slot is taken before this call, and the finally block releases it even when
            // completeTransactionImpl() throws.
            retval = completeTransactionImpl(request);
        }
        finally
        {
            int eligible = 0;
            synchronized (syncThreads)
            {
                // Guards against driving the count below zero.
                if ( currThreads > 0 )
                {
                    currThreads--;
                    // With getMaxConnections() 4, two still running and five waiting, eligible is
                    // min(2, 5) = 2 and is then cut to 1. When nothing is running, up to the free
                    // slot count is woken: four here.
                    eligible = getMaxConnections() - currThreads;
                    if ( eligible < 0 )
                    {
                        eligible = 0;
                    }
                    eligible = eligible < waitingThreads ? eligible : waitingThreads;
                    // while others are still running, wake only one waiter
                    if ( currThreads > 0 && eligible > 0 )
                    {
                        eligible = 1;
                    }
                }
                // Each notify wakes at most one waiter on syncThreads.
                while ( eligible-- > 0 )
                {
                    syncThreads.notify();
                }
            }
        }
        return retval;
    }

    /**
     * True when one more call would exceed the limit. With a limit of 3 and 3 running, the next
     * caller waits. A limit of zero or less makes every caller wait.
     */
    private boolean atCapacity()
    {
        if ( currThreads + 1 > getMaxConnections() )
        {
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------------
    // Function: getHttpClient
    //
    // Purpose: Returns a properly configured HttpClient object based on
    //                   host info provided and the parameters used to configure this HTTPS module.
    //
    // Parameters: String hostname
    //                int portnum
    //                String proxyHost - will be null for no proxy
    //                int proxyPort
    //                String proxyUser
    //                String proxyPass - will be null for no password
    //                ClientConnectionManager conman
    //
    // Return: HttpClient object
    //--------------------------------------------------------------------------------------
    protected HttpClient getHttpClient(String hostname, int portnum, String proxyHost, int proxyPort, String proxyUser, String proxyPass, ClientConnectionManager conman) throws SocketException, IllegalStateException, CommException
    {
           // Create the protocol object in the client
            DefaultHttpClient httpClient = new DefaultHttpClient(conman);

               HttpParams cparams = httpClient.getParams();

            // set the timeout and socket parameters
            cparams.setParameter("http.connection.timeout", new Integer(getTimeOutSecs() * 1000));
            // Seconds become milliseconds: the default 90 gives 90000 for both the connect and
            // read timeouts. A configured 0 means no timeout.
            cparams.setParameter("http.socket.timeout", new Integer(getTimeOutSecs() * 1000));
            // SO_LINGER is given in seconds, unlike the timeouts above.
            cparams.setParameter("http.socket.linger", new Integer(getCloseLingerSecs()));
            cparams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            cparams.setParameter("http.protocol.content-charset", "US-ASCII");

            // setup the host
            HttpHost hostConfig = new HttpHost(hostname, portnum);
            cparams.setParameter(ClientPNames.DEFAULT_HOST, hostConfig);

            // Makes https requests to this client default to portnum.
            resetProtocol(httpClient, portnum);

            if(proxyHost != null)
            {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                cparams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

                // Proxy credentials are set only for a non-empty user name; a null password is
                // sent as empty.
                if ( proxyUser != null && proxyUser.length() > 0)
                {
                    if ( proxyPass == null )
                    {
                        proxyPass = "";
                    }

                    // With no scheme configured, username and password credentials are scoped to
                    // the proxy host and port for any realm.
                    if ( proxyAuthScheme!=null && proxyAuthScheme.length() > 0 )
                    {
                        // Set the list of authentication schemes supported
                        setProxyAuthScheme(cparams, proxyAuthScheme);

                        // Set the Credential object proper for the scheme set
                        if ( proxyAuthScheme.equalsIgnoreCase("BASIC") ||
                             proxyAuthScheme.equalsIgnoreCase("DIGEST") )
                        {
                            // Set user name and password
                            httpClient.getCredentialsProvider().setCredentials(
                                new AuthScope(proxyHost, proxyPort,
                                              AuthScope.ANY_REALM),
                                              new UsernamePasswordCredentials(proxyUser,
                                                                              proxyPass));
                        }
                        else if ( proxyAuthScheme.equalsIgnoreCase("NTLM") )
                        {
                            // Get and set our NT workstation name
                            String lhost;
                            try
                            {
                                // NTLM needs the local workstation name; failing to resolve it
                                // aborts client setup.
                                lhost = InetAddress.getLocalHost().getHostName();
                            }
                            catch (UnknownHostException e)
                            {
                                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Could not get local host name for NTLM authentication");
                            }

                            // Set user name and password
                            NTCredentials creds = new NTCredentials(proxyUser, proxyPass,
                                                                    lhost, proxyHost);
                            httpClient.getCredentialsProvider().setCredentials(
                            new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM),
                                creds );
                        }
                        else if ( proxyAuthScheme.equalsIgnoreCase("KERBEROS") ||
                                  proxyAuthScheme.equalsIgnoreCase("SPNEGO") )
                        {
                            httpClient.getAuthSchemes().register( "negotiate",
                                                        new SPNegoSchemeFactory() );

                            Credentials use_jaas_creds = new Credentials() {

                                public String getPassword() {
                                    return null;
                                }

                                public Principal getUserPrincipal() {
                                    return null;
                                }

                            };

                            httpClient.getCredentialsProvider().setCredentials(
                                new AuthScope( null,
                                               -1,
                                               null),
                                               use_jaas_creds);
                        }
                        else
                        {
                            throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "The ProxyAuthScheme: " + proxyAuthScheme + " is not supported");
                        }
                    }
                    else
                    {
                        // Set user name and password
                        httpClient.getCredentialsProvider().setCredentials(
                            new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM),
                            new UsernamePasswordCredentials(proxyUser, proxyPass));
                    }
                }
            }

            //add a custom retry handler to add some debugging and limit retries
            //to the configured exceptions
            HttpRequestRetryHandler myretryhandler = new HttpRequestRetryHandler()
            {
                public boolean retryRequest( IOException exception, int executionCount, HttpContext context)
                {
                    //debug
                    logger.debug("Retry handler got exception: " + exception.getClass().getName());

                      // Matched by exact runtime class name against connectFailRetryExceptions, so
                      // a subclass of a listed exception is not retried unless it is listed too.
                      // An empty list disables retries.
                      String exceptionName = exception.getClass().getName();

                      // Stays false unless every check passes. executionCount is 1 on the first
                      // failure. With getConnectFailRetries() at 3, retries follow the first and
                      // second failures, for at most 3 executions. A setting of 1 or less never
                      // retries.
                      boolean retval = false;

                      //check if we can continue retrying based on whether the request was sent already
                      //if so we do not touch this
                    Boolean requestSent = (Boolean) context.getAttribute("http.request_sent");
                    // A missing attribute counts as already sent, so without the reset in
                    // doRequest() no request would be retried.
                    boolean requSent = true;
                    if(requestSent != null)
                    {
                        requSent = requestSent;
                    }

                    //Skip retrying if maximum retries is met
                    if (executionCount < getConnectFailRetries() && requSent == false)
                    {

                        //match this exception against the list of permissible exceptions
                           for( int i = 0; i < connectFailRetryExceptions.length; ++i )
                           {
                           //if this exception is permissible for retry
                               if ( connectFailRetryExceptions[i].equals(exceptionName) )
                               {
                                //log and retry
                                logger.debug("Retrying HTTPS request . . .");
                                //do wait value
                                if ( getConnectLoopWaitMSecs() > 0 )
                                {
                                   try
                                    {
                                        // The wait runs on the executing thread before the next
                                        // attempt. An interrupt cuts it short, and the retry still
                                        // happens.
                                        Thread.sleep( getConnectLoopWaitMSecs() );
                                    }
                                    catch(InterruptedException e)
                                    {
                                    }
                                }
                                retval = true;
                                  break;
                               }
                           }
                    }
                    //if we have maxed out or the request was sent and can't retry
                else
                    {
                        logger.debug("Reached retry maximum of: " + getConnectFailRetries());
                    }

                return retval;
                 }
              };

            //assign custom retry handler
             httpClient.setHttpRequestRetryHandler(myretryhandler);

             return httpClient;
    }

}
