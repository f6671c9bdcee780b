package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import org.apache.log4j.Logger;

/**
 * This interface allows implementors to define a factory
 * which manufactures objects which Response instances will
 * utilize.
 */
public interface ResponseFactoryIF {

    /**
     * This method returns a ConfiguratorIF implementor.
     * @return ConfiguratorIF ConfiguratorIF implementation
     * @throws ConfiguratorException if no configurator is located.
     * This exception supports chaining to report lower-level
     * exceptions.
     */
    public abstract ConfiguratorIF getConfigurator() throws ConfiguratorException;

    /**
     * This method returns a Logger implementation to log
     * transaction responses.  Note that a return value of null is accepted.
     * The Logger object will not be used if logging is turned off.
     * @return Logger if available; otherwise null will be returned.
     * @throws ConfiguratorException if the Configurator cannot
     * be obtained.
     */
    public abstract Logger getEngineLogger() throws ConfiguratorException;
}
