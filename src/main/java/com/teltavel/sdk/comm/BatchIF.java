/*
 * Contract for file-transfer modules. CommManager routes sendFile, receiveFile and
 * deleteFromServer to a module only when it implements this interface, and otherwise throws
 * MODULE_UNAVAILABLE.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.filer.FileReaderIF;

public interface BatchIF
{
    public abstract void sendFile( FileReaderIF file ) 
        throws com.teltavel.sdk.comm.CommException;
    
    public abstract int receiveFile( com.teltavel.sdk.filer.FileWriterIF file,
                                      byte[] reqMessage ) throws com.teltavel.sdk.comm.CommException, com.teltavel.sdk.filer.FilerException;
    
    public abstract boolean deleteFromServer( com.teltavel.sdk.framework.ProtocolManager prot,
                                               String fileName );
}
