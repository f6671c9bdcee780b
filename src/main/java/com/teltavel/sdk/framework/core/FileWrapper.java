/*
 * Wraps one java.io.File for existence, rename, delete and length checks, and resolves or builds
 * file paths from the batch incoming and outgoing directories in a ConfiguratorIF. The instance
 * methods on the wrapped file need the String or File constructor, while the directory-based
 * methods need the ConfiguratorIF constructor. Path building goes through getPathFromDirProperty
 * into getPathFromProperty, which falls back to FileHandler lookups for absolute names or missing
 * directories. getPathFromInputStream turns a config resource into a usable file path, copying it
 * to a temp file when it is only available as a stream.
 */
package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the methods of interface FileWrapperIF. This class acts
 * as a wrapper for java.io.File.
 * 
 */
public class FileWrapper implements FileWrapperIF {

	private File file = null;
	private ConfiguratorIF config = null;

	public FileWrapper() {

	}

	public FileWrapper(ConfiguratorIF config) {
		this.config = config;
	}

	public FileWrapper(String filename) {
		file = new File(filename);
	}

	public FileWrapper(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public boolean exists() {
		return file.exists();
	}

	public String getName() {
		return file.getName();
	}

	/**
	 * Refuses to overwrite: returns false without renaming when the destination already exists.
	 */
	public boolean renameTo(String destinationFilename) {

		File destination = new File(destinationFilename);

		if (destination.exists()) {
			return false;
		}

		return file.renameTo(new File(destinationFilename));
	}

	public boolean renameFile(String source, String destination) {

		File dest = new File(destination);

		if (dest.exists()) {
			return false;
		}

		File src = new File(source);

		return src.renameTo(dest);
	}

	public boolean delete() {
		return file.delete();
	}

	public File createTempFile(String prefix, String suffix)
			throws DispatcherException {
		try {
			return File.createTempFile(prefix, suffix);
		} catch (IOException ex) {
			String msg = "Failed to create temp file.";
			throw new DispatcherException(
					DispatcherIF.Error.FILE_CREATION_FAILURE, msg, ex);
		}
	}

	/**
	 * Picks the first free numbered name, e.g. prefix "out", extension "csv" and outgoing dir
	 * "/data" give "/data/out1.csv", then "/data/out2.csv" if that exists. Only the File object is
	 * returned; nothing is created on disk, and a missing leading dot is added to the extension.
	 */
	public File createTempFile(String prefix, String extension, int dir) {

		String path = getPathFromDirProperty(prefix, dir);

		int fileCount = 1;
		String fileName = null;
		File file = null;
		boolean exists = false;
		do {
			StringBuffer buff = new StringBuffer(path);
			buff.append(fileCount);
			if (extension != null) {
				if (!extension.startsWith(".")) {
					buff.append(".");
				}
				buff.append(extension);
			}
			fileName = buff.toString();
			fileCount++;
			file = new File(fileName);
			exists = file.exists();
		} while (exists);

		return file;
	}

	public String createTempFileName(String prefix, String extension, int dir) {
		File file = createTempFile(prefix, extension, dir);
		return file.getAbsolutePath();
	}

	/**
	 * Locations other than 1 or 2 leave dirPath null, so the FileHandler lookup with no directory
	 * is used instead.
	 */
	public String getPathFromDirProperty(String filename, int dir) {

		String dirPath = null;

		// 1 = incoming directory, 2 = outgoing directory
		switch (dir) {
		case 1:
			dirPath = config.getBatchDirectories().getIncoming();
			break;

		case 2:
			dirPath = config.getBatchDirectories().getOutgoing();
			break;
		}

		return getPathFromProperty(filename, dirPath);
	}

	/**
	 * An absolute property gives "property/filename", e.g. "/data" and "a.txt" give "/data/a.txt".
	 */
	public String getPathFromProperty(String filename, String property) {

		if (Utils.isAbsolutePath(filename) || property == null) {
			return FileHandler.getFilePath(this, filename, null);
		}

		StringBuffer path = new StringBuffer();

		// A relative property is resolved against the absolute SDK home, e.g. "out" and "a.txt"
		// give "<home>/out/a.txt", so openDescriptor does not put a relative home in front again.
		if (Utils.isAbsolutePath(property)) {
			path.append(property);
			path.append("/");
		} else {
			path.append(new File(FileHandler.getSDKHomePath()).getAbsolutePath());
			path.append("/");
			path.append(property);
			path.append("/");
		}

		path.append(filename);

		return path.toString();
	}
	
	/**
	 * Returns {path, flag}: the flag is "true" only when the content was copied into a new temp
	 * file, which the caller then owns. Null or absolute names come back unchanged with "false".
	 */
	public String [] getPathFromInputStream(String filename, Object obj) throws DispatcherException {
		String[] result = {null,"false"};
		if ((filename != null) && !Utils.isAbsolutePath(filename)) {
			String path = filename;
			
			InputStream in = null;
			File file = null;
			
			try {
				String configPath = FileHandler.getFilePath(obj, path, "config");
				if (configPath == null) {
					throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, "The private key could not be found. File=" + path);
				}
				
				in = FileHandler.getFileAsInputStream(obj, configPath);
				
				// Without a stream, the located config path is returned as an absolute path, flagged
				// "false", so a later lookup of it under config/ (SFTPBatch) still finds the file.
				if (in == null) {
					if (configPath != null) {
						result[0] = new File(configPath).getAbsolutePath();
						return result;
					}
					throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, "The private key could not be found. File=" + path);
				}
				// copy the stream into a temp file so a file path can be returned
				file = createTempFile("teltavel",  "stream");
				OutputStream out  = new FileOutputStream(file);
				try {
					byte[] bytes = new byte[8192];
					int n;
					while((n = in.read(bytes)) != -1) {
						out.write(bytes, 0, n);
					}
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.flush();
						out.close();
					}
				}
				result[0] = file.getAbsolutePath();
				result[1] = "true";
				return result;
			} catch (FileNotFoundException ex) {
				throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, ex.getMessage(), ex);
			} catch (IOException ex) {
				throw new DispatcherException(DispatcherIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
			}  finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {

						}
					}
			}
		}

		result[0] = filename;
		return result;
	}

	/**
	 * Resolves the name with FileHandler under the named directory; the file itself is not
	 * created.
	 */
	public File createFile(String filename, String dir)
			throws DispatcherException {
		String path = FileHandler.getFilePath(this, filename, dir);
		File file = new File(path);
		return file;
	}

	public File createFile(String filename, int location)
			throws DispatcherException {

		String baseFilename = filename;
		String dirPath = null;

		// 1 = incoming directory, 2 = outgoing directory
		switch (location) {
		case 1:
			dirPath = config.getBatchDirectories().getIncoming();
			break;

		case 2:
			dirPath = config.getBatchDirectories().getOutgoing();
			break;
		}

		String path = getPathFromProperty(baseFilename, dirPath);

		// A null path can only come from the FileHandler lookup used for absolute names or a
		// location without a configured directory.
		if (path == null) {
			String msg = "The directory property could not be found.";
			throw new DispatcherException(
					DispatcherIF.Error.PROPERTY_NOT_FOUND, msg);
		}
		return new File(path);
	}

	public long length() {
		return file.length();
	}

	/**
	 * Returns false when the file already exists; I/O failures become FILE_CREATION_FAILURE.
	 */
	public boolean createNewFile() throws DispatcherException {
		try {
			return file.createNewFile();
		} catch (IOException ex) {
			throw new DispatcherException(
					DispatcherIF.Error.FILE_CREATION_FAILURE, ex.getMessage(),
					ex);
		}
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

}
