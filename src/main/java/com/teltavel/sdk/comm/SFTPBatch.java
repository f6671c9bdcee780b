/*
 * Moves batch files to and from an SFTP server that has a primary and a failover host, using
 * SFTPClient for the transfers. The constructor reads the remote directory, the response and error
 * patterns, the file extension and the delete-from-all flag from the batch configuration. sendFile
 * checks or generates the remote name and uploads the file. receiveFile downloads the newest file
 * matching the pattern configured for a response type. deleteFromServer removes a file from both
 * hosts. Each operation opens and closes its own connection through establishConnection, which
 * checks credentials and settings, retries, and can switch to the failover host. The fields
 * sftpPid and userName are rewritten on every call.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.SFTPBatchConfig;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.ProtocolManager;

import java.io.FileDescriptor;

import org.apache.log4j.Logger;

/**
 *  API to send/receiving files from SFTP Server
 * 
 *
 */
public class SFTPBatch extends ModuleBase implements BatchIF
{
    private ConfiguratorIF config = null;
    private String remoteDirectory = null;
    private String responsePattern = null;
    private String errorPattern = null;
    private String userName = null;
    private String sftpPid = null;
    /**
     * Supplied remote names must end with "." plus this extension.
     */
    private String fileextension = null;
    /**
     * Kept as a string and compared case-insensitively with "TRUE" and "FALSE". Any other value
     * matches neither branch in deleteFromServer.
     */
    private String delFromAll = null;
    

