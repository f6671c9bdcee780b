/*
 * Declares the dispatcher operations shared by the intranet and internet dispatcher contracts:
 * building requests and submission headers, sending submissions, receiving or opening response
 * descriptors, and releasing resources. Most methods report failure through DispatcherException,
 * but the no-argument and single-name getSubmission forms and dispose declare no checked
 * exception.
 */
package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

public interface DispatcherBaseIF {

    /**
     * Returns the ProtocolManager for one communication module; the internet dispatcher's receive,
     * delete and send overloads take such a manager as an argument.
     */
    ProtocolManager getProtocolManager(CommIF.Module commModule) throws DispatcherException;
    SubmissionDescriptorIF getSubmission(String submissionHeaderName, String sourceName) throws DispatcherException;

    /**
     * Obtains a SubmissionDescriptorIF that refers to the SubmissionDescriptor for the
     * current protocol.
     *
     * @return A SubmissionDescriptorIF that refers to the SubmissionDescriptor for the
     *         current protocol.
     */
    SubmissionDescriptorIF getSubmission();

    SubmissionDescriptorIF getSubmission(String submisionHeaderName);

    SubmissionDescriptorIF openSubmission( String submissionHeaderName, String file ) throws DispatcherException;

    RequestIF createSubmissionHeader(String submissionHeaderName) throws DispatcherException;

    /**
     * Takes an explicit communication module along with the header name.
     */
    RequestIF createSubmissionHeader(String submissionHeaderName, CommIF.Module commModule) throws DispatcherException;

    void sendSubmission(SubmissionDescriptorIF aSubDescriptor) throws DispatcherException;

    /**
     * Receives the response descriptor identified by the tid string.
     */
    ResponseDescriptorIF receiveResponse(String tid) throws DispatcherException;

    ResponseDescriptorIF openDescriptor(String responseDescriptorName, String sourceName) throws DispatcherException;

    RequestIF createRequest(String commandName) throws DispatcherException;

    /**
     * Processes the given request and returns the response for it.
     */
    ResponseIF processRequest(RequestIF request) throws DispatcherException;

    /**
     * Releases all native resources created by the receiver.
     */
    void dispose();

    ConfiguratorIF getConfig() throws DispatcherException;
}
