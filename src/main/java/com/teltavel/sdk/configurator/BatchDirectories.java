package com.teltavel.sdk.configurator;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * This class defines the BatchDirectories for batch message types.<br>
*/

public class BatchDirectories extends ConfigurationData 
{

    /**
     * Getters read this array by position, so getIncoming uses index 0 and getOutgoing index 1.
     * Neither name has a default, so a missing element reads as null.
     */
    private static final String[] names =
    {
	 	 "Incoming" /* incoming folder */,
	 	 "Outgoing" /* outgoing folder */,
    };

    public BatchDirectories()
    { }

	public BatchDirectories(Node source)
	{
		super.parse(source, names);
	}

	public BatchDirectories(ConfigurationData configure)
	{
		super.copy(configure);
	}

	/**
	 * The map is copied as given; its keys need not match these names, and no field starts masked.
	 */
	public BatchDirectories(Map<String, String> fields)
	{
		super.parse(fields);
	}

	/**
	 * 
	 * @return incoming folder
	 */
	public String getIncoming()
	{
		return configData.get(names[0]);
	}

	/**
	 * 
	 * @return outgoing folder
	 */
	public String getOutgoing()
	{
		return configData.get(names[1]);
	}
}
