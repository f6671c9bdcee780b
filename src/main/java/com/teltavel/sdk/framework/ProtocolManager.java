/*
 * Holds one protocol's settings as string fields in the inherited configData map, keyed by the
 * names array, along with flags for batch header, batch trailer and debug logging, and the module.
 * An instance is built from an XML node, from a delimited string or from another instance. Getters
 * read fields by key through getField, and setters put values straight into configData. Division
 * number and Auth-MID share the Auth-MID slot: setDivisionNumber writes it padded and raises
 * divisionNumberSet, setAuthMID lowers that flag, and the flag decides whether a later division
 * number may replace an existing Auth-MID. SecurityManager wraps one instance and forwards its
 * credential calls here.
 */
package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfigurationData;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import org.w3c.dom.Node;

/**
 * This class encapsulates the Protocol information for any one of the
 * protocols supported by the SDK.
 */
public class ProtocolManager extends ConfigurationData {
    
    private boolean pnsBatchHeader = false;
    private boolean pnsBatchTrailer = false;
    private boolean logToDebug = false;
    /**
     * True only when Auth-MID was last written by setDivisionNumber; this lets another division
     * number overwrite the value without the both-set error.
     */
    private boolean divisionNumberSet = false;
    
    /**
     * Stays UNKNOWN until a constructor or setModule supplies a module; SecurityManager's config
     * constructor tests for UNKNOWN to fill it in.
     */
    private CommIF.Module module = CommIF.Module.UNKNOWN;
    
    
    /**
     * Field keys handed to both parse calls. The last entry carries "=false", while isPNSUpload
     * reads the bare key "IsUpload".
     */
    private static final String[] names = {
        "UserName",
        "UserPassword",
        "ProxyUserName",
        "ProxyPassword",
        "ContentType",
        "Auth-MID",
        "Auth-TID",
        "PGPMerchantPrivateKey",
        "PGPMerchantPassPhrase",
        "PGPTeltavelPublicKey",
        "PID",
        "RSAMerchantPrivateKey",
        "RSAMerchantPassPhrase",
        "PrimaryFingerPrint",
        "SecondaryFingerPrint",
        "DTDVersion",
        "RequestName",
        "ResponseName",
        "ControlRequestName",
        "ControlResponseName",
        "AESPassword",
        "DivisionNumber",
        "IsUpload=false"
    };
    
    
    public ProtocolManager() {
        
    }
    
    /**
     * Creates a new ProtocolManager from an XML node.
     *
     * @param node set of protocol-specific fields
     * @param module Module to associate with this protocol
     * @throws DispatcherException if fields cannot be set
     */
    public ProtocolManager(Node node, CommIF.Module module) throws DispatcherException {
        // Fields are parsed before the null check below, so how a null node is handled here is
        // left to ConfigurationData.parse.
        super.parse(node,names);
        
        if (node == null) {
            logToDebug = false;
        } else {
            logToDebug = Utils.getBoolAttributeValue("logToDebug", false, node);
        }
        
        this.module = module;
        // Passes the parsed DivisionNumber through setDivisionNumber, so an XML node that gives
        // both a DivisionNumber and an Auth-MID fails construction with INITIALIZATION_ERROR.
        String divisionNumber = getField("DivisionNumber");
        setDivisionNumber(divisionNumber);
    }
    
    /**
     * Copies the protocol data from an existing ProtocolManager to this object.
     *
     * @param copy The ProtocolManager to be copied.
     */
    public ProtocolManager(ProtocolManager copy) {
        // super.copy runs before the null check; with a null source, the flags and the module keep
        // their defaults.
        super.copy(copy);
        if (copy == null) {
            return;
        }
        divisionNumberSet = copy.divisionNumberSet;
        pnsBatchHeader = copy.pnsBatchHeader;
        pnsBatchTrailer = copy.pnsBatchTrailer;
        logToDebug = copy.logToDebug;
        module = copy.module;
    }
    
