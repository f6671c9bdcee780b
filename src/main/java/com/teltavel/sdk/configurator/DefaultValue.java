/*
 * Plain holder pairing a named value with the field it is meant for; all three fields are public
 * and start out null.
 */
package com.teltavel.sdk.configurator;

/**
 * This class defines a default value.<br>
*/

public class DefaultValue
{
	public DefaultValue(){}
	public DefaultValue(String name, String value, String destinationField)
	{
		this.name = name;
		this.value = value;
		this.destination = destinationField;
	}
	public String name = null;
	public String value = null;
	public String destination = null;
}
