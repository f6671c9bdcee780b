package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

/**
 * An interface intended to be implemented by batch processors.
 * This interface is used to group methods together in the same feature set.
 */
public interface BatchProcessorIF
{
    /**
     * This method sends a submission to the server. The file pointed to by the 
     * SubmissionDescriptor is sent over.
     * @param submission
     * @param protocolManager
     * @param log
     * @throws DispatcherException
     */
    void sendSubmission( SubmissionDescriptorIF submission, ProtocolManager protocolManager, File log ) throws DispatcherException;

    /**
     * This method returns null if an external tool is required to
     * send the file.
     * @param submission
     */
    String getFileToSendManually( SubmissionDescriptorIF submission ) throws DispatcherException;

    /**
     * This method pulls a Response from the server.
     * @param request
     * @param ratFileName
     * @return a file descriptor representing the response
     */
    ResponseDescriptorIF receiveResponse( RequestIF request, String ratFileName ) throws DispatcherException;

    /**
     * This method pulls a Response from the server.
     * @param request
     * @param ratFileName
     * @param log
     * @return a file descriptor representing the response
     */
    ResponseDescriptorIF receiveResponse( RequestIF request, String ratFileName, File log ) throws DispatcherException;

    /**
     * Receives a response file from the server.
     * 
     * @param ratFilename - The name to be appended to the RAT before it is sent.
     * @param protocolManager - The protocol manager used to retrieve the file from the server.
     * @param log - The log used during the comm session.
     * @param skeletalFile - The skeletal file of the response file. The response will be saved to this name.
     * @return
     * @throws DispatcherException
     */
    ResponseDescriptorIF receiveResponse( String ratFilename, ProtocolManager protocolManager, File log, File skeletalFile )throws DispatcherException;

    /**
     * Creates a response descriptor if one is available.
     * @param protocolManager
     * @return
     * @throws DispatcherException
     */
   ResponseDescriptorIF receiveResponse( ProtocolManager protocolManager ) throws DispatcherException;

   /**
    * Returns true if the file was successfully deleted.
    * @param file
    * @param protocolManager
    * @return True if deleted successfully, otherwise false.
    * @throws DispatcherException
    */
   boolean deleteServerFile( String file, ProtocolManager protocolManager ) throws DispatcherException;

    /**
     * Creates a response descriptor if one is available.
     * @param ratFileName
     * @param protocolManager
     * @return 
     * @throws DispatcherException
     */
    ResponseDescriptorIF receiveResponse( String ratFileName, ProtocolManager protocolManager ) throws DispatcherException;

    /**
     * Creates and sets the information for a response descriptor.
     * @param responseFile
     * @param requestFile
     * @param protocolManager
     * @return
     * @throws DispatcherException
     */
    ResponseDescriptorIF createResponseDescriptor( File responseFile, File requestFile, 
                               ProtocolManager protocolManager )throws DispatcherException;

    /**
     * This is an exception response for when an error occurs during a network download.
     * @param protocolManager - The protocol manager used to get the response.
     * @param responseLog - The log file of the response.
     * @return
     * @throws DispatcherException
     */
    ResponseIF createNetConnectError( ProtocolManager protocolManager, 
                                                  File responseLog ) throws DispatcherException;

    /**
     * This is an exception response for when an error occurs during a network download.
     * @param protocolManager - The protocol manager used to get the response.
     * @param responseLog - The log file of the response.
     * @param phaseErr - true if there was a phase error.
     * @return
     * @throws DispatcherException
     */
    ResponseIF createNetConnectError( ProtocolManager protocolManager,
            File responseLog, boolean phaseErr ) throws DispatcherException;

    /**
     * This is an exception response for when an error occurs during a network download.
     * @param protocolManager - The protocol manager used to get the response.
     * @param responseLog - The log file of the response.
     * @return
     * @throws DispatcherException
     */
    ResponseIF receiveNetConnectError( ProtocolManager protocolManager,
                                                  File responseLog ) throws DispatcherException;
}
