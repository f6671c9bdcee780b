/*
 * Declares file conversions: convertFrom turns an input file into an output file, one form also
 * taking an error file; convertErrorFrom returns a String from an error file; convertTo produces
 * output given a FileReaderIF.
 */
package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

public interface FileConverterIF
{
	public void convertFrom(File inputFile, File outputFile, File errorFile) throws FilerException, DispatcherException;
	
	public void convertFrom(String inputFile, String outputFile) throws FilerException, DispatcherException;

	public String convertErrorFrom(File inputErrFile, File plainFile) throws FilerException, DispatcherException;
	
	public String convertErrorFrom(String errFileName) throws FilerException, DispatcherException;

	public void convertTo(FileReaderIF outputReader, File inputFile, File outputFile) throws FilerException;
	
	public void convertTo(FileReaderIF outputReader, String outputName) throws FilerException;
}
