package com.teltavel.sdk.proxy;

import com.teltavel.sdk.common.Utils;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the classes that are needed to describe a message.  This includes the identifiers used to
 * identify the messages.  This class also takes care of conditions required to exclude or include a message.
 * It also is used to indicate the interface on which the message originated and on which the message must
 * be sent.
 */
public class MessageInfo {
	// class used to describe the messageIds used to identify the message
	private class IdInfo {
		/**
		 * Positions are 1-based: readers subtract 1 before indexing, so position 1 is buf[0].
		 */
		int position;		// starting position of the message id
		int length;			// length of the messsage id

		/** if the exclude list is not null and if the message being parsed contains
		 *  data values at the specified locations that are identicial to ANY of the values
		 *  found in this list then the message being parsed
		 *  will NOT be identified as the current instance of MessageInfo.
		 *  Items in this list are of the class ConditionalInfo.
		 **/
		private List<ConditionalInfo> excludes = null;

		/** if the include list is not null and if the message being parsed contains
		 *  data values at the specified locations that are identicial to NONE of the values
		 *  found in this list then the message being parsed
		 *  will NOT be identified as the current instance of MessageInfo.
		 *  Items in this list are of the class ConditionalInfo.
		 **/
		private List<ConditionalInfo> includes = null;
	}

	// class used to identify the locations of ids within the message
	public class ConditionalInfo {
	    String value = null;	// the value to use to match a data element from a message
	    /**
	     * 1-based like IdInfo.position; passConditionals compares value's bytes starting at
	     * buf[position - 1].
	     */
	    int position;			// the location of the value within the message to be matched
	}

	// a list of the class IdInfo that is used to see if the message specified in a transaction matches the
	// current instance of MessageInfo
	private List<IdInfo> messageIds = new ArrayList<IdInfo>();

	// the name for the type of message
	private String typeName = null;

	// the id for the type of message
	private byte[] typeID = null;

	// the location of the typeID within the message (necessary in the case where the typeID is not at the head of
	// the message
	private int typeIDPos = 0;

	// the configured name of the interface that the transaction must originate from in order
	// to be sent out on the message
	private String originationInterface = null;

	// set to true for if the origination interface name is the word client
	private boolean isClientOrigination = false;

	// the configured name of the interface that the transaction must be sent out on
	private String destinationInterface = null;

	// set to true if the destination interface name is the word client
	private boolean isClientDestination = false;

	// the type that is paired with the current type (i.e. an authTran
	// might be paired with an authTranResp which would acknowledge the transaction)
	private String companionType = null;

	// the location of the id used to pair
	// responses with their associated requests
	private int translationPos = 0;

	// the value used to pair a response with its associated request
	private byte[] translationValue = null;

	// the name of the class used to implement translation for the type of message
	private String translationClass = null;

	// targets are the destinations to which a message can be sent because the message matches the
	// constraints specified in the current instance of MessageInfo
	private List<String> targets = null;

	/************************************************************************************
	 * targets of this MessageInfo instance
	 ***********************************************************************************/
	public List<String> getTargets() {
		// Null until addTarget is first called, so callers get null rather than an empty list when
		// no target was added.
		return targets;
	}

	/************************************************************************************
	 * add the destination of a message type as a target
	 * @param typeName - the name of the destination message type to be added as
	 * a target
	 ***********************************************************************************/
	public void addTarget(String typeName) {
		if (targets == null)
			targets = new ArrayList<String>();
		// Duplicates are kept; nothing checks whether the name is already a target.
		targets.add(typeName);
	}

