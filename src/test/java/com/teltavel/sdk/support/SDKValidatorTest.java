/*
 * Builds a minimal SDK home in a temporary folder: an empty lib/spectrum.jar and a copy of
 * home/config/SpectrumConfig.xml. It then runs SDKValidator in a child JVM with SPECTRUM_HOME,
 * SPECTRUM_LOGDIR and a PATH that starts with that lib directory. Finally it checks the text of
 * the single SDKReport- file the validator leaves in its empty working directory.
 */
package com.teltavel.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDKValidatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportNamesHomeJarPathAndConfigFiles() throws Exception
	{
		// An SDK home with lib/spectrum.jar and one configuration file, also on the PATH.
		File home = tmp.newFolder("sdk");
		new File(home, "lib").mkdir();
		new File(home, "config").mkdir();
		// Creates an empty file: the report is only expected to find spectrum.jar by name and
		// location.
		new FileOutputStream(new File(home, "lib/spectrum.jar")).close();
		Files.copy(new File("home/config/SpectrumConfig.xml").toPath(), new File(home, "config/SpectrumConfig.xml").toPath());

		File work = tmp.newFolder("work");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), SDKValidator.class.getName()).directory(work);
		pb.environment().put("SPECTRUM_HOME", home.getPath());
		// A relative log directory, which the report must show exactly as given.
		pb.environment().put("SPECTRUM_LOGDIR", "logs");
		pb.environment().put("PATH", home.getPath() + "/lib" + File.pathSeparator + System.getenv("PATH"));
		pb.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt"));
		assertEquals(0, pb.start().waitFor());

		File[] reports = work.listFiles();
		// Exactly one entry may exist, so the validator must create no other file or directory,
		// such as a logs folder, in its working directory.
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().startsWith("SDKReport-"));
		String report = new String(Files.readAllBytes(reports[0].toPath()));
		assertTrue(report.contains("SPECTRUM_HOME=" + home.getPath()));
		assertTrue(report.contains("SPECTRUM_LOGDIR=logs"));
		assertTrue(report.contains("SPECTRUM_CONFIGFILENAME=null"));
		assertTrue(!report.contains("spectrum.jar\" does not exist"));
		assertTrue(report.contains("Found spectrum.jar in " + home.getPath() + "/lib"));
		assertTrue(report.contains("1 Spectrum SDK's were found in the PATH."));
		assertTrue(report.contains("Dumping config file " + new File(home, "config/SpectrumConfig.xml").getAbsolutePath()));
		assertTrue(report.contains("<SpectrumConfig"));
	}
}
