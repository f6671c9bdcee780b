package com.teltavel.sdk.framework.interfaces;

/**
 * This interface describes a security manager that handles uploading files
 * to and downloading files from a SFTP server based on different encryption mechanisms.
 * It adds the PID to the base interface.
 *
 */
public interface SFTPSecurityManagerIF extends SecurityManagerIF {

	/**
	 * Reference this object as a base SecurityManagerIF instead of a derived one.
	 * @return the SecurityManagerIF object
	 */
	SecurityManagerIF toManager ();

	/** define accessor for AESPassword **/		
	String getAESPassword();
	
	/** define accessor for AESPassword 
	 * @param sPassword may be null for no password
	 */		
	void setAESPassword(String sPassword);
	
	/** define accessor for PGP Merchant File Password **/		
	String getPGPMerchantPassPhrase();
	
	/** define accessor for PGP Merchant File Password 
	 * @param sPassPhrase may be null for no password
	 */
	void setPGPMerchantPassPhrase(String sPassPhrase);
	
	/** define accessor for PGP Merchant Private Key **/		
	String getPGPMerchantPrivateKey();
	
	/** define accessor for PGP Merchant Private Key 
	 * @param sPrivateKey Private key path
	 */
	void setPGPMerchantPrivateKey(String sPrivateKey);
	
	/** define accessor for PGP Teltavel Public Key **/		
	String getPGPTeltavelPublicKey();
	
	/** define accessor for PGP Teltavel Public Key 
	 * @param sPublicKey Public key path
	 */		
	void setPGPTeltavelPublicKey(String sPublicKey);
	
	/** define accessor for PGP Primary Fingerprint **/		
	String getPrimaryFingerPrint();
	
	/**  define accessor for PGP Primary Fingerprint
	 * @param sFingerPrint
	 */		
	void setPrimaryFingerPrint(String sFingerPrint);
	
	/** define accessor for PGP Secondary Fingerprint **/		
	String getSecondaryFingerPrint();
	
	
	/**  define accessor for PGP Secondary Fingerprint
	 * @param sFingerPrint
	 */		
	void setSecondaryFingerPrint(String sFingerPrint);
	
	/** define accessor for RSA MerchantPassPhrase **/		
	String getRSAMerchantPassPhrase();
	
	/**  define accessor for RSA MerchantPassPhrase
	 * @param sPassword
	 */		
	void setRSAMerchantPassPhrase(String sPassword);
	
	/** define accessor for RSA Merchant Private Key **/		
	String getRSAMerchantPrivateKey();
	
	/**  define accessor for RSA Merchant Private Key
	 * @param sPrivateKey
	 */		
	void setRSAMerchantPrivateKey(String sPrivateKey);

	
	/** define accessor for PID **/		
	String getPID();
	
	/** define accessor for PID 
	 * @param sPID
	 */		
	void setPID(String sPID);
	
	/**
	 * Returns the proxy password if one exists
	 * @return the SFTP Proxy password
	 */
	public String getProxyPassword();
	/**
	 * Sets the proxy password to be used when connecting via a SFTP proxy server
	 * @param proxyPassword	The password for the proxy
	 */
	public void setProxyPassword(String proxyPassword);
	/**
	 * Returns the proxy username if one exists
	 * @return the SFTP Proxy username
	 */
	public String getProxyUserName();
	/**
	 * Sets the proxy user name to be used when connecting via a SFTP proxy server
	 * @param proxyUserName	The user name for the proxy
	 */
	public void setProxyUserName(String proxyUserName);
	
	/**
	 * Returns the SFTP username
	 * @return the SFTP username
	 */
	public String getUserName();
	/**
	 * Sets the SFTP user name to be used when connecting to the SFTP server
	 * @param userName	The SFTP user name
	 */
	public void setUserName(String userName);

}
