package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

/**
 * 
 * This is an internal interface used to implement transaction templates.
 * Any classes implementing this interface should provide template functionality.
 * 
 *
 */
public interface TemplateIF extends RequestIF
{
	/**
	 * Sets the input header name as defined by the input template XML.
	 * This is used mainly for error messages.
	 * 
	 * @param name String
	 */
	public void setHeaderInfoName(String name);
	
	/**
	 * Subclasses implement this to do post processing validation, which
	 * might involve checking multiples on nodes.
	 */
	public void validateAdditionalFormats() throws RequestException;
	
	/**
	 * Allows the factory to set the version string
	 * @param version
	 */
	public void setVersionString(String version);
	
	/**
	 * Allows the template to do token replacement on particular attributes.
	 * These attributes should be those validated by static attribute regular
	 * expressions, so that values such as the merchant ID can be filled
	 * into the template.
	 * 
	 * @param tagName String
	 * @param attrName String
	 * @param regEx String
	 */
	public void replaceTokensInAttributes(String tagName, String attrName, String regEx);
}
