/*
 * Declares the contract for filer objects that create, open, read, write, seek, encrypt and
 * decrypt record files, and nests two enumeration-style classes used with it. Error and FileType
 * each build a fixed set of constants whose private constructor stamps each one with a sequence
 * number taken from a static counter. Comparison and equality use that number only, so constants
 * are matched by their position in declaration order. TextFileReader and TextFileWriter pass Error
 * constants to FilerException to say what failed.
 */
package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.ProtocolManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;

public interface FilerIF {
	/**
	 * The constants are created in the order listed, so NO_ERROR gets ordinal 0,
	 * FILE_CREATION_FAILURE 1, and so on up to INVALID_RESPONSE_TYPE with 18.
	 */
	public class Error {
		public final static Error NO_ERROR = new Error("NoError");
		public final static Error FILE_CREATION_FAILURE = new Error( "FileCreationFailure");
		public final static Error FILE_NOT_FOUND = new Error( "FileNotFound");
		public final static Error FILE_EXISTS = new Error("FileExists");
		public final static Error FILE_WRITE_ERROR = new Error("FileWriteError");
		public final static Error FILE_WRITE_INCOMPLETE = new Error("FileWriteIncomplete");
		public final static Error FILE_READ_ERROR = new Error("FileReadError");
		public final static Error FILE_ALREADY_OPEN = new Error("FileAlreadyOpen");
		public final static Error FILE_NOT_OPEN = new Error("FileNotOpen");
		public final static Error UNKNOWN_FILE_ERROR = new Error("UnknownFileError" );
		public final static Error INVALID_FILE_POSITION = new Error("InvalidFilePosition");
		public final static Error INVALID_FILE_TYPE = new Error("InvalidFileType");
		public final static Error ENCRYPTION_ERROR = new Error("EncryptionError" );
		public final static Error DECRYPTION_ERROR = new Error( "DecryptionError");
		public final static Error NOT_SUPPORTED = new Error("NotSupported");
		public final static Error INVALID_ORDER_SEPARATOR = new Error( "InvalidOrderSeparator" );
		public final static Error RULE_ENGINE_INIT_FAILED = new Error( "RuleEngineInitFailed" );
		public final static Error INIT_FAILURE = new Error( "InitializationFailure");
		public final static Error INVALID_RESPONSE_TYPE = new Error("InvalidResponseType");
		
		public String toString() {
			return name;
		}

		private Error(String name) {
			this.name = name;
			// The counter is read and then incremented, so each new constant takes the next free
			// number.
			this.ordinal = nextOrdinal++;
		}

		private final String   name;
		private final int      ordinal;
		/**
		 * Static fields initialize in textual order, so the constants above have already drawn 0
		 * to 18 from this field's default of zero. This initializer then resets it to 0. That
		 * changes no ordinal, because the private constructor is not called again.
		 */
		private static int     nextOrdinal = 0;

