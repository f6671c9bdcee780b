/*
 * Defines a batch reader that yields decrypted records one by one, rewinds, exposes its security
 * manager and file name, writes a plain copy and deletes its source; OutgoingFile implements it.
 */
package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.io.File;

public interface OutgoingFileIF
{

	public abstract boolean hasNextRecord();

	public abstract void resetReader()
		throws SubmissionException;

	/**
	 * OutgoingFile returns null here at an end marker.
	 */
	public abstract byte[] getNextRecord()
		throws SubmissionException;

	public abstract void close();

	public abstract void setSecurityManager(SecurityManagerIF security);

	public abstract SecurityManagerIF getSecurityManager();

	public abstract void decryptFile(String filename)
		throws SubmissionException;

	public abstract void decryptFile(File outputFile)
		throws SubmissionException;

	public abstract String getFileName();

	public abstract String getFilePath();

	public abstract void deleteFile();
}
