package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.ProtocolManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.log4j.Logger;

/**
 * The FilerIF interface provides the abstraction for finding, opening, closing, reading from and
 * writing to files. 
 * This filer class specifically handles Advanced Encryption Standard (AES) encrypted files. 
 */
public class AESFiler implements FilerIF 
{
	/**
	 * Serves both as the width of a stored integer and as the salt length.
	 */
	private static final int INTEGER_LENGTH = 20;
  private static final int INTSIZE = 4;
  private Logger logger = null;
	private boolean open = false;
	private String filename = null;
	private static final char[] SALT_CHARS = 
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./".toCharArray();
  /**
   * The AES block size. Encrypted record lengths are multiples of it.
   */
  private static final int BLOCK_SIZE = 16;
	private RandomAccessFile fileStream  = null;
	private SecretKeyFactory keyFac      = null;
	private boolean readOnly             = false;
	private boolean doEncryption         = true;
	private boolean reopen               = false;
	private int closed                   = 0;
	private ProtocolManager protManager  = null;
	private File file                    = null;
	
	// This is the heading for the header and the content of the file.
	private FileHeader header            = null;
	
	// The end of file separator if applicable.
	private OrderSeparator currentOrderSep = null;
	private long orderCount                = 0;
	private long recordCount               = 0;
	
