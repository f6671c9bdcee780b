/*
 * Every method goes through Configurator.getInstance, so the first call loads the default
 * configuration file and later calls share that one object. Templates come from the per-type
 * getInstance methods of SpectrumRequest and SpectrumResponse.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import org.apache.log4j.Logger;

/**
 * Default factory: the shared Configurator, the shared templates and the common loggers.
 */
public class ConverterFactory implements ConverterFactoryIF {

	public ConfiguratorIF getConfig() throws ConfiguratorException {
		return Configurator.getInstance();
	}

	public SpectrumRequest getSpectrumRequest(String type) throws SpectrumRequestException {
		return SpectrumRequest.getInstance(type);
	}

	public SpectrumResponse getSpectrumResponse(String type) throws SpectrumResponseException {
		return SpectrumResponse.getInstance(type);
	}

	public Logger getEngineLogger() throws ConfiguratorException {
		// A failed configuration load surfaces here as a ConfiguratorException instead of a
		// logger.
		return getConfig().getCommonEngineLogger();
	}

	public Logger getECommerceLogger() throws ConfiguratorException {
		return getConfig().getCommonEcommerceLogger();
	}
}
