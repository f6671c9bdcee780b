package com.teltavel.sdk.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 
 * <p>
 * Methods that implement this interface should be able to read a file
 * of ANY type line by line.
 * </p>
 *
 *
 */
public interface TextFileIF 
{
	/**
	 * <p>
	 * Opens the file.<br><br>
	 * Calling this method with mode = "r" will open the file for reading and it
	 * can only be read.<br/>
	 * Calling this method with mode = "w" will open the file in write mode, and
	 * it can only be written to.<br/><br/>
	 * The capability to simultaneously write to/read from a file is not
	 * currently supported.
	 * </p>
	 * @param fileName
	 * A string representing the path to the file on the filesystem
	 * @param mode
	 * "r" = open for reading<br>"w" = open for writing
	 * @throws FileNotFoundException
	 * Thrown when the file indicated by fileName cannot be found.
	 * @throws UnsupportedEncodingException
	 */
	public void open(String fileName, 
					 String mode) 
	throws FileNotFoundException, UnsupportedEncodingException;

	/**
	 * <p>opens the input stream provided.</p>
	 */
	public void open(InputStream is);

	/**
	 * <p>
	 * Reads the next line of text from the stream and returns it.
	 * </p>
	 * @return
	 * The next line of text if any, otherwise null.
	 * @throws IOException
	 * Thrown if problems are encountered reading from file.
	 */
	public String readLine() throws IOException;

	/**
	 *<p>
	 * Reads all the text remaining in the stream and returns it
	 * </p>
	 * 
	 * @return
	 * A String with all remaining text in the file
	 * @throws IOException
	 *  Thrown if problems are encountered reading from file.
	 */
	public String readAll() throws IOException;
	
	/**
	 * <p>
	 * Reads a 'numBytes' number of characters from current offset in 
	 * file.
	 * </p>
	 * @param numBytes
	 * The number of characters to read
	 * @return
	 * A String representing 'numBytes' length of text from 
	 * current offset in file.
	 * @throws IOException
	 * Thrown if problems are encountered reading from file.
	 */
	public String read(int numBytes) throws IOException;

	/**
	 * <p>
	 * Gets the name of the file that was opened.
	 * </p>
	 * @return
	 * The name of the file that this TextFile interface
	 * represents.
	 */
	public String getFileName();
	
	/**
	 * <p>
	 * Close this file stream.  No further reading will
	 * be allowed after execution of this method.
	 * </p>
	 * @throws IOException
	 * Thrown if problems are encountered closing the file.
	 */
	public void close() throws IOException;

	/**
	 * <p>
	 * Write a line of text to the file.
	 * </p>
	 * @param data
	 * @throws IOException
	 */
	public void writeLine(String data) throws IOException;
	
	/**
	 * <p>
	 * Writes the data to the file, without a trailing newline character
	 * </p>
	 * @param data
	 * @throws IOException
	 */
	public void write(String data) throws IOException;

}