	/**
	 * convenience method for determining if a message passes any of the
	 * restrictions that appear in an instance of the IdInfo class
	 *
	 * @param buf - the buffer that contains the message being parsed
	 * @param info - the instance of the IdInfo class that might contain
	 * restrictions that can cause a message to match the specified type of message
	 * @return - true if the message passes the restrictions, false otherwise
	 * true implies that the message should be included in the list of message that are
	 * assigned as a specific type
	 */
	private static boolean passConditionals(byte[] buf, IdInfo info) {
        boolean retval = false;
        List<ConditionalInfo> exc = info.excludes;
        List<ConditionalInfo> inc = info.includes;

        /* if there is an include list, ANY item in the list being true
         * sets a positive return value
         */
        if (inc != null) {
            // A non-null but empty include list never matches, so retval stays false and this
            // IdInfo never passes.
            for (ConditionalInfo ifo : inc) {
                // getBytes() encodes with the platform default charset, and position - 1 turns the
                // 1-based position into an index.
                if (Utils.bytesEqual(buf, ifo.position -1, ifo.value.getBytes())) {
                    retval = true;
                    break;
                }
            }
        }
        else
            retval = true;

        /* if there is an exclude list then ALL items in the list must be false
         * to set a postive return value.
         */
        if (exc != null) {
            // Runs after the include check, so any exclude hit overrides an include hit.
            for (ConditionalInfo ifo : exc) {
                if (Utils.bytesEqual(buf, ifo.position - 1, ifo.value.getBytes())) {
                    retval = false;
                    break;
                }
            }
        }
        else if (inc == null)
            retval = true;

        return retval;

	}

	/**
	 * retrieve the id associated with the current instance of MessageInfo.
	 * @param msg - the message containing the ID
	 *
	 * @return - the String value of the id
	 */
	public String getIDString(ByteBuffer msg) {

        String retval = null;
		List<IdInfo> ids = getIds();
        StringBuffer idstr = new StringBuffer();
        // array() returns the whole backing array; the buffer's position, limit and array offset
        // are ignored, and read-only or direct buffers throw here.
        byte[] buf = msg.array();

        // Ids from every passing IdInfo are concatenated in list order, e.g. (1,2) and (5,3) over
        // "ABCDEFGH" give "AB" + "EFG" = "ABEFG". If none pass the result is an empty string,
        // never null.
        for (int i = 0; i < ids.size(); i++) {
            IdInfo info = ids.get(i);

            if (passConditionals(buf, info)) {
                int len = info.length;
                int pos = info.position - 1;

                for (int j = 0; j < len; j++)
                    idstr.append((char) buf[j + pos]);
            }
        }
        retval = idstr.toString();

		return retval;
	}

	/**
	 * method used to add an instance of ConditionalInfo to the specified list
	 * @return - false if the position data element was improperly specified in the configuration file
	 * true if the position was properly specified
	 */
	public boolean addConditional(String value, String position, List<ConditionalInfo> list) {
		boolean retval = false;

		ConditionalInfo cInfo = new ConditionalInfo();
		cInfo.value = value;
		try {
			cInfo.position = Integer.parseInt(position);
			retval = true;
		}
		catch (NumberFormatException ex) {
		}
		// The entry is added even when the position does not parse; its position stays 0 and the
		// false return is the only signal. list must not be null.
		list.add(cInfo);

		return retval;
	}

	/**
	 * method used to add an instance of IdInfo to a MessageInfo instance
	 * @return - false if the position or length data elements were improperly specified
	 * in the configuration file
	 * true if the position and length were properly specified
	 */
	public boolean addId(String idPosition, String idLength, List<ConditionalInfo> excludes, List<ConditionalInfo> includes) {
		boolean retval = false;
		IdInfo info = new IdInfo();
		try {
			// If the position parses but the length does not, the position is kept and length
			// stays 0, so this IdInfo adds nothing to the id.
			info.position = Integer.parseInt(idPosition);
			info.length = Integer.parseInt(idLength);
			retval = true;
		}
		catch (NumberFormatException ex) {
		}
		// The lists are stored as given, not copied, so later changes to them change matching;
		// null means no restriction of that kind.
		info.excludes = excludes;
		info.includes = includes;
		// Added even when parsing failed, with the unparsed fields left at 0.
		messageIds.add(info);

		return retval;
	}

	/**
	 * get messageIds list - return the list of items that
	 * are identified as IdInfo
	 */
	public List<IdInfo> getIds() {
		// Returns the live list, so callers that add or remove entries change this instance.
		return messageIds;
	}

