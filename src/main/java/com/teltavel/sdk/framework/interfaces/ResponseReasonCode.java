package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.configurator.Configurator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/************************************************************************************
 * This class reads the response reason code data from the file
 * The file contains string data in the format <code>key:value</code>
 * Lines without a non-empty value after ':' are ignored
 * Further ':' characters in a value are dropped and the parts joined
 * A later line with the same key replaces the earlier value
 * If no key:value pairs are successfully loaded, an exception will be thrown
 *
 */
public class ResponseReasonCode extends HashMap<String,String>
{
	static final long serialVersionUID = 5L;

	/**
	 * no arg constructor. Needs initialization of Spectrum SDK
	 * or call with the public constructor that requires the filename
	 * @throws Exception
	 */
	public ResponseReasonCode() throws Exception
	{
		super();
		// Without an initialised Configurator there is no configured path, so this fails before
		// any file is read.
		if(!Configurator.isInitialized()){
			throw new Exception("Initialise Spectrum SDK first or initialize ResponseReasonCode object using the path to ResponseReasonCode.txt file");
		}
		String path = Configurator.getInstance().getGeneralData().getResponseReasonCodesSourcePath();
		loadTable(path);		
	}

	public ResponseReasonCode(String filename) throws Exception{
		loadTable(filename);
	}	
	/**
	 * Loads the <code>key:value</code> pairs from the ResponseReasonCode file
	 * @throws Exception
	 */
	private void loadTable(String filename ) throws Exception
	{
		
		InputStream	in				= null;
		
		try
		{
			// The name is looked up as given first, then under "config". If both fail, an
			// exception is raised.
			String fileloc = FileHandler.getFilePath(this, filename, null);
			if (fileloc == null){
				fileloc = FileHandler.getFilePath(this,filename, "config");
			}
			if (fileloc == null){
				throw new Exception("Invalid ResponseReasonCode source file");
			}
			in = FileHandler.getFileAsInputStream(this, fileloc);			
			BufferedReader	br	= null;
			if(in != null) {
				InputStreamReader instm = new InputStreamReader(in);
				br = new BufferedReader(instm);
			}
			else {
				// When no stream is obtained, the located path is read directly from the file
				// system.
				br = new BufferedReader(new FileReader(fileloc));
			}
			String	line	= null;
			while ((line = br.readLine()) != null){
				// split drops trailing empty strings, so "A:" yields one part and is skipped,
				// while "A:b:c" stores "bc" under "A".
				String data[] = line.split(":");
				if(data.length < 2) continue; //ignore invalid lines
				String val = "";
				for(int ctr = 1; ctr < data.length;ctr ++) val += data[ctr];
				// A later line with the same key replaces the earlier value.
				put(data[0], val);
			}
			br.close();
		if (this.size() <= 0)
				throw new Exception("ResponseReasonCode table is empty");
		}
		catch (Exception e)
		{
			// Closes the stream on any failure, including the empty-table check, then rethrows the
			// original exception.
			if(in != null) in.close();
			throw e;
		}
	}	
}
