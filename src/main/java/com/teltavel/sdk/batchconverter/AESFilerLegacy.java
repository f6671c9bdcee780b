package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A file manipulation class.
 */

public class AESFilerLegacy implements FilerLegacyIF {

    //--- Integer size constant.
    private final static int INTSIZE = 4;

    /**
     * Set through setFilename. openFile does not store its argument here, so the not-AES-encrypted
     * message and deleteFile use this value.
     */
    private String filename = null;
    /**
     * Byte length of the heading that readSalt consumes, 20 after a successful openFile. seek and
     * getPosition count from here, so position 0 is the first record.
     */
    private int headingOffset = 0;

    //--- AES encryption salt and iteration count, read from the file heading.
    private byte [] encryptionSalt = null;
    /**
     * Replaced by the heading value in readSalt. decrypt uses whatever readSalt left.
     */
    private int encryptionIterationCount = 2;
    private final int encryptionSaltLength = 8;

    /** AES block size (16) */
    private static final int BLOCK_SIZE = 16;

    /**
     * Null until openFile succeeds.
     */
    private RandomAccessFile fileStream = null;
    private SecretKeyFactory keyFac = null;
    private boolean readOnly = false;

    private SecurityManagerIF security = null;

    private java.io.File file = null;

    private FileType fileType = FileType.UNSET;

    public AESFilerLegacy() throws FilerException {
        try{
            // Built so that construction fails with ENCRYPTION_ERROR when the "BC" provider or
            // this PBE algorithm is not registered. decrypt builds its own factory on each call.
            keyFac = SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
        }
        catch(Exception ex){
            throw makeException(FilerIF.Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
        }
    }


    /**
     * Get the file length.
     * @return The file length (bytes).
     */
    public long length(){
        // Only IOException is caught, unlike size, so calling this before openFile throws
        // NullPointerException.
        try {
            return fileStream.length();
        }
        catch(java.io.IOException ex){
            return 0;
        }
    }

    /**
     * Get the FileType.
     * @return The FileType.
     */
    public FileType getFileType(){
        return fileType;
    }

    /**
     * Get the number of bytes read.
     * @return The number of bytes read.
     * @throws FilerException
     */
    public long bytesRead() throws FilerException {
        try {
            // This is the raw file pointer, heading bytes included. getPosition gives the
            // data-relative value.
            return fileStream.getFilePointer();
        }
        catch(java.io.IOException ex){
            throw makeException(FilerIF.Error.INVALID_FILE_POSITION,  "Could not determine file position.", ex);
        }
    }


    /**
     * Get the size of the record (in the file).
     * @param minSize Minimum size of the record.
     * @return The size of the record as it exists in the file.
     */
    public int getRecordSize(int minSize){
        // Rounds up to whole 16-byte AES blocks. For 121: 121/16 is 7 with remainder 9, so 8
        // blocks or 128 bytes. 32 stays 32 and 0 stays 0.
        int base = minSize/BLOCK_SIZE;
        if(minSize%BLOCK_SIZE>0)
            base++;

        int result = base * BLOCK_SIZE;
        return result;
    }


    /**
     * Close the currently open file.
     * @exception FilerException
     */
    public void closeFile() throws FilerException {
        closeFile(false);
    }


    /**
     * Close the currently open file.
     * @param setClosedFlag If true, set the closed file flag in the file heading block.
     * @exception FilerException
     */
    public void closeFile(boolean setClosedFlag) throws FilerException {
        try{
            if(fileStream != null){
                if(!readOnly){
                    // 16 is 4 (iteration count) + 8 (salt) + 4 (file type), the start of the
                    // closed flag int. The seek happens even when the flag is not written.
                    fileStream.seek(16); // offset of the closed file flag in the heading block.
                    if(setClosedFlag){
                        fileStream.writeInt(1);
                    }
                }
                fileStream.close();
            }
        }
        catch(java.io.IOException ex){
            String msg = "Error while closing the file.";
            throw new FilerException(FilerIF.Error.UNKNOWN_FILE_ERROR, msg, ex);
        }
    }


    /**
     * Uses the password provided to decrypt a sequence of bytes.
     * @param cipherBlock The encrypted block.
     * @param thePassword The password.
     * @return The decrypted bytes in a string object.
     * @exception FilerException If the decryption fails.
     *
     */
    public String decrypt(byte[] cipherBlock, String thePassword) throws FilerException {
        try{
            SecretKey pbeKey = null;
            Cipher pbeCipher = null;

            // Salt and count come from the file heading, so openFile must succeed before
            // decrypting. A different heading yields a different key from the same password.
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(encryptionSalt, encryptionIterationCount);

            PBEKeySpec pbeKeySpec = new PBEKeySpec(thePassword.toCharArray());


            keyFac = SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");
            pbeKey = keyFac.generateSecret(pbeKeySpec);


            pbeCipher =  Cipher.getInstance("PBEWithSHA1And192BitAES-CBC-BC","BC");

            pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);

            byte[] plaintext = pbeCipher.doFinal(cipherBlock);
            // Bytes become a String in the platform default charset.
            return new String(plaintext);
        }
    catch(Exception e){
        // Every failure becomes DECRYPTION_ERROR with the cause attached.
        throw makeException(FilerIF.Error.DECRYPTION_ERROR, e.getMessage(), e);
    }
    }

