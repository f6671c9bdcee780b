package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * This class defines the HeaderInfo interface.<br>
*/

public class HeaderInfo extends ConfigurationData 
{

    /**
     * Any of these, such as the passwords, can carry mask="true", and isMaskedField then reports
     * it. Getters index by position.
     */
    private static final String[] names =
    {
	 	 "PID" /* process infrastructure ID */,
	 	 "PIDPassword" /* processing password */,
	 	 "SID" /* see infrastructure ID */,
	 	 "SIDPassword" /* see password */,
	 	 "MerchantSpace" /* merchant space */,
    };

    public HeaderInfo()
    { }

	public HeaderInfo(Node source)
	{
		super.parse(source, names);
	}

	/**
	 * Unlike the sibling classes, the copy constructor accepts only a HeaderInfo.
	 */
	public HeaderInfo(HeaderInfo configure)
	{
		super.copy(configure);
	}

	/**
	 * 
	 * @return process infrastructure ID
	 */
	public String getPID()
	{
		return configData.get(names[0]);
	}

	/**
	 * 
	 * @return processing password
	 */
	public String getPIDPassword()
	{
		return configData.get(names[1]);
	}

	/**
	 * 
	 * @return see infrastructure ID
	 */
	public String getSID()
	{
		return configData.get(names[2]);
	}

	/**
	 * 
	 * @return see password
	 */
	public String getSIDPassword()
	{
		return configData.get(names[3]);
	}

	/**
	 * 
	 * @return merchant space
	 */
	public String getMerchantSpace()
	{
		return configData.get(names[4]);
	}

}