	/**
	 * set the id of the type specified by the current instance
	 * @param typeID - the value to assign as the id
	 * @return - the id previously assigned
	 */
	public byte[] setTypeID(byte[] typeID) {
		byte[] prev = this.typeID;
		this.typeID = typeID;

		return prev;
	}

	/**
	 * set the name of the type specified by the current instance
	 * @param typeName - the name of the type
	 * @return - the name previously assigned
	 */
	public String setTypeName(String typeName) {
		String prev = this.typeName;
		this.typeName = typeName;

		return prev;
	}

	/**
	 * set the location of the id value that is used to identify the type of message
	 * specified by the current instance.  This method does
	 * not require an integer value.
	 * @param typeIDPos - the location of the type id
	 * @return - String containing the previous location of the type id
	 */
	public String setTypeIDPos(String typeIDPos) {
		String prev = Integer.toString(this.typeIDPos);
		// parseInt runs before the assignment, so a non-numeric string throws
		// NumberFormatException and leaves the stored position unchanged.
		this.typeIDPos = Integer.parseInt(typeIDPos);

		return prev;
	}

	/**
	 * set the location of the type id value that
	 * identifies the type of message specified by the current instance
	 * @param typeIDPos - the location of the id that is used to uniquely identify the
	 * type of message
	 * @return - an integer containing the previous value of the location of the type id
	 * for the ID associated with this instance of the type
	 */
	public int setTypeIDPos(int typeIDPos) {
		int prev = this.typeIDPos;
		this.typeIDPos = typeIDPos;

		return prev;
	}

	/**
	 * set the location of the translation id used to pair responses with requests.
	 * This method does not require an integer value
	 *
	 * @param translationPos - the location of the translation id
	 * @return - String containing the previous location of the translation id for the
	 * current instance of the Message type
	 */
	public String setTranslationPos(String translationPos) {
		String prev = Integer.toString(this.translationPos);
		// Same as setTypeIDPos(String): a bad string throws and keeps the previous position.
		this.translationPos = Integer.parseInt(translationPos);

		return prev;
	}

	/**
	 * set the location of the translation id used to pair responses with requests.  This method
	 * requires an integer value
	 * @param translationPos - the location of the translation id
	 * @return - the previous location of the translation id
	 */
	public int setTranslationPos(int translationPos) {
		int prev = this.translationPos;
		this.translationPos = translationPos;

		return prev;
	}

	/**
	 * set the origination interface where a sent
	 * message type with the current type MUST originate either client or server
	 *
	 * @param originationInterface - the name of the interface
	 * @return - the name of the previous name of the origination interface
	 */
	public String setOriginationInterface(String originationInterface) {
		String prev = this.originationInterface;
		this.originationInterface = originationInterface;
		// A null argument throws NullPointerException after the field has already been replaced.
		// The flag is only ever set true here, so a later call naming another interface leaves it
		// true.
		if (this.originationInterface.equalsIgnoreCase("client"))
			isClientOrigination = true;

		return prev;
	}

	/**
	 * set the destination interface where a sent
	 * transaction with the current type must be routed either client or server
	 *
	 * @param destinationInterface - name of the interface
	 * @return - the name of the previous destination interface
	 */
	public String setDestinationInterface(String destinationInterface) {
		String prev = this.destinationInterface;
		this.destinationInterface = destinationInterface;
		// Same rules as setOriginationInterface: null throws after assignment, and the flag is
		// never reset to false.
		if (this.destinationInterface.equalsIgnoreCase("client"))
			isClientDestination = true;

		return prev;
	}

	/**
	 * set the name of the companion type (i.e. the response that
	 * is able to close the current type)
	 *
	 * @param companionType - the partner type
	 * @return - the previous type partner
	 */
	public String setCompanionType(String companionType) {
		String prev = this.companionType;
		this.companionType = companionType;

		return prev;
	}

	/**
	 * set the value used to identify the response
	 * to the connected request
	 *
	 * @param translationValue - the value of the id located at the translationPos
	 * @return - the previously assigned translation id
	 */
	public byte[] setTranslationValue(byte[] translationValue) {
		byte[] prev = this.translationValue;
		this.translationValue = translationValue;

		return prev;
	}

