package com.teltavel.sdk.framework.core;

/**
 * This is the write side of host and port; Response exposes the matching getters.
 */
public interface ResponseImplIF {

	/**
	 * Set the host name that this response was submitted to.
	 *
	 * @param host the host name
	 */
		public abstract void setHost(String host);

	/**
	 * Set the port used for connecting to the host.
	 *
	 * @param port the port
	 */
		public abstract void setPort(String port);
}
