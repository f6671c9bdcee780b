package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.ProtocolManager;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Contract for readers that walk a record file forward and backward, treat "Order" lines as order
 * separators rather than data, and return decrypted records.
 */
public interface FileReaderIF
{

	/**
	 * gets the file terminator for non-linked files
	 *
	 * @return the file terminator
	 */
	public byte[] getFileTerminator();

	/**
	 * sets the file terminator for non-linked files
	 *
	 * @param term
	 */
	public void setFileTerminator(byte[] term);

	/**
	 * returns if the remotefile name has been set if this is an sftp retrieval
	 *
	 * @return boolean if the sftp filename has been set
	 * @uml.property  name="isSFTPFileNameSet"
	 */
	public boolean isSFTPFileNameSet();

	/**
	 * sets if the remotefile name has been set if this is an sftp retrieval
	 *
	 * @param sftpFileNameSet
	 */
	public void isSFTPFileNameSet(boolean sftpFileNameSet);

	/**
	 * gets the inner java.io.File object
	 *
	 * @return the file path
	 */
	public File getFile();

	/**
	 * Descriptor of the underlying file, as supplied by the filer.
	 */
	public FileDescriptor getFD() throws FilerException;

	/**
	 * gets the file header
	 *
	 * @return the file header for this file
	 */
	public FileHeader getFileHeader();

	/**
	 * gets the filer
	 *
	 * @return the filer for this reader
	 */
	public FilerIF getFiler();

	/**
	 * is there another record in the file
	 *
	 * @return boolean if there are more records
	 */
	public boolean hasNextRecord();

	/**
	 * jumps to the beginning of the file
	 * will jump past the header to the first data record
	 *
	 * @throws FilerException if the reader is closed
	 */
	public void resetReader() throws FilerException;

	/**
	 * jumps to the position provided in the file
	 *
	 * @param position
	 * @throws FilerException
	 */
	public void skipTo(long position) throws FilerException;

	/**
	 * skips nOfRecords
	 * non-buffered function
	 * does not parse OrderSeparators
	 *
	 * @param nOfRecords to skip
	 * @return the previousPositon
	 * @throws FilerException
	 */
	public long skipRecords(int nOfRecords) throws FilerException;

	/**
	 * moves pointer to the last record
	 * non-buffered function
	 *
	 * @return
	 * @throws FilerException
	 */
	public long skipToLastRecord() throws FilerException;

	/**
	 * skips backward nOfRecords
	 * non-buffered function
	 * does not parse OrderSeparators
	 *
	 * @param nOfRecords to go back
	 * @return
	 * @throws FilerException
	 */
	public long skipRecordsBackward(int nOfRecords) throws FilerException;

	/**
	 * gets the OrderSeparator from the current section
	 *
	 * @return the OrderSeparator object
	 */
	public OrderSeparator getOrderSeparator();

	/**
	 * Order count as reported by the underlying filer, separate from the record count.
	 */
	public long getOrderCount();
	/**
	 * gets the password for this file
	 *
	 * @return the password
	 */
	public String getPassword();

	/**
	 * gets the current position in the underlying RandomAccessFile object
	 *
	 * @return the curent positin
	 * @throws FilerException if the readers is closed
	 */
	public long getPosition() throws FilerException;

	/**
	 * Moves to numRecords records before the end of file and returns that record, so 1 gives the
	 * last record. Order lines are skipped without changing the current separator.
	 */
	public byte[] getRecordFromEnd(int numRecords) throws FilerException;

	/**
	 * has the previous nextRecord() or getNextRecord() encountered the end of the last order
	 *
	 * @return true if the end of the class was encountered at the last next()
	 */
	public boolean isOrderComplete();

	/**
	 * is the underlying java.io.File open
	 *
	 * @return the open status
	 */
	public boolean isOpen();

	/**
	 * has the underlying RandomAccessFile reached end of file
	 *
	 * @return the EOF status
	 */
	public boolean isEOF();

	/**
	 * gets the next record by advancing the pointer
	 * and skips Order lines
	 * if an Order line is encountered, the getOrderSeparator will contain that OrderSeparator's data
	 * if the isOrderComplete returns true, a order line was last encountered
	 * throws an exception if the file is closed
	 *
	 * @return next record as a decrypted byte array
	 * @throws FilerException if the reader's underlying java.io.File is closed
	 */
	public byte[] getNextRecord() throws FilerException;

	/**
	 * gets the next record by advancing the pointer
	 * if skipOrderSeparators = false then parses the order separators from the file
	 * if an Order line is encountered, the getOrderSeparator will contain that OrderSeparator's data
	 * if the isOrderComplete returns true, a order line was last encountered
	 * if skipOrderSeparators = true then skips the OrderSeparators in the file
	 * throws an exception if the file is closed
	 *
	 * @param skipOrderSeparators
	 * @return
	 */
	public byte[] getNextRecord(boolean skipOrderSeparators) throws FilerException;

	/**
	 * gets the previous record by moving the pointer back
	 * and skips Order lines
	 * if an Order line is encountered, the getOrderSeparator will contain that OrderSeparator's data
	 * if the isOrderComplete returns true, a order line was last encountered
	 * throws an exception if the file is closed
	 *
	 * @return previous record as a decrypted byte array
	 * @throws FilerException if the reader's underlying java.io.File is closed
	 */
	public byte[] getPreviousRecord() throws FilerException;

	/**
	 * closes the reader and its underlying java.io.RandomAccessFile object
	 */
	public void close();

	/**
	 * Manager stored by the setter. Readers do not create or close it.
	 */
	public ProtocolManager getProtocolManager();

	public void setProtocolManager(ProtocolManager filer);

	/**
	 * Name only, without directory. getFilePath gives the absolute path.
	 */
	public String getFileName();

	public String getFilePath();

	/**
	 * A counter kept through setTotalRecords and never computed from the file. Compare
	 * getRecordCount, which asks the filer.
	 */
	public long getTotalRecords();

	public void setTotalRecords(long totalRecords);

	/**
	 * Length of the underlying file in bytes, header included.
	 */
	public long size();

	/**
	 * deletes the file
	 * throws FilerException if the reader is open
	 *
	 * @throws FilerException if the reader is open
	 */
	public void deleteFile() throws FilerException;

	/**
	 * Name used in transaction logs to identify this file's data. It is set at construction and
	 * can be replaced.
	 */
	public String getSubmissionName();

	public void setSubmissionName(String submissionName);

	/**
	 * Remote file name for SFTP transfers. isSFTPFileNameSet is tracked separately and is not
	 * updated by this setter.
	 */
	public String getSFTPFilename();

	public void setSFTPFilename(String sftpFileName);
	
	/**
	 * Record count as reported by the underlying filer.
	 */
	public long getRecordCount();

}