    /**
     * Delimiter form of the constructor.
     *
     * @param values Delimited values to use
     * @param module Module to associate with this protocol
     */
    public ProtocolManager(String values,CommIF.Module module) {
        // Unlike the XML form, this constructor leaves logToDebug false and does not call
        // setDivisionNumber, so a DivisionNumber field is neither checked against Auth-MID nor
        // padded into it.
        super.parse(values,names);
        this.module = module;
    }
    
    /**
     * Sets the division number.  The value is stored as the Auth-MID,
     * left-padded with zeros to 10 characters.
     */
    public void setDivisionNumber(String divisionNumber) throws DispatcherException {
        // A null argument changes nothing; otherwise surrounding whitespace is dropped before the
        // checks.
        if (divisionNumber != null)
            divisionNumber = divisionNumber.trim();
        
        if (divisionNumber != null) {
            // Rejects a non-empty division number when a non-empty Auth-MID exists that did not
            // come from an earlier division number; for example, after setAuthMID("123"), a call
            // with "45" throws.
            if (!divisionNumberSet && !isEmpty(getAuthMID()) && !isEmpty(divisionNumber)) {
                /* throw exception saying both cannot be set. */
                String msg = "Both DivisionNumber and Auth-MID cannot be set in ProtocolManager. Set only one of these.";
                throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR,msg);
            }
            
            // An empty division number never clears an existing Auth-MID; the call is simply
            // ignored.
            if (!isEmpty(getAuthMID()) && isEmpty(divisionNumber)) {
                return;
            }
            
            // Per the doc comment, "123" becomes "0000000123" before it replaces Auth-MID.
            divisionNumber =  Utils.padLeft(divisionNumber, '0', 10);
            configData.put("Auth-MID",divisionNumber);
            
            divisionNumberSet = true;
        }
    }
    
    public void setModule(CommIF.Module module) {
        this.module = module;
    }
    
    public CommIF.Module getModule() {
        return module;
    }
    
    /**
     * Returns the MID+TID concatenated to constitute the Global Unique ID
     * or this PNS's UID.
     *
     * @return The GUID associated with this PNS.
     */
    public String getPNSBatchUID () {
        // Tests only for null, not for emptiness, so empty parts still concatenate; for example,
        // MID "0000000123" and TID "01" give "000000012301".
        if ((getAuthMID() != null) && (getAuthTID() != null)) {
            return getAuthMID() + getAuthTID();
        }
        
        return null;
    }
    
    /**
     * Indicates whether to enable the disk debugging of this message.
     */
    public boolean isLogToDebug() {
        return logToDebug;
    }
    
    /**
     * Sets the indicator for PNS Batch Header.
     */
    public void isPNSBatchHeader(boolean isHeader) {
        pnsBatchHeader = isHeader;
    }
    
    /**
     * Returns the indicator for PNS Batch Header.
     */
    public boolean isPNSBatchHeader() {
        return pnsBatchHeader;
    }
    
    /**
     * Sets the indicator for PNS Batch Trailer.
     */
    public void isPNSBatchTrailer(boolean isTrailer) {
        pnsBatchTrailer = isTrailer;
    }
    
    /**
     * Returns the indicator for PNS Batch Trailer.
     */
    public boolean isPNSBatchTrailer() {
        return pnsBatchTrailer;
    }
    
    //--------------------------------------------------------------------------
    public String getUserName() {
        return  getField("UserName");
    }
    
    public String getUserPassword() {
        return  getField("UserPassword");
    }
    
    public String getProxyUserName() {
        return  getField("ProxyUserName");
    }
    
    public String getProxyPassword() {
        return  getField("ProxyPassword");
    }
    
    public String getContentType() {
        return  getField("ContentType");
    }
    
    public String getAuthMID() {
        return  getField("Auth-MID");
    }
    
    /**
     * Returns the stored Auth-MID, so a division number comes back in its padded form, and an
     * Auth-MID that was set directly is returned as well.
     */
    public String getDivisionNumber() {
        return  getField("Auth-MID");
    }
    

    public String getAuthTID() {
        return  getField("Auth-TID");
    }
    
    public String getPGPMerchantPrivateKey() {
        return  getField("PGPMerchantPrivateKey");
    }
    
    public String getPGPMerchantPassPhrase() {
        return  getField("PGPMerchantPassPhrase");
    }
    
    public String getPGPTeltavelPublicKey() {
        return  getField("PGPTeltavelPublicKey");
    }
    
    public String getPID() {
        return  getField("PID");
    }
    
    public String getRSAMerchantPrivateKey() {
        return  getField("RSAMerchantPrivateKey");
    }
    
    public String getRSAMerchantPassPhrase() {
        return  getField("RSAMerchantPassPhrase");
    }
    
    public String getPrimaryFingerPrint() {
        return  getField("PrimaryFingerPrint");
    }
    
    public String getSecondaryFingerPrint() {
        return  getField("SecondaryFingerPrint");
    }
    
    public String getDTDVersion() {
        return  getField("DTDVersion");
    }
    
    public String getRequestName() {
        return  getField("RequestName");
    }
    
    public String getResponseName() {
        return  getField("ResponseName");
    }
    
    public boolean isPNSUpload() {
        return  getBooleanField("IsUpload");
    }
    
    public String getControlRequestName() {
        return  getField("ControlRequestName");
    }
    
    public String getControlResponseName() {
        return  getField("ControlResponseName");
    }
    
    public String getAESPassword() {
        return getField("AESPassword");
    }
    
    //--------------------------------------------------------------------------
    public void setUserName(String value) {
        configData.put("UserName",value);
    }
    
    public void setUserPassword(String value) {
        configData.put("UserPassword",value);
    }
    
    public void setProxyUserName(String value) {
        configData.put("ProxyUserName",value);
    }
    
    public void setProxyPassword(String value) {
        configData.put("ProxyPassword",value);
    }
    
    public void setContentType(String value) {
        configData.put("ContentType",value);
    }
    
    public void setAuthMID(String value) {
        // Clearing the flag means a later non-empty setDivisionNumber call will throw instead of
        // overwriting this value.
        configData.put("Auth-MID",value);
        divisionNumberSet = false;
    }
    
    
    public void setAuthTID(String value) {
        configData.put("Auth-TID",value);
    }
    
    public void setPGPMerchantPrivateKey(String value) {
        configData.put("PGPMerchantPrivateKey",value);
    }
    
    public void setPGPMerchantPassPhrase(String value) {
        configData.put("PGPMerchantPassPhrase",value);
    }
    
    public void setPGPTeltavelPublicKey(String value) {
        configData.put("PGPTeltavelPublicKey",value);
    }
    
    public void setPID(String value) {
        configData.put("PID",value);
    }
    
    public void setRSAMerchantPrivateKey(String value) {
        configData.put("RSAMerchantPrivateKey",value);
    }
    
    public void setRSAMerchantPassPhrase(String value) {
        configData.put("RSAMerchantPassPhrase",value);
    }
    
    public void setPrimaryFingerPrint(String value) {
        configData.put("PrimaryFingerPrint",value);
    }
    
    public void setSecondaryFingerPrint(String value) {
        configData.put("SecondaryFingerPrint",value);
    }
    
    public void setDTDVersion(String value) {
        configData.put("DTDVersion",value);
    }
    
    public void setRequestName(String value) {
        configData.put("RequestName",value);
    }
    
    public void setResponseName(String value) {
        configData.put("ResponseName",value);
    }
    
    public void setControlRequestName(String value) {
        configData.put("ControlRequestName",value);
    }
    
    public void setControlResponseName(String value) {
        configData.put("ControlResponseName",value);
    }
    
    public void setAESPassword(String value) {
        configData.put("AESPassword",value);
    }
}
