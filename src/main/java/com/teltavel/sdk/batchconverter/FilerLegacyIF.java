package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

/**
 * An interface to be implemented by a file manipulation class.
 */
public interface FilerLegacyIF {

    /**
     * Open the named file and make it ready for reading.
     * @param filename Name of the file to open
     * @exception FilerException
     */
    void openFile(String filename) throws FilerException;

    /**
     * Delete the currently open file.
     */
    void deleteFile();


    /**
     * Rewind the file reader.
     * @param bytesToRewind Number of bytes to rewind the file position.
     * @return The new file position.
     * @throws FilerException
     */
    public long rewind(long bytesToRewind) throws FilerException;

    /**
     * Read bytes from the file.
     * @param bytesToRead Number of bytes to read.
     * @return The bytes read.
     * @exception FilerException
     */
    public byte[] read(int bytesToRead) throws FilerException ;

    /**
     * Get the file size.
     * @return File size in bytes.
     */
    public long size();

    /**
     * Get the file length.
     * @return The file length (bytes).
     * @throws FilerException
     */
    public long length() throws FilerException;

    /**
     * Get the size of the record (in the file).
     * @param minSize Minimum size of the record.
     * @return The size of the record as it exists in the file.
     */
    public int getRecordSize(int minSize);

    /**
     * Close the currently open file.
     * @exception FilerException
     */
    public void closeFile() throws FilerException;

    /**
     * Close the currently open file.
     * @param closeFile If true, set the closed file flag.
     * @exception FilerException
     */
    public void closeFile(boolean closeFile) throws FilerException;

    /**
     * Get the number of bytes read.
     * @return The number of bytes read.
     * @throws FilerException
     */
    public long bytesRead() throws FilerException;
    /**
     * Set the file name.
     * @param fileName Name of the file.
     */
    public void setFilename(String fileName);

    /**
     * Get the file name.
     * @return Name of the file.
     */
    public String getFilename();

    /**
     * Get the current file pointer.
     * @return The current file pointer.
     * @throws FilerException
     */
    public long getPosition() throws FilerException;

    /**
     * Seek to a new file position.
     * @param position New file position.
     * @return The old file position.
     * @throws FilerException
     */
    public long seek(long position) throws FilerException;


    /**
     * Uses the password provided to decrypt a sequence of bytes.
     *
     */
    public String decrypt(byte[] cipherBlock, String thePassword) throws FilerException ;

    /**
     * Set the security manager.
     */
    public void setSecurityManager(SecurityManagerIF security);

    /**
     * Set the SFTP security manager.
     */
    public void setSecurityManager(SFTPSecurityManagerIF security);

    /**
     * Get the security manager.
     * @return The security manager.
     */
    public SecurityManagerIF getSecurityManager();

    /**
     * Get the FileType.
     * @return The FileType.
     */
    public FileType getFileType();

    /**
     * Get the size of the salt area of the heading block in the file. This is extra space the implementation
     * can use.
     * @return The size of the salt area of the heading block, else zero if no reserved space exists.
     */
    public int getSaltHeadingSize();


    /**
     * Contains the names of the different type of errors that can occur.
     *
     * <p><b>Equality to other <code>Error</code>s</b><br>
     * Doing a '==' on two <code>Error</code>s is just like using .equals.<br>
     */
    public class Error
    {
        /**
         * Display name returned by toString. Equality ignores it and uses only the ordinal.
         */
        private final String name;
        private static int nextOrdinal = 0;
        /**
         * Ordinals run 0, 1, 2 in declaration order, because nextOrdinal is initialised before the
         * constants below. NO_ERROR is 0.
         */
        private final int ordinal = nextOrdinal++;

        /**
         * Private, so the constants below are the only instances and == agrees with equals.
         */
        private Error(String name)
        {
              this.name = name;
        }

        public String toString
        (
        )
        {
            return name;
        }

        public int compareTo
        (
            Object that
        )
        {
            // Throws ClassCastException for anything that is not an Error and NullPointerException
            // for null. equals returns false for both instead.
            return this.ordinal - ((FilerLegacyIF.Error)that).ordinal;
        }

