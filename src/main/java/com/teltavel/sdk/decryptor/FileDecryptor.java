package com.teltavel.sdk.decryptor;

import com.teltavel.sdk.common.TextFile;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.FileReaderIF;

public class FileDecryptor {

	// args[0], args[1]: passed to FileReader for the encrypted input; args[2]: path of the plain-text output file
	public static void main(String[] args) throws Exception 
	{
		FileReaderIF decryptor = new FileReader(args[0],
												args[1],
												null);
	
		TextFile TF = new TextFile();
	   
	 	TF.open(args[2], "w");
	  
		try 
		{
			while (decryptor.hasNextRecord()) 
			{
		      byte [] record = decryptor.getNextRecord();
		      // Each record's bytes are decoded with the platform default charset.
		      TF.write(new String (record));
			}
		} 
		finally 
		{
			decryptor.close();
			TF.close();
		}
	   
	    // Printed only after every record is written and both files close without an exception.
	    System.out.println("Done.");
	}
}