    /**
	 * Creates an object using supplied configurator and logger.
	 * @param configObj ConfiguratorIF get values from configurator.
	 * @param engLogger Logger
	 * @throws CommException CommException thrown on error.
	 */
    public SFTPBatch(ConfiguratorIF configObj, Logger engLogger) throws CommException    
    {
        super(configObj,engLogger,"SFTPBatch");
        config = configObj;
        SFTPBatchConfig batch = null;
        try
        {
            batch = config.getSFTPBatch();        
        } 
        catch(ConfiguratorException ex)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,ex.getMessage(),ex);
        }
        remoteDirectory = batch.getRemoteDirectory();
        responsePattern = batch.getResponsePattern();
        errorPattern = batch.getErrorPattern();
        fileextension = batch.getFileExtension();
        // If no extension is configured, "asc" is used.
        fileextension = ( fileextension == null ) ? "asc" : fileextension;
        // An unset flag means files are deleted from both hosts.
        delFromAll = batch.isDeleteFromAll()==null ? "true" : batch.isDeleteFromAll();
    }

    /**
	 * API to send file to SFTP server
	 * @param ofile - FileReaderIF
	 * @throws CommException CommException thrown on error.
	 */
    public void sendFile(FileReaderIF ofile) throws CommException
    {
        // Get the PID from the Protocol manager dedicated for this Batch Job
        sftpPid = ofile.getProtocolManager().getPID();
        if ( sftpPid == null || ofile.getFileName() == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while sending file  to SFTP server - Missing SFTP PID or Submission file name is null");
        String remoteFileName = null;
        // With no name set, a unique name is built from the configuration, the PID and the
        // submission name. A supplied name must start with the PID and ".", end with "." and the
        // extension, and be at most 31 characters. For example, with PID "123456" and "asc",
        // "123456.batch01.asc" (18 characters) passes.
        if ( !ofile.isSFTPFileNameSet() )
        {
            remoteFileName = Utils.getUniqueFileName(config,sftpPid,ofile.getSubmissionName());
        }
        else
        {
            remoteFileName = ofile.getFileName(); // set the SFTP file name
            if ( !( remoteFileName.startsWith(sftpPid+".") ) 
                    || ( !( remoteFileName.endsWith("."+fileextension) )) 
                    || ( remoteFileName.length() > 31 ) )
            {            
               throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while sending file to SFTP server - The given SFTP file name is not a valid file name ["+remoteFileName+"]");
            }
        }
        // Only a generated name can be null here, because a supplied name was already checked at
        // the top.
        if ( remoteFileName == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while sending file to SFTP server - Error while getting a unique SFTP file name for PID["+sftpPid+"] SubmissionName["+ofile.getSubmissionName()+"]");
        // The name is recorded on the file before the upload, so it stays set even if the upload
        // fails.
        ofile.setSFTPFilename(remoteFileName);
        FileDescriptor fd = null;
        try
        {
            fd = ofile.getFD();    
        }
        catch ( FilerException e )
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while getting File descriptor for sending ["+remoteFileName+"]"+e.toString());            
        }
        // A null server and port 0 mean connect to the primary host, with failover allowed.
        SFTPClient sftpClient = establishConnection(ofile.getProtocolManager(),null,0);        
        sftpClient.putFile(fd,remoteFileName);
        // putFile disconnects by itself before throwing, so this line runs only after a successful
        // upload.
        sftpClient.disconnect();
    }

    /**
	 * API to get file from SFTP server
	 * @param ifile - FileWriterIF
	 * @param reqMessage - byte []
	 * @throws CommException CommException thrown on error.
	 */
    public int receiveFile(FileWriterIF ifile, byte[] reqMessage) throws CommException
    {
        //SFTP file pattern
        String fileName = null;
        String filePattern = null;
        try
        {
            // The config field name is the response type plus "Pattern"; for example, type "error"
            // reads "errorPattern". Any exception here leaves the pattern null and leads to
            // SFTP_MISSING_ATTR.
            filePattern = config.getSFTPBatch().getField(ifile.getResponseType()+"Pattern");
        } 
        catch(Exception ex)
        {
        }        
        if ( filePattern == null )
            throw new CommException(CommIF.Error.SFTP_MISSING_ATTR, "Exception while getting the  file pattern for ["+ifile.getResponseType()+"] from SFTPBatchConfig.xml");
        FileDescriptor fd = null;
        try
        {
            fd = ifile.getFD();    
        }
        catch ( FilerException e )
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while getting File descriptor for receiving SFTP file " + e.toString());            
        }
        SFTPClient sftpClient = establishConnection(ifile.getProtocolManager(),null,0);
        // Returns the matching regular file with the latest access time, or null if none matches.
        // With null, 0 is returned and the local file is left untouched.
        fileName = sftpClient.getFileName(filePattern);
        if ( fileName == null )
        {
            sftpClient.disconnect();
            return 0;
        }
        sftpClient.getFile(fileName,fd);
        ifile.setSFTPFilename(fileName); // set the file name for response file
        sftpClient.disconnect();
        // The result is the size of the local file after download, cast to int.
        return (int)(ifile.size());
    }

    /**
	 * API to delete a file from SFTP server
	 * @param protMgr - ProtocolManger
	 * @param fileName - String
	 */
    public boolean deleteFromServer(ProtocolManager protMgr, String fileName)
    {
        // These start non-null, so a host whose connection or listing threw counts as still
        // holding the file.
        String priFileName = "default";
        String secFileName = "default";
        boolean excep = false;
        SFTPClient sftpClient = null;
        try
        {
            // The host is passed explicitly, which turns off failover inside establishConnection.
            sftpClient = establishConnection(protMgr,getHost(),getPort());
            // returned value is ignored; the listing below shows whether the file is gone
            sftpClient.deleteFile(fileName);
            // The file name is reused as a listing pattern. Null means no remaining entry contains
            // that name.
            priFileName = sftpClient.getFileName(fileName);
        } 
        catch(CommException e)
        {
            // A failure on the primary forces a delete on the failover host, even when
            // delete-from-all is false.
            excep = true;
        }
        if ( sftpClient != null )
            sftpClient.disconnect();
        try
        {
            sftpClient = establishConnection(protMgr,getFailoverHost(),getFailoverPort());
            // For example, with the flag "FALSE" and the primary delete succeeding, the failover
            // host is only listed. It still holds the file, but the check at the end returns true.
            if( excep || delFromAll.toUpperCase().equals("TRUE"))
            {
                excep =false;
                sftpClient.deleteFile(fileName);   
            }
            secFileName = sftpClient.getFileName(fileName);
        } 
        catch(CommException e)
        {
            excep = true;
        }
        if ( sftpClient != null )
            sftpClient.disconnect();
        // Success when neither host lists the file.
        if ( ( priFileName == null ) && ( secFileName == null ) )
            return true;
        // When delete-from-all is "FALSE", one host being clear is enough.
        if ( ( delFromAll.toUpperCase().equals("FALSE" ) ) && ( ( priFileName == null ) || ( secFileName == null ) ) )
            return true;
        return false;
    }
    
    /**
	 * API to establish a connection to the SFTP server
	 * @param protManager - ProtocolManager
	 * @param serverName - String
	 * @param port - int
	 * @throws CommException CommException thrown on error.
	 */
    private SFTPClient establishConnection(ProtocolManager protManager, String serverName, int port) throws CommException
    {
        SFTPClient sftpClient= null;
        boolean noFailover = false;
        
        // Also stored in the userName field, overwriting the value from any earlier call.
        userName = protManager.getUserName();        
        String priFingerPrint = protManager.getPrimaryFingerPrint();
        String secFingerPrint = protManager.getSecondaryFingerPrint();
        String rsaPrivateKey = protManager.getRSAMerchantPrivateKey();
        if ( rsaPrivateKey == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing RSAMerchantPrivateKey");        
        // The key location is resolved into a path with the "config" directory given to
        // FileHandler.
        rsaPrivateKey = FileHandler.getFilePath(this,rsaPrivateKey,"config");
        String rsaPassphrase = protManager.getRSAMerchantPassPhrase();
        boolean connected = false;
        
        if ( userName == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing SFTPUserID");
        if ( priFingerPrint == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing PrimaryFingerprint");
        // Both fingerprints must be at least 47 characters; shorter values are logged and rejected
        // before any connection attempt.
        if ( priFingerPrint.length() < 47 )
        {
            config.getCommonEngineLogger().debug("Invalid Primary finger print provided["+priFingerPrint+"]");
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Invalid PrimaryFingerprint length ["+priFingerPrint.length()+"]");
        }
        if ( secFingerPrint == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing SecondaryFingerprint");
        if ( secFingerPrint.length() < 47 )
        {
            config.getCommonEngineLogger().debug("Invalid Secondary finger print provided["+secFingerPrint+"]");
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Invalid SecondaryFingerprint length ["+secFingerPrint.length()+"]");
        }
        if ( rsaPrivateKey == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing RSAMerchantPrivateKey");        
        // These settings are checked on each connection attempt rather than in the constructor, so
        // a bad configuration surfaces only when a transfer is made.
        if ( getFailoverHost() == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing failoverhost");          
        if ( remoteDirectory == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing remotedirectory");    
        if ( responsePattern == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing responsepattern");
        if ( errorPattern == null )
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,"Exception while connecting to SFTP server - Missing errorpattern");  
        int attempts = 0;
        boolean isInFailOverMode = false;
        sftpClient = new SFTPClient(config);
        sftpClient.setPrivateKey(rsaPrivateKey,rsaPassphrase);
        // Fingerprints for both hosts are registered, so the host-key check can pass whichever
        // host ends up connected.
        sftpClient.addFingerPrint(getHost(),priFingerPrint);
        sftpClient.addFingerPrint(getFailoverHost(),secFingerPrint);
        sftpClient.setRemoteDirName(remoteDirectory);
        if ( serverName == null )
            sftpClient.setServerNamePort(getHost(),getPort());
        else
        {
            sftpClient.setServerNamePort(serverName,port);
            // With an explicit host, failures exhaust retries on that host alone and never switch.
            noFailover = true; // an explicit server name and port disables failover
        }
        while ( connected == false )
        {
            try
            {
                sftpClient.setTimeout(getConnectTimeOutSecs());
                sftpClient.connect(userName);
                connected = true;
                break;
            } 
            catch(CommException e)
            {
                // A missing remote directory fails at once, without retries or a switch to the
                // failover host.
                if (e.getError().equals(CommIF.Error.UNKNOWN_SFTP_DIRECTROY))
                    throw new CommException( CommIF.Error.UNKNOWN_SFTP_DIRECTROY,e.toString() );
                attempts++;
                // Each host gets the retry count plus one tries. For example, with 2 retries the
                // third failure on the primary switches to the failover host and resets the
                // counter, and the third failure there throws CONNECT_FAILURE.
                if ( attempts > getConnectFailRetries() && noFailover == false && isInFailOverMode == false )
                {
                    sftpClient.setServerNamePort(getFailoverHost(),getFailoverPort());
                    attempts = 0;
                    isInFailOverMode = true;
                    config.getCommonEngineLogger().warn("Failed to connect to the SFTP host ["+getHost()+"], try connecting to " + "["+getFailoverHost()+"]");
                }
                if ( ( isInFailOverMode && attempts > getConnectFailRetries() ) || ( noFailover && attempts > getConnectFailRetries() ) )
                { 
                    if ( noFailover )
                        config.getCommonEngineLogger().warn("Failed to connect to the SFTP host ["+serverName+"]");
                    else
                        config.getCommonEngineLogger().warn("Failed to connect to the SFTP host ["+getHost()+"] & failover host " + " ["+getFailoverHost()+"]");
                    throw new CommException( CommIF.Error.CONNECT_FAILURE,"Exception while connecting to SFTP server " + e.toString(),e );
                }
                try 
                {
                    // The wait runs between failed attempts. An interrupt is swallowed and the
                    // loop simply retries.
                    Thread.sleep(getConnectLoopWaitMSecs());
                } 
                catch (InterruptedException ie) {}                    
            }
        }
        return sftpClient;
    }
}
