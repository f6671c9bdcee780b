/*
 * Declares the file operations and path resolution that FileWrapper provides, covering work on one
 * wrapped file and building paths in the configured incoming (1) and outgoing (2) batch
 * directories.
 */
package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

/**
 * This interface defines method definitions which perform operations on a java
 * file and/or return information about a java file.
 * 
 */
public interface FileWrapperIF {

	public boolean exists();

	public boolean renameTo(String destinationFilename);

	public boolean renameFile(String source, String destination);

	public boolean delete();

	public File createTempFile(String prefix, String suffix)
			throws DispatcherException;

	public File createFile(String filename, String dir)
			throws DispatcherException;

	public File createFile(String filename, int location)
			throws DispatcherException;

	/**
	 * Numbers names in the chosen directory until one does not exist, without creating the file.
	 */
	public File createTempFile(String prefix, String extension, int dir);

	public boolean createNewFile() throws DispatcherException;

	public String createTempFileName(String prefix, String extension, int dir);

	public String getPathFromProperty(String filename, String property);

	public String getPathFromDirProperty(String filename, int dir);
	
	/**
	 * Returns the resolved path and a "true" or "false" flag telling whether a temp copy was made.
	 */
	public String [] getPathFromInputStream(String filename, Object obj) throws DispatcherException;
	
	public File getFile();

	public long length();

	public String getAbsolutePath();
	
	public String getName();
}
