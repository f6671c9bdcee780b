package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * Adds SFTP and HTTPS operations to DispatcherBaseIF. Most operations here come in three forms:
 * with an SFTPSecurityManagerIF, with a ProtocolManager, and with neither. Unlike in
 * InternetDispatcherExIF, the SFTPSecurityManagerIF forms are not deprecated here.
 */
public interface InternetDispatcherIF extends DispatcherBaseIF{

    /**
     * A blocking, polling invocation of either TCP or SFTP, using the
     * communications modules obtained from the current configuration file.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP or non-persistent protocol submissions, which
     * is used in non-tool Teltavel Orbital (<code>GSTA</code>) submissions.
     *
     * @param secManager the SecurityManagerIF to use
     * @throws DispatcherException
     *         if the TCP response cannot be delivered
     */
    ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * Same as the overload above, with a ProtocolManager in place of the SFTPSecurityManagerIF.
     */
    ResponseDescriptorIF receiveResponse(ProtocolManager protocolMgr)
            throws DispatcherException;

    /**
     * A blocking, polling invocation of either TCP or SFTP, using the
     * communications modules obtained from the specified name in the configuration file.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP or non-persistent protocol submissions, which
     * is used in non-tool Teltavel Orbital (<code>GSTA</code>) submissions.
     *
     * @param responseName ResponseName to receive
     * @param secManager the SecurityManagerIF to use
     * @throws DispatcherException
     *         if the TCP response cannot be delivered
     */
    ResponseDescriptorIF receiveResponse(String responseName, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * Same as the overload above, with a ProtocolManager in place of the SFTPSecurityManagerIF.
     */
    ResponseDescriptorIF receiveResponse(String responseName, ProtocolManager protocolMgr)
            throws DispatcherException;

    /**
     * Receives the response named by <code>responseName</code> using the named
     * communication module.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP submissions, which is used in non-tool
     * Teltavel Orbital (<code>GSTA</code>) submissions.
     * @param responseName that's in the config file
     * @param commModule the Module name
     * @return a ResponseDescriptorIF
     * @throws DispatcherException if the Dispatcher object throws an exception
     */
    ResponseDescriptorIF receiveResponse(String responseName, String commModule)
            throws DispatcherException;

    /**
     * Initializes the transaction, using information from request fields, and processes
     * the transaction with the test web site or gateway (live server).
     *
     * @param commandName RequestIF to be processed
     * @param secManager SecurityManagerIF to use
     * @exception com.teltavel.sdk.framework.exceptions.DispatcherException DispatcherException
     * @see RequestIF
     * @return ResponseIF
     */
    ResponseIF processRequest(RequestIF commandName, HTTPSSecurityManagerIF secManager)
            throws DispatcherException;

    /**
     * Returns an error when a "Response.dat" file is received after having
     * timed out on the connection.
     * @param secManager
     *        the SecurityManagerIF to use
     * @throws DispatcherException
     *         if the 'Response.dat' file cannot be deleted
     * @return ResponseIF
     */
    ResponseIF receiveNetConnectError(SFTPSecurityManagerIF secManager) throws DispatcherException;
    /**
     * ProtocolManager form of receiveNetConnectError. The 'Response.dat' behaviour documented
     * above applies.
     */
    ResponseIF receiveNetConnectError(ProtocolManager protocolMgr) throws DispatcherException;
    /**
     * Same as the forms above, with no manager argument.
     */
    ResponseIF receiveNetConnectError() throws DispatcherException;

    /**
     * Deletes a file from the server
     *
     * @param fileToDelete  the String name of the file to delete
     * @param secManager
     *        The SecuritymanagerIF to be used
     * @throws DispatcherException if the delete failed
     * @return a boolean value
     */
    boolean deleteServerFile(String fileToDelete, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of deleteServerFile. It may report failure by throwing
     * DispatcherException or by returning false.
     */
    boolean deleteServerFile(String fileToDelete, ProtocolManager protocolMgr)
            throws DispatcherException;
    /**
     * Same as the forms above, with no manager argument.
     */
    boolean deleteServerFile(String fileToDelete)
            throws DispatcherException;

    /**
     * Returns the local file name to be used for manual delivery of a NetConnect
     * submission, or null if the host and port for submission are specified.
     *
     * @param sd
     * @param secManager
     *        The SecurityManagerIF to be used
     * @return the local file name, or null
     * @throws DispatcherException if getFieldString throws an exception
     *
     */
    String getFileToSendManually( SubmissionDescriptorIF sd, SFTPSecurityManagerIF secManager )
            throws DispatcherException;
    /**
     * Same contract as the overload above: it returns null when the host and port for submission
     * are specified.
     */
    String getFileToSendManually( SubmissionDescriptorIF sd)
            throws DispatcherException;

    /**
     * Returns a ResponseDescriptorIF referring to the settle-server response.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP submissions, which is used in non-tool
     * Teltavel Orbital (<code>GSTA</code>) submissions.
     *
     * @param responseName The String converterName of the ResponseDescriptor entry in the
     *                  configuration file.
     * @param secManager SecurityManagerIF to use
     * @throws DispatcherException if the factory for Response Descriptor object throws an exception
     *                             or if the set attribute methods throws an exception
     * @return a <code>ResponseDescriptorIF</code>
     */
    ResponseDescriptorIF createResponseDescriptor( String responseName, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of createResponseDescriptor, for the same configuration entry name.
     */
    ResponseDescriptorIF createResponseDescriptor( String responseName, ProtocolManager protocolMgr)
            throws DispatcherException;
    /**
     * Same as the forms above, with no manager argument.
     */
    ResponseDescriptorIF createResponseDescriptor( String responseName)
            throws DispatcherException;

    /**
     * Returns a ResponseIF referring to an error connection, pulled from the
     * configuration file.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP submissions, which is used in non-tool
     * Teltavel Orbital (<code>GSTA</code>) submissions.
     *
     * @param commName  The String converterName of the Response.dat file entry in the
     *                  configuration file
     * @param secManager   The SecurityManagerIF to use
     * @param protocolMgr Protocol Manager
     * @throws DispatcherException If the ResponseIF could not be created
     * @return a <code>ResponseIF</code>
     */
    ResponseIF createNetConnectError( String commName, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of createNetConnectError, for the same entry name.
     */
    ResponseIF createNetConnectError( String commName, ProtocolManager protocolMgr )
            throws DispatcherException;
    /**
     * Same as the forms above, with no manager argument.
     */
    ResponseIF createNetConnectError( String commName)
            throws DispatcherException;

    /**
     * Sends an FTP or TCP request to the host for given information of the
     * SubmissionDescriptorIF, using the converterName of the entry identified by the
     * <code>commandName</code> attribute from the SubmissionDescriptorIF.
     * <p>Note: a SubmissionDescriptorIF set and conveyed by the
     * <code>RequestName</code> could be said to be <i>re-used</i>.
     * <p>This method takes advantage of request sequence.
     *
     * @param theSubDescriptor  SubmissionDescriptor
     * @param secManager the SecurityManagerIF to use
     * @throws DispatcherException if getFieldString throws an exception or if openRequest ()
     *                             throws an exception or if write () throws an exception
     */
    void sendSubmission(SubmissionDescriptorIF theSubDescriptor,
        SFTPSecurityManagerIF secManager ) throws DispatcherException;
    /**
     * Sends by command name instead of a SubmissionDescriptorIF, using the given
     * SFTPSecurityManagerIF.
     */
    void sendSubmission(String commandName, SFTPSecurityManagerIF secManager ) throws DispatcherException;
    /**
     * Same as the overload above, with a ProtocolManager in place of the SFTPSecurityManagerIF.
     */
    void sendSubmission(String commandName, ProtocolManager protocolMgr ) throws DispatcherException;

    /**
     * This method will create a security Manager using the class name specified in the
     * configuration file for the specified communication module.
     *
     * @param commModule
     *        CommModule to create a security Manager for
     * @return SecurityManager created from the SecurityManager specified in the configuration file
     *         for the specified commModule.
     * @throws DispatcherException
     *         if no corresponding security manager is specified in the configuration file.
     */
    com.teltavel.sdk.framework.SecurityManager createSecurityManager(CommIF.Module commModule) throws DispatcherException;

}
