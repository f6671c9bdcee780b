package com.teltavel.sdk.filer;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * Writes records as raw bytes through a RandomAccessFile in "rw" mode. If no file was created or
 * opened explicitly, the stream is opened on first use by writeRecord or getFD.
 */
@SuppressWarnings("unused")
public class TextFileWriter implements FileWriterIF {
	
	private RandomAccessFile stream = null;
	private File file = null;
	private ProtocolManager manager = null;
	private String responseType = null;
	private String sftpFileName = null;
	/**
	 * Every error built by makeError is logged at error level before it is thrown.
	 */
	private Logger logger = null;
	private boolean fileWritten = false;

	/**
	 * Constructs a text file writer
	 * @param file name of the file to write to
	 * @param responseType response type of the file
	 * @param factory provides access to the dispatcher engine factory
	 * @throws DispatcherException if the engine logger cannot be obtained
	 */
	public TextFileWriter(String file, String responseType, DispatcherFactoryIF factory) throws DispatcherException {
		this(new File(file), responseType, factory);
	}

	/**
	 * Constructs a text file writer
	 * @param file file to write to
	 * @param responseType response type of the file
	 * @param factory provides access to the dispatcher engine factory
	 * @throws DispatcherException if the engine logger cannot be obtained
	 */
	public TextFileWriter(File file, String responseType, DispatcherFactoryIF factory) throws DispatcherException {
		this.responseType = responseType;
		this.file = file;
		logger = factory.getEngineLogger();
	}

	/**
	 * Not supported by this file type.
	 * @return always false for this file type.
	 */
	public boolean isEOF() {
		return false;
	}

	/**
	 * Not supported by this file type.
	 * @return always null for this file type.
	 */
	public OrderSeparator getOrderSeparator() {
		return null;
	}

	/**
	 * @return absolute path of the file being written to
	 */
	public String getFileName() {
		return file.getAbsolutePath();
	}

	/**
	 * Not supported by this file type.
	 * @return always null for this file type.
	 */
	public String getFormatName() {
		return null;
	}

	/**
	 * Not supported by this file type.
	 * @return always null for this file type.
	 */
	public FileHeader getFileHeader() {
		return null;
	}

	/**
	 * Not supported by this file type.
	 * @return always 0 for this file type.
	 */
	public long getStartPosition() {
		return 0L;
	}

	/**
	 * Not supported by this file type.
	 */
	public void seekToEnd() {
		return;
	}

