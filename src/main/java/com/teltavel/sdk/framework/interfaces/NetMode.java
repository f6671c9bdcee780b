package com.teltavel.sdk.framework.interfaces;

/**
 * This class defines the different modes of communication.
 *
 */

public class NetMode {

	/**
	 * private constructor
	 * @param name NetMode. 
	 */
	private NetMode (String name) {
		this.name = name;
	}

	/**
	 * @return NetMode in String format.
	 */
	@Override
	public String toString () {
		return this.name;
	}
	
	/**
	 * Compares NetMode object with another object.
	 * @param o NetMode object 
	 * @return integer indicating the result of comparison - (<0, =0 or >0).
	 */
	public int compareTo(Object o) {
		// Ordinals follow the construction order of the constants below: INTRANET 0, INTERNET 1,
		// PNS_INTERNET 2, PNS_INTRANET 3. A null or non-NetMode argument makes the cast throw.
		return this.ordinal - ((NetMode)o).ordinal;
	}
	
	
	/**
	 * Override equals operation.
	 * @param o NetMode object to be compared with.
	 * @return true if NetMode matches, false otherwise.
	 */
	@Override
	public boolean equals(Object o){
		// Equality is ordinal equality. A null or non-NetMode argument is not equal.
		if(!(o instanceof NetMode)){
			return false;
		}
		if(this.compareTo(o) == 0){
			return true;
		}
		else{
			return false;
		}
		
	}
	/**
	 * Returns the ordinal number of this NetMode.
	 * @return integer value - ordinal of the NetMode
	 */
	public int getOrdinal () {
		return this.ordinal;
	}

	//Set the next ordinal to 0
	private static int nextOrdinal = 0;
	/** Integer value of the netmode object instance */
	private final int ordinal = nextOrdinal++;
	private final String name;
	/**
	 * Network modes
	 */
	public static final NetMode INTRANET = new NetMode("Intranet");
	public static final NetMode INTERNET = new NetMode("Internet");
	public static final NetMode PNS_INTERNET = new NetMode("PNSInternet");
	public static final NetMode PNS_INTRANET = new NetMode("PNSIntranet");
	 
	
}
