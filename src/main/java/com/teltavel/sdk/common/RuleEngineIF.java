package com.teltavel.sdk.common;

/**
 * <p>
 * Interface of a rule engine.
 * </p>
 * <p>
 * @see RuleEngine
 * <p>
 *
 *
 */
public interface RuleEngineIF 
{
	/**
	 * <p>
	 * Gets the RuleEngine name from the RuleEngine.xml
	 * file.
	 * </p>
	 * @return
	 * The name
	 */
	public String getName();

	/**
	 * <p>
	 * Gets the current length of the buffer.
	 * </p>
	 * @return
	 * The current buffer length
	 */
	public int getLength();

	/**
	 * <p>
	 * Determines if this engine's rules are all satisfied.
	 * </p>
	 * @return
	 * </p>
	 * <li> True if this engine's rules are satisfied
	 * </p>
	 * <li> False otherwise.
	 */
	public boolean isSatisfied();

	/**
	 * <p>
	 * Gets an array of all the rules in this Engine.
	 * </p>
	 */
	public Rule[] getRules();

	/**
	 * <p>
	 * Gets the Rule by referencing it's Name.
	 * </p>
	 * @param name
	 * The name of a Rule within the current engine.
	 * @return
	 * </p>
	 * <li> The Rule if it was found
	 * </p>
	 * <li> null if the Rule was not found
	 */
	public Rule getRule(String name);

	/**
	 * <p>
	 * Adds the Rule to the current Engine, and does not add 
	 * the Rule at all if another Rule with that same name has
	 * already been added.
	 * </p>
	 * @param rule
	 * The Rule to add to the rule set
	 * @return
	 * </p>
	 * <li> True if the rule was added
	 * </p>
	 * <li> False if the rule was not added
	 */
	public boolean addRule(Rule rule);

	/**
	 * <p>
	 * Adds data one at a time into the buffer, this will
	 * reflect on the behvior of this engine.<br/><br/>
	 * NOTE: A Rule is only evaluated if it was not already
	 * satisfied.
	 * 
	 * Input: This is the incoming byte array of data.
	 * Returns: None
	 * </p>
	 * @param data
	 * The data received as-is from a socket read
	 */
	public void addData(byte[] data);

	/**
	 * <p>
	 * Signifies that no more data will be received and that the satisfaction
	 * of the rules should be evaluated based on what is currently in the buffer.
	 * </p>
	 */
	public void setEndRead();

}