	/**
	 * @return the current position in the file.
	 */
	public long getPosition() throws FilerException {
		try {
			return stream.getFilePointer();
		}
		catch(IOException ex) {
			throw makeError(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Implements a seek operation on the file.
	 * @param seekTo position to move to.
	 * @throws FilerException if the file cannot be seeked into. This situation may
	 * occur if the file is not open.
	 */
	public void seek(long seekTo) throws FilerException {
		// Seeking requires an open stream; without one this raises FILE_NOT_OPEN rather than
		// NullPointerException. Seek failures are reported as FILE_READ_ERROR.
		testForNull(stream, FilerIF.Error.FILE_NOT_OPEN, "The file is not open.", true);
		try {
			stream.seek(seekTo);
		}
		catch(IOException ex) {
			throw makeError(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Not supported by this file type.
	 */
	public void write(int num) {
		return;
	}

	/**
	 * @return true if the file has been opened; otherwise, false.
	 */
	public boolean isOpen() {
		// True once a stream has been created, including after close, because close does not clear
		// the stream.
		return (stream != null);
	}

	/**
	 * @return true if no record has been written; otherwise, false.
	 */
	public boolean hasNoData() {
		return !fileWritten;
	}

	/**
	 * Not supported by this file type.
	 * @return always 0 for this file type.
	 */
	public int getOrderCount() {
		return 0;
	}

	/**
	 * Creates a file with the specified filename. If the file does not 
	 * exist, it will be created; otherwise, the file will be opened.
	 * @param filename name of the file to be created or opened.
	 * @param password unused by this file type.
	 * @param header unused by this file type.
	 * @throws FilerException if an I/O error occurs.
	 */
	public void createFile(String filename, String password, FileHeader header) throws FilerException {
		this.createFile(new File(filename), password, header);
	}

	/**
	 * Creates the specified file. If the file does not 
	 * exist, it will be created; otherwise, the file will be opened.
	 * @param file file to be created or opened.
	 * @param password unused by this file type.
	 * @param header unused by this file type.
	 * @throws FilerException if an I/O error occurs.
	 */
	public void createFile(File file, String password, FileHeader header) throws FilerException {
		if(file != null) {
			this.file = file;
		}

		try {
			// Mode "rw" creates a missing file and opens an existing one without truncating it.
			// Writes then start at offset 0 and overwrite existing bytes instead of appending.
			this.stream = new RandomAccessFile(this.file, "rw");
		}
		catch(IOException ex) {
			throw makeError(FilerIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}

		return;
	}

	/**
	 * Opens the specified file with a password.
	 * @param filename full path to the file.
	 * @param password file's password.
	 */
	public void openFile(String filename, String password) throws FilerException {
		openFile(filename, password, false);
		return;
	}

	/**
	 * Not supported by this file type.
	 * @param filer filer to open.
	 * @param password file's password.
	 */
	public void openFile(FilerIF filer, String password) throws FilerException {
		return;
	}

	/**
	 * Opens the specified with a password, and flag indicating if additional writes will occur.
	 * @param filename full path to the file.
	 * @param password file's password or null if none.
	 * @param canWrite flag indicating if writing to the file is allowed.
	 */
	public void openFile(String filename, String password, boolean canWrite) throws FilerException {
		openFile(new File(filename), password, canWrite);
		return;
	}

	/**
	 * Opens the specified file with a password, and flag indicating if additional writes will occur.
	 * @param file the file to open.
	 * @param password file's password or null if none.
	 * @param canWrite flag indicating if writing to the file is allowed.
	 */
	public void openFile(File file, String password, boolean canWrite) throws FilerException {
		this.file = file;
		try {
			// The password and canWrite do not change the mode: the file is always opened
			// read-write, untruncated, with writes starting at offset 0.
			stream = new RandomAccessFile(file, "rw");
		}
		catch(IOException ex) {
			throw makeError(FilerIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}
		return;
	}

	/**
	 * Writes a record, creating the file first if it is not open.
	 * @param record record to add to the file.
	 * @return true if successfully written.
	 * @throws FilerException if the record cannot be written.
	 */
	public boolean writeRecord(byte[] record) throws FilerException {
		// The flag is set before the stream is opened, so hasNoData turns false even if this write
		// then fails.
		fileWritten = true;
		// Opens the stored file on first write when it was not created explicitly.
		if(stream == null) {
			createFile(file, null, null);
		}
		testForNull(stream, FilerIF.Error.FILE_NOT_OPEN, "The file is not open.", true);

		try {
			// Writes at the current position. On a reopened file this overwrites from the start
			// unless seek has moved the pointer, because seekToEnd does nothing here.
			stream.write(record);
			return true;
		}
		catch(IOException ex) {
			throw makeError(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Writes a record.
	 * @param record record to add to the file.
	 * @return true if successfully written.
	 */
	public boolean writeRecord(byte[] record, boolean responseAdded) throws FilerException {
		return writeRecord(record);
	}

	/**
	 * Closes the file.
	 */
	public void close() {
		try {
			// A writer that was never opened closes as a no-op. Close failures are logged as
			// warnings and not thrown.
			if(stream != null) {
				stream.close();
			}
		}
		catch(IOException ex) {
			logger.warn("Failed to close the file " + file.getAbsolutePath(), ex);
		}
		return;
	}

	/**
	 * Closes the file.
	 * @param removeBatch ignored by this file type.
	 */
	public void close(boolean removeBatch) {
		close();
	}

	/**
	 * @return true if the file is open.
	 * @throws FilerException if the file is not open.
	 */
	public boolean exists() throws FilerException {
		// Only checks that a stream was created, not that the file is still on disk.
		testForNull(stream, FilerIF.Error.FILE_NOT_OPEN, "The file is not open.", true);
		return true;
	}

	/**
	 * @return file
	 * @throws FilerException if the file is not open.
	 */
	public File getFile() throws FilerException {
		testForNull(stream, FilerIF.Error.FILE_NOT_OPEN, "The file is not open.", true);
		return file;
	}

	/**
	 * @return protocol manager associated with this file
	 */
	public ProtocolManager getProtocolManager() {
		return manager;
	}

	/**
	 * Sets the protocol manager associated with this file.
	 * @param manager protocol manager used during file processing
	 */
	public void setProtocolManager(ProtocolManager manager) {
		this.manager = manager;
		return;
	}

	/**
	 * Not supported by this file type.
	 * @return always null for this file type.
	 */
	public byte[] getFileTerminator() {
		return null;
	}

	/**
	 * Not supported by this file type.
	 * @return always null for this file type.
	 */
	public byte[] getRecordTerminator() {
		return null;
	}

	/**
	 * Not supported by this file type.
	 * @return always 0 for this file type.
	 */
	public int getMinBytesToRead() {
		return 0;
	}

	/**
	 * Gets the response type associated with this file.
	 * @return the response type given at construction
	 */
	public String getResponseType() {
		return responseType;
	}

	/**
	 * Gets the size of the file.
	 * @return size of the file
	 */
	public long size() {
		// Before opening, the size comes from the file on disk, which is 0 for a missing file. An
		// I/O failure while open is also reported as 0.
		if(stream == null) {
			return file.length();
		}
		try {
			return stream.length();
		}
		catch(IOException ex) {
			return 0L;
		}
	}

	/**
	 * Gets the file descriptor, creating the file first if it is not open.
	 * @return file descriptor of the file on disk.
	 */
	public FileDescriptor getFD() throws FilerException {
		try {
			// Opens the stored file first if needed, so asking for the descriptor can create the
			// file on disk.
			if(stream == null && file != null) {
				createFile(file, null, null);
			}
			return stream.getFD();
		}
		catch(IOException ex) {
			throw new FilerException(FilerIF.Error.UNKNOWN_FILE_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Gets the name of the file used on the SFTP server.
	 * @return SFTP filename
	 */
	public String getSFTPFilename() {
		return sftpFileName;
	}

	/**
	 * Sets the name of the file used on the SFTP server.
	 * @param sftpFileName SFTP filename
	 */
	public void setSFTPFilename(String sftpFileName) {
		this.sftpFileName = sftpFileName;
	}

	/**
	 * When isFullError is true, name is used as the whole message. Otherwise the message becomes
	 * "The <name> is null.". Every caller here passes true.
	 */
	private void testForNull(Object testObject, FilerIF.Error error, String name, boolean isFullError) throws FilerException {
		if(testObject == null) {
			String msg = null;
			if(isFullError) {
				msg = name;
			}
			else {
				msg = Utils.concat("The ", name, " is null.");
			}
			throw makeError(error, msg);
		}
	}

	/**
	 * Logs and returns the exception without throwing it; callers throw the result.
	 */
	private FilerException makeError(FilerIF.Error error, String message) {
		logger.error(message);
		return new FilerException(error, message);
	}

	private FilerException makeError(FilerIF.Error error, String message, Exception ex) {
		logger.error(message, ex);
		return new FilerException(error, message, ex);
	}
}
