package com.teltavel.sdk.filer;

import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a plain file as fixed 121-byte records through a read-only RandomAccessFile. Order, header
 * and backward-navigation features return fixed defaults.
 */
@SuppressWarnings("unused")
public class TextFileReader implements FileReaderIF
{
	
	private File file = null;
	private RandomAccessFile stream = null;
	private ProtocolManager manager = null;
	private String name = null;
	private long totalRecords = 0L;
	private boolean isSFTPFileNameSet = false;
	private String sftpFileName = null;
	private byte[] fileTerminator = null;

	/**
	 * Constructs a text file reader
	 * @param file path of the file to read from
	 * @throws FilerException if an I/O error occurs
	 */
	public TextFileReader(String file) throws FilerException {
		this(file, new DispatcherFactory());
	}

	public TextFileReader(String file, DispatcherFactoryIF factory) throws FilerException {
		this(new File(file), factory);
	}
	
	public TextFileReader(File file, DispatcherFactoryIF factory) throws FilerException {
		this.file = file;
		FileName fname = new FileName(file.getAbsolutePath());
		this.name = fname.getNameAndExtension();
		try {
			// The file is opened at construction, so a missing or unreadable file fails here with
			// INIT_FAILURE.
			this.stream = new RandomAccessFile(file, "r");
		}
		catch(IOException ex) {
			throw new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage(), ex);
		}
	}

	/**
	 * Return string that is suffix of file that represents EOF
	 */
	public byte[] getFileTerminator() {
		return this.fileTerminator;
	}

	/**
	 * Set the string that is suffix of file that represents EOF
	 */
	public void setFileTerminator(byte[] bytes) {
		// The bytes are copied, so later changes to the caller's array do not alter the
		// terminator. A null argument throws NullPointerException.
		this.fileTerminator = new byte[bytes.length];
		System.arraycopy(bytes, 0, fileTerminator, 0, bytes.length);
		return;
	}

	/**
	 * @return indication if SFTP filename was set
	 */
	public boolean isSFTPFileNameSet() {
		return this.isSFTPFileNameSet;
	}

	/**
	 * @param set true if the SFTP filename was set; otherwise, false
	 */
	public void isSFTPFileNameSet(boolean set) {
		this.isSFTPFileNameSet = set;
	}

	public File getFile() {
		return file;
	}

	public FileDescriptor getFD() throws FilerException {
		try {
			return stream.getFD();
		}
		catch(IOException ex) {
			throw new FilerException(FilerIF.Error.UNKNOWN_FILE_ERROR, "Failure getting the file descriptor.", ex);
		}
	}

	/**
	 * Not supported by this file type.
	 * @return header always null
	 */
	public FileHeader getFileHeader() {
		return null;
	}

	/**
	 * @return true if available; otherwise, false.
	 */
	public boolean hasNextRecord() {
		try {
			// True while the read position is before the end. An I/O failure is reported as no
			// further records.
			return (stream.getFilePointer() < stream.length());
		}
		catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Resets the reader for the next iteration on it.
	 */
	public void resetReader() throws FilerException {
		try {
			// Rewinding to 0 makes hasNextRecord true again for a non-empty file.
			stream.seek(0);
		}
		catch(IOException ex) {
			throw new FilerException(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * @return always null for this file type.
	 */
	public OrderSeparator getOrderSeparator() {
		return null;
	}

	/**
	 * Gets the next record in the file.
	 * @return the next 121 bytes of the file.
	 * @throws FilerException if unable to get the next record.
	 */
	public byte[] getNextRecord() throws FilerException {
		return getNextRecord(false);
	}

	/**
	 * Gets the next record in the file.
	 * @param readingSubmissionRecord ignored by this file type.
	 * @return the next 121 bytes of the file.
	 * @throws FilerException if unable to get the next record.
	 */
	public byte[] getNextRecord(boolean readingSubmissionRecord) throws FilerException {
		try {
			// The number of bytes read is not checked. A short final read leaves the unfilled tail
			// as zeros, and a read at end of file returns 121 zero bytes.
			byte[] buf = new byte[121];
			stream.read(buf);
			return buf;
		}
		catch(IOException ex) {
			throw new FilerException(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Not supported by this file type; therefore always returns null.
	 * @return always null for this file type.
	 */
	public byte[] getPreviousRecord() throws FilerException {
		return null;
	}

	/**
	 * Closes the file.
	 */
	public void close() {
		try {
			// Close failures are ignored.
			stream.close();
		}
		catch(IOException ex) {
			;
		}
	}

	/**
	 * @return the protocol manager associated with this file
	 */
	public ProtocolManager getProtocolManager() {
		return manager;
	}

	/**
	 * Allows the setting of a protocol manager so it can be used later,
	 * like during the close of the file.
	 * @param _manager protocol manager used by the application.
	 */
	public void setProtocolManager(ProtocolManager _manager) {
		manager = _manager;
		return;
	}

	/**
	 * Gets the name of this file not including the path. Unless an SFTP
	 * filename was set, the name is passed through FileName.getName.
	 * @return name of the file
	 */
	public String getFileName() {
		// Once an SFTP filename is flagged, the stored name is returned unchanged.
		return (isSFTPFileNameSet) ? name :  FileName.getName(name);
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}

	public FilerIF getFiler() {
		return null;
	}

	public void setFilePath(String path) {
		return;
	}

	/**
	 * @return the total number of records in this file, as set by setTotalRecords.
	 */
	public long getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(long totals) {
		totalRecords = totals;
		return;
	}

	/**
	 * Deletes the file.
	 */
	public void deleteFile() {
		try {
			// The stream is closed before deletion, because an open handle can prevent deleting
			// the file on some platforms.
			stream.close();
		}
		catch(IOException ex) {
			;
		}
		file.delete();
		return;
	}

	public long getOrderCount() {
		return 0L;
	}

	public long getRecordCount() {
		return 0L;
	}

	/**
	 * @return the position from which the next read begins.
	 */
	public long getPosition() {
		try {
		return stream.getFilePointer();
		}
		catch(IOException ex) {
			// A failure to read the position is reported as 0.
			return 0L;
		}
	}

	/**
	 * Skips forward up to and including the point specified.
	 * @param position position to skip to
	 */
	public void skipTo(long position) {
		try {
			// Seeking past the end is allowed. A failed seek, for example to a negative position,
			// is ignored and leaves the position unchanged.
			stream.seek(position);
		}
		catch(IOException ex) {
			;
		}
		return;
	}

	public String getSubmissionName() {
		return name;
	}

	public String getPassword() {
		return null;
	}

	public boolean isOpen() {
		// Reports false regardless of whether the stream is open.
		return false;
	}

	public long size() {
		try {
			return stream.length();	
		}
		catch(IOException ex) {
			return 0L;
		}
	}

	public boolean isEOF() {
		return false;
	}

	public boolean isOrderComplete() {
		return false;
	}

	public void setSubmissionName(String name) {
		this.name = name;
	}

	/**
	 * @return SFTP filename
	 */
	public String getSFTPFilename() {
		return sftpFileName;
	}

	/**
	 * @param sftpFileName SFTP filename
	 */
	public void setSFTPFilename(String sftpFileName) {
		this.sftpFileName = sftpFileName;
	}

	/**
	 * Not supported by this file type.
	 * @return always an empty array for this file type.
	 */
	@Override
	public byte[] getRecordFromEnd(int offset) {
		return new byte[0];
	}

	/**
	 * Not supported by this file type.
	 * @return always 0 for this file type.
	 */
	@Override
	public long skipRecords(int recordsToSkip) throws FilerException {
		return 0L;
	}

    /**
     * Not supported by this file type.
     * @return always 0 for this file type.
     * @throws FilerException thrown when an error occurs.
     */
    public long skipToLastRecord()throws FilerException {
    	
    	return 0L;
    }

    /**
     * Not supported by this file type.
     * @param recordsToSkip number of records to skip.
     * @return always 0 for this file type.
     * @throws FilerException thrown when an error occurs.
     */
    public long skipRecordsBackward(int recordsToSkip)throws FilerException {
    	
    	return 0L;
	}
}
