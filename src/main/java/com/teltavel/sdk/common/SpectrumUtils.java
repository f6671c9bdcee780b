package com.teltavel.sdk.common;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.core.FileWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
* <p>
* This class contains utility methods for file names.<br/>
* </p>
* 
*
*/
public class SpectrumUtils 
{
	/** 
	 * <p>
	 * Default constructor.
	 * </p> 
	 */
	private SpectrumUtils()
	{
		//nop
	}

	/**
	 * <p>
	 * Method to produce a unique file name to be used to 
	 * upload files to the server using SFTP Protocol.
	 * The file name has the format<br>
	 * &lt;pid&gt;.SDK&lt;fileName&gt;&lt;ddhhmmSSS&gt;.&lt;extension&gt;<br>
	 * where the extension comes from the SFTP batch configuration.
	 * </p>
	 * @param config The config object.
	 * @param sftpPid The SFTP PID (digits only)
	 * @param fileName The name of the source file
	 * @return A unique file name, or null if an input is missing or
	 * invalid or the name is longer than 31 characters.
	 */
	public static String getUniqueFileName(
			ConfiguratorIF config,
			String              sftpPid,
			String              fileName)
	{
		// A ConfiguratorException leaves the extension null, and the method then returns null.
		String fileextension = null;
		try {
			fileextension = config.getSFTPBatch().getFileExtension();
		} catch (ConfiguratorException e) {	
		}

		// "[0-9]*" also accepts an empty PID.
		if (sftpPid == null || fileName == null || fileextension == null
				|| !sftpPid.matches("[0-9]*")) {
			return null;
		}

		Calendar cal = Calendar.getInstance();
		// "hh" is a 12-hour clock and SSS is milliseconds, so the same clock time in the morning
		// and in the evening gives the same stamp.
		SimpleDateFormat sdf = new SimpleDateFormat("ddhhmmSSS");

		String remoteFileName = 
			Utils.validateSFTPFileName(sftpPid)
			+".SDK"
			+ Utils.validateSFTPFileName(fileName) 
			+ sdf.format(cal.getTime()) + "."
			+ Utils.validateSFTPFileName(fileextension);

		// Example: a PID of 6, a name of 8 and an extension of 3 characters give 6+4+8+9+1+3 = 31,
		// which is the largest length allowed.
		if (remoteFileName.length() > 31) {
			return null;
		}
		return remoteFileName;
	}
	
	/**
	 * <p>
	 * method to get the name of a temporary batch file that will be
	 * used locally as the batch file.
	 * </p>
	 * @param prefix
	 * The prefix to use for the file name.
	 * @return
	 * </p>
	 * Will return the batch filename, or null if it could not be created.
	 */
	public static String getUniqueBatchName(String prefix)
	{
		String batchName = null;
		try
		{
			FileWrapper wrapper = new FileWrapper(Configurator.getInstance());
			// Only the file name is returned, not its directory.
			File file = wrapper.createTempFile(prefix, null, 2);
			if(file != null)
			{
				batchName = file.getName();
			}
		}
		catch(ConfiguratorException e)
		{
			// Ignore this exception.
		}
		
		return batchName;
	}	
}
