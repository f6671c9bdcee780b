package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * This interface specializes functionality
 * needed to handle PNS requests and responses.
 * 
 */

public interface PNSDispatcherIF {

	/**
	 * Creates an uninitialized XMLRequest object
	 * @param type 
	 * @return a reference to an uninitialized XMLRequest 
	 * @throws DispatcherException
	 */
	public RequestIF createRequest(String type) throws DispatcherException;

	/**
	 * Sends a PNS request and waits for a reply.
	 * @param request XMLRequest object filled with field values to be used as 
	 * input 
	 * @return XMLResponse object filled with field values 
	 * @throws DispatcherException
	 */
	public ResponseIF processRequest(RequestIF request) throws DispatcherException;
	
	/**
	 * Releases system resources.
	 * Cleans up system resources. Once it is called, this object is 
	 * no longer usable.
	 */
	public void dispose();
	
	/**
	 * Provides access to the configuration file loaded during the initialization.
	 * @return Configuration settings for the specific Framework instance
	 * @throws DispatcherException 
	 */
	public ConfiguratorIF getConfig() throws DispatcherException;
	
	/**
	 * @param request XMLRequest object filled with field values to be used as input
	 * @return XMLResponse object filled with field values for PNS error values.
	 * @throws DispatcherException
	 */
	public ResponseIF startPNSUpload(RequestIF request) throws DispatcherException;
	
	/**
	 * @param request XMLRequest object filled with field values to be used as input
	 * @return XMLResponse object filled with field values
	 * @throws DispatcherException
	 */
	public ResponseIF processPNSUpload(RequestIF request) throws DispatcherException;
	
	/**
	 * @param request XMLRequest object filled with field values to be used as input
	 * @return XMLResponse object filled with field values
	 * @throws DispatcherException
	 */
	public ResponseIF endPNSUpload(RequestIF request) throws DispatcherException;
	
}