	public AESFiler(FileHeader header) throws FilerException
	{
		this.header = header;
		this.logger = Logger.getLogger(AESFiler.class);
    try
  	{
	    // Needs the Bouncy Castle provider registered under "BC". Otherwise construction fails
	    // with ENCRYPTION_ERROR.
	    keyFac = 
	    	SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
  	}
  	catch(Exception ex)
  	{
  		throw makeError(Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
  	}
	}

	public AESFiler(Logger logger) throws FilerException
	{
		this.logger = logger;
		try
  	{
	    keyFac = 
	    	SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
  	}
  	catch(Exception ex)
  	{
  		throw makeError(Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
  	}
	}
	
	  /**
   * Constructs a AESFiler.
   * @param  filename The name of the file
   * @param  logger The logger to use for information, warning and debug messages.
   * @throws com.teltavel.sdk.filer.FilerException when input data is invalid or during file access.
   */
	public AESFiler(String filename, Logger logger) throws FilerException
	{
		this.filename = filename;
		this.logger = logger;
		try
  	{
	    keyFac = 
	    	SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
  	}
  	catch(Exception ex)
  	{
  		throw makeError(Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
  	}
	}
	
	public AESFiler(FileHeader header, Logger logger) throws FilerException
	{
		this.header = header;
		this.logger = logger;
		try
  	{
	    keyFac = 
	    	SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
  	}
  	catch(Exception ex)
  	{
  		throw makeError(Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
  	}
	}
	
	/**
	 * Gets the header information.
	 */
	public FileHeader getFileHeader() 
	{
		return this.header;
	}
	
  /**
	 * Identifies the type of file.
	 * @return The type of file.
	 */
	public FileType getFileType()
	{
		return FileType.UNSET;
	}
	
	/**
	 * Gets the number of bytes in this filer.
   * @return The total length on the file, in bytes
   */
  public long length()
  {
  	try 
  	{
		  return fileStream.length();
		}
		catch (IOException ex)
		{
		  logger.error("Cannot get file length.");
			return 0;
		}
  }
	
  /**
   * Gets the number of bytes read since the file was loaded.
   * @return The number of bytes read from the file.
   * @throws com.teltavel.sdk.filer.FilerException if an error occurs obtaining the file position.
   */
  public long bytesRead() throws FilerException
  {
	  try
	  {
		  return fileStream.getFilePointer();
	  }
	  catch(IOException ex)
	  {
		  throw makeError(Error.INVALID_FILE_POSITION, "Could not determine file position.", ex);
	  }
  }

  /**
   * Returns the length of an encrypted record length.
   * @param recordLength The length of the record, unencrypted.
   * @return The length of the record, encrypted.
   */
  public static int getEncryptedRecordLength(int recordLength)
  {
  	// Rounds up to whole 16-byte AES blocks. For 121, that is 7 full blocks plus 9 bytes, so 8
  	// blocks = 128. 16 stays 16, and 0 stays 0.
  	int base = recordLength / BLOCK_SIZE;
		if ( (recordLength % BLOCK_SIZE) > 0 )
		{
			base++;
		}
		
		int result = base * BLOCK_SIZE;
		
		return result; 
  }
  
  /**
   * Determines the record size given the minimum size of the record.
   * @param minSize The minimum size of a record.
   * @return The size of the record in bytes.
   */
  public int getRecordSize(int minSize)
  {
  	return getEncryptedRecordLength(minSize);
  }

	/**
	 * Determines if the read pointer is at the end of the file.
	 * @return true if the reading file pointer is at the end of the file.	 
	 * @throws com.teltavel.sdk.filer.FilerException if an error occurs reading the file.
   * 
	 */
	public boolean isEOF() throws FilerException
	{
		try
		{
			return (fileStream.getFilePointer() >= fileStream.length());
		}
		catch(IOException ex)
		{
			throw makeError(Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}
	
  /**
   * Close the file.
   * @throws com.teltavel.sdk.filer.FilerException if a problem occurs closing the file.
   */
  public void closeFile() throws FilerException
  {
  	this.closeFile(false);
  }
  
	/**
	 * Closes the open file. This is required before exiting or before
	 * attempting to reopen a file that is open.
	 * @throws FilerException If an error occurs closing the file.
	 */
	public void closeFile(boolean setClosedFlag) throws FilerException
	{		
		try
		{
			// Closing a filer that is not open does nothing.
			if (!open) { return; } 
			
			if (fileStream != null) 
			{ 
				logger.debug("Doing final close on file " + this.getFilename());
			  this.fileStream.close(); 
			}
		}
		catch (IOException ex)
		{
			String msg = "Error while closing the file.";
		  logger.warn(msg, ex);
			throw new FilerException(Error.UNKNOWN_FILE_ERROR, msg, ex);
		}
		// Reached only when the close succeeded. After a close error, open stays true.
		this.open = false;
	}
	
	public void createFile() throws FilerException
	{
		createFile(true, FileType.SUBMISSION);
	}
	
	/**
	 * Creates the file as a new, previously non-existent file.
   * @throws com.teltavel.sdk.filer.FilerException on errors with the file such as it already exists or problems creating it.
   */
  public void createFile(boolean encrypt, FileType fileType) throws FilerException
  {
  	// If the file is already open then throw.
  	if (open)
  	{
  		throw makeError(Error.FILE_ALREADY_OPEN, "Create file failed. The file is already open.", false);
  	}
  	
  	// A file kept from setFile or an earlier create takes precedence. filename is used only when
  	// none is set.
  	if (file == null)
  	{
  		file = new File(filename);
  	}
  	
  	// If the file already exists, then do not create it.
 		if (!reopen && file.exists() && file.length() > 0)
  	{
  		throw makeError(Error.FILE_EXISTS, "The file exists. Please choose another file name.", false);
  	}
  		
  	// An existing file gets here only when it is empty or reopen is set.
  	createFile(encrypt, fileType, file);
	}
	
  /**
	 * Creates the file as a new, previously non-existent file
	 * @param filename The name of the file.
   * @throws com.teltavel.sdk.filer.FilerException on errors with the file such as it already exists or problems creating it.
   */
  public void createFile(String filename) throws FilerException
  {
  	this.filename = filename;
  	createFile();
  }
  
  /**
   * Decrypt the text using the key.
   * @param  ciphertext The encrypted text
   * @param  key     The plaintext that was used to encrypt the original text.
   * @return The unencrypted (cleartext) text.
   */
  public String decrypt(byte[] ciphertext, String key) throws FilerException
  {
    try
    {
      // Salt and iteration count come from the header. This works only after openFile has read the
      // header of the file being decrypted.
      PBEParameterSpec pbeParamSpec = 
      	new PBEParameterSpec(header.getSalt(), header.getIterationCount());

     	PBEKeySpec pbeKeySpec = new PBEKeySpec(key.toCharArray());
				
			keyFac = SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
      
      SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			        
	    Cipher pbeCipher = Cipher.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
      
      pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
      
      byte[] plaintext = pbeCipher.doFinal(ciphertext);

      // Bytes become text with the platform default charset, matching the getBytes calls in
      // encryptFile. Both sides need the same default for the text to come back unchanged.
      return new String(plaintext);
    }
    catch(Exception e)
    {

      throw makeError(Error.DECRYPTION_ERROR, e.getMessage(), e);

    }
  }

  /**
   * Decrypt the encrypted file and save the unencrypted 
   * file with the <code>decryptedFilename</code> name.
   * @param  encryptedFilename The name of the encrypted file
   * @param  decryptedFilename The name of the decrypted file. If a file already exists
   *    with that name it will be overwritten.
   * @throws com.teltavel.sdk.filer.FilerException if there is a problem accessing the files or encrypting or decrypting
   *     the data.
   */
  public void decryptFile(String encryptedFilename, 
                          String decryptedFilename)  throws FilerException
  {
  	File inputFile = new File(encryptedFilename);
  	File outputFile = new File(decryptedFilename);
  	this.decryptFile(inputFile, outputFile, null);
  }

  public void decryptSignedFile(String encryptedFilename, 
  		                          String decryptedFilename) throws FilerException
  {
  	throw makeError(Error.NOT_SUPPORTED, 
                    "decryptSignedFile is not supported.");
  }
	
  /**
   * Encrypt the text using the key.
   * @param  cleartext The text to encrypt
   * @param  key  The plaintext key.
   * @return The cyphertext
   */
  public byte[] encrypt(byte[] cleartext, String key) throws FilerException
  {
    try
    {
      // Keeps the salt used here equal to the one createFile writes into the header. A new salt is
      // generated only if none is set yet.
      makeRandomSalt();

      PBEParameterSpec pbeParamSpec = 
      	new PBEParameterSpec(header.getSalt(), header.getIterationCount());

     	PBEKeySpec pbeKeySpec = new PBEKeySpec(key.toCharArray());

      // Each call repeats the password-based key derivation with the header's iteration count, so
      // encryptFile pays that cost once per line.
      SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			        
	    Cipher pbeCipher = Cipher.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");

      pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);

      byte[] ciphertext = pbeCipher.doFinal(cleartext);

      return ciphertext;
    }
    catch(Exception e)
    {

      throw makeError(Error.ENCRYPTION_ERROR, e.getMessage(), e);

    }
  }

  /**
   * Encrypt the clear file using the key and save the encrypted 
   * file with the <code>encryptedFilename</code> name to the filePath
   * specified. If the file already exists it will be overwritten.
   * @param  clearFilename The unencrypted file.
   * @param  encryptedFilename The file that will be encrypted. If it already exists
   *    it will be overwritten.
   * @param  key     The plaintext key.
   * @throws com.teltavel.sdk.filer.FilerException if there is a problem accessing the files or encrypting or decrypting
   *     the data.
   */
   public void encryptFile(String clearFilename, 
                           String encryptedFilename, 
                           String key) throws FilerException
   {
	  	File inputFile = new File(clearFilename);
	  	File outputFile = new File(encryptedFilename);
	  	encryptFile(inputFile, outputFile, null, key);
   }
	
	/**
	 * Determines if this file exists.
	 * @return true if the file exists, false otherwise.
	 */
	public boolean fileExists()
	{
		File file = new File(this.filename);
		return file.exists();
	}

	/**
	  * Returns the filename.
	  * @return The filename for this file.
	  */
	public String getFilename()
	{
	  return this.filename;
	}	
	
	/**
	 * Indicates if a file is open.
	 * @return true if a file is open, false otherwise.
	 */
	public boolean isOpen()
	{
		return open;
	}
	
   /**
     * Opens the file.
	 * @param filename The filename of the file to open.
     * @throws com.teltavel.sdk.filer.FilerException in case of file system errors.
     */
   public void openFile(String filename) throws FilerException
   {   
   	this.filename = filename;
   	File file = new File(this.filename);
    openFile(file);
	}
   
   public void openFile() throws FilerException
   {
   	openFile(this.filename);
   }

	/**
	  * Opens the file.
	  * @param file The file to open.
	  * @throws com.teltavel.sdk.filer.FilerException in case of file system errors.
	  */
	public void openFile(File file) throws FilerException
	{
		// If the file is already open then throw.
		if (open && file == null)
		{
			throw makeError(Error.FILE_ALREADY_OPEN, "Open file failed. The file is already open.", false);
		}

    try 
    {
    	if (file == null) 
    	{
	      // Mode "rw" creates a missing file instead of failing, so a nonexistent path reaches the
	      // empty-file check below.
	      this.fileStream = new RandomAccessFile(this.filename, "rw");
    	}
    	else
    	{
    		this.file = file;
    		this.fileStream = new RandomAccessFile(file, "rw");
    	}
      
      // A zero-length file has no header to read, so the stream is closed before throwing.
      if (file.length() == 0)
      {
  			this.fileStream.close();
        throw makeError(Error.FILE_READ_ERROR, "The file \"" + file.getAbsolutePath() + 
		    	"\" is empty or corrupt.");
      }
      
      // Leaves the pointer at 165, the position getStartPosition reports, where records begin.
      readHeader();
      	      
      // Only these two types carry a trailing order separator, whose counts feed getOrderCount and
      // getRecordCount.
      if (header.getFileType().equals("Response") || 
      		header.getFileType().equals("Batch"))
      {
      	gatherEOFData();
      }           
		}
		catch (FileNotFoundException ex)
		{
			throw(makeError(Error.FILE_NOT_FOUND, "File not found.", ex));
		}
		catch (IOException ex)
		{
			throw(makeError(Error.FILE_READ_ERROR, "Failed to open the file.", ex));
		}
		catch(Exception ex)
		{
			try 
			{
				if (fileStream != null)
				{
					this.fileStream.close();
				}
			}
			catch(Exception e) { /* Ignore */ }
			
			throw(makeError(Error.FILE_READ_ERROR, "Failed to open the file.", ex));
		}
		
    // Not readonly.
    this.readOnly = false;
		// open is set only after the header and the trailer were read without error.
		this.open = true;
  }
	
	public byte[] readRecord() throws FilerException
	{
		return readRecord(true);
	}
	
	/**
	 * Reads one record from the file.
	 * @return The bytes that were read. If no data was read then null is returned.
	 * 
	 */
	public byte[] readRecord(boolean warnOnEOF) throws FilerException
	{
		// Batch and Response files hold fixed-size records of getLineLength() rounded up to the
		// block size. All other types prefix each record with a 20-byte length written by
		// write(int).
		if (!header.getFileType().equals("Batch") && 
			  !header.getFileType().equals("Response".toString()))
		{
			int lineLength = readInt();		  
		  return this.read(lineLength);
		}
		else
		{
			// Returns null instead of reading when fewer than getLineLength() bytes remain after
			// the pointer.
			try
			{
				// Get the file pointer.
				if (fileStream.getFilePointer() + header.getLineLength() > fileStream.length())
				{	
					if (warnOnEOF)
					{
						logger.warn("Premature end of file reached.");
					}
					return null;
				}
			}
			catch(IOException ex)
			{
				throw makeError(Error.FILE_READ_ERROR, ex.getMessage(), ex);
			}

			return this.read(getRecordSize(header.getLineLength()));
		}
	}

	private int readInt() throws FilerException
	{
	  byte[] bytes = this.read(INTEGER_LENGTH);
		try
		{
			String text = new String(bytes);
			// trim drops the padding written by write(int). Any other non-digit content fails as
			// FILE_READ_ERROR.
			int num = Integer.parseInt(text.trim());
			return num;
		}
		catch (Exception ex)
		{
		  throw makeError(Error.FILE_READ_ERROR, "Failed to read integer.", ex);
		}
	}
	
	/**
	 * Reads the number of bytes requested from the current file pointer of the file and return them.
	 * @param bytesToRead
	 * @return The bytes that were read from the file.
	 * @throws FilerException when the file could not be opened.
	 */
	public byte[] read(int bytesToRead) throws FilerException
	{
		byte[] buffer = null;
		try
		{
			buffer = new byte[bytesToRead];
			// The buffer is always bytesToRead long. If the file ends first, the unread tail stays
			// zero and the pointer stops at end of file.
			this.fileStream.read(buffer);
			return buffer;
		}
		catch (FileNotFoundException ex)
		{
			throw makeError(Error.FILE_NOT_FOUND, "File not found.", ex);
		}
		catch (IOException ex)
		{
			throw makeError(Error.FILE_READ_ERROR, "Failed to open the file.", ex);
		}
	}
	
	/**
	 * Sets the filename of the file that this filer object can read from.
	 * This can be used by the FilerCreator to set the filename after creation.
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
  /**
   * Gets the current position in the file.
   * @return The current position in the file.
   */
  public long getPosition() throws FilerException
  {
		try 
		{
			return this.fileStream.getFilePointer();
		}
		catch (IOException ex)
		{
			throw new FilerException(Error.FILE_READ_ERROR, 
					"Could not determine the file length.", ex);
		}
  }

	/**
	 * Unlike write(byte[]), this ignores readOnly.
	 */
	public void writeClearBytes(byte[] bytes) throws FilerException
	{
	  try
	  {
	  	this.fileStream.write(bytes);
	  }
	  catch(IOException ex)
	  {
	    throw makeError(Error.FILE_WRITE_ERROR, ex.getMessage(), ex);  	
	  }
	}
	
  /**
   * Returns the file position after the header in the file.
   * @return The file position after the header in the file.
   */
  public long getStartPosition()
  {
  	// Matches the 165 header bytes read by readHeader.
  	return 165;
  }
  
  /** 
   * Returns the length of the file.
   * @return The length of the file, or 0 if it cannot be determined.
   */
  public long getEndOfFilePosition()
  {
  	try 
  	{
			return this.fileStream.length();
		}
		catch (IOException ex)
		{
			this.logger.error("Failed to get the file length.",
				ex);
			return 0;
		}
  }
  
	/**
	 * Return the number of orders in this batch.
	 * @return The number of orders in this batch.
	 */
	public long getOrderCount()
	{
		return orderCount;
	}
	
	/**
	 * Return the number of records in this batch.
	 * @return The number of records in this batch.
	 */
	public long getRecordCount()
	{
		return recordCount;
	}
	
  /**
   * Returns the order separator record from the end of file record.
   * @return The order separator record from the end of file record
   */
	public OrderSeparator getOrderSeparator()
	{
		return currentOrderSep;
	}
	
  /**
   * Writes the record to the file at the current file pointer location.
   * @param buffer The buffer to write to the file.
   * @return The total number of bytes that were writen.
   * @throws com.teltavel.sdk.filer.FilerException if there is a problem writing the file.
   */
  public int write(byte[] buffer) throws FilerException
  {
  	
  	if (readOnly)
  	{
  		throw makeError(Error.FILE_WRITE_ERROR, "The file is read only.", false);
  	}
  	
  	try
  	{
  	  this.fileStream.write(buffer);
  	}
  	catch(IOException ex)
  	{
  		throw makeError(Error.FILE_WRITE_ERROR, "Error writing buffer.", ex);
  	}
  	
  	return buffer.length;
  }

  /**
   * Writes the record as an integer to the file at the current file pointer location.
   * @param number The integer to write to the file.
   * @return The total number of bytes that were writen.
   * @throws com.teltavel.sdk.filer.FilerException if there is a problem writing the file.
   */
	public int write(int number) throws FilerException
	{
	  try
	  {
	    // Integers are stored as decimal ASCII, left-aligned and space-padded to 20 bytes, e.g. 42
	    // becomes "42" plus 18 spaces. An int needs at most 11 characters, so the result is always
	    // exactly 20 bytes, as readInt expects.
	    byte[] bytes = Integer.toString(number).getBytes();
    	this.fileStream.write(bytes);
    	
    	String pad = "";
    	while(bytes.length + pad.length() < INTEGER_LENGTH)
    	{
    		pad += " ";
    	}
    	this.fileStream.write(pad.getBytes());
      return INTEGER_LENGTH;
    }
    catch(IOException ex)
    {
      throw makeError(Error.FILE_WRITE_ERROR, ex.getMessage(), ex);
    }
	}
	
	
  /**
   * Writes the record to the file at the specified location. 
   * @param buffer The buffer to write to the file.
   * @param position The position in bytes where the record is to be written. 
   * @return The total number of bytes that were writen.
   * @throws com.teltavel.sdk.filer.FilerException is there is a problem writing the record.
   */
  public int writeAt(byte[] buffer, int position) throws FilerException
  {
    if (readOnly)	
    {
      throw makeError(Error.FILE_WRITE_ERROR, "The file is read only.", false);
    }
      
    long originalPosition = 0;
    FilerException writeException = null;
    try
    {
      // The pointer is saved here and restored in finally, so writeAt never moves the position
      // that write and read use.
      originalPosition = this.fileStream.getFilePointer();
      this.fileStream.seek(position);
      this.fileStream.write(buffer);
    }
    catch(IOException ex)
    {
      writeException = makeError(Error.FILE_WRITE_ERROR, "Error writing buffer.", ex);
      throw writeException;
    }
    finally
    {
      try
      {
        this.fileStream.seek(originalPosition);
      }
      catch(IOException ex)
      {
    	  // If both the write and the restore fail, the write error is the one reported.
    	  if (writeException == null)
    	  {
          throw makeError(Error.FILE_WRITE_ERROR, "Error seeking the end of file.", ex);						
    	  }
    	  else
    	  {
    		  throw writeException;
    	  }
      }
    }

    return buffer.length;
  }	
  
  /**
   * Seek to the specified position in the file.
   * @return The position before this seek.
   * @throws com.teltavel.sdk.filer.FilerException for file access errors.
   */
  public long seek(long position) throws FilerException
  {
    try
    {
      long originalPosition = this.fileStream.getFilePointer();
			this.fileStream.seek(position);
			return originalPosition;
		}
		catch (IOException ex)
		{
	      throw makeError(Error.UNKNOWN_FILE_ERROR,
						          "Failure seeking the file position.", ex);
		}
  }

  /**
   * Rewind the number of bytes specified.
   * @return The position after this seek.
   * @throws com.teltavel.sdk.filer.FilerException if an error occurs while seeking.
   */
  public long rewind(long bytesToRewind) throws FilerException
  {
    try
    {
      long newPosition = this.fileStream.getFilePointer() - bytesToRewind; 
      // Refuses to move before byte 0 and leaves the pointer unchanged. That refusal is logged at
      // debug level only.
      if (newPosition < 0)
      {
	    	throw makeError(Error.INVALID_FILE_POSITION, 
	    			"Cannot rewind before the start of the file.", true);
      }
      
			this.fileStream.seek(newPosition);
			return this.fileStream.getFilePointer();
		}
		catch (IOException ex)
		{
	      throw makeError(Error.UNKNOWN_FILE_ERROR,
						          "Failure rewinding the file position.", ex);
		}
  }

	public void setReopen(boolean reopen)
	{
		this.reopen = reopen;
	}

	public boolean isClosed()
	{
		if (closed == 1)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * This method should not be used. It is for debugging purposes only.
	 * @return The file descriptor for this file.
	 * @throws com.teltavel.sdk.filer.FilerException if an error occurs getting the file descriptor.
	 */
	public FileDescriptor getFD() throws FilerException
  {
    try
    {
			return fileStream.getFD();
		}
		catch (IOException ex)
		{
			throw makeError(Error.UNKNOWN_FILE_ERROR,
						          "Failure getting the file descriptor.", ex);
		}
  }
  
  /**
   * Gets the file associated with this filer object.
   * @return The file associated with this filer object.
   */
  public File getFile()
  {
  	return file;
  }
  
  /**
   * Sets the protocol manager to use to protect encrypt/decrypt this file.
   * @param protManager The protocol manager for this file.
   */
  public void setProtocolManager(ProtocolManager protManager)
  {
  	this.protManager = protManager;
  }
  
  public ProtocolManager getProtocolManager()
  {
  	return this.protManager;
  }
  
  /**
   * Creates the file and, when encrypting, writes or reads its salt.
   * @param file The file to create.
   * @throws FilerException When a problem occurs creating or opening the file.
   */ 
  public void createFile(boolean encrypt, FileType fileType, File file) throws FilerException
  {
  	// Unlike createFile(boolean, FileType), this checks neither open nor existence. Mode "rw"
  	// keeps an existing file's bytes and only overwrites them from the start.
  	this.doEncryption = encrypt;
  	this.file = file;
  	this.filename = file.getAbsolutePath();
  	
  	try
  	{
  		this.fileStream = new RandomAccessFile(file,"rw");
		}
		catch (FileNotFoundException ex)
		{
			throw makeError(Error.FILE_NOT_FOUND, "File not found", ex);
		}
  	
  	try
		{        
	    if (this.doEncryption) // Create the encryption data
	    {
	    	// On reopen the existing salt is read back instead of generated, so records appended
	    	// later derive the same key as earlier ones.
	    	if (this.reopen)
	    	{
	    		this.readSalt();
	    	}
	    	else
	    	{	    		
		      makeRandomSalt();
		      
          // Write the prefix, salt and suffix.
          this.fileStream.writeBytes(header.getPrefix());
          this.fileStream.write(header.getSalt());
          this.fileStream.writeBytes(header.getSuffix());
	    	}
	    }
		}
		catch(IOException ex)
		{
			try 
			{
				this.fileStream.close(); 
		  }
		  catch(Exception ex2)	{ /* Ignore */ }
		  
		  // A failed create leaves no stream, and open stays false.
		  fileStream  = null;
      throw makeError(Error.FILE_WRITE_ERROR, 
                      "Failed to create the file.", ex);
		}

    // Mark the file as open.
    this.open = true;
  }
  
  public void createFile(File file) throws FilerException
  {
  	createFile(true, FileType.SUBMISSION, file);
  }
  
  /**
   * Writes the header record from the buffer to the first position of the file.
   * @throws FilerException If an IOException occurs while writing the file.
   */
  public void writeHeader() throws FilerException
  {
  	try
  	{
  		// Rewrites prefix, salt and suffix over the first bytes of the file, then returns to the
  		// previous position. The header's salt must already be set.
  		long origPos = this.fileStream.getFilePointer();
  		
  		this.fileStream.seek(0);
  		
  		// Write the header and salt
      this.fileStream.writeBytes(header.getPrefix());
      this.fileStream.write(header.getSalt());
      this.fileStream.writeBytes(header.getSuffix());
      
      this.fileStream.seek(origPos);
  	}
  	catch(IOException ex)
	  {
      throw makeError(Error.FILE_WRITE_ERROR, "Failed to write the header.", ex);
	  }
  }  
  
  public void deleteFile()
  {
  	if (fileStream != null)
  	{
  		try
  		{
  			fileStream.close();
  		}
  		catch(IOException ex)	{ /* Ignore */ }
  	}
  	
  	// Deletes the File given at creation or open if there is one, otherwise the path in filename.
  	// A failed close or delete is not reported.
  	if (file != null)
  	{
  		file.delete();
  	}
  	else
  	{
  		File theFile = new File(this.filename);
  		theFile.delete();
  	}
  }
  
  public void encryptFile(File inputFile, File outputFile, File keyFile,
  		                    String key) throws FilerException
  {  		
  	 if (key == null)
  	 {
  		 String msg = "The password is null.";
  		 throw makeError(Error.ENCRYPTION_ERROR, msg, false);  		
  	 }

     DataInputStream inputStream  = null;
     BufferedReader reader        = null;

     try
     {
       try
       {
    	   FileInputStream fstream = new FileInputStream(inputFile);
     	   inputStream = new DataInputStream(fstream);
     	   reader = new BufferedReader(new InputStreamReader(inputStream));  	   
       }
       catch(Exception ex)
       {
    	     try { inputStream.close(); } catch(Exception e) { }
    	     try { reader.close(); } catch(Exception e) { }
			  	   
    	 	 throw makeError(Error.ENCRYPTION_ERROR, 			   
                           "Failed to open input stream for clear file.", ex);
       }

       // Writes a new prefix, salt and suffix at the start of outputFile unless reopen is set.
       // This overload of createFile does no existence check.
       createFile(true, FileType.RESPONSE, outputFile);
	  	   
	     String line = null;
	  	 // Each line is encrypted on its own and written with no length prefix. decryptFile reads
	  	 // the data back as fixed getRecordSize(121) = 128-byte records, so a line that encrypts
	  	 // to another size is refused.
	  	 while ((line=reader.readLine())!=null) 
	  	 {
	  		 // Adds the carriage return that was removed when reading.
	  		 line = line + '\r';
	  		 
	  		 // Encrypt it.
	  		 byte[] encryptedData = encrypt(line.getBytes(), key);
	  		 if (encryptedData.length != getRecordSize(121))
	  		 {
	  			 throw makeError(Error.ENCRYPTION_ERROR, "A line does not fit a record of " + getRecordSize(121) + " bytes.", false);
	  		 }
	  		 write(encryptedData);
	  	 }
	  	 	  	  	   
	     // The records are followed by the nine ASCII bytes "EOFEOFEOF". decryptFile stops at a
	     // record that begins with them.
	     inputStream.close();
	  	         
         //Set EOF marker
	     write("EOFEOFEOF".getBytes());
	  	   
	  	 this.closeFile();
     }
  	 catch (FilerException ex)
  	 {
  		 throw makeError(ex.getError(),
                         "Failed to write encrypted data to the file.", ex);
  	 }
     catch (Exception ex)
     {
       throw makeError(Error.ENCRYPTION_ERROR, 			   
           "Failed to write encrypted data to the file.", ex);
     }
     finally
     {
  	   try { inputStream.close(); } catch(Exception ex) { }
  	   try { reader.close(); } catch(Exception ex) { }
     }
  }
  
  public void decryptFile(File inputFile, OutputStream outputStream,
  		                    File keyFile) throws FilerException
  {
    throw makeError(Error.NOT_SUPPORTED, "decryptFile is not supported!");
  }
    
  public void decryptSignedFile(InputStream in, InputStream keyIn, 
  		                          String passwd, OutputStream out) 
  		                          throws FilerException
  {
    throw makeError(Error.NOT_SUPPORTED, "decryptSignedFile is not supported!");
  }
  
  public String decryptSignedFile(File encryptedFile, 
                                                File keyFile)
                                                throws FilerException
  {
	  throw makeError(Error.NOT_SUPPORTED, "decryptSignedFile is not supported!");
  }
  
  /**
   * Decrypt the encrypted file using the key and save the unencrypted
   * file to disk.
   * @param  inputFile The encrypted file that is to be decrypted.
   * @param  outputFile The file that will be created with the unencrypted data.
   * @param  keyFile     A file containing the key to use, if required.
   * @throws com.teltavel.sdk.filer.FilerException if there is a problem accessing the files or encrypting or decrypting
   *     the data.
   */
  public void decryptFile(File inputFile, File outputFile,
                          File keyFile) throws FilerException
  {
  	// Requires setProtocolManager to have been called. The password is checked before any file is
  	// touched.
  	if (protManager.getAESPassword() == null)
  	{
      String msg = "The password is null.";
      throw makeError(Error.DECRYPTION_ERROR, msg, false);
  	}  	

  	FileOutputStream decrypted = null;
  	
  	try 
  	{
      // FileOutputStream creates or truncates outputFile before the input is opened, so a failed
      // open still leaves an empty output file.
      decrypted = new FileOutputStream(outputFile);
    }
    catch (FileNotFoundException ex)
    {
  	  throw makeError(Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }
	  	
    // Reads the 165-byte header whose salt and iteration count decrypt uses. For Response and
    // Batch types this also runs gatherEOFData, which can shorten the input file.
    this.openFile(inputFile);
     	     
  	// 121 rounds up to 128 bytes per record.
  	int recordLength = getRecordSize(121);

  	try 
	  {     	      	      	    
      while ((true)) 
      {
        // Stop at the physical end of the file if no EOF marker was written.
        if (this.isEOF()) { break; }

        byte[] record = this.read(recordLength);
			  if (record == null) { break; }

        String eofCheck = new String(record);
        // The marker written by encryptFile ends the data, and nothing after it is decrypted.
        if (eofCheck.startsWith("EOFEOFEOF")) { break; }
        // The order separators of Response and Batch files are clear, not records.
        if (eofCheck.startsWith(OrderSeparator.PREFIX)) { continue; }
      
        // Decrypt it.
        String line = decrypt(record, protManager.getAESPassword());
              
        // Write to the decrypted file.
        try
		    {
          // Writes the decrypted text back with the default charset, the same one decrypt used to
          // build it.
          decrypted.write(line.getBytes());
        }
	  		catch(IOException ex)
	  		{
	  		  throw makeError(Error.FILE_WRITE_ERROR, "Failed to write to decrypted file.", ex);
	  		}
      }
    }
      finally
      {
      	try { decrypted.close(); } catch(IOException ex) { };
      }      	  
  	}
  
  /**
   * This method is not supported by this filer.
   * A FilerException of type Error.NOT_SUPPORTED will be thrown.
   * @param filename The fully qualified path to the file to create. If 
   *                 this is a relative path then the application working directory
   *                 will be used.
   * @throws com.teltavel.sdk.filer.FilerException
   */
  public void setFile(String filename) throws FilerException
  {
    throw makeError(Error.NOT_SUPPORTED, 
                    "setFile is not supported!");
  }
  
  /**
   * Sets the file associated with this filer object.
   * @param file The file to associate with this filer.
   */
  public void setFile(File file) throws FilerException
  {
  	this.file = file;
  }
  
  /**
   * This file filer uses a salt heading to store the salt. This returns
   * the size of the salt heading.
   * @return An integer value representing the heading length.
   */
  public int getSaltHeadingSize()
  {
  	return 13;
  }
  
  /**
   * Fills the salt only when the header has none. Every later encrypt call on this filer therefore
   * reuses the same salt, which is the one stored in the file header.
   */
  private void makeRandomSalt()
  {
  	// If the salt has not been set then create a random salt.
    if (header.getSalt() == null)
    {
    	SecureRandom randomGenerator = new SecureRandom();
      int numSaltChars = SALT_CHARS.length;

      byte[] salt = new byte[INTEGER_LENGTH];

      for(int i = 0; i < INTEGER_LENGTH; i++)
      {
        // Each salt byte is one of the 64 printable characters in SALT_CHARS, so 20 characters
        // carry 120 random bits and the salt can sit in a text header.
        salt[i] = (byte)
        	SALT_CHARS[randomGenerator.nextInt(numSaltChars)];
      }
      header.setSalt(salt);       
    }
  }
  
  /**
   * Reads the last record in the file and stores the data for order count and 
   * record count.
   *
   */
	private void gatherEOFData() throws FilerException
	{
		long origin = 0;
    try
    {
    	int recordSize = this.getRecordSize(121);    
    	
			origin = this.fileStream.getFilePointer();			
      // The scan starts at the last full window of getRecordSize(121). 121 rounds up to 8 blocks
      // of 16, so the window is 128 bytes. A file shorter than one window makes this seek
      // negative, which fails as FILE_READ_ERROR.
      this.fileStream.seek(this.fileStream.length() - recordSize);        
    
      // Without a match, the scan ends once the pointer is at or below the 165-byte header, and
      // both counts stay 0.
      do
      {
        byte[] bytes = new byte[recordSize];
  
        this.fileStream.read(bytes);
       	// Reading moves the pointer forward by recordSize, so stepping back recordSize + 1 leaves
       	// it one byte before the previous window. The scan therefore slides backward one byte at a
       	// time, looking for a record that starts with "Order".
       	this.fileStream.seek(this.fileStream.getFilePointer() - recordSize - 1);
                  
       	String str = new String(bytes);	        	        
  
        if (str.startsWith("Order"))
        {
		    	// With the match at position P, the pointer sits at P - 1. setLength(P - 1 +
		    	// recordSize + 1) then cuts the file so it ends right after the matched record.
		    	// Everything past it is removed from disk, not just skipped, and only the match
		    	// nearest the end is used.
		    	OrderSeparator sep = new OrderSeparator(str);
		    	this.orderCount = sep.getOrderCount();
		    	this.recordCount = sep.getRecordCount();
		    				    	
		    	// Chop off the EOF record.
		    	this.fileStream.setLength(this.fileStream.getFilePointer() + recordSize + 1);
				 	break;			      	
        }	
      }
      while(this.fileStream.getFilePointer() > this.getStartPosition());
    }
    catch(IOException ex)
    {
      throw makeError(Error.FILE_READ_ERROR, 
      		"Failed to determine the end of file position", ex);
    }
    finally
    {
			try 
			{
				// Restores the position saved before the scan, also on failure, so openFile leaves
				// the pointer right after the header.
				this.fileStream.seek(origin);						
			}
			catch (IOException ex)
			{ /* Ignore */ }      
    }				      	      	
	}  
	
	/**
	 * Reads the salt header from the header into the internal salt buffer.
	 */
	private void readSalt() throws IOException, FilerException
	{
		// Reads 20 bytes from just after the prefix, the same length makeRandomSalt generates.
		this.fileStream.seek(header.getPrefix().length());
		byte[] encryptionSalt = new byte[INTEGER_LENGTH];
		this.fileStream.read(encryptionSalt, 0, INTEGER_LENGTH);            
		header.setSalt(encryptionSalt);
	}
	
	/**
	 * Reads the header bytes from the file into a new FileHeader.
	 */
	private void readHeader() throws IOException, FilerException
	{
		// The header is a fixed 165 bytes, and the pointer is left right after it.
		byte[] headerBytes = new byte[165];
		fileStream.read(headerBytes, 0, 165);
		
		header = new FileHeader(headerBytes);
	}

  private FilerException makeError(Error error, String message)
  {
  	return makeError(error, message, false);
  }
	
	/**
	 * Builds the exception without throwing it, and callers throw the result. Debug-flagged errors
	 * are logged at debug, all others at error.
	 */
	private FilerException makeError(Error error, String message, boolean isDebug)
	{
	  if(isDebug)
	  {
	  	logger.debug(message); 
	  }
	  else 
	  {
	    logger.error(message);
	  }
	  return new FilerException(error, message);
	}
	
	private FilerException makeError(Error error, String message, Throwable cause)
	{
	  logger.error(message, cause);
	  return new FilerException(error, message, cause);
	}	
}
