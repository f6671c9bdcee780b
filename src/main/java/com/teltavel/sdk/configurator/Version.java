/*
 * Maps a communication mode name to its number, which is the name's index in modes.
 */
package com.teltavel.sdk.configurator;

/**
 * This class defines the version values of the SDK.<br>
*/

public class Version implements VersionIF
{

	/**
	 * Modes by value: 0 is unknown. The values fit the two bits Utils.makeVersion gives the mode.
	 */
	private static final String[] modes =
	{
		 "Unknown",
		 "Internet",
		 "Intranet",
		 "IntranetSSL",
	};

	public Version()
	{ }

	/**
	 * 
	 * @param mode "Internet", "Intranet" or "IntranetSSL"
	 * @return mode value, 0 for any other text
	 */
	public int getModeValue(String mode)
	{
		// The loop starts at 1, so "Unknown" itself also gives 0. For example, "Intranet" gives 2,
		// and the match is case-sensitive.
		for(int i=1; i < modes.length; i++)
		{
			if(modes[i].equals(mode))
				return i;
		}

		return 0;
	}
}