    //--- Get the file name.
    public String getFilename()
    {
        return filename;
    }

    /**
     * Open the named file and make it ready for reading.
     * @param filename Name of the file to open
     * @exception FilerException
     */
    public void openFile(String filename) throws FilerException {
        try{
            // Opened in read-only mode. A missing file throws FileNotFoundException, which is
            // reported as FILE_NOT_FOUND.
            fileStream = new RandomAccessFile(filename, "r");
            readSalt();

            // readSalt leaves the pointer just past the 20-byte heading, which becomes the origin
            // for seek and getPosition.
            headingOffset = (int)fileStream.getFilePointer();
            readOnly = true;
        }

        catch(FileNotFoundException ex){
            throw makeException(FilerIF.Error.FILE_NOT_FOUND, "File not found.", ex);
        }
        catch(java.io.IOException ex){
            throw makeException(FilerIF.Error.FILE_READ_ERROR, "Failed to open the file.", ex);
        }
    }

    /**
     * Read bytes from the file into a buffer of the requested size.
     * @param bytesToRead Number of bytes to read.
     * @return The bytes read.
     * @exception FilerException
     */
    public byte[] read(int bytesToRead) throws FilerException {
        byte[] buffer = null;
        try{
            buffer = new byte[bytesToRead];
            // The buffer always has bytesToRead length. Bytes past the end of the file stay zero.
            fileStream.read(buffer);
            return buffer;
        }
        catch(FileNotFoundException ex){
            throw makeException(FilerIF.Error.FILE_NOT_FOUND, "File not found.", ex);
        }
        catch(java.io.IOException ex){
            throw makeException(FilerIF.Error.FILE_READ_ERROR, "Failed to open the file.", ex);
        }
    }

    /**
     * Set the file name.
     * @param fileName Name of the file.
     */
    public void setFilename(String fileName)
    {
        filename = fileName;
    }

    /**
     * Get the file size.
     * @return File size in bytes.
     */
    public long size(){
        // Catches every exception, so before openFile this returns 0 rather than failing.
        try{
            return fileStream.length();
        }
        catch(Exception ex){
            return 0;
        }
    }

    /**
     * Get the current file pointer.
     * @return The current file pointer.
     * @throws FilerException
     */
    public long getPosition() throws FilerException {
        try{
            return fileStream.getFilePointer()-headingOffset;
        }
        catch(java.io.IOException ex){
            throw makeException(FilerIF.Error.FILE_READ_ERROR, "Could not determine the file length.", ex);
        }
    }

