/*
 * Gives a converter its configuration, its request and response templates and its loggers through
 * one object, so another implementation can replace ConverterFactory.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import org.apache.log4j.Logger;

/**
 * Supplies a converter with its configuration, templates and loggers.
 */
public interface ConverterFactoryIF {

	/**
	 * Each getter declares a checked exception for a configuration or template that fails to load.
	 */
	ConfiguratorIF getConfig() throws ConfiguratorException;

	/** @param type "Online", "Batch" or "PNSOnline" */
	SpectrumRequest getSpectrumRequest(String type) throws SpectrumRequestException;

	/** @param type "Online", "Batch" or "PNSOnline" */
	SpectrumResponse getSpectrumResponse(String type) throws SpectrumResponseException;

	Logger getEngineLogger() throws ConfiguratorException;

	Logger getECommerceLogger() throws ConfiguratorException;
}
