package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;

/**
 * Provides access to data and operations required to secure communication 
 * between Chase Teltavel and sender.
 * It provides access to information that may be included in the request file 
 * referred to as the header. This header is attached to files when uploading 
 * to the PNS server.
 * <p>
 * Implementations provide framework specific methods to secure 
 * communication. 
 * 
 */
public interface SecurityManagerIF {
	
	/**
	 * Set the Modified flag for the security manager.
	 * @param statusFlag true/false
	 */
	public void setModified (boolean statusFlag);
	
	/**
	 * Check if the security manager is modified	 
	 */
	public boolean isModified ();
	
	/**
	 * Return the protocol that is specific to the Security Manager.
	 * @return security manager protocol.
	 */
	public CommIF.Module getProtocol();
	
	/**
	 * Set the Security Manager protocol.
	 * @param protocol security manager protocol
	 */
	public void setSecurityManagerProtocol(CommIF.Module protocol);
	
	/** Specifies logging of the encrypted/decrypted data in the trace file */
	public boolean logToDebugFile();
	
	/**
	 *  Reference this object as a base ProtocolManager instead of a derived one.
	 * @return the <code>ProtocolManager</code> object
	 */
	public ProtocolManager toProtocolManager();
}
