/*
 * Collects written records in memory rather than in a file: each writeRecord call decodes the
 * bytes and appends them to the shared builder, and toString and size read that text back. The
 * other FileWriterIF methods do nothing or return fixed values (null, zero, false, or true for
 * isOpen), so no create or open call is needed before writing.
 */
package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.ProtocolManager;

import java.io.File;
import java.io.FileDescriptor;

public class BufferFileWriter implements FileWriterIF
{
	/**
	 * Public, so callers can read or reset the collected text directly; it is the only state this
	 * writer keeps.
	 */
	public StringBuffer 		builder;
	
	public BufferFileWriter()
	{
		this.builder = new StringBuffer();
	}
	
	public boolean isEOF()
	{
		return false;
	}

	public int getRecordSize()
	{
		return 0;
	}

	public void seekToEnd()
	{
	}

	public OrderSeparator getOrderSeparator()
	{
		return null;
	}

	public String getFileName()
	{
		return null;
	}

	public String getFormatName()
	{
		return null;
	}

	public FileHeader getFileHeader()
	{
		return null;
	}

	public long getStartPosition()
	{
		return 0;
	}

	public long getPosition()
	{
		return 0;
	}

	public void seek(long file_pos)
	{
	}
	
	public void write(int b)
	{
	}

	public boolean isOpen()
	{
		return true;
	}

	public boolean hasNoData()
	{
		return false;
	}

	public int getOrderCount()
	{
		return 0;
	}

	public void createFile(String filePath, String format, FileHeader header)
	{
	}

	public void createFile(File file, String format, FileHeader header)
	{
	}

	public void openFile(String filePath, String propertiesFormatType)
	{
		openFile(filePath, propertiesFormatType, false);
	}

	public void openFile(String filePath, String propertiesFormatType, boolean isEncrypted)
	{
	}

	public void openFile(FilerIF outputFiler, String encryptionSalt) throws FilerException
	{
	}

	public void openFile(File inFile, String propertiesFormatType, boolean isEncrypted)
	{
	}
	
	public boolean writeRecord(byte[] record)
	{
		// Decodes with the platform default charset and appends with no record terminator, so
		// consecutive records run together; the result is always true.
		String s = new String(record);
		builder.append(s);
		return true;
	}

	public boolean writeRecord(byte[] record, boolean flush)
	{
		// The flush flag is ignored because there is nothing to flush.
		return this.writeRecord(record);
	}
	
	public String toString()
	{
		return builder.toString();
	}
	
	public void close()
	{
	}

	public void close(boolean skipBatchUpdate)
	{
	}

	public boolean exists()
	{
		return false;
	}

	public File getFile()
	{
		return null;
	}

	public ProtocolManager getProtocolManager()
	{
		return null;
	}

	public void setProtocolManager(ProtocolManager manager)
	{
	}

	public byte[] getFileTerminator()
	{
		return null;
	}

	public byte[] getRecordTerminator()
	{
		return null;
	}

	public int getMinBytesToRead()
	{
		return 0;
	}

	public String getResponseType()
	{
		return null;
	}

	public long size()
	{
		// Counts chars of the decoded text, not bytes, so a record of multi-byte characters adds
		// less than its byte length.
		return builder.length();
	}

	public FileDescriptor getFD() throws FilerException
	{
		return null;
	}

	public String getSFTPFilename()
	{
		return null;
	}

	public void setSFTPFilename(String sftpFileName)
	{
	}

}
