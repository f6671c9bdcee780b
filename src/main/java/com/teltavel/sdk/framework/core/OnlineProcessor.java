/*
 * Sends one request through a converter and the shared comm manager and turns the reply into a
 * response object. The constructors fix commType, the derived module and the PNS flag, and these
 * decide every branch in processRequest. For TCP-style modules the host and port may be pushed to
 * a proxy first with "!H"/"!P" commands. The request is then converted, sent over TCP or HTTP, and
 * the reply converted back and checked for a matching format and order number. Afterwards the host
 * and port may be read back. The static DispatcherBase.comm connection is closed on
 * inconsistencies, proxy errors, or when the connection is not persistent.
 */
package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.comm.CommArgs;
import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import org.apache.log4j.Logger;

public class OnlineProcessor extends DispatcherBase implements OnlineProcessorIF {

    /**
     * Chosen once at construction; it selects the transport branch in processRequest and is passed
     * to the factory when the converter is built.
     */
    private DispatcherIF.CommType    commType        = DispatcherIF.CommType.UNKNOWN;

    /**
     * Starts true and, together with the per-module GetHost/GetPort config flags, gates the host
     * and port queries made after a response.
     */
    private boolean     isGetHostEnabled= true;
    /**
     * True only for PNS_CONNECT and PNS_HTTPS_CONNECT; PNS requests skip SLM marking, the format
     * check and the order-number check.
     */
    private boolean     isPNS = false;
    /**
     * Derived from commType by the base-class getModule; it keys every protocol manager, config
     * and comm-mode lookup.
     */
    private CommIF.Module      module          = CommIF.Module.UNKNOWN;

    /**
     * This constructor leaves DispatcherBase.comm as it is, so requests go over whatever comm
     * manager the base already holds.
     */
    public OnlineProcessor(DispatcherIF.CommType commType, DispatcherFactoryIF factory)
    throws DispatcherException {
        this.commType = commType;
        this.factory = factory;

        engineLogger = factory.getEngineLogger();

        isPNS = commType.equals(DispatcherIF.CommType.PNS_HTTPS_CONNECT)
            || commType.equals(DispatcherIF.CommType.PNS_CONNECT);

        module = getModule(commType);
    }


    public OnlineProcessor(DispatcherIF.CommType commType, CommManagerIF comm, DispatcherFactoryIF factory)
    throws DispatcherException {

        this.commType = commType;
        this.factory = factory;

        engineLogger = factory.getEngineLogger();

        isPNS = commType.equals(DispatcherIF.CommType.PNS_HTTPS_CONNECT)
            || commType.equals(DispatcherIF.CommType.PNS_CONNECT);

        // comm is reached through the class name, so it is a static field: installing it here
        // changes the connection used by every dispatcher sharing the base.
        DispatcherBase.comm = comm;
        module = getModule(commType);

    }

    /**
     * Returns null, meaning skip the check, for PNS, for anything other than "NewTransaction", or
     * if reading the request throws. Otherwise it returns the MerchantOrderNumber, with a missing
     * one mapped to "". For example, a NewTransaction without the field yields "".
     */
    private String getRequestOrderNumber(RequestIF request)
    {
        if (isPNS) {
            return null;
        }

        try {
            if (!request.getTransactionType().equals("NewTransaction")) {
                return null;
            }

            String requestOrderNumber = request.getField("MerchantOrderNumber");
            // Mapping null to "" lets a request and response that both lack the field count as
            // consistent.
            if (requestOrderNumber == null) requestOrderNumber = "";
            return requestOrderNumber;
        }
        catch (Exception ex) { }

        return null;
    }

