/*
 * Calls getInstance with the absolute path of a file that does not exist and expects the load to
 * fail with ConfiguratorException.
 */
package com.teltavel.sdk.configurator;

import java.io.File;

import org.junit.Test;

/**
 * A configuration file that is not there ends in a ConfiguratorException (a JVM of its own: nothing loaded yet).
 */
public class ConfiguratorMissingFileTest
{
	@Test(expected = ConfiguratorException.class)
	public void missingConfigurationFileIsAConfiguratorException() throws Exception
	{
		Configurator.getInstance(new File("home/config/NoSuchConfig.xml").getAbsolutePath());
	}
}
