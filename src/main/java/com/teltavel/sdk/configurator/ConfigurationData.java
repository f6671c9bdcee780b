/*
 * Holds a set of configuration values as a map from field name to string, filled from a DOM node,
 * a semicolon-separated string or a ready map, plus a list of field names flagged as masked. Each
 * parse method and copy replace both collections rather than merging into them. The node parse
 * seeds the expected names and their defaults first, then walks the whole subtree so that XML text
 * overrides them. Getters differ in how they treat blanks: getField and processString turn
 * whitespace-only values into null, while raw map reads do not. Equality and hashing use only the
 * class and the value map.
 */
package com.teltavel.sdk.configurator;

import com.teltavel.sdk.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines the common mechanics for all configuration classes.<br>
 * This base class is common for all sets of configuration data: object representations of various xml nodes.<br>
*/

public class ConfigurationData 
{
	protected Map<String, String> configData = new HashMap<String, String>();
	protected ArrayList<String> maskedFields = new ArrayList<String>();

    /**
     * Each entry in things is "Name" or "Name=Default"; for example "ConverterLoadOnDemand=true"
     * seeds key ConverterLoadOnDemand with "true". A null module returns with both collections
     * empty, so not even the names are seeded.
     */
    protected void parse(Node module, String[] things)
    {
    	configData    = new HashMap<String, String>();	
    	maskedFields  = new ArrayList<String>();
    	
        if(module == null)
            return;
         
    	// each entry is either "Name" or "Name=DefaultValue"
    	for(int i=0; i < things.length; i++)
    	{
    	    String[] pieces = things[i].split("=");
    	    
    	    if(pieces.length > 1)
    	        configData.put(pieces[0], pieces[1]);
    	    else
    	        configData.put(pieces[0], null);
    	}

        parseChildren(module);  
    }

    /**
     * Names are seeded with null, then the list is read as name;value pairs. For example
     * "Host;h1;Port;9000" sets Host=h1 and Port=9000. A trailing unpaired piece is ignored, and
     * fewer than two pieces leave only the null seeds.
     */
    protected void parse(String list, String[] things)
    {
    	configData    = new HashMap<String, String>();	
    	maskedFields  = new ArrayList<String>();
    	
        if(list == null)
            return;
 
    	for(int i=0; i < things.length; i++)
    	{
    	 	configData.put(things[i], null);
   	    }
    	
        String[] pieces = list.split(";");
    	
    	if(pieces.length < 2)
    	    return;
    	
    	for(int i=0; i + 1 < pieces.length; i += 2)
    	{
    	 	configData.put(pieces[i], pieces[i + 1]);
    	}    
    }
    
	protected void parse(Map<String, String> fields)
	{
    	configData    = new HashMap<String, String>(fields);	
    	maskedFields  = new ArrayList<String>();			
	}
    
    public boolean isMaskedField(String name)
    {
    	return maskedFields.contains(name);
    }

    /**
     * Recurses into every child, not only direct ones, so a matching element at any depth is
     * picked up, and a later same-named node overwrites an earlier one. Element names that were
     * not seeded are added only when their text is non-blank. A mask attribute equal to "true" in
     * any case records the name as masked. The name can appear in the list twice if the element
     * repeats.
     */
    private void parseChildren(Node module)
    {
        NodeList children = module.getChildNodes();

        for(int i=0; i < children.getLength(); i++)
        {
            String nodeName = children.item(i).getNodeName();
            String text;
            if(configData.containsKey(nodeName))
            {
                text = Utils.getTextContent(children.item(i));
                
                // For example, with a default of "true", an empty element keeps "true", while an
                // element with text "false" replaces it.
                if(isEmpty(configData.get(nodeName)) || !isEmpty(text))  // keep a default unless the new text is non-empty
                	configData.put(nodeName, text);

                String mask = Utils.getAttributeValue("mask", "false", children.item(i)).toLowerCase();
                
                if(mask.equals("true"))
                {
                	maskedFields.add(nodeName);
                }          
            }
            else if(children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
	            text = Utils.getTextContent(children.item(i));

	            if(!isEmpty(text))
	            	configData.put(nodeName, text);
            }

            parseChildren(children.item(i));
        }
    }
    
    protected boolean toBoolean(String value)
    {
        return (value == null? false : value.toLowerCase().equals("true"));   	
    }

   /**
    * A null argument returns early and leaves this object's current values and masks untouched.
    */
   protected void copy(ConfigurationData configure)
	{
		if(configure == null)
			return;

		if(configure.configData == null)
				configData = new HashMap<String, String>();
		else 
				configData = new HashMap<String, String>(configure.configData);

		if(configure.maskedFields == null)
			maskedFields = new ArrayList<String>();
		else
			maskedFields = new ArrayList<String>(configure.maskedFields);

   }

   public String getField(String name)
   {
	   String entry = configData.get(name);

	   if(entry != null && entry.trim().length() == 0)	// blank values are reported as null
		   return null;

	   return entry;
   }

   /**
    * Matches "true" case-insensitively without trimming, so " true" and a missing field both give
    * false.
    */
   public boolean getBooleanField(String name)
   {
	   return (configData.get(name) != null && (configData.get(name).toLowerCase().equals("true")));
   }

   public void setField(String name, String value)
   {
	   configData.put(name, value);
   }

   @Override
   public int hashCode()
   {
	   return configData.hashCode();
   }

   @Override
   public boolean equals(Object data)
	{
		// Requires the exact same runtime class, so a subclass instance with identical values is
		// not equal. Keys present with a null value must be null on both sides, and masked fields
		// are not compared.
		if(data == null || !data.getClass().equals(getClass()))				// test class type
			return false;

		ConfigurationData compare = (ConfigurationData) data;	// cast to base type

		if(configData.size() != compare.configData.size())			// test all values
			return false;

		for(Map.Entry<String,String> me : configData.entrySet())
		{
			if(!compare.configData.containsKey(me.getKey()))
				return false;
			else if(compare.configData.get(me.getKey()) == null && me.getValue() != null)
				return false;
			else if(compare.configData.get(me.getKey()) != null && me.getValue() == null)
				return false;
			else if(compare.configData.get(me.getKey()) != null && me.getValue() != null)
			{
				if(!compare.configData.get(me.getKey()).equals(me.getValue()))
					return false;
			}
		}

		return true;
	}
   
   protected String processString(String value)
   {
	   if(value != null && value.trim().length() == 0)
		   value = null;
	   
	   return value;
   }
   
   protected boolean isEmpty(String value)
   {
	   return (value == null || value.trim().length() == 0);
   }
}