        public boolean equals
        (
              Object that
        )
        {
              if(!(that instanceof FilerLegacyIF.Error))
                    return false;
              if(this.compareTo(that) == 0)
                    return true;
              else
                    return false;
        }

        /**
         * No error
         */
        public final static Error NO_ERROR = new Error("NoError");

        /**
         * Failure during creation of a file.
         */
        public final static Error FILE_CREATION_FAILURE = new Error("FileCreationFailure");

        /**
         * The named file was not found.
         */
        public final static Error FILE_NOT_FOUND = new Error("FileNotFound");

        /**
         * The file cannot be created because it already exists.
         */
        public final static Error FILE_EXISTS = new Error("FileExists");

        /**
         * An error occurred writing the file.
         */
        public final static Error FILE_WRITE_ERROR = new Error("FileWriteError");

        /**
         * The file write did not complete.
         */
        public final static Error FILE_WRITE_INCOMPLETE = new Error("FileWriteIncomplete");

        /**
         * An error occurred reading the file.
         */
        public final static Error FILE_READ_ERROR = new Error("FileReadError");

        /**
         * The named file was open when an attempt was made to open another file.
         */
        public final static Error FILE_ALREADY_OPEN = new Error("FileAlreadyOpen");

        /**
         * An unknown file error occured.
         */
        public final static Error UNKNOWN_FILE_ERROR = new Error("UnknownFileError");

        /**
         * The file position is invalid.
         */
        public final static Error INVALID_FILE_POSITION = new Error("InvalidFilePosition");

        /**
         * The  file is of an invalid type.
         */
        public final static Error INVALID_FILE_TYPE = new Error("InvalidFileType");

        /**
         * An error occurred encrypting.
         */
        public final static Error ENCRYPTION_ERROR = new Error("EncryptionError");

        /**
         * An error occurred decrypting.
         */
        public final static Error DECRYPTION_ERROR = new Error("DecryptionError");

        /**
         * The operation is not supported.
         */
        public final static Error NOT_SUPPORTED = new Error("NotSupported");
    }


    /**
     * Contains the names of the different types of files.
     *
     * <p><b>Equality to other <code>FileType</code>s</b><br>
     * Doing a '==' on two <code>FileType</code>s is just like using .equals.<br>
     */
    public class FileType
    {
        private final String name;
        private static int nextOrdinal = 0;
        /**
         * FileType ordinals follow declaration order: UNSET 0, SUBMISSION 1, RESPONSE 2. These are
         * the numbers AESFilerLegacy reads from the file heading, so reordering or inserting
         * constants changes how existing files are recognised.
         */
        private final int ordinal = nextOrdinal++;

        /**
         * Private, so UNSET, SUBMISSION and RESPONSE are the only instances.
         */
        private FileType(String name)
        {
              this.name = name;
        }

        public String toString
        (
        )
        {
            return name;
        }

        public int compareTo
        (
            Object that
        )
        {
            // Another type throws ClassCastException and null throws NullPointerException, as in
            // Error.compareTo.
            return this.ordinal - ((FilerLegacyIF.FileType)that).ordinal;
        }

        public boolean equals
        (
              Object that
        )
        {
              if(!(that instanceof FilerLegacyIF.FileType))
                    return false;
              if(this.compareTo(that) == 0)
                    return true;
              else
                    return false;
        }

        /**
         * Get the ordinal value of the file type.
         * @return The ordinal value of the file type.
         */
        public int getOrdinal(){
            // Compared with the int read from the file heading. UNSET (0) there makes the file be
            // refused.
            return ordinal;
        }

        /**
         * No file type is set or the file type is not set.
         */
        public final static FileType UNSET = new FileType("unset");

        /**
         * The file is a submission
         */
        public final static FileType SUBMISSION = new FileType("submission");


        /**
         * The file is a response
         */
        public final static FileType RESPONSE = new FileType("response");

    }
}
