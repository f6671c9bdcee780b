package com.teltavel.sdk.comm;

/**
 * This interface implemented by all Online (Non-PNS) communication modules.
 */
public interface OnlineIF extends CommIF {
	
	/**
	 * Complete a single online transaction using a byte array containing the online request, 
	 * return the result as byte array back to the caller.
	 * @param data
	 * @return
	 * @throws CommException
	 */
	CommArgs completeTransaction(CommArgs data) throws CommException;

	/**
	 * Shutdown all connections, free all resources.
	 * @throws CommException
	 */
	void close() throws CommException;
}
