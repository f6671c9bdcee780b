package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Reads records through a FilerIF. Lines beginning with "Order" are never returned as data; they
 * are parsed into currentSeparator instead. Every data record is decrypted with the stored
 * password before it is returned.
 */
public class FileReader implements FileReaderIF
{
	private 		FilerIF 				filer;						//our filer object
	private 		String 					password;					//encryption password
	private 		String 					submissionName;				//submission name used by transaction logs
	private 		String 					sftpFileName;				//name of remote file if sftp transfered
	private			ProtocolManager			manager;					//manager if we generated this file
	private 		long 					totalRecords;				//number of records read thru reader. not jsut orders
	private 		boolean 				isSFTPFileNameSet;			//true if the sftp filename was set
	private 		byte[] 					fileTerminator;				//file terminator
	private 		OrderSeparator 			currentSeparator;			//current decrypted order separator
	private 		boolean 				orderComplete; 				//true if previous record was separator
	private 		boolean 				open; 						//is filer open

	/**
	 * creates a new file reader
	 * this class is used to call next() in its standard implementation to get records
	 * automatically decrypts if the file is encrypted
	 * automatically skips order separators
	 *
	 * @param filePath the complete file path and name
	 * @param encryptionSalt the encryption salt to use in decrypting files
	 * @param currentSubmissionName the name used in logging methods to uniquely identify file data
	 * @throws FilerException if a file error occurs
	 */
	public FileReader(String filePath, String encryptionSalt, String currentSubmissionName) throws FilerException, DispatcherException
	{
		this(new File(filePath), encryptionSalt, currentSubmissionName, new DispatcherFactory());
	}

	/**
	 * creates a new file reader
	 * this class is used to call next() in its standard implementation to get records
	 * automatically decrypts if the file is encrypted
	 * automatically skips order separators
	 *
	 * @param filePath the complete file path and name
	 * @param encryptionSalt the encryption salt to use in decrypting files
	 * @param currentSubmissionName the name used in logging methods to uniquely identify file data
	 * @param factory which dispatcher to use to make a filer from
	 * @throws FilerException if a file error occurs
	 */
	public FileReader(String filePath, String encryptionSalt, String currentSubmissionName, DispatcherFactoryIF factory) throws FilerException, DispatcherException
	{
		this(new File(filePath), encryptionSalt, currentSubmissionName, factory);
	}