    /**
     * Seek to a new file position.
     * @param position New file position.
     * @return The old file position.
     * @throws FilerException
     */
    public long seek(long position) throws FilerException {
        try{
            // Both the returned old position and the target position are relative to the end of
            // the heading.
            long originalPosition = fileStream.getFilePointer()-headingOffset;
            fileStream.seek(position+headingOffset);
            return originalPosition;
        }
        catch(java.io.IOException ex){
            throw makeException(FilerIF.Error.UNKNOWN_FILE_ERROR,  "Failure seeking the file position.", ex);
        }
    }

    /**
     * Rewind the file reader.
     * @param bytesToRewind Number of bytes to rewind the file position.
     * @return The new file position.
     * @throws FilerException
     */
    public long rewind(long bytesToRewind) throws FilerException {
        try{
            // Works on the raw file pointer, heading included, and returns the raw pointer, unlike
            // seek.
            long newPosition = fileStream.getFilePointer()-bytesToRewind;
            // Only a move before byte 0 of the file is rejected. Rewinding into the heading is
            // allowed.
            if(newPosition < 0){
                throw makeException(FilerIF.Error.INVALID_FILE_POSITION,  "Cannot rewind before the start of the file.");
            }
            fileStream.seek(newPosition);
            return fileStream.getFilePointer();
        }
        catch(java.io.IOException ex){
            throw makeException(FilerIF.Error.UNKNOWN_FILE_ERROR,  "Failure rewinding the file position.", ex);
        }
    }

    /**
     * Set the security manager.
     * @param security The security manager.
     */
    public void setSecurityManager(SecurityManagerIF security){
        this.security = security;
    }

    /**
     * Set the security manager.
     * @param security The security manager.
     */
    public void setSecurityManager(SFTPSecurityManagerIF security){
        this.security = security;
    }


    /**
     * Get the security manager.
     * @return The security manager.
     */
    public SecurityManagerIF getSecurityManager(){
        return security;
    }


    /**
     * Delete the currently open file.
     */
    public void deleteFile(){
        // The stream is closed before the delete. A close failure is ignored and the delete result
        // is not checked.
        if(fileStream != null)
        {
            try {
                fileStream.close();
            }
            catch(IOException ex){
                // ignore the error
            }
        }

        //--- Delete through the File object if one is set, else by name.
        if(file != null)
        {
            file.delete();
        }
        else
        {
            File theFile = new File(filename);
            theFile.delete();
        }
    }

    /**
     * Get the size of the salt area of the heading block in the file. This is extra space the implementation
     * can use.
     * @return The size of the salt area of the heading block, else zero if no reserved space exists.
     */
    public int getSaltHeadingSize(){
        //--- This area will be set up to hold encryption information.
       return 13;
    }


    /**
     * Heading layout is a 4-byte iteration count, an 8-byte salt, a 4-byte file type ordinal and a
     * 4-byte closed flag, 20 bytes in all.
     */
    private void readSalt() throws IOException, FilerException {
        //--- Heading: iteration count, salt, file type, closed flag.
        encryptionIterationCount = fileStream.readInt();
        encryptionSalt = new byte[encryptionSaltLength];
        fileStream.read(encryptionSalt, 0, encryptionSaltLength);

        // Matched against FileType ordinals. A value matching none leaves fileType unchanged.
        int type = fileStream.readInt();
        if(FileType.RESPONSE.getOrdinal() == type){
            fileType = FileType.RESPONSE;
        }
        if(FileType.SUBMISSION.getOrdinal() == type){
            fileType = FileType.SUBMISSION;
        }
        if(FileType.UNSET.getOrdinal() == type){
            fileType = FileType.UNSET;
        }

        // The closed flag is read only to move past the heading.
        fileStream.readInt();
        // A heading typed UNSET, or of unknown type on a first open, is refused.
        if(fileType.equals(FileType.UNSET)){
            StringBuffer msg = new StringBuffer("The file \"");
            msg.append(filename);
            msg.append("\" is not AES encrypted.");
            throw makeException(FilerIF.Error.INVALID_FILE_TYPE,  msg.toString());
        }
    }


    private FilerException makeException(FilerIF.Error error, String message){
        return makeException(error, message, null);
    }


    private FilerException makeException(FilerIF.Error error, String message, Throwable cause){
        return new FilerException(error, message, cause);
    }
}