	/**
	 * set the name of the class used for translation of the id
	 * used to identify the response to the connected request
	 *
	 * @param translationClass - the name of the class used for associating
	 * responses with requests
	 * @return - the previously assigned translation class name
	 */
	public String setTranslationClass(String translationClass) {
		String prev = this.translationClass;
		this.translationClass = translationClass;

		return prev;
	}

	/**
	 * get the id used to uniquely identifity the current type
	 * @return - a byte[] containing the id
	 */
	public byte[] getTypeID() {
		return typeID;
	}

	/**
	 * get the location of the id that is used to uniquely identify
	 * the current type
	 * @return - an int containing the location value
	 */
	public int getTypeIDPos() {
		return typeIDPos;
	}


	/**
	 * get the name of the interface on which the type of message can originate
	 * @return - a String containing the name of the interface
	 */
	public String getOriginationInterface() {
		return originationInterface;
	}

	/**
	 * get the name of the interface on which the type of message can be
	 * sent.
	 * @return - a String containing the name of the interface
	 */
	public String getDestinationInterface() {
		return destinationInterface;
	}

	/**
	 * return the name of the type associated with the current instance
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * get the name of the type that is paired with the current type
	 */
	public String getCompanionType() {
		return companionType;
	}

	/**
	 * get the location of the translation id used to pair responses and requests
	 * @return - the location of the translation id
	 */
	public int getTranslationPos() {
		return translationPos;
	}

	/**
	 * get the value of the translation id - used to identify and pair responses
	 * with their associated requests
	 * @return - byte[] containing the value of the translation id
	 */
	public byte[] getTranslationValue() {
		return translationValue;
	}

	/**
	 * get the name of the class used for translating requests and responses
	 * @return - the name of the translation class
	 */
	public String getTranslationClass() {
		return translationClass;
	}

	/**
	 * is the destination for this type the client interface
	 * @return - true if the destination is the client, false otherwise
	 */
	public boolean isClientDestination() {
		return isClientDestination;
	}

	/**
	 * is this type allowed to originate on the client interface
	 * @return - true if the interface is the client, false otherwise
	 */
	public boolean isClientOrigination() {
		return isClientOrigination;
	}

	/**
	 * write relevant contents of the instance to the specified stream
	 * @param out - the stream to collect the information
	 */
	public void dump(PrintStream out) {
		out.println("----------------------------");
		out.println("MessageIds: ");
		for ( IdInfo it : messageIds ) {
			// Prints the configured 1-based position followed by the length.
			out.println(it.position + " " + it.length);
			if (it.excludes != null)
				for (ConditionalInfo ifo : it.excludes)
					out.println("exclude: " + ifo.value + " at position: " + ifo.position);
			if (it.includes != null)
				for (ConditionalInfo ifo : it.includes)
					out.println("include: " + ifo.value + " at position: " + ifo.position);
		}
		out.println();
		out.println("typeName: " + getTypeName());
		// typeID must be set before dump; unlike translationValue below, a null here is not
		// replaced and new String throws NullPointerException. Bytes are decoded with the platform
		// default charset.
		out.println("typeID: " + new String(getTypeID()));
		out.println("typeIDPos: " + getTypeIDPos());
		out.println("originationInterface: " + getOriginationInterface());
		out.println("destinationInterface: " + getDestinationInterface());
		out.println("isClientOrigination: " + isClientOrigination());
		out.println("isClientDestination: " + isClientDestination());
		out.println("companionType: " + getCompanionType());
		out.println("translationPos: " + getTranslationPos());
		byte[] translationValue = getTranslationValue();
		if (translationValue == null) translationValue = new byte[0];
		out.println("translationValue: " + new String(translationValue));
		out.println("translationClass: " + getTranslationClass());
		out.print("targets: ");
		if (targets != null)
			for (String target : targets)
				out.print(target + " ");
		out.println();
	}
}