	/**
	 * creates a new file reader
	 * this class is used to call next() in its standard implementation to get records
	 * automatically decrypts if the file is encrypted
	 * automatically skips order separators
	 *
	 * @param filePath the java.io.File object to the file we want to read in
	 * @param encryptionSalt the encryption salt to use in decrypting files
	 * @param currentSubmissionName the name used in logging methods to uniquely identify file data
	 * @param factory which dispatcher to use to make a filer from
	 * @throws FilerException if a file error occurs
	 */
	public FileReader(File filePath, String encryptionSalt, String currentSubmissionName, DispatcherFactoryIF factory) throws FilerException, DispatcherException
	{
		// The encryptionSalt argument is what decrypt later receives as the password.
		this.password = encryptionSalt;
		this.submissionName = currentSubmissionName;
		this.filer = factory.makeFiler(filePath.getAbsolutePath());
		// The file is opened during construction, so a reader that constructs successfully starts
		// out open.
		filer.openFile(filePath);
		this.open = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getFileTerminator()
	{
		return fileTerminator;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFileTerminator(byte[] term)
	{
		this.fileTerminator = new byte[term.length];
		System.arraycopy(term, 0, this.fileTerminator, 0, term.length);

	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSFTPFileNameSet()
	{
		return isSFTPFileNameSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public void isSFTPFileNameSet(boolean sFTPFileNameSet)
	{
		isSFTPFileNameSet = sFTPFileNameSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public File getFile()
	{
		return filer.getFile();
	}

	/**
	 * {@inheritDoc}
	 */
	public FileDescriptor getFD() throws FilerException
	{
		return filer.getFD();
	}

	/**
	 * {@inheritDoc}
	 */
	public OrderSeparator getOrderSeparator()
	{
		if(currentSeparator == null)
		{
			// Created lazily so this getter never returns null.
			currentSeparator = new OrderSeparator();

		}
		return currentSeparator;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOrderComplete()
	{
		return orderComplete;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOpen()
	{
		return open;
	}

	/**
	 * {@inheritDoc}
	 */
	public long size()
	{
		return filer.length();
	}

	/**
	 * {@inheritDoc}
	 */
	public FilerIF getFiler()
	{
		return filer;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEOF()
	{
		try
		{
			return filer.isEOF();
		}
		catch(FilerException e)
		{
			// A read error is reported as end of file rather than thrown.
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public FileHeader getFileHeader()
	{
		return filer.getFileHeader();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasNextRecord()
	{
		try
		{
			int lineLength = filer.getFileHeader().getLineLength();
			if(lineLength > 0)
			{
				// With fixed-length lines, this needs at least two line lengths left. For example,
				// length 1000, position 850 and lineLength 100 leave 150, which is less than 200,
				// so the result is false.
				return (filer.length()-filer.getPosition()) >= lineLength*2;
			}
			else
			{
				return !filer.isEOF();
			}
		}
		catch(FilerException e)
		{
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetReader()  throws FilerException
	{
		if(filer.isOpen())
		{
			// Skips the 165-byte header to the first data record and drops the old separator.
			filer.seek(FileHeader.LENGTH);
			currentSeparator = new OrderSeparator();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getNextRecord() throws FilerException
	{
		return getNextRecord(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getNextRecord(boolean noOrderSeparatorObject) throws FilerException
	{
		byte[] encryptedRecord = null;

		// Each pass reads one record and then looks at the next one. A following "Order" line is
		// consumed and sets orderComplete. Otherwise the position is restored so the look-ahead is
		// not lost. The loop repeats while the record read is itself an Order line. Reaching EOF
		// or an empty record returns null.
		do
		{
			if(filer.isEOF())
			{
				return null;
			}
			encryptedRecord = filer.readRecord();
			if(encryptedRecord.length==0)
			{
				return null;
			}

			try
			{
				if(!filer.isEOF())
				{
					long orig=filer.getPosition();
					byte[] temp=filer.readRecord();
					String tempString=new String(temp);
					if(tempString.startsWith("Order"))
					{
						// With true, the Order line is still consumed and orderComplete set, but
						// the current separator is kept.
						if(!noOrderSeparatorObject)
						{
							currentSeparator=new OrderSeparator(tempString);
						}
						orderComplete = true;
					}
					else
					{
						orderComplete = false;
						filer.seek(orig);
					}
				}
			}
			catch(FilerException e)
			{
				//end of file
				orderComplete = true;
				return null;
			}
		}
		while(new String(encryptedRecord).startsWith("Order"));

		String decryptedString=filer.decrypt(encryptedRecord, password);
		return decryptedString.getBytes();
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getPreviousRecord()  throws FilerException
	{
		long pos;
		byte[] encryptedRecord = null;
		int recordSize = filer.getRecordSize(filer.getFileHeader().getLineLength());
		do
		{
			// The reader steps back one record, reads it, then seeks back again, so the position
			// stays at the start of the returned record. Repeated calls walk toward the start of
			// the file and return null once before getStartPosition.
			pos=filer.getPosition()-recordSize;
			filer.seek(pos);

			if(filer.getPosition() < filer.getStartPosition())
			{
				return null;
			}
			encryptedRecord = filer.readRecord();
			filer.seek(pos);

			String tempString=new String(encryptedRecord);
			if(tempString.startsWith("Order"))
			{
				currentSeparator=new OrderSeparator(tempString);
				orderComplete = true;
			}
			else
			{
				orderComplete=false;
			}
		}
		while(new String(encryptedRecord).startsWith("Order"));

		String decryptedString=filer.decrypt(encryptedRecord, password);
		return decryptedString.getBytes();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		try
		{
			filer.closeFile();
			// If closeFile fails, the error is swallowed and isOpen stays true.
			this.open = false;
		}
		catch(FilerException e)
		{
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ProtocolManager getProtocolManager()
	{
		return manager;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProtocolManager(ProtocolManager filer)
	{
		this.manager = filer;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getFileName()
	{
		return filer.getFile().getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getFilePath()
	{
		return filer.getFile().getAbsolutePath();
	}

	/**
	 * {@inheritDoc}
	 */
	public long getTotalRecords()
	{
		return totalRecords;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTotalRecords(long totalRecords)
	{
		this.totalRecords = totalRecords;
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteFile() throws FilerException
	{
		filer.deleteFile();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSubmissionName()
	{
		return submissionName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSubmissionName(String submissionName)
	{
		this.submissionName = submissionName;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSFTPFilename()
	{
		return sftpFileName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSFTPFilename(String sftpFileName)
	{
		this.sftpFileName = sftpFileName;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getRecordCount()
	{
		return filer.getRecordCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public long getOrderCount()
	{
		return filer.getOrderCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getPosition() throws FilerException
	{
		return filer.getPosition();
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getRecordFromEnd(int numRecords) throws FilerException
	{
		int recordSize = filer.getRecordSize(filer.getFileHeader().getLineLength());
		// numRecords 1 selects the last record. For example, end 1185, record size 102 and
		// numRecords 2 give position 981. getNextRecord(true) skips Order lines without replacing
		// the current separator.
		long pos = filer.getEndOfFilePosition() - (recordSize*numRecords);

		filer.seek(pos);
		return getNextRecord(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void skipTo(long position) throws FilerException
	{
		filer.seek(position);
	}

	/**
	 * {@inheritDoc}
	 */
	public long skipRecords(int nOfRecords) throws FilerException
	{
		long position = filer.getPosition(); //this will be returned
		int recordLength = filer.getRecordSize(filer.getFileHeader().getLineLength());
		// The move is in record-size units, and the product is computed in int before being added.
		// For example, position 165, record size 102 and 3 records seek to 471. The position before
		// the move is returned.
		filer.seek(position + (recordLength*nOfRecords));
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	public long skipToLastRecord() throws FilerException
	{
		long position = filer.getPosition(); //this will be returned
		int recordLength = filer.getRecordSize(filer.getFileHeader().getLineLength());
		// The last record is taken to start one record size before the end-of-file position.
		long positionOfLast = (filer.getEndOfFilePosition() - recordLength);
		filer.seek(positionOfLast);
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	public long skipRecordsBackward(int nOfRecords) throws FilerException
	{
		long position = filer.getPosition(); //this will be returned
		int recordLength = filer.getRecordSize(filer.getFileHeader().getLineLength());
		// Moves back record size × nOfRecords with no check against the header. The position before
		// the move is returned.
		filer.seek(position - (recordLength*nOfRecords));
		return position;
	}

}
