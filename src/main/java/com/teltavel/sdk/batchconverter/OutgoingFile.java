/*
 * Reads an encrypted batch file one fixed-size record at a time through AESFilerLegacy, which the
 * constructor opens read-only; the password is kept for decryption. getNextRecord reads a padded
 * block, stops at an end marker and decrypts anything else. decryptFile drives hasNextRecord and
 * getNextRecord to write a plain copy, then closes the filer. Every failure passed to
 * makeException is logged at error level before being returned as a SubmissionException.
 */
package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class OutgoingFile
    implements OutgoingFileIF
{

    private FilerLegacyIF filer;
    private Logger logger;
    private String password;
    private int recordSize;

    public OutgoingFile(String filename, String password)
        throws Exception
    {
        filer = null;
        logger = null;
        this.password = null;
        // 121 bytes is the plain record length; getRecordSize rounds it up to whole 16-byte
        // blocks, so each stored record is 128 bytes (7 blocks hold only 112).
        recordSize = 121;
        DispatcherFactoryIF factory = new DispatcherFactory();
        this.password = password;
        filer = new AESFilerLegacy();
        logger = factory.getEngineLogger();
        filer.setFilename(filename);
        try
        {
            // Only opening is wrapped, so a FilerException from the AESFilerLegacy constructor
            // escapes unchanged. Opening reads the 20-byte heading (iteration count, 8-byte salt,
            // file type, closed flag) and rejects a file whose type stays unset.
            filer.openFile(filename);
        }
        catch(FilerException ex)
        {
            throw makeException(ex.getError().toString(), ex.getMessage(), ex);
        }
    }

    public boolean hasNextRecord()
    {
        try
        {
            // True while at least 121 bytes lie past the raw file pointer, which counts the
            // heading; a failure to read the pointer is logged and treated as no next record.
            if(filer.size() - filer.bytesRead() < (long)recordSize)
                return false;
            return true;
        }
        catch(FilerException ex)
        {
            logger.error("Failed to determine if there is a next record", ex);
        }
        return false;
    }

    public byte[] getNextRecord()
        throws SubmissionException
    {
        int currRecordSize = filer.getRecordSize(recordSize);
        try
        {
            byte encrypted[] = filer.read(currRecordSize);
            // A block that Utils.compareToEOF matches ends the data and is not decrypted.
            if(Utils.compareToEOF(encrypted))
                return null;
            if(new String(encrypted).startsWith("EOFEOFEOF"))
                return null;
            // Decryption uses the salt and iteration count from the heading; bytes become text and
            // back with the platform default charset.
            String decrypted = filer.decrypt(encrypted, password);
            return decrypted.getBytes();
        }
        catch(FilerException ex)
        {
            throw makeException(ex.getError().toString(), ex.getMessage(), ex);
        }
    }

    public void close()
    {
        try
        {
            filer.closeFile();
        }
        catch(FilerException ex)
        {
            logger.warn("Failed to close the file.", ex);
        }
    }

    public void resetReader()
        throws SubmissionException
    {
        try
        {
            // Position 0 is relative to the heading, so this returns to the first record, 20 bytes
            // into the file.
            filer.seek(0L);
        }
        catch(FilerException ex)
        {
            throw makeException(ResponseDescriptorIF.Error.FILE_READ_ERROR.toString(), "Failed to rewind to the beginning of the file.", ex);
        }
    }

    public void setSecurityManager(SecurityManagerIF security)
    {
        filer.setSecurityManager(security);
    }

    public SecurityManagerIF getSecurityManager()
    {
        return filer.getSecurityManager();
    }

    public String getFileName()
    {
        // getFilePath returns the path as given to the constructor, while this passes it through
        // FileName.getName.
        FileName fname = new FileName(filer.getFilename());
        return fname.getName();
    }

    public String getFilePath()
    {
        return filer.getFilename();
    }

    public void decryptFile(File outputFile)
        throws SubmissionException
    {
        FileOutputStream decrypted = null;
        try
        {
            decrypted = new FileOutputStream(outputFile);
        }
        catch(FileNotFoundException ex)
        {
            throw makeException(SubmissionDescriptorIF.Error.DECRYPTION_ERROR.toString(), ex.getMessage(), ex);
        }
        // The loop ends when fewer than 121 bytes remain or getNextRecord returns null at an end
        // marker; each record is written followed by a newline byte (10).
        while(hasNextRecord()) 
        {
            byte record[] = null;
            try
            {
                record = getNextRecord();
            }
            catch(SubmissionException ex)
            {
                throw makeException(ex.getError().toString(), "Exception reading the record.", ex);
            }
            // a null record marks the end of the data
            if(record == null)
                break;
            try
            {
                decrypted.write(record);
                decrypted.write(10);
            }
            catch(IOException ex)
            {
                try
                {
                    decrypted.close();
                }
                catch(IOException e) { }
                // The output stream is closed before throwing, and makeException logs this failure
                // too.
                throw makeException(SubmissionDescriptorIF.Error.DECRYPTION_ERROR.toString(), "Exception writing the record.", ex);
            }
        }
        try
        {
            decrypted.close();
        }
        catch(IOException ex) { }
        // The input file is closed once the copy is complete.
        close();
    }

    public void decryptFile(String filename)
        throws SubmissionException
    {
        decryptFile(new File(filename));
    }

    public void deleteFile()
    {
        try
        {
            filer.closeFile();
        }
        catch(FilerException ex) { }
        // The file is deleted by the path given to the constructor, even if closing failed.
        File file = new File(filer.getFilename());
        file.delete();
    }

    private SubmissionException makeException(String error, String message, Throwable cause)
    {
        // Logging happens here on creation, so a caller that wraps a SubmissionException, as
        // decryptFile does, logs the same failure twice.
        logger.error(message, cause);
        return new SubmissionException(error, message, cause);
    }
}
