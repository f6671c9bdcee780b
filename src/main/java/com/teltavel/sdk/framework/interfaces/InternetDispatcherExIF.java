package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

/**
 * Takes configuration Files where InternetDispatcherIF takes entry names. It does not extend
 * DispatcherBaseIF, so dispose, getConfig and the rest are declared here. Each deprecated
 * SFTPSecurityManagerIF method is paired with a form that takes a ProtocolManager or drops the
 * manager argument.
 */
public interface InternetDispatcherExIF  {

    /**
     * Obtains a SubmissionDescriptorIF that refers to the SubmissionDescriptor for the
     * current protocol.
     *
     * @return A SubmissionDescriptorIF that refers to the SubmissionDescriptor for the
     *         current protocol.
     */
    SubmissionDescriptorExIF getSubmission( File configFile, String commandName ) throws DispatcherException;

    /**
     * Obtains a SubmissionDescriptorIF that refers to the SubmissionDescriptor for the
     * current protocol.
     *
     * @return A SubmissionDescriptorIF that refers to the SubmissionDescriptor for the
     *         current protocol.
     */
    @Deprecated
    SubmissionDescriptorIF getSubmission();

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
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException
     * @return a <code>ResponseDescriptorIF</code>
     */
    @Deprecated
    ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF secManager, File proxyFile, File certAlias ) throws DispatcherException;
    /**
     * Non-deprecated counterpart of the overload above. It takes the same proxy and certificate
     * files, with a ProtocolManager in place of the SFTPSecurityManagerIF.
     */
    ResponseDescriptorIF receiveResponse(ProtocolManager protocolMgr, File proxyFile, File certAlias ) throws DispatcherException;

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
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException
     * @return a <code>ResponseDescriptorIF</code>
     */
    @Deprecated
    ResponseDescriptorIF receiveResponse(String fileName, SFTPSecurityManagerIF secManager, File proxyFile, File certAlias ) throws DispatcherException;
    /**
     * Same as the ProtocolManager overload above, for the response file named by fileName.
     */
    ResponseDescriptorIF receiveResponse(String fileName, ProtocolManager protocolMgr, File proxyFile, File certAlias ) throws DispatcherException;

    /**
     * Returns an error when a "Response.dat" file is received after having
     * timed out on the connection.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP submissions, which is used in non-tool
     * Teltavel Orbital (<code>GSTA</code>) submissions.
     *
     * @param secManager
     *        the SecurityManagerIF to use
     * @throws DispatcherException
     *         if the 'Response.dat' file cannot be deleted
     * @return a <code>ResponseIF</code>
     */
    @Deprecated
    ResponseIF receiveNetConnectError(SFTPSecurityManagerIF secManager, File certAlias) throws DispatcherException;
    /**
     * ProtocolManager form of the deprecated receiveNetConnectError. Its documented 'Response.dat'
     * behaviour applies here too.
     */
    ResponseIF receiveNetConnectError(ProtocolManager protocolMgr, File certAlias) throws DispatcherException;

    /**
     * Returns a ResponseDescriptorIF referring to the settle-server response.
     * <p>This method verifies that an acknowledgment from the settlement server occurs
     * after the original settlement data was received by the server. The server can
     * asynchronously report settlement results.
     * <p>This method is specific to SFTP submissions, which is used in non-tool
     * Teltavel Orbital (<code>GSTA</code>) submissions.
     *
     * @param secManager SecurityManagerIF to use
     * @param filename ResponseFileName
     * @return a <code>ResponseDescriptorIF</code>
     * @throws DispatcherException
     *         if the response descriptor cannot be created
     */
    @Deprecated
    ResponseDescriptorIF createResponseDescriptor( File configFile, File filename, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of the deprecated createResponseDescriptor. It takes the same
     * configuration and response files.
     */
    ResponseDescriptorIF createResponseDescriptor( File configFile, File filename, ProtocolManager protocolMgr)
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
     * @param configFile  The configuration file containing the Response.dat file entry
     * @param secManager   The SecurityManagerIF to use
     * @return a <code>ResponseIF</code>
     * @throws DispatcherException If the ResponseIF could not be created
     */
    @Deprecated
    ResponseIF createNetConnectError( File configFile, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of the deprecated createNetConnectError.
     */
    ResponseIF createNetConnectError( File configFile, ProtocolManager protocolMgr )
            throws DispatcherException;

    /**
     * Sends an FTP or TCP request to the host for given information of the
     * SubmissionDescriptorIF, using the converterName of the entry identified by the
     * <code>commandName</code> attribute from the SubmissionDescriptorIF.
     * <p>Note: a SubmissionDescriptorIF set and conveyed by the
     * <code>RequestName</code> could be said to be <i>re-used</i>.
     * <p>This method takes advantage of request sequence.
     *
     * @param theSubDescriptor
     *        A SubmissionDescriptorIF that is configured in the commandName header for the
     *        client application
     * @param secManager
     *        The SecuritymanagerIF to be used
     * @param certAlias the certAlias to use
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException
     */
    @Deprecated
    void sendSubmission(SubmissionDescriptorIF theSubDescriptor,
        SFTPSecurityManagerIF secManager, File certAlias) throws DispatcherException;
    /**
     * Counterpart of the deprecated overload above. It keeps the certificate file but takes no
     * security manager or ProtocolManager.
     */
    void sendSubmission(SubmissionDescriptorIF theSubDescriptor, File certAlias) throws DispatcherException;

    /**
     * Sends a pre existing submission file.
     *
     * @param theSubFile  the submission file
     * @param secManager
     *        The SecuritymanagerIF to be used
     * @param certAlias the certAlias to use
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException
     */
    @Deprecated
    void sendSubmission(File theSubFile, File certAlias, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of the deprecated file-based sendSubmission above. Note the argument
     * order: the certificate file comes before the manager.
     */
    void sendSubmission(File theSubFile, File certAlias, ProtocolManager protocolMgr)
            throws DispatcherException;

    /**
     * Deletes a file from the server
     *
     * @param fileToDelete  the String name of the file to delete
     * @param secManager
     *        The SecuritymanagerIF to be used
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException if the delete failed
     * @return true on successful delete, false on unsuccessful
     */
    @Deprecated
    boolean deleteServerFile(String fileToDelete, SFTPSecurityManagerIF secManager)
            throws DispatcherException;
    /**
     * ProtocolManager form of the deprecated deleteServerFile. It returns false on an unsuccessful
     * delete and throws DispatcherException if the delete failed, so callers must handle both.
     */
    boolean deleteServerFile(String fileToDelete, ProtocolManager protocolMgr)
            throws DispatcherException;
    /**
     * Same as the overload above, with neither a security manager nor a ProtocolManager passed.
     */
    boolean deleteServerFile(String fileToDelete)
            throws DispatcherException;

    /**
     * Returns the local file name to be used for manual delivery of a NetConnect
     * submission, or null if the host and port for submission are specified.
     *
     * @param secManager
     *        The SecuritymanagerIF to be used
     * @param sd
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException
     */
    @Deprecated
    String getFileToSendManually( SubmissionDescriptorIF sd, SFTPSecurityManagerIF secManager )
            throws DispatcherException;
    /**
     * Follows the deprecated form's contract: it returns null when the host and port for
     * submission are specified.
     */
    String getFileToSendManually( SubmissionDescriptorIF sd)
            throws DispatcherException;

    /**
     * Initializes the transaction, using information from request fields, and processes
     * the transaction with the test web site or gateway (live server).
     *
     * @param commandName The RequestIF to process
     * @param secManager SecurityManagerIF to use
     * @exception DispatcherException
     * @see RequestIF
     */
    @Deprecated
    ResponseIF processRequest(RequestIF commandName, HTTPSSecurityManagerIF secManager)
            throws DispatcherException;

    /**
     * Open Submission for Test Purposes
     *
     * @param commandName command to Open
     * @return new Submission Descriptor
     * @throws DispatcherException if the submission file cannot be opened
     */
    SubmissionDescriptorExIF openSubmission( File configFile, String commandName ) throws DispatcherException;

    /**
     * Creates a submission header request, via the configuration file entry named by
     * the <code>submissionHeaderName</code> argument.
     * <p>Note: the <code>submissionHeaderName</code> or the <code>requestName</code>
     * may always be <code>null</code>; the list of names in the configuration file are
     * considered a search list, and the names in the list may not be in any
     * <code>Hashtable</code>, as part of this search.
     *
     * @param submissionHeaderName
     *        The converterName of the submission header entry in the configuration
     *        file.
     * @return An instance of RequestIF; the format of the header or trailer depends on
     *         the converterName of the protocol and the particular transport to the settlement
     *         server.
     * @see RequestIF
     */
    RequestIF createSubmissionHeader(String submissionHeaderName) throws DispatcherException;

    /**
     * Opens a pre existing response descriptor in local or pns mode
     * @param configFile the configuration file
     * @param responseDescriptorName the String converterName of the ResponseDescriptor
     *        entry in the configuration file
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException DispatcherException
     * @return the ResponseDescriptorIF that was opened
     */
    ResponseDescriptorIF openDescriptor( File configFile, String responseDescriptorName )
            throws DispatcherException;	

    /**
     * Creates and initializes a RequestIF from the configuration file, looking up the
     * CommandName by the <code>commandName</code> argument.
     *
     * @param commandName
     * @return createRequest
     * @throws DispatcherException
     */
    RequestIF createRequest(String commandName) throws DispatcherException;

    /**
     * Processes the given request and returns the response received.
     *
     * @param request RequestIF to be processed
     * @return processRequest
     * @throws DispatcherException DispatcherException
     */
    ResponseIF processRequest(RequestIF request) throws DispatcherException;

    /**
     * Releases all native resources created by the receiver.
     */
    void dispose();

   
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
    @Deprecated
    com.teltavel.sdk.framework.SecurityManager createSecurityManager(CommIF.Module commModule) throws DispatcherException;

    /**
     * This method returns the main configuration used by the currently executing test case
     * @return ConfiguratorIF
     */
    public ConfiguratorIF getConfig() throws DispatcherException;
}
