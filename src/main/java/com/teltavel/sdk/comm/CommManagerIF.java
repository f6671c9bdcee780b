package com.teltavel.sdk.comm;

import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.framework.ProtocolManager;

/** 
 *       This defines the interfaces necessary for message handling and transmission.
 *
 */
public interface CommManagerIF
{
    /***********************************************************************************************
     * 
     *  This routine completes a transaction using the communication module named by the
     *  protocol manager in args. The response data is passed back to the caller in a
     *  CommArgs structure.
     *
     * @param args is the information about the message to be processed
     * @return args contains the response data
     * @exception CommException
     *
     ***********************************************************************************************/
    public abstract CommArgs completeTransaction( CommArgs args ) 
        throws CommException ;
    
    /***********************************************************************************************
     * 
     * This routine is for sending a file
     * 
     * @param  ofile is the file object to read the file to send from
     * @param whichModule is the module type to use
     * 
     * @exception CommException
     *
     ***********************************************************************************************/
    public abstract void sendFile( FileReaderIF ofile, CommIF.Module whichModule ) 
        throws CommException ;

    /***********************************************************************************************
     * 
     * This routine is for receiving a file
     * 
     * @param  ifile is the file object to write the recieved file to
     * @param reqMessage is the data to send to initiate the file recieve
     * @param whichModule is the module type to use
     * 
     * @return count received
     * @exception CommException
     * @exception FilerException
     *
     ***********************************************************************************************/
    public abstract int receiveFile( com.teltavel.sdk.filer.FileWriterIF ifile, byte[] reqMessage,
                                      CommIF.Module whichModule ) 
        throws CommException, com.teltavel.sdk.filer.FilerException ;

    /***********************************************************************************************
     * 
     *  This routine reloads the configuration object 
     * 
     * @exception CommException
     *
     ***********************************************************************************************/
    public void reloadConfiguration() throws CommException ;
    
    /***********************************************************************************************
     * 
     * This method is used to delete a file from the server
     * 
     * @param prot Protocol manager definition
     * @param fileName file path and file name to delete
     * @param whichModule module type to use
     * 
     *  @return true or false
     * @exception CommException
     *
     ***********************************************************************************************/
    public abstract boolean deleteFromServer( ProtocolManager prot, String fileName, 
                                              CommIF.Module whichModule ) 
        throws CommException ;
    
    /***********************************************************************************************
     * 
     *  This method closes all connections
     *
     ***********************************************************************************************/
    public abstract void close();
    
    /***********************************************************************************************
     * 
     * This method closes the connection
     * 
     * @param whichModule is the module type to use
     * @param batchUID is the id for the current batch mode processing
     * 
     ***********************************************************************************************/
    public abstract void close( CommIF.Module whichModule, String batchUID );
    
    /***********************************************************************************************
     * 
     * This method is used to determine if encryption is needed
     * 
     * @param which the type of communication module to use
     *
     * @return true or false
     * @exception CommException
     *
     ***********************************************************************************************/
    public abstract boolean getEncrypt( CommIF.Module which ) throws CommException ;
    
}
