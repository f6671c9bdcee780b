package com.teltavel.sdk.comm;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.UserInfo;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SFTPClient
{
    private JSch sftpObj = null;
    private Session session = null;
    private Channel channel = null;
    private ChannelSftp channelSftp = null;
    private ProxyHTTP proxy = null;
    private String password = null;
    private String privateKeyLoc = null;    
    /**
     * A non-null passphrase passed to setPrivateKey replaces this default.
     */
    private String passPhrase = "passphrase";
    /**
     * Server name to fingerprint. promptYesNo checks the host key message against every entry.
     */
    private Map<String,String> fingerPrintMap = new LinkedHashMap<String,String>();
    private Logger engineLogger;
    private ConfiguratorIF config;
    private String remoteDirName = null;    
    private String sftpHostName = null;
    /**
     * Kept when setServerNamePort gets a port of 0 or less.
     */
    private int sftpHostPort = 22;
    private int timeOut = 0;
    
    SFTPClient(ConfiguratorIF configurator)
    {
        sftpObj = new JSch();
        config = configurator;
        engineLogger = config.getCommonEngineLogger();        
    }
    
    /**
	 * Sets password for user name on  connecting to the SFTP server. 
	 * This should only be set when connecting via password. Public/private key is prefered method of authentication.
     * @param password String
	 */
    void setPassword(String password)
    {
        this.password = password;
    }

    /**
	 * Sets SFTP connection Timeout in seconds.
	 * @param timeOut in seconds.
	 */
    void setTimeout(int timeOut)
    {
        this.timeOut = timeOut;
    }
    
    /**
	 * Sets SFTP host name and port on connecting to SFTP server 
	 * @param sftpHostName SFTP host name
	 * @param sftpHostPort SFTP (tcp) port.
	 */
    void setServerNamePort(String sftpHostName, int sftpHostPort)
    {
        this.sftpHostName = sftpHostName;
        if (sftpHostPort > 0)
            this.sftpHostPort = sftpHostPort;
    }
    
    /**
	 * Sets SFTP remote directory 
	 * @param dirName String
	 */
    void setRemoteDirName(String dirName)
    {
        if (dirName != null)
            remoteDirName = dirName;
    }
    
    /** 
	 * Sets private key details for user name on  connecting to the SFTP server 
	 * @param privateKeyLoc String private key location
     * @param passPhrase String passphrase
	 */
    void setPrivateKey(String privateKeyLoc, String passPhrase)
    {
        this.privateKeyLoc = privateKeyLoc;
        if ( passPhrase != null )
            this.passPhrase = passPhrase;
		engineLogger.debug("SSH private key location [" + privateKeyLoc + "]");
    }

    /**
	 * Adds a finger print for a  SFTP server 
	 * @param serverName String
	 * @param fingerPrint String 
	 */
    void addFingerPrint(String serverName, String fingerPrint)
    {
        this.fingerPrintMap.put(serverName, fingerPrint);
		engineLogger.debug("SSH finger print [" + fingerPrint +"] for server [" + serverName + "]");
    }
    
    /*
     * connect to SFTP server using given parameters in from parameter setter methods
     * username is mandatory argument
     */
    void connect(String ftpUserName) throws CommException
    {        
        try
        {
            // Each call opens a new session with the current host, port and credentials.
            session = sftpObj.getSession(ftpUserName,this.sftpHostName,this.sftpHostPort);            
            userInfo ui = new userInfo();
            session.setUserInfo(ui);            
            if ( proxy != null )
                session.setProxy(proxy);
            // A set password takes precedence, and the private key is then not added.
            if ( this.password != null )
                session.setPassword(this.password);
            else                            
                sftpObj.addIdentity(this.privateKeyLoc,this.passPhrase); // this should come after setUserInfo
            Properties sftpConfig = new Properties();
            // host keys are checked against the configured finger prints in promptYesNo
            sftpConfig.put("StrictHostKeyChecking", "ask");
            session.setConfig(sftpConfig);
            // Seconds are converted to milliseconds, so 30 becomes 30000.
            session.connect(this.timeOut*1000);
            channel = session.openChannel("sftp");
            channel.connect(this.timeOut*1000);            
            channelSftp = (ChannelSftp)channel;
            // change to SFTP directory
            try
            {
                // A failed directory change becomes UNKNOWN_SFTP_DIRECTROY, which SFTPBatch does
                // not retry.
                channelSftp.cd(this.remoteDirName);    
            } 
            catch(Exception e)
            {
                throw new CommException(CommIF.Error.UNKNOWN_SFTP_DIRECTROY," Exception while changing SFTP directory to ["+this.remoteDirName+ "] in ["+this.sftpHostName+"]"+ e.toString());
            }
        }
        catch ( CommException e )
        {
            // Every failure tears down any partly opened channel and session before the exception
            // is rethrown.
            disconnect();
            throw e;
        }
        catch ( Exception e )
        {
            disconnect();
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,e.toString());
        }    
    }
    
    /**
	 * Set proxy host and port if SFTP will use a proxy server. 
	 * @param proxyServername String
	 * @param proxyPort int
	 */
    void setProxy(String proxyServername,int proxyPort)
    {
        proxy = new ProxyHTTP(proxyServername,proxyPort);        
    }
    
    /**
	 * Set proxy user name password if SFTP will use a proxy server. 
	 * @param proxyUserName String
	 * @param proxyPassword String
	 */
    void setProxyUserPassword(String proxyUserName, String proxyPassword)   
    {
        // setProxy must be called first, because proxy is null until then.
        proxy.setUserPasswd(proxyUserName,proxyPassword);
    }

    /**
	 * Method to send a file do SFTP server. 
	 * @param localFD FileDescriptor
	 * @param remoteFileName String
	 * @throws CommException CommException thrown on error
	 */
    void putFile(FileDescriptor localFD,String remoteFileName) throws CommException
    {   
        try
        {
            // A relative name resolves against the directory set in connect. On failure the
            // connection is dropped.
            channelSftp.put(new FileInputStream(localFD),remoteFileName);
        }
        catch ( Exception e )
        {
            disconnect();            
            throw new CommException(CommIF.Error.WRITE_FAILURE,"Exception while sending SFTP file ["+remoteFileName+ "] in ["+this.sftpHostName+"]"+ e.toString());            
        }
    }
    
    /**
	 * Method to get a file from SFTP server. 
	 * @param remoteFileName String
	 * @param localFD FileDescriptor
	 * @throws CommException CommException thrown on error
	 */
    void getFile(String remoteFileName,FileDescriptor localFD) throws CommException
    {   
        try
        {
            channelSftp.get(remoteFileName,new FileOutputStream(localFD));
        }
        catch ( Exception e )
        {
            disconnect();            
            throw new CommException(CommIF.Error.READ_FAILURE,"Exception while receiving SFTP file [" + remoteFileName + "] in [" + this.sftpHostName +"]"+ e.toString());            
        }
    }
    
    /**
	 * Method to get list of files from SFTP server. 
	 * @param pattern String
	 * @throws CommException CommException thrown on error
	 */
    String getFileName(String pattern) throws CommException
    {   
        int time = 0;
        String fileName = null;
        try
        {
            // Only the second listing's result is scanned.
            channelSftp.ls(remoteDirName);
            Vector<?> objectVect = channelSftp.ls(remoteDirName);
            for(int ctr=0;ctr<objectVect.size();ctr++)
            {
                Object obj =  objectVect.elementAt(ctr);
                // The pattern is a regex wrapped in ".*" and matched against the file name only.
                // A "." in it matches any character.
                if ( ( obj instanceof ChannelSftp.LsEntry ) && ( ( (ChannelSftp.LsEntry) obj ).getFilename().matches(".*"+pattern+".*"))) 
                {
                    SftpATTRS  attr = ( (ChannelSftp.LsEntry) obj ).getAttrs();
                    // Regular files only. The newest access time wins, and a file whose access
                    // time is 0 is never picked.
                    if ( ( !attr.isDir() ) && ( !attr.isLink() ) && ( attr.getATime() > time ) )
                    {
                        time = attr.getATime();
                        fileName = ((ChannelSftp.LsEntry)obj).getFilename();
                    }
                } 
            }
        }
        catch ( Exception e )
        {
            disconnect();            
            throw new CommException(CommIF.Error.READ_FAILURE,"Exception while doing directory search for pattern [" + pattern + "] in [" + this.sftpHostName + "] " + e.getMessage());
        }
        return fileName;
    }
    
    /**
	 * Method to delete a file from SFTP server. 
	 * @param fileName String
	 */
    boolean deleteFile(String fileName)
    {   
        // Never throws. A failure is logged, and false is returned.
        try
        {
            channelSftp.rm(fileName);
            return true;
        }
        catch ( Exception e )
        {
            engineLogger.info("Error while deleting SFTP filename [" + fileName + "] in [" + this.sftpHostName + "]" +e.toString());
            return false;
        }
    }
    
    /*
     * Disconnect SFTP connection
     */
    void disconnect()
    {
        // The channel is closed before the session it runs on.
        if ( channel != null )
            channel.disconnect();
        if ( session != null )
            session.disconnect();        
    }
    
    /**
     * Offers no password or passphrase at prompts. The key passphrase is passed through
     * addIdentity instead.
     */
    public class userInfo implements UserInfo
    {
        userInfo()
        {
        }

        public String getPassword()
        {
            return null;
        }

        public String getPassphrase()
        {
            return null;
        }
        
        public boolean promptPassphrase(String message)
        {
            engineLogger.debug(message);
            return false;
        }

        public void showMessage(String message)
        {
            engineLogger.debug(message);
        }

        public boolean promptPassword(String message)
        {
            engineLogger.debug(message);
            return false;
        }

        /**
         * Called for host key checks under "ask". It accepts only if the message contains a
         * configured server name and the fingerprint of that same entry. Both are used as
         * regexes.
         */
        public boolean promptYesNo(String str)
        {
            boolean serverMatch = false;
            boolean keyMatch = false;
            engineLogger.debug(str);
            
            for (Map.Entry<String, String> entry : fingerPrintMap.entrySet())
            {
                Pattern srvNamePat = Pattern.compile(".*"+entry.getKey()+".*",Pattern.DOTALL);
                Matcher srvNameMat = srvNamePat.matcher(str);
                Pattern fingerprintPat = Pattern.compile(".*"+entry.getValue()+".*",Pattern.DOTALL);
                Matcher fingerprintMat = fingerprintPat.matcher(str);
                if ( srvNameMat.matches() && fingerprintMat.matches())
                {
                    serverMatch = true;
                    keyMatch = true;
                }
            }
            if ( serverMatch && keyMatch )
            {
                engineLogger.debug("Finger print accepted");
                return true;
            }
            engineLogger.warn(str);
            engineLogger.warn("Finger print rejected");
            return false;
        }
    }
}