		/**
		 * Returns the gap between the two ordinals. For example, FILE_NOT_FOUND (2) compared with
		 * NO_ERROR (0) gives 2. The cast throws ClassCastException for a non-Error argument, and a
		 * null argument fails with NullPointerException.
		 */
		public int compareTo(Object o) {
			return ordinal - ((Error)o).ordinal;
		}
		/**
		 * Compares values of the enumerations.
		 * @param o the object to compare against.
		 * @return true if the enumerations have the same value; otherwise, false;
		*/
		public boolean equals(Object o) {
			// Equality comes from the ordinal alone. A null or non-Error argument is not equal.
			if (!(o instanceof Error)) {
				return false;
			}
			if (this.compareTo(o) == 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Types of files handled by a filer.
	*/
	public class FileType {
		/**
		 * Ordinals follow declaration order: UNSET is 0, SUBMISSION 1, RESPONSE 2.
		 */
		public final static FileType UNSET = new FileType("unset");
		public final static FileType SUBMISSION = new FileType("submission");
		public final static FileType RESPONSE = new FileType("response");
		
		/**
		 * Converts the enumeration to its string representation.
		 */
		public String toString() {
			return name;
		}
		private FileType(String name) {
			this.name = name;
			this.ordinal = nextOrdinal++;
		}
		private final String   name;
		private final int      ordinal;
		/**
		 * As in Error, this runs after the three constants have taken 0 to 2, and resetting it has
		 * no effect on them.
		 */
		private static int     nextOrdinal = 0;
		public int compareTo(Object o) {
			// A zero result means the same constant; SUBMISSION compared with RESPONSE gives -1.
			return ordinal - ((FileType)o).ordinal;
		}
		/**
		 * Compares values of the enumerations.
		 * @param o the object to compare against.
		 * @return true if the enumerations have the same value; otherwise, false;
		*/
		public boolean equals(Object o) {
			// This check lets null or foreign objects return false before compareTo's cast could
			// throw.
			if (!(o instanceof FileType)) {
				return false;
			}
			if (this.compareTo(o) == 0) {
				return true;
			}
			return false;
		}
		
		/**
		 * Exposes the declaration position, for example 2 for RESPONSE, so callers can store or
		 * switch on a number.
		 */
		public int getOrdinal() {
			return ordinal;
		}
	}
	//set to accept offset position
    int writeAt(byte[] b, int offset) throws FilerException;
    
  //need to set place where to locate at or with in file
    long rewind(long distance) throws FilerException;
    long seek(long seekTo) throws FilerException;
    long getPosition() throws FilerException;
	public void writeClearBytes(byte[] record) throws FilerException;
	/**
	 * Overloads of createFile differ by which of compression, FileType and target file the caller
	 * supplies.
	 */
	public void createFile(boolean compressRecords, FileType type, File TmpFile) throws FilerException; 
	public void createFile(File file) throws FilerException;
	public void writeHeader() throws FilerException;
	public void openFile(File file) throws FilerException;
	public void encryptFile(File inputFile, File outputFile, File keyFile, String keyId) throws FilerException;
	public void decryptFile(File inputFile, File outputFile, File keyFile) throws FilerException;
	public void decryptFile(File inputFile, OutputStream os, File keyFile) throws FilerException;
	/**
	 * The decrypt variants differ in their input and output: files, streams, or path strings. The
	 * String-returning decryptSignedFile hands back a result instead of writing to an output.
	 */
	public void decryptSignedFile(InputStream dataFile,InputStream keyFile, String id, OutputStream os) throws FilerException;
	
	public void setFile(String file) throws FilerException;
	public void setFile(File file) throws FilerException;	
	public int getSaltHeadingSize();
    public void createFile() throws FilerException;
	public void createFile(String type) throws FilerException;
	public void createFile(boolean compressRecords, FileType type) throws FilerException;
	public void openFile() throws FilerException;
	public void openFile(String filename) throws FilerException;
	/**
	 * Unlike most methods here, deleteFile, getRecordSize, length and isClosed declare no
	 * FilerException.
	 */
	public void deleteFile();
	public int write(byte[] buf) throws FilerException;

	public int write(int i) throws FilerException;

    public byte[] read(int numberOfBytes) throws FilerException;

	byte[] readRecord() throws FilerException;
	byte[] readRecord(boolean allowEOF) throws FilerException;
	long bytesRead() throws FilerException;
	int getRecordSize(int offset);
	boolean isOpen();
	void setReopen(boolean reopen);
	public void closeFile() throws FilerException;
	public void closeFile(boolean deleteFile) throws FilerException;
	String getFilename();
	void setFilename(String filename);
	public boolean fileExists();
    public byte[] encrypt(byte[] bytes, String password) throws FilerException;
    public void encryptFile(String inFilePath, String outFilePath, String password) throws FilerException;
    public String decrypt(byte[] cipherText, String password) throws FilerException;
    public void decryptFile(String inFilePath, String outFilePath) throws FilerException;
	public String decryptSignedFile(File inputFile, File keyFile) throws FilerException;
	public void decryptSignedFile(String inputFile, String keyFringFile) throws FilerException;
	FileType getFileType();
	long length();
	boolean isClosed();
	public FileDescriptor getFD() throws FilerException;

	public void setProtocolManager(ProtocolManager manager);
	public ProtocolManager getProtocolManager();
    long getStartPosition();
    long getEndOfFilePosition();
    public boolean isEOF() throws FilerException;
    public long getOrderCount();
    public long getRecordCount();
    /**
     * OrderSeparator is the 128-character fixed-width record that starts with "Order" and holds
     * the type, size, order, record, totals, sales and refunds fields.
     */
    public OrderSeparator getOrderSeparator();
	FileHeader getFileHeader();
	public File getFile();
}
