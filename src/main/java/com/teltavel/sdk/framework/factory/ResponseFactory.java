package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import org.apache.log4j.Logger;

public class ResponseFactory implements ResponseFactoryIF {

	public ResponseFactory() {}
	/**
	 * This method returns a ConfiguratorIF implementor.
	 * @return ConfiguratorIF ConfiguratorIF implementation
	 * @throws ConfiguratorException if no configurator is located.
	 * This exception supports chaining to report lower-level
	 * exceptions.
	 * @see com.teltavel.sdk.framework.factory.ResponseFactoryIF#getConfigurator()
	 */
	public ConfiguratorIF getConfigurator() throws ConfiguratorException {
		// No reference is cached here. Each call asks Configurator.getInstance, and
		// ConfiguratorException propagates unwrapped.
		return Configurator.getInstance();
	}

	/**
	 * This method supplies the logger to the caller method.
	 * @return <code>Logger</code> which is the engine logger.
	 * 
	 * @throws ConfiguratorException if the Configurator cannot
	 * be obtained.
	 * @see com.teltavel.sdk.framework.factory.ResponseFactoryIF#getEngineLogger()
	 */
	public Logger getEngineLogger() throws ConfiguratorException {
		// Fetches the configurator afresh on every call.
		return getConfigurator().getCommonEngineLogger();
	}
}
