package com.teltavel.sdk.configurator;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * This class defines the special template names for batch message types.<br>
*/

public class SpecialTemplateNames extends ConfigurationData 
{

    /**
     * Getters index by position. None has a default, so missing elements read as null.
     */
    private static final String[] names =
    {
	 	 "Header" /* batch header template name */,
	 	 "BatchTotal" /* batch totals template name */,
	 	 "Totals" /* totals template name */,
	 	 "Trailer" /* trailer template name */,
	 	 "Rfr" /* response file record trxn code template name */,
	 	 "Rfs" /* response file batch code template name */,
    };

    public SpecialTemplateNames()
    { }

	public SpecialTemplateNames(Node source)
	{
		super.parse(source, names);
	}

	public SpecialTemplateNames(ConfigurationData configure)
	{
		super.copy(configure);
	}

	/**
	 * The map is copied as given. Keys need not match these names, and masks start empty.
	 */
	public SpecialTemplateNames(Map<String, String> fields)
	{
		super.parse(fields);
	}

	/**
	 * 
	 * @return batch header template name
	 */
	public String getHeader()
	{
		return configData.get(names[0]);
	}

	/**
	 * 
	 * @return batch totals template name
	 */
	public String getBatchTotals()
	{
		// Reads the key "BatchTotal", singular, whatever the method name says.
		return configData.get(names[1]);
	}

	/**
	 * 
	 * @return totals template name
	 */
	public String getTotals()
	{
		return configData.get(names[2]);
	}

	/**
	 * 
	 * @return trailer template name
	 */
	public String getTrailer()
	{
		return configData.get(names[3]);
	}

	/**
	 * 
	 * @return response file record trxn code template name
	 */
	public String getRFR()
	{
		// Keys are case-sensitive, so the element or map key must be "Rfr" exactly, and "Rfs"
		// below.
		return configData.get(names[4]);
	}

	/**
	 * 
	 * @return response file batch code template name
	 */
	public String getRFS()
	{
		return configData.get(names[5]);
	}

}
