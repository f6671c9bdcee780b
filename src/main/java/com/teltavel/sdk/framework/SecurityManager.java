package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.HTTPSSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

/**
 * The SecurityManager manages the protocol-specific credential
 * information used by the Dispatcher during processing.
 */
@Deprecated
public class SecurityManager
        implements SFTPSecurityManagerIF, HTTPSSecurityManagerIF, TCPSecurityManagerIF, SecurityManagerIF {
    
    /** The ConfiguratorIF used to retrieve the protocol XML data. */
    private ConfiguratorIF config = null;
    /** The protocol credential data */
    private ProtocolManager protocol = null;
    /** Flag that indicates the data has been modified */
    private boolean modified = false;
    
    /** Constructor for loading from config provided */
    public SecurityManager(ConfiguratorIF config, CommIF.Module module) throws DispatcherException {
        try {
            this.config = config;
            // Wraps ConfiguratorException as an initialization error and keeps the original as the
            // cause.
            protocol = config.getProtocolManager(module);
            // The module argument is used only when the configured ProtocolManager carries none. A
            // module already set there takes precedence.
            if (protocol.getModule() == CommIF.Module.UNKNOWN) {
                protocol.setModule(module);
            }
        }
        catch (ConfiguratorException ex) {
            throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
        }
    }
    
    /**
     * Copy constructor
     *
     * @param original The SecurityManager to copy
     */
    public SecurityManager(SecurityManagerIF original) {
        // The cast throws ClassCastException for any SecurityManagerIF that is not a
        // SecurityManager.
        this((SecurityManager)original );
    }
    
    /**
     * Copy constructor (generic)
     *
     * @param original The SecurityManager to copy
     */
    public SecurityManager(SFTPSecurityManagerIF original) {
        // Same cast as above: only a SecurityManager instance is accepted.
        this((SecurityManager)original );
    }
    
    /**
     * Copy constructor (specific)
     *
     * @param original The SecurityManager to copy
     */
    public SecurityManager(SecurityManager original) {
        // A null original throws NullPointerException here. The configurator reference is shared,
        // and the modified flag is not carried over, so it starts false.
        protocol = new ProtocolManager(original.protocol);
        config = original.config;
    }
    
    /**
     * Creates a SecurityManager from a copy of the given protocol manager.
     */
    public SecurityManager(ProtocolManager original, ConfiguratorIF config) {
        // Builds this manager's ProtocolManager from the given one rather than keeping the
        // caller's instance.
        protocol = new ProtocolManager(original);
        this.config = config;
    }
    
    
    /**
     * @param protocol The protocol type.
     * @deprecated set by constructors
     */
    @Override
    public void setSecurityManagerProtocol(CommIF.Module protocol) {
        /* No op. Set via constructor */
    }
    
    /**
     * @return The protocol type for the security data.
     */
    @Override
    public CommIF.Module getProtocol() {
        // Reports the module held by the ProtocolManager; setSecurityManagerProtocol above never
        // changes it.
        return protocol.getModule();
    }
    
    /**
     * Sets the flag indicating whether the data has been modified.
     *
     * @param modified a flag indicating whether the object has been modified
     */
    @Override
    public void setModified(boolean modified) {
        // No setter in this class updates this flag; callers must set it themselves.
        this.modified = modified;
    }
    
    /**
     * @return the flag indicating the object has been modified
     */
    @Override
    public boolean isModified() {
        return modified;
    }
    
    @Override
    public SecurityManagerIF toManager() {
        // This class implements every manager interface, so each view conversion returns the same
        // object.
        return this;
    }
    
    
    public SFTPSecurityManagerIF toSFTP() {
        return this;
    }
    
    /**
     * @return the password used to generate the AES key used in
     * communication
     */
    @Override
    public String getAESPassword(){
        return protocol.getAESPassword();
    }
    
    /**
     * Sets the password used to generate the AES key used in
     * communication
     *
     * @param password the AES password
     */
    @Override
    public void setAESPassword(String password){
        protocol.setAESPassword(password);
    }
    
    /**
     * @return the passphrase for the merchant's PGP private key
     */
    @Override
    public String getPGPMerchantPassPhrase() {
        return protocol.getPGPMerchantPassPhrase();
    }
    
    /**
     * Sets the passphrase for the merchant's PGP private key
     */
    @Override
    public void setPGPMerchantPassPhrase(String passphrase) {
        protocol.setPGPMerchantPassPhrase(passphrase);
    }
    
    /**
     * @return the file location of the merchant's PGP private key
     */
    @Override
    public String getPGPMerchantPrivateKey() {
        return protocol.getPGPMerchantPrivateKey();
    }
    
    /**
     * Sets the file location of the merchant's PGP private key
     */
    @Override
    public void setPGPMerchantPrivateKey(String keyFile) {
        protocol.setPGPMerchantPrivateKey(keyFile);
    }
    
    /** @return the file location of Teltavel's PGP public key */
    @Override
    public String getPGPTeltavelPublicKey() {
        return protocol.getPGPTeltavelPublicKey();
    }
    
    /**
     * Sets the file location of Teltavel's PGP public key
     */
    @Override
    public void setPGPTeltavelPublicKey(String keyFile){
        protocol.setPGPTeltavelPublicKey(keyFile);
    }
    
    /**
     * @return the fingerprint for the primary SSH key
     */
    @Override
    public String getPrimaryFingerPrint() {
        return protocol.getPrimaryFingerPrint();
    }
    
    /**
     * Sets the fingerprint for the primary SSH key
     */
    @Override
    public void setPrimaryFingerPrint(String fingerprint) {
        protocol.setPrimaryFingerPrint(fingerprint);
    }
    
    /**
     * @return the fingerprint for the secondary SSH key
     */
    @Override
    public String getSecondaryFingerPrint(){
        return protocol.getSecondaryFingerPrint();
    }
    
    /**
     * Sets the fingerprint for the secondary SSH key
     */
    @Override
    public void setSecondaryFingerPrint(String fingerprint){
        protocol.setSecondaryFingerPrint(fingerprint);
    }
    
    @Override
    public String getProxyPassword() {
        return protocol.getProxyPassword();
    }
    
    @Override
    public void setProxyPassword(String password) {
        protocol.setProxyPassword(password);
    }
    
    @Override
    public String getProxyUserName() {
        return protocol.getProxyUserName();
    }
    
    @Override
    public void setProxyUserName(String userID) {
        protocol.setProxyUserName(userID);
    }
    
    /**
     * @return the PID for this merchant
     */
    @Override
    public String getPID(){
        return protocol.getPID();
    }
    
    /**
     * Sets the PID for the current Merchant
     */
    @Override
    public void setPID(String pid){
        protocol.setPID(pid);
    }
    
    /**
     * @return the passphrase for the merchant's RSA private key
     */
    @Override
    public String getRSAMerchantPassPhrase(){
        return protocol.getRSAMerchantPassPhrase();
    }
    
    /**
     * Sets the passphrase for the merchant's RSA private key
     */
    @Override
    public void setRSAMerchantPassPhrase(String passphrase){
        protocol.setRSAMerchantPassPhrase(passphrase);
    }
    
    /**
     * @return the file location of the merchant's RSA private key
     */
    @Override
    public String getRSAMerchantPrivateKey(){
        return protocol.getRSAMerchantPrivateKey();
    }
    
    /**
     * Sets the file location of the merchant's RSA private key
     */
    @Override
    public void setRSAMerchantPrivateKey(String keyFile){
        protocol.setRSAMerchantPrivateKey(keyFile);
    }
    
    /**
     * @return the String division number for this merchant
     */
    @Override
    public String getDivisionNumber() {
        // Returns Auth-MID, which holds the zero-padded division number when one was set.
        return protocol.getAuthMID();
    }
    
    /**
     * Sets the String division number for this merchant.  Errors from the
     * protocol manager are ignored.
     *
     * @param divisionNumber the String division number for this merchant.
     */
    @Override
    public void setDivisionNumber(String divisionNumber){
        try {
            // A conflict with an existing Auth-MID is swallowed. Auth-MID then stays unchanged,
            // and the caller gets no signal.
            protocol.setDivisionNumber(divisionNumber);
        } catch (DispatcherException ex) {
            // ignored
        }
    }
    
    /**
     * @return true if communication data should be written to the debug file.
     */
    @Override
    public boolean logToDebugFile() {
        // Always false; ProtocolManager.isLogToDebug is not consulted.
        return false;
    }
    
    /*
     * @return the User name
     */
    @Override
    public String getUserName() {
        return protocol.getUserName();
    }
    
    /**
     * Sets the User Name
     *
     * @param userName The User name
     */
    @Override
    public void setUserName(String userName) {
        protocol.setUserName(userName);
    }
    
    /**
     * Returns the User's Password
     *
     * @return The User's Password
     */
    @Override
    public String getUserPassword () {
        return protocol.getUserPassword();
    }
    
    /**
     * Sets the User's Password
     *
     * @param userPassword The User's Password
     */
    @Override
    public void setUserPassword (String userPassword) {
        protocol.setUserPassword(userPassword);
    }

    @Override
    public ProtocolManager toProtocolManager () {
        // Returns the live instance, not a copy, so changes made through it apply to this manager.
        return this.protocol;
    }
    
}
