package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * Adds RFR, RFS and heartbeat operations to DispatcherBaseIF. Per the notes below, only RFR, RFS,
 * HBT and Command-not-supported messages go through while a module is not registered.
 */
public interface IntranetDispatcherIF extends DispatcherBaseIF{


    /**
     * Initializes an RFR message attempts to send it via registered CommModule
     * creates a BatchIF and LineItemIF. Also note that creating a new RFR
     * command will not reset the heartbeat timer on the CommModule.
     *
     * @param aCmd
     * @return from CreateRFR
     * @throws DispatcherException if CommModule throws an exception
     */
    RequestIF createRFR(String aCmd) throws DispatcherException;

    /**
     * Initializes an RFS message attempts to send it via registered CommModule
     * creates a BatchIF and LineItemIF. Also note that creating a new RFS
     * command will not reset the heartbeat timer on the CommModule.
     *
     * @param aCmd
     * @return from createRFS
     * @throws DispatcherException if CommModule throws an exception
     */
    RequestIF createRFS(String aCmd) throws DispatcherException;

    /**
     * Sends the specific heartbeat RequestIF to the commModule for Registration,
     * Tunneling, etc.
     *
     * Only certain commands (such as RFR, RFS, and HBT, and Command not
     *       supported messages can be sent while a module is not registered. If
     *       a command is sent and the CommModule is Unavailable, it will be
     *       returned in the SdMsgResponses. Only the above mentioned responses can
     *       come through in an unregistered response.
     *
     * @param theHeartBeat The heartbeat converterName
     * @return ResponseIF of response received.
     * @throws DispatcherException
     */
    ResponseIF sendHeartbeat(RequestIF theHeartBeat) throws DispatcherException;
    /**
     * Receives the named response that follows the heartbeat request hbRequest.
     */
    ResponseDescriptorIF receiveResponse(RequestIF hbRequest, String responseName)
            throws DispatcherException;
    /**
     * Same as the overload above, without a response name.
     */
    ResponseDescriptorIF receiveResponse(RequestIF hbRequest)
            throws DispatcherException;

    /**
     * Only certain commands (such as RFR, RFS, and HBT, and Command not supported
     * messages can be sent while a module is not registered. If a command is sent
     * and the CommModule is Unavailable, it will be returned in the SdMsgResponses.
     * Only the above mentioned responses can come through in an unregistered
     * response.
     *
     * @param hbMsg RequestIF that is configured in the SubmissionDescriptorIF
     * @return ResponseDescriptorIF
     * @throws DispatcherException if the response cannot be received
     */
    @Deprecated
    ResponseDescriptorIF receiveResponse(RequestIF hbMsg, TCPSecurityManagerIF securityManager)
            throws DispatcherException;
        
    /**
     * Deprecated like the TCPSecurityManagerIF overload above. It builds a security manager from
     * the class named in the configuration for commModule, as the InternetDispatcherIF declaration
     * documents.
     */
    @Deprecated
    com.teltavel.sdk.framework.SecurityManager createSecurityManager(CommIF.Module commModule) throws DispatcherException;
}
