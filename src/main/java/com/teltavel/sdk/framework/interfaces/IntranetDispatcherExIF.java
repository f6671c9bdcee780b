/*
 * Declares an intranet dispatcher contract whose submission and descriptor lookups take an
 * explicit configuration File with a command or descriptor name, alongside heartbeat sending, RFR
 * and RFS creation, submission sending and request processing. It extends no other interface, so
 * it restates operations that DispatcherBaseIF also declares rather than inheriting them.
 */
package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

public interface IntranetDispatcherExIF {
    SubmissionDescriptorExIF getSubmission( File configFile, String commandName ) throws DispatcherException;
    ResponseIF sendHeartbeat( RequestIF request ) throws DispatcherException;

    SubmissionDescriptorIF getSubmission();

    /**
     * Receives the named response together with a heartbeat request and a proxy File.
     */
    ResponseDescriptorIF receiveResponse( RequestIF hbRequest, String responseName, File proxyFile )
            throws DispatcherException;

    RequestIF createRFR(String aCmd) throws DispatcherException;

    RequestIF createRFS(String aCmd) throws DispatcherException;

    RequestIF createSubmissionHeader(String submissionHeaderName) throws DispatcherException;

    void sendSubmission(SubmissionDescriptorIF aSubDescriptor)
            throws DispatcherException;

    RequestIF createRequest(String commandName) throws DispatcherException;

    ResponseDescriptorIF openDescriptor( File configFile, String responseDescriptorName )
            throws DispatcherException;	

    SubmissionDescriptorExIF openSubmission( File configFile, String submissionHeaderName )
            throws DispatcherException;

    ResponseIF processRequest(RequestIF request) throws DispatcherException;

    void dispose();

    /**
     * This method returns the main configuration used by the currently executing test case
     * @return ConfiguratorIF
     */
    public ConfiguratorIF getConfig() throws DispatcherException;
}
