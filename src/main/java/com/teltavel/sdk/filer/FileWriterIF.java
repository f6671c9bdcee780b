package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.ProtocolManager;

import java.io.File;
import java.io.FileDescriptor;

/**
 * This class is responsible for writing records to a file.
 */
public interface FileWriterIF
{
    /**
     * Returns whether the filer has hit the end of file
     */
    public boolean isEOF();

    /**
     * Returns whether the filer should not write the file (E.g. no orders found)
     */
    public boolean hasNoData();

    /**
     * May be null until a file is declared or a temp file is made for incoming data.
     */
    public File getFile() throws FilerException;

    public String getFileName();

    public String getFormatName();

    public FileHeader getFileHeader();

    /**
     * This class separates the orders for file formats
     * which do not support transaction separation from one
     * another so that protocols do not have to have this
     * logic encoded into them.
     */
    public OrderSeparator getOrderSeparator();

    /**
     * Returns the position of the first byte in the file that contains data.
     */
    public long getStartPosition();

    /**
     * FileWriter returns 0 and ignores seeks while no filer exists.
     */
    public long getPosition() throws FilerException;

    public void seek(long offset) throws FilerException;

    public void seekToEnd() throws FilerException;

    /**
     * Writes an integer value to the file.
     */
    public void write(int num) throws FilerException;

    /**
     * Returns true if the file was successfully opened and
     * has not been closed.
     */
    public boolean isOpen();

    /**
     * Returns the number of orders that has been written
     * to the file.
     */
    public int getOrderCount();

    /**
     * Allows a file to be declared using a File
     * object without the actual file being created
     * on the file system.  It will be created when
     * the first write is called.
     */
    public void createFile(String filename, String password, FileHeader header) throws FilerException;

    /**
     * Allows a file to be declared using a File
     * object without the actual file being created
     * on the file system.  It will be created when
     * the first write is called.
     */
    public void createFile(File file, String password, FileHeader header) throws FilerException;

    /**
     * Opens a file to be written to/read from depending 
     * upon the modes specificed.
     */
    public void openFile(String filename, String password) throws FilerException;

    public void openFile(String filename, String password, boolean forWriting) throws FilerException;

    /**
     * Adopts an already opened filer. Its header's file type is taken as the response type.
     */
    public void openFile(FilerIF filer, String password) throws FilerException;

    public void openFile(File file, String password, boolean forWriting) throws FilerException;

    /**
     * Writes a response record to the file.
     */
    public boolean writeRecord(byte[] record) throws FilerException;

     /**
     * Writes a response record to the file.
     */
    public boolean writeRecord(byte[] bytes, boolean encrypt) throws FilerException;

    /**
     * Does nothing unless open. Otherwise the same as close(true).
     */
    public void close() throws FilerException;

    /**
     * With closeBatch true, the final order separator is written and the header is marked
     * batch-closed before the file closes.
     */
    public void close(boolean closeBatch) throws FilerException;

    public boolean exists() throws FilerException;

    public ProtocolManager getProtocolManager();
    public void setProtocolManager(ProtocolManager manager);

    /**
     * The end of file may be labeled by a pre-defined set of
     * characters.  Some parsers may need to know these characters
     * to determine if a record should be included in the file.
     */
    public byte[] getFileTerminator();

    /**
     * Bytes ending each record, or null when no delimiter is known yet.
     */
    public byte[] getRecordTerminator();

    /**
     * Returns the number of bytes required to construct a FilerRecord
     */
    public int    getMinBytesToRead();

    /**
     * Returns the type of the message whose records have been written 
     * to this file
     */
    public String getResponseType();

    /**
     * Length of the underlying filer's file. Needs a filer.
     */
    public long   size();

    public FileDescriptor getFD() throws FilerException;

    /**
     * If SFTP file then return the name of the file on the SFTP server else null.
     */
    public String getSFTPFilename();

    public void   setSFTPFilename(String filename);
}
