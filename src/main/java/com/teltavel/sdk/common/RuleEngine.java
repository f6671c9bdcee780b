package com.teltavel.sdk.common;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.core.DocumentLoader;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 
 * <p>
 * The RuleEngine class encapsulates the Logic for taking the Rule
 * definitions from the corresponding &lt;engine&gt; specified in
 * RuleEngine.xml, and maintaining it's state with respect to 
 * validation of Socket reads.<br/><br/>
 * This class also provides methods to add received data to the engine
 * and to add rules to the definition of the current Engine.</p>
 * <p>A rule with method "match" is matched once its pattern appears in
 * the buffered data and its dependencies are satisfied.  Rules that
 * require an end read are only satisfied in setEndRead(), once their
 * minimum time since the match has passed.</p>
 * 
 * @see Rule
 *
 *
 */
public class RuleEngine 
	implements RuleEngineIF
{
	/**
	 * buffer stays null until ResizeBuffer finds a rule with a non-empty pattern. While it is
	 * null, addData drops every byte and getLength returns 0.
	 */
	private String          name   = null;
	private CircularBuffer  buffer = null;
	private ArrayList<Rule> rules = new ArrayList<Rule>();
	

	/**
	 * With no override document, the rules come only from RuleEngine.xml, first as the embedded
	 * resource and then from the config directory.
	 */
	public RuleEngine(String name) throws Exception
	{
		this(name, null); 
	}

	/**
	 * Lookup order is the named engine in overrideDocument, then the named engine in the loaded
	 * RuleEngine.xml, then the Default engine in that same file. If none of these has any Rule
	 * nodes, a FilerException is thrown, so a constructed engine always starts with at least one
	 * rule.
	 */
	public RuleEngine(String name, Document overrideDocument) throws Exception
	{
		this.name = name;
		NodeList rulesList    = null;
		NodeList engineList   = null;
		Document xmlDoc       = overrideDocument; 
		long     overrideMinTime = 0;

		String xPath = 
			Utils.concat("//RuleEngine/Engine[@name ='", name, "']/Rule");

		
		//-------------------------------------------------------------------
		// see if the engine is in the override document
		//-------------------------------------------------------------------
		if(xmlDoc != null)
		{
			//-------------------------------------------------------------------
			// Check if minTime has been Specified Globally
			//-------------------------------------------------------------------
			engineList   = Utils.getXPathNodes(xmlDoc, "//RuleEngine");
			// A minTime of 0 counts as "not set". An explicit minTime="0" in the override
			// therefore falls through to the file's value, or to 5000.
			if(engineList != null && engineList.getLength() > 0)
			{
				overrideMinTime = 
					Utils.getLongAttributeValue("minTime", 0, engineList.item(0));
			}
			
			//-------------------------------------------------------------------
			// get the rules
			//-------------------------------------------------------------------
			rulesList = Utils.getXPathNodes(xmlDoc, xPath);
		}

		//-------------------------------------------------------------------
		// if Engine was not in the override document
		//-------------------------------------------------------------------
		if(rulesList == null || rulesList.getLength() == 0)
		{
			//-------------------------------------------------------------------
			// load up Rule Engine Configuration file (look in jar first)
			//-------------------------------------------------------------------
			xmlDoc = Utils.getEmbeddedDocument("com/teltavel/sdk/common/RuleEngine.xml", this);
			// The embedded copy wins. The file-system copy is read only when the resource is not
			// on the classpath.
			if(xmlDoc == null)
			{
				String path = 
					FileHandler.getFilePath(this, "RuleEngine.xml", "config");
				if(path == null)
				{
					throw new FilerException(
							FilerIF.Error.RULE_ENGINE_INIT_FAILED,
							"Failed to load RuleEngine.xml");
				}
				
				DocumentLoaderIF dl = new DocumentLoader();
				xmlDoc = dl.loadFromFile(path);
			}

			//-------------------------------------------------------------------
			// get the rules
			//-------------------------------------------------------------------
			rulesList = Utils.getXPathNodes(xmlDoc, xPath);
		}
		//-------------------------------------------------------------------
		// Check If minTime was specified in the Document
		//-------------------------------------------------------------------
		engineList   = Utils.getXPathNodes(xmlDoc, "//RuleEngine");
		
		//-------------------------------------------------------------------
		// if minTime was not in Override, then get the value of it from
		// the xml file or set to 5000 if it was not specified anywhere.
		//-------------------------------------------------------------------
		long minTime = overrideMinTime;
		// When the override document supplied the rules, xmlDoc is still that document, so the
		// file's minTime is never read. Example: the override has no minTime and the file says
		// 3000, but the default of 5000 is used.
		if(minTime == 0)
		{
			minTime = 
				Utils.getLongAttributeValue("minTime", 5000, engineList.item(0));			
		}
		
		//-------------------------------------------------------------------
		// Check for Default Engine
		//-------------------------------------------------------------------
		if(rulesList == null || rulesList.getLength() == 0)
		{
			//-------------------------------------------------------------------
			// when all else fails...use Default Engine
			//-------------------------------------------------------------------

			rulesList = 
				Utils.getXPathNodes(xmlDoc, 
									"//RuleEngine/Engine[@name ='Default']/Rule");
		}
		
		//-------------------------------------------------------------------
		// If the engine cannot be found
		//-------------------------------------------------------------------
		if(rulesList == null || rulesList.getLength() == 0)
		{
			throw new FilerException(
					FilerIF.Error.RULE_ENGINE_INIT_FAILED,
					"The specified engine could not be found.");
		}
		
		//-------------------------------------------------------------------
		// extract Rule properties
		//-------------------------------------------------------------------
		for(int i = 0;i < rulesList.getLength();i++)
		{
			// A missing name, method or pattern attribute becomes null. A null pattern gives no
			// buffer space to its rule, and it can never match.
			String  ruleName    = Utils.getAttributeValue("name", null, rulesList.item(i));
			String  method      = Utils.getAttributeValue("method", null, rulesList.item(i));
			String  pattern     = Utils.getAttributeValue("pattern", null, rulesList.item(i));
			// Conversion happens before the Rule is built, so buffer sizing counts the converted
			// length. Example: the text ACK\r\n is 7 characters in the XML but 5 once converted.
			pattern             = ConvertEscapeCharacters(pattern);
			boolean endRead     = 
				Utils.stringToBoolean(
						Utils.getAttributeValue("endRead", "false" , rulesList.item(i)));
			
			//-----------------------------------------------------------------------------
			// minTime specified here will override node one specified as parent of Rules
			//-----------------------------------------------------------------------------
			long    minMilliSeconds =
				Utils.getLongAttributeValue("minTime", minTime, rulesList.item(i));

			//-------------------------------------------------------------------
			// create the rule
			//-------------------------------------------------------------------
			Rule rule = new Rule(ruleName, method, pattern);
			
			//-------------------------------------------------------------------
			// set the min millis - ONLY APPLICABLE TO endRead == true;
			// this is a timer to prevent preemptive Ack's
			//-------------------------------------------------------------------
			rule.setMinMilliSeconds(minMilliSeconds);
			
			//-------------------------------------------------------------------
			// set the endRead requirement
			//-------------------------------------------------------------------
			rule.setEndReadRequired(endRead);
			
			//-------------------------------------------------------------------
			// get the dependencies
			//-------------------------------------------------------------------
			NodeList dependsList = Utils.getXPathNodes(rulesList.item(i), "Depends");
			// Depends text holds other rule names. They are resolved only when matching, so a name
			// that is not in this engine is ignored.
			if(dependsList != null)
			{
				for(int k = 0;k < dependsList.getLength();k++)
				{
					String depend = 
						Utils.getTextContent(dependsList.item(k));
					
					rule.getDependencies().add(depend);
				}
			}
			
			
			//-------------------------------------------------------------------
			// add rules to the list
			//-------------------------------------------------------------------
			rules.add(rule);
		}
		
		//----------------------------------------------------------
		// this will size the rule engine to the largest pattern
		// in the rule.
		//----------------------------------------------------------
		ResizeBuffer();

	}
	
	@Override
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * This is the capacity of the buffer, that is the longest unsatisfied pattern, and not the
	 * number of bytes received.
	 */
	@Override
	public int getLength()
	{
		if(buffer == null)
		{
			return 0;
		}
		
		return buffer.getLimit();
	}
	
	/**
	 * This is true for an empty rule list.
	 */
	@Override
	public boolean isSatisfied()
	{
		//--------------------------------------------------------
		// this rule engine is only satisfied when all rules 
		// have been satisfied
		//--------------------------------------------------------
		for(int i = 0;i < this.rules.size();i++)
		{
			if(rule(i).isSatisfied() == false)
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	@Override
	public Rule[] getRules()
	{
		// The array is new, but the Rule objects are the engine's own, so changing one changes the
		// engine's state.
		Rule[] test = new Rule[this.rules.size()];
		return this.rules.toArray(test);
	}
	
	@Override
	public Rule getRule(String name)
	{
		for(int i = 0;i < this.rules.size();i++)
		{
			// Names are compared case-sensitively, and the first rule with that name is returned.
			if(rule(i).getName().equals(name))
			{
				return rule(i);
			}
		}

		return null;
	}
	
	/**
	 * The buffer is not resized here. A longer pattern from the added rule only widens the window
	 * after the next byte goes through ResolveRules.
	 */
	@Override
	public boolean addRule(Rule rule)
	{
		//-------------------------------------------------------
		// do not add rule if it already exists
		//-------------------------------------------------------
		if(getRule(rule.getName()) == null)
		{
			this.rules.add(rule);
			return true;
		}

		return false;
	}
	
	/**
	 * Each byte is resolved as soon as it is added, so a pattern is seen while it is still inside
	 * the window, even when later bytes of the same array would push it out. Example: with
	 * patterns of 3 and 5 bytes the window holds the last 5 bytes.
	 */
	@Override
	public void addData(byte[] data)
	{
		if(buffer == null)
		{

			return;
		}
		
		for(int i = 0;i < data.length;i++)
		{
			//--------------------------------------------------------
			// add this byte to the buffer
			//--------------------------------------------------------
			this.buffer.add(data[i]);

			//--------------------------------------------------------
			// resolve the rule based on the new data
			//--------------------------------------------------------
			ResolveRules();
		}
	}

	/**
	 * Only rules that need an end read and have already matched can become satisfied here.
	 * Example: matched at t=1000 ms with minTime 5000 and called at t=4000 gives an interval of
	 * 3000, so the rule stays unsatisfied, and a later call can still satisfy it.
	 */
	@Override
	public void setEndRead()
	{
		//--------------------------------------------------------
		// rules that require an end read are evaluated against
		// the current time
		//--------------------------------------------------------
		Date current = Calendar.getInstance().getTime();
		
		//--------------------------------------------------------
		// cycle through the rules
		//--------------------------------------------------------
		for(int i = 0;i < rules.size();i++)
		{
			Rule rule = rule(i);

			//---------------------------------------------------------------
			// if the pattern was received, but should be of variable length
			// then we cannot just assume the time has been met.  This is
			// to prevent premature Acks if the datastream is prelimary
			//---------------------------------------------------------------
			if(rule.isEndReadRequired() && rule.isPatternMatched())
			{
				//--------------------------------------------------------
				// if that rule was received in plenty of time
				//--------------------------------------------------------
				long interval = current.getTime() - rule.getTimeMatched().getTime();
				if(interval >= rule.getMinMilliSeconds())
				{
					rule.setSatisfied(true);
				}
			}
		}
	}
	
	
	/**
	 * The whole buffer is re-scanned for every unsatisfied "match" rule after each byte. Other
	 * methods are never satisfied here.
	 */
	private void ResolveRules()
	{
		//--------------------------------------------------------
		// cycle through the rules
		//--------------------------------------------------------
		for(int i = 0;i < rules.size();i++)
		{
			//--------------------------------------------------------
			// get the current rule by reference so we can change it
			//--------------------------------------------------------
			Rule rule = rule(i);
			
			//--------------------------------------------------------
			// bypass if the rule is already satisfied
			//--------------------------------------------------------
			if(rule.isSatisfied() == false)
			{
				//--------------------------------------------------------
				// if rule is 'match'
				//--------------------------------------------------------
				if(rule.getMethod().equalsIgnoreCase("match"))
				{
					//--------------------------------------------------------
					// if rule does not have Dependencies -OR- if dependencies 
					// are met
					//--------------------------------------------------------
					if(this.DependenciesAreMet(rule))
					{
						//--------------------------------------------------------
						// get a String value of buffer
						//--------------------------------------------------------
						String buff = new String(buffer.get());
						
						//--------------------------------------------------------
						// check if specified pattern is in there
						//--------------------------------------------------------
						int index = rule.getPattern() == null ? -1 : buff.indexOf(rule.getPattern());
						// patternMatched is never cleared, so a match survives after its bytes
						// scroll out of the window. This is what setEndRead relies on.
						if(index != -1)
						{
							rule.setPatternMatched(true);
						}
							
						//--------------------------------------------------------
						// if the rule is matched
						//--------------------------------------------------------
						if(rule.isPatternMatched() && rule.isEndReadRequired() == false)
						{
							//--------------------------------------------------------
							// set the satisfied flag of the rule
							//--------------------------------------------------------
							rule.setSatisfied(true);
						}
					}
				}
			}
		}
		
		//-------------------------------------------------------------
		// resize buffer based on size requirements of
		// remaining rules.
		//-------------------------------------------------------------
		ResizeBuffer();
	}
	
	/**
	 * A rule with no dependencies, or with only unknown names, is always considered met.
	 */
	private boolean DependenciesAreMet(Rule rule)
	{
		for(int i = 0;i < rule.getDependencies().size();i++)
		{
			//--------------------------------------------------------
			// get the rule depended on from the current rule
			//--------------------------------------------------------
			Rule depend = this.getRule((String)rule.getDependencies().get(i));
			if(depend != null)
			{
				//--------------------------------------------------------
				// if the dependency is not satisfied
				//--------------------------------------------------------
				if(depend.isSatisfied() == false)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The size is the longest pattern among unsatisfied rules, so the window shrinks as rules are
	 * satisfied. Example: with patterns of 7 and 3, once the 7-byte rule is satisfied the buffer
	 * becomes 3.
	 */
	private void ResizeBuffer()
	{
		int size = 0;
		//--------------------------------------------------------
		// cycle through ALL the rules
		//--------------------------------------------------------
		for(int i = 0;i < rules.size();i++)
		{
			Rule rule = rule(i);
			
			//--------------------------------------------------------
			// if this rule is satisfied, skip
			//--------------------------------------------------------
			if(rule.isSatisfied() == true)
			{
				continue;
			}
			
			if(rule.getPattern() != null && rule.getPattern().length() > size)
			{
				size = rule.getPattern().length();
			}
		}
		
		//--------------------------------------------------------
		// no need to resize here
		//--------------------------------------------------------
		if(size == 0)
		{
			// Once every rule is satisfied, size is 0 and the current buffer is kept at its last
			// size rather than dropped.
			return;
		}
		

		//--------------------------------------------------------
		// this is the first time through
		//--------------------------------------------------------
		if(this.buffer == null)
		{
			this.buffer = new CircularBuffer(size);
			
			return;
		}
		
		
		//--------------------------------------------------------
		// no need to resize if size is the same
		//--------------------------------------------------------
		if(size == this.buffer.getLimit())
		{
			return;
		}
		
		// The old contents are re-added to the smaller or larger buffer so that bytes already
		// received still count toward pending patterns.
		byte[] bytes = buffer.get();
		
		//--------------------------------------------------------
		// replace the old buffer with a resized one
		//--------------------------------------------------------
		buffer = new CircularBuffer(size);
		

		//--------------------------------------------------------
		// assign old data to new buffer
		//--------------------------------------------------------
		buffer.add(bytes);		
	}

	/**
	 * In these regexes "\\\\r" matches a backslash followed by r, so the literal two-character
	 * text \r in the XML becomes a carriage return. The same applies to \n and \t.
	 */
	private String ConvertEscapeCharacters(String pattern)
	{
		if(pattern == null)
		{
			return pattern;
		}
		
		//--------------------------------------------------------
		// these must be single backslash, but java escapes
		// the backslash, so we must escape it ourselves
		//--------------------------------------------------------
		String newPattern = pattern.replaceAll("\\\\r", "\r");
		newPattern = newPattern.replaceAll("\\\\n", "\n");
		newPattern = newPattern.replaceAll("\\\\t", "\t");	
		
		//--------------------------------------------------------
		// replace entity references with their characters
		//--------------------------------------------------------
		newPattern = newPattern.replaceAll("&nbsp;", " ");
		newPattern = newPattern.replaceAll("&lt;", "<");
		newPattern = newPattern.replaceAll("&gt;", ">");
		
		return newPattern;
	}
	
	/**
	 * The list is only ever indexed within 0..size()-1 by the callers above.
	 */
	private Rule rule(int index)
	{
		return (Rule)rules.get(index);
	}
}
