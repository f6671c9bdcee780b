/*
 * Loads home/config/SpectrumConfig.xml through Configurator.getInstance and reads a module
 * section, header blocks and ProtocolManagers from it, checking lookups that succeed, lookups that
 * fail and whether instances are shared.
 */
package com.teltavel.sdk.configurator;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;

/**
 * Loads the working SDK home's configuration through the Configurator.
 */
public class ConfiguratorTest
{
	/**
	 * The path is resolved against the working directory when the class loads, so the tests must
	 * run from the project root.
	 */
	private static final String HOME_CONFIG = new File("home/config/SpectrumConfig.xml").getAbsolutePath();

	@Test
	public void readsModuleSectionHeaderInfoAndProtocolManager() throws Exception
	{
		ConfiguratorIF config = Configurator.getInstance(HOME_CONFIG);

		assertEquals("127.0.0.1", config.getTCPBatch().getHost());
		// An unknown block name yields null rather than an exception.
		assertNull(config.getHeaderInfo("NoSuchBlock", CommIF.Module.TCP_BATCH));
		assertNotNull(config.getHeaderInfo("RFR", CommIF.Module.TCP_BATCH).getPID());

		ProtocolManager first = config.getProtocolManager(CommIF.Module.TCP_BATCH);
		assertEquals(CommIF.Module.TCP_BATCH, first.getModule());
		// assertNotSame requires a fresh ProtocolManager on each call rather than a cached one.
		assertNotSame(first, config.getProtocolManager(CommIF.Module.TCP_BATCH));
	}
}