    private void checkForRequestResponseConsistency(String requestOrderNumber, ResponseIF response)
    throws DispatcherException
    {
        if (requestOrderNumber == null) return;

        // It stays null only if getField threw, and null never matches, so an unreadable response
        // field is treated as an inconsistency.
        String responseOrderNumber = null;
        try {
            responseOrderNumber = response.getField("MerchantOrderNumber");
            if (responseOrderNumber == null) responseOrderNumber = "";
        } catch (ResponseException ex) { }

        if ((responseOrderNumber != null)
            && (requestOrderNumber.equals(responseOrderNumber))) {
            return;
        }

        // The shared connection is closed before the error is raised.
        comm.close();

        String msg = "Request/Response inconsistency.";
        throw makeError(DispatcherIF.Error.TRANSACTION_INCONSISTENCY, msg);
    }


    @Override
    public ResponseIF processRequest(RequestIF request)
    throws DispatcherException {

        // The order is fixed: version, host setup, conversion, send, format check, response build,
        // consistency check, host query, log, optional close.
        try {
            /*
             * Any failure while building, sending or reading
             * the request is wrapped in a DispatcherException below.
             */
            String version = factory.getVersion(request, getCommModeString(module), false);

            /*
             * Set the host if there is one.
             */
            setHost(request, module);


            ConverterManagerIF converter = null;

            /*
             * Non-PNS requests are marked as SLM requests
             * before the converter is created.
             */

            if (isPNS) {
                converter = factory.makeConverterMgr(commType);
            } else {
                // The request is marked for SLM before makeConverterMgr runs.
                request.setProcessingSystem(SystemType.SLM, module);
                converter = factory.makeConverterMgr(commType);
            }

            // The unmasked conversion supplies the bytes that are sent; the logging below converts
            // the request a second time, with the extra true argument.
            ConverterArgs args = converter.convertRequest(request);

            String requestOrderNumber = getRequestOrderNumber(request);

            logRequestAndPayload(request, converter);
            logProtocolManager(request.getProtocolManager(module));

            // These stay null if none of the four branches below matches. For a non-PNS request,
            // the later getFormat call then fails, and that failure is reported as UNKNOWN_ERROR.
            ConverterArgs respArgs = null;
            byte[] responsePayload = null;

            /*
             * TCP requests.
             */
            if (module.equals(CommIF.Module.TCP_CONNECT)) {
                /*
                 * Send the request and get the binary response.
                 */
                responsePayload = completeTCPTransaction(args.getReqByteArray(), request.getProtocolManager(module));

                /*
                 * Convert the binary response.
                 */
                respArgs = converter.convertResponse(responsePayload);
            } else if (commType.equals(DispatcherIF.CommType.PNS_CONNECT)) {
                // PNS_CONNECT uses the same TCP path, so its replies are also checked for a "!e"
                // proxy error.
                responsePayload = completeTCPTransaction(args.getReqByteArray(), request.getProtocolManager(module));
                respArgs = converter.convertResponse(responsePayload);
            } else if (commType.equals(DispatcherIF.CommType.SLM_HTTPS_CONNECT)) {
                // Only SLM over HTTPS checks the AuthMID. The value is rewritten on the protocol
                // manager that travels with the request bytes.
                validateAuthMID(request);
                responsePayload = completeHTTPTransaction(
                    args.getReqByteArray(), request.getProtocolManager(module)
                );
                respArgs = converter.convertResponse(responsePayload);
            } else if (commType.equals(DispatcherIF.CommType.PNS_HTTPS_CONNECT)) {
                // PNS over HTTPS sends without any AuthMID check.
                responsePayload = completeHTTPTransaction(
                    args.getReqByteArray(), request.getProtocolManager(module)
                );
                respArgs = converter.convertResponse(responsePayload);
            }
            /*
             * Compare the request and response format
             * to make sure no data has been lost along the way.
             */
            if (!isPNS) validateResponse(args.getFormat(), respArgs.getFormat(), converter);

            /*
             * Create an instance of the client's implementation of
             * the Response class.
             */
            ResponseIF response = makeResponse(responsePayload, version, respArgs);

            /*
             * If this is a new transaction then verify
             * that the MerchantOrderNumber from the
             * response is the same as the MerchantOrderNumber
             * from the request.  If it is not then close
             * the connection and throw an exception.
             */
            checkForRequestResponseConsistency(requestOrderNumber, response);

            /*
             * If GetHost is enabled then try to get the
             * host from the Spectrum Proxy. Upload requests
             * are skipped.
             */
            getHost(response, request.getProtocolManager(module));

            // The response is logged only after the consistency and host checks succeed, so a
            // failed check leaves it unlogged.
            logResponseAndPayload(responsePayload, converter);

            /*
             * If the connection is not persistent then
             * close it, except for upload requests.
             */
            if (!getConfig().getBooleanField("PersistConnection", module)
                && factory.isCommManagerLoaded()
                && !request.getProtocolManager(module).getBooleanField("IsUpload")) {
                // The connection is closed only when PersistConnection is false, a comm manager is
                // loaded, and the request is not an upload.
                comm.close();
            }

            return response;
        } catch (DispatcherException ex) {
            // DispatcherExceptions pass through unchanged. RequestExceptions are wrapped,
            // ConverterExceptions go through makeError, and anything else becomes UNKNOWN_ERROR
            // carrying its message.
            throw ex;
        } catch (RequestException ex) {
            throw new DispatcherException(ex);
        } catch (ConverterException ex) {
            throw makeError(ex);
        } catch (Exception ex) {
            throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, ex.getMessage(), ex);
        }

    }

    /**
     * Throws INVALID_FIELD when the AuthMID cannot be read or is null. Otherwise the zero-filled
     * value is written back to the same protocol manager.
     */
    private void validateAuthMID(RequestIF request) throws DispatcherException
    {
        /*
         * First get the current AuthMID.
         */
        String authMid = null;
        try {
            authMid = request.getProtocolManager(module).getAuthMID();
        } catch (RequestException ex) {
            throw makeError(DispatcherIF.Error.INVALID_FIELD, ex.getMessage(), ex);
        }

        /*
         * If it is null, then it was never set.
         */
        if (authMid == null) {
            throw makeError(DispatcherIF.Error.INVALID_FIELD, "AuthMID must be set");
        }

        /*
         * Otherwise, make sure it is the correct length.
         * If it is not, then zero-fill it.
         */
        int zeros = 10 - authMid.length();
        // The logged count is 10 minus the length: "12345" logs 5, and a value longer than 10
        // characters logs a negative count.
        engineLogger.debug("Adding " + zeros + " zeros to the front of AuthMID: " + authMid);
        authMid = Utils.padLeft(authMid, '0', 10);

        /*
         * Update the AuthMID.
         */
        try {
            request.getProtocolManager(module).setAuthMID(authMid);
        } catch (RequestException ex) {
            throw makeError(DispatcherIF.Error.INVALID_FIELD, ex.getMessage(), ex);
        }
    }

    /**
     * Works only at debug level. It reconverts the payload with the extra true argument to get
     * masked text and XML. Any failure is only warned about, so logging never affects the returned
     * response.
     */
    private void logResponseAndPayload(byte[] responsePayload, ConverterManagerIF converter)
    throws DispatcherException {

        Logger eCommerceLogger = factory.getECommerceLogger();

        if (!eCommerceLogger.isDebugEnabled()) return;

        try {

            ConverterArgs respArgs = null;
            respArgs = converter.convertResponse(responsePayload, true);
            eCommerceLogger.debug("[" + respArgs.getMaskedResponse() + "]");
            eCommerceLogger.debug("[" + Utils.documentToXML(respArgs.getMaskedRespDoc()) + "]");

        } catch (Exception ex) {
            engineLogger.warn("Failed to convert the masked response.", ex);
        }

    }

    private ResponseIF makeResponse(byte[] rawData,String version, ConverterArgs args)
    throws DispatcherException {
        try {
            // A ResponseException from building the client's response is reported as
            // CONVERTER_ERROR.
            return factory.makeResponse(rawData, version, args);
        } catch (ResponseException re) {
            StringBuffer msg = new StringBuffer("Exception converting the request: ");
            msg.append(DispatcherIF.Error.CONVERTER_ERROR);
            throw makeError(DispatcherIF.Error.CONVERTER_ERROR, msg.toString(), re);
        }

    }

    /**
     * Acts only for the TCP_CONNECT and PNS_CONNECT modules and never for uploads. A null host is
     * skipped, but the port is still sent if present.
     */
    private void setHost(RequestIF request, CommIF.Module module) throws DispatcherException {

        /*
         * Only support setting of the host for
         * TCP connections.
         */
        if (!module.equals(CommIF.Module.TCP_CONNECT)
            && !module.equals(CommIF.Module.PNS_CONNECT)) return;

        /*
         * Get the host. No host to set, then it
         * is not an error.
         */
        String host = request.getHost();

        try {
            // Upload requests do not set the host or port.
            if (request.getProtocolManager(module).getBooleanField("IsUpload")) {
                //no op
            }else {

                /*
                 * Set the comm parameters.
                 */
                if (host != null) setCommParameter("host", "!H", host, request.getProtocolManager(module));

                String port = request.getPort();
                // With no port there is nothing more to send; a host set above stays in effect.
                if (port == null) return;
                setCommParameter("port", "!P", port, request.getProtocolManager(module));
            }
        } catch (RequestException ex) {
            throw new DispatcherException(ex);
        }

    }

    /**
     * Sends a query over TCP and returns the reply without its two-character prefix, trimmed. A
     * comm failure is logged and yields null, so the response gets a null host or port. "!e"
     * replies have already been turned into errors inside completeTCPTransaction.
     */
    private String getCommParameter(String name, String payload,
                                                ProtocolManager manager) throws DispatcherException {
        String receive = null;

        try {
            receive = new String(completeTCPTransaction(payload.getBytes(), manager));
        } catch (DispatcherException ex) {
            engineLogger.error("Communication exception was caught while sending get " + name + " request.");

            return null;
        }

        // A "T1" reply is treated as Spectrum answering directly rather than through the proxy,
        // which makes the query unusable.
        if (receive.startsWith("T1")) {
            throw new DispatcherException(DispatcherIF.Error.PROXY_EXCEPTION, "Spectrum is not configured to "
                        + "use the Proxy. GetHost and GetPort only work with the proxy. Disable "
                    + "GetHost and GetPort in the configuration file.");
        }


        // Any other "!" prefix only draws warnings and still returns a value.
        if (!receive.startsWith("!h")
            && !receive.startsWith("!p")) {

            warn("Unexpected response from the proxy while trying to get the " + name);
            warn("Response was: " + receive);
        }

        if (!receive.startsWith("!")) {
            String failureMessage = "GetHost returned an invalid value. Set GetHost and GetPort only when using the Spectrum Proxy.";
            throw makeError(DispatcherIF.Error.INVALID_OPERATION, failureMessage);
        }

        // For example, the reply "!hhostA\r" returns "hostA".
        return receive.substring(2).trim();

    }

    /**
     * Builds message plus value plus "\r"; for example, "!H" and "hostA" give "!HhostA\r". A "T1"
     * reply is ignored, and a reply not echoing the command prefix is only logged at info. Comm
     * errors still propagate.
     */
    private void setCommParameter(String name, String message,
                                                    String value, ProtocolManager manager)
    throws DispatcherException {

        StringBuffer payload = new StringBuffer();
        payload.append(message);
        payload.append(value);
        payload.append("\r");



        String receive = null;

        StringBuffer msg = new StringBuffer("Setting the comm parameter: ");
        msg.append(payload.toString());
        engineLogger.debug(msg.toString());
        // getBytes and new String use the platform default charset.
        receive = new String(completeTCPTransaction(payload.toString().getBytes(), manager));

        if (receive.startsWith("T1")) {
            /*
             * A T1 response is ignored rather than
             * treated as an error.
             */
            return;
        }

        if (!receive.startsWith(message)) {
            msg = new StringBuffer("Bad response for set ");
            msg.append(name).append(" ");
            msg.append(receive);
            engineLogger.info(msg.toString());
        }

    }

    /**
     * Decodes the reply only to test for the "!e" prefix. A proxy error closes the connection and
     * throws inside handleProxyException; otherwise the raw bytes are returned unchanged.
     */
    private byte[] completeTCPTransaction(byte[] payload, ProtocolManager manager)
    throws DispatcherException {

        CommArgs args = new CommArgs();
        args.setData(payload);
        args.setProtocolMan(manager);

        try {
            CommArgs result = comm.completeTransaction(args);
            String response = new String(result.getData());
            if (response.startsWith("!e")) {
                handleProxyException(response);
            }

            return result.getData();

       } catch (CommException ex) {
            throw makeError(ex);
        }
    }

    /**
     * Unlike the TCP path, HTTP replies are not inspected for a proxy error prefix.
     */
    private byte[] completeHTTPTransaction(byte[] payload, ProtocolManager protoMgr)
    throws DispatcherException {


        CommArgs args = new CommArgs();
        args.setData(payload);
        args.setProtocolMan(protoMgr);

        try {
            CommArgs result = comm.completeTransaction(args);
            return result.getData();
        } catch (CommException ex) {
            throw makeError(ex);
        }
    }

    /**
     * Fields after "!e" are split on "\r": name, message, host, port. For example,
     * "!eProxyRequestTimeout\r\rhostA\r5000" gives SPECTRUM_PROXY_TIMEOUT with a message naming
     * hostA and port 5000.
     */
    private void handleProxyException(String payload)
    throws DispatcherException {

        /*
         * Close the connection.
         */
        comm.close();

        /*
         * Parse the payload. The fields are delimited
         * by carriage returns. The first component
         * of the array contains the exception name and
         * the second is the message.
         */
        String[] params = payload.substring(2).split("\r");

        String hostName = "UNKNOWN";
        String port = null;
        // Host and port are optional trailing fields; without them the host stays "UNKNOWN" and
        // the port stays null.
        if (params.length > 2) hostName = params[2];
        if (params.length > 3) port = params[3];

        DispatcherIF.Error error = DispatcherIF.Error.PROXY_EXCEPTION;

        /*
         * Build the message. A proxy timeout gets its own
         * message; otherwise the proxy's message is used,
         * or a generic one if it is empty.
         */
        String errorMsg = null;
        if (params[0].equals("ProxyRequestTimeout")) {
            error = DispatcherIF.Error.SPECTRUM_PROXY_TIMEOUT;
            StringBuffer msg_buff = new StringBuffer("The Spectrum Proxy ");
            msg_buff.append("failed to receive a response from host \"");
            msg_buff.append(hostName);
            if (port != null) {
                msg_buff.append(" and port ");
                msg_buff.append(port);
            }
            msg_buff.append("\".");

            errorMsg = msg_buff.toString();
        }

        if (errorMsg == null) {

            // An empty proxy message is replaced with a generic one.
            if (params[1].length() == 0) {
                errorMsg = "An unknown exception was thrown by the proxy.";
            } else {
                errorMsg = params[1];
            }
        }

        /*
         * The exception doesn't need the name of the host
         * if the host is unknown.
         */
        if (hostName.equals("UNKNOWN")) {
            // "UNKNOWN" is only an internal placeholder; makeError receives null instead.
            hostName = null;
        }

        /*
         * Throw a proxy exception.
         */
        throw makeError(error, errorMsg, hostName, port);
    }

    /**
     * Debug-only, like the response logging. It reconverts the request with the masking flag, and
     * any conversion failure is only warned about.
     */
    private void logRequestAndPayload(RequestIF request, ConverterManagerIF converter) throws DispatcherException {

                Logger eCommerceLogger = factory.getECommerceLogger();

                if (!eCommerceLogger.isDebugEnabled()) return;

                try {

            ConverterArgs args = converter.convertRequest(request, true);
            eCommerceLogger.debug("[" + args.getMaskedRequest() + "]");
            eCommerceLogger.debug("[" + Utils.documentToXML(args.getMaskedReqDoc()) + "]");

                } catch (Exception ex) {
                    engineLogger.warn("Failed to convert the masked request.", ex);
                }

    }

    private void logProtocolManager(ProtocolManager manager) throws DispatcherException {

        // This local variable shadows the engineLogger field and is fetched again from the
        // factory.
        Logger engineLogger = factory.getEngineLogger();

        // Logging happens only when the manager exists, asks for debug logging, and the engine
        // logger has debug enabled.
        if ((manager == null)
            || !manager.isLogToDebug()
            || !engineLogger.isDebugEnabled()) return;

        /*
         * Construct the payload to write. Passwords are masked.
         */
        StringBuffer buffer = new StringBuffer("ProtocolManager data is: ");
        buffer.append(newline);
        buffer.append(makeNameValuePairString("\tAuthMID",            manager.getAuthMID()));
        buffer.append(makeNameValuePairString("\tAuthTID",            manager.getAuthTID()));
        buffer.append(makeNameValuePairString("\tUserName",           manager.getUserName()));
        // A set password is shown as asterisks, and a null one stays null, so an unset password
        // can be told apart.
        buffer.append(makeNameValuePairString("\tUserPassword",       manager.getUserPassword() == null ? null : "********"));
        buffer.append(makeNameValuePairString("\tProxyUserName",      manager.getProxyUserName()));
        buffer.append(makeNameValuePairString("\tProxyPassword",      manager.getProxyPassword() == null ? null : "********"));

        String line = buffer.toString();
        engineLogger.debug(line);
    }

    /**
     * Runs after the response is built. It writes the proxy's host and port into the client's
     * response implementation, each only if the module's TCP config asks for it. A
     * ConfiguratorException becomes INITIALIZATION_ERROR.
     */
    private void getHost(ResponseIF response, ProtocolManager manager)
    throws DispatcherException {
        // Upload requests do not get the host or port.
        if (manager.getBooleanField("IsUpload")) {//no op
        }else {
            /*
             * Only support getting the host for
             * TCP connections.
             */
            if ((!module.equals(CommIF.Module.TCP_CONNECT)
                && !module.equals(CommIF.Module.PNS_CONNECT))
                || !isGetHostEnabled) return;

            try {
                /*
                 * Get the host.
                 */
                if (getConfig().getTCPConnect(module).isGetHostSet()) {
                    String host = getCommParameter("host", "!h\r", manager);
                    // host may be null here if the comm query failed.
                    factory.responseToImpl(response).setHost(host);
                }

                /*
                 * Get the port.
                 */
                if (getConfig().getTCPConnect(module).isGetPortSet()) {
                    String port = getCommParameter("port", "!p\r", manager);
                    factory.responseToImpl(response).setPort(port);
                }
            } catch (ConfiguratorException ex) {
                throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
            }
        }
    }

    /*
     * The request and response formats must match.
     * If they do not, then no valid response was received
     * and the connection is closed.
     */
    private void validateResponse(String sendFormat, String receiveFormat, ConverterManagerIF converter)
    throws DispatcherException {
        // A mismatch closes the shared connection before NO_RESPONSE_RECEIVED_ERROR is raised.
        if (!converter.messageMatches(sendFormat, receiveFormat)) {
            comm.close();

            String msg = "No response was received. The request may or may not have succeeded.";

            throw makeError(DispatcherIF.Error.NO_RESPONSE_RECEIVED_ERROR, msg, false);
        }
    }

}
