package com.teltavel.sdk.framework.interfaces;

/**
 * This interface describes a security manager that handles 
 * uploading/downloading of files/messages from the processing 
 * system based on different encryption mechanisms.
 *
 */
public interface TCPSecurityManagerIF extends SecurityManagerIF {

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
	
	/** define accessor for PGPMerchant File Password **/		
	String getPGPMerchantPassPhrase();
	
	/** define accessor for PGPMerchant File Password 
	 * @param sPassPhrase may be null for no password
	 */
	void setPGPMerchantPassPhrase(String sPassPhrase);
	
	/** define accessor for PGPMerchant Private Key **/		
	String getPGPMerchantPrivateKey();
	
	/** define accessor for PGPMerchant Private Key 
	 * @param sPrivateKey Private key path
	 */
	void setPGPMerchantPrivateKey(String sPrivateKey);
	
	/** define accessor for PGP Teltavel Public Key **/		
	String getPGPTeltavelPublicKey();
	
	/** define accessor for PGP Teltavel Public Key 
	 * @param sPublicKey Public key path
	 */		
	void setPGPTeltavelPublicKey(String sPublicKey);
	
}
