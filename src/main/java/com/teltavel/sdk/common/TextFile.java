/*
 * Reads text from a file or an InputStream, or writes UTF-8 text to a file, tracking the mode in
 * two flags. open builds either the reader chain or the writer; the read methods check
 * openedForReading before using reader and throw IOException otherwise. close releases whatever
 * that mode created and clears the flag. Writes need a prior open with "w", because out is only
 * created there.
 */
package com.teltavel.sdk.common;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * 
 * <p>
 * A class for reading and writing text files.
 * </p>
 *
 *
 */
public class TextFile 
	implements TextFileIF
{
	private DataInputStream inputStream      = null;
	private BufferedReader  reader           = null;
	/**
	 * Stays null when reading from a caller's InputStream, which is why close checks it before
	 * closing.
	 */
	private FileInputStream fstream          = null;
	private boolean         openedForReading = false;
	private boolean         openedForWriting = false;
	private String          filename         = null;

	//-------------------------------------------------------------------
	// attributes to be used if file is writable
	//-------------------------------------------------------------------
	private FileOutputStream fos = null;
	private OutputStreamWriter out = null;

	@Override
	public void open(String       filename,
					 String       operation) 
	throws FileNotFoundException, UnsupportedEncodingException
	{
		// The file name is recorded even when the operation is neither "r" nor "w", and the
		// comparison ignores case, so "R" also opens for reading.
		this.filename = filename;
		//----------------------------------------------------------------
		// any other operation leaves the file unopened
		//----------------------------------------------------------------
		if(operation.toLowerCase().equals("r"))
		{
	        openForReading(filename);
	        this.openedForReading = true;
		}
		else if(operation.toLowerCase().equals("w"))
		{
			// FileOutputStream replaces the contents of an existing file rather than appending to
			// it.
			fos = new FileOutputStream(filename);
		    // Writes are UTF-8, and files opened for reading by name are read as UTF-8 as well.
		    out = new OutputStreamWriter(fos, "UTF-8");
		    this.openedForWriting = true;
		}
	}
	
	@Override
	public void open(InputStream is)
	{
	    inputStream = new DataInputStream(is);
		// Unlike the open by name, no charset is given here, so the stream is decoded with the
		// platform default.
		reader      = new BufferedReader(new InputStreamReader(inputStream));
		openedForReading = true;
	}
	
	@Override
	public String getFileName()
	{
		return this.filename;
	}

	@Override
	public String readLine() 
		throws IOException
	{
		if(this.openedForReading == true)
		{
			return reader.readLine();
		}
		else
		{
			throw new IOException("File not opened for reading.");
		}
	}

	@Override
	public String read(int numBytes) 
		throws IOException
	{
		//----------------------------------------------------------------
		// read 'numBytes' from the stream
		//----------------------------------------------------------------
		if(this.openedForReading == true)
		{
			char[] bytes = new char[numBytes];
			// reader.read may fill fewer than numBytes chars, so only count chars are kept; e.g.
			// numBytes 10 with 4 chars left returns a 4-character string and the next call returns
			// null. numBytes counts characters, not bytes.
			int count = reader.read(bytes);
			if(count == -1)
			{
				return null;
			}
			
			return new String(bytes, 0, count);
		}
		else
		{
			throw new IOException("File not opened for reading.");
		}
	}

	@Override
	public String readAll() 
		throws IOException
	{
		if(this.openedForReading == true)
		{
			StringBuffer text = new StringBuffer();
			char[] buffer = new char[4096];
			int count;
			// The characters are copied as they are, line terminators included.
			while((count = reader.read(buffer)) != -1)
			{
				text.append(buffer, 0, count);
			}
			
			return text.toString();
		}
		else
		{
			throw new IOException("File not opened for reading.");
		}
	}
	
	@Override
	public void close() 
		throws IOException
	{
		if(this.openedForReading)
		{
			reader.close();
			inputStream.close();
			if(fstream != null)
			{
				fstream.close();
			}
			openedForReading = false;
		}
		
		if(this.openedForWriting)
		{
			this.openedForWriting = false;
			// out is closed before fos so its buffered characters are encoded and flushed into the
			// file first.
			out.close();
			fos.close();
		}
	}
	
	/**
	 * <p>
	 * Write a line of text to the file followed by the line separator.
	 * <p/>
	 * @param data
	 * @throws IOException
	 */
	@Override
	public void writeLine(String data) throws IOException
	{
		out.write(data);
		// The separator is the platform's, for example "\n" or "\r\n".
		out.write(System.getProperty("line.separator"));
	}
	
	@Override
	public void write(String data) throws IOException
	{
		
		out.write(data);		
	}
	
	private void openForReading(String filename) 
		throws FileNotFoundException
	{
        fstream     = new FileInputStream(filename);
	    inputStream = new DataInputStream(fstream);
		reader      = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
	}
}
