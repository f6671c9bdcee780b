/*
 * Holds one field definition as ConverterTemplate.parseSingleField fills it from the template,
 * with the initial values serving as defaults when the template omits a setting. The copy
 * constructor duplicates a field, keeping nested fields by reference. getPrefixValue reads the
 * 1-based prefix lengths, and getField and getFields expose the nested fields.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Field {
	
	public String name = null;
	public String path = null;
	public String alias = null;
	public int position = -1;
	public int length = -1;
	public String defValue = null;
	public String justification = null;
	public String fillWith = null;
	public String type = null;
	public String caseType = null;
	public boolean hasMask = false;
	public String maskWith = null;
	public int maskLength = -1;
	public String maskJustification = null;
	public String arrayName = null;
	public boolean multiLength = false;
	public boolean include = true;
	public boolean hide = false;
	public int prefixLength = -1;
	public String fieldSeparator = null;
	public String storeAs = "ASCII";
	/**
	 * Slot 0 holds PrefixValue_1, slot 1 holds PrefixValue_2, and so on, in the order
	 * parsePrefixValue inserts them.
	 */
	public List<Integer> prefixValues = new ArrayList<Integer>(); 
	public boolean cacheValue = false;
	public String where = null;
	public String equals = null;
	public int index = -1;
	public boolean suppress = false;
	public int conditionID = -1;
	public int suffixLength = -1;
	public String suffixColumnName = null;
	public boolean hideSuffixColumnName = false;
	public String prefixColumnName = null;
	public boolean hidePrefixColumnName = false;
	public int arrayLength = -1;
	public String arrayNodeName = null;
	public boolean calcArraySize = false;
	public boolean arrayIndicator = false;
	public boolean isMultiColumn = false;
	/**
	 * Nested fields keyed by element name, in template order.
	 */
	public Map<String, Field> fields = new LinkedHashMap<String, Field>();
	
	public Field() {}
	
	/**
	 * Copies every setting. prefixValues gets a new list, so the copies can change it
	 * independently, but fields is the same map object, so a nested field added to one copy shows
	 * in the other.
	 */
	public Field(Field f) {

		alias = f.alias;
		arrayIndicator = f.arrayIndicator;
		arrayLength = f.arrayLength;
		arrayName = f.arrayName;
		arrayNodeName = f.arrayNodeName;
		calcArraySize = f.calcArraySize;
		caseType = f.caseType;
		conditionID = f.conditionID;
		defValue = f.defValue;
		fields = f.fields;
		fieldSeparator = f.fieldSeparator;
		fillWith = f.fillWith;
		hasMask = f.hasMask;
		hide = f.hide;
		hidePrefixColumnName = f.hidePrefixColumnName;
		hideSuffixColumnName = f.hideSuffixColumnName;
		include = f.include;
		index = f.index;
		isMultiColumn = f.isMultiColumn;
		justification = f.justification;
		length = f.length;
		maskJustification = f.maskJustification;
		maskLength = f.maskLength;
		maskWith = f.maskWith;
		multiLength = f.multiLength;
		name = f.name;
		path = f.path;
		position = f.position;
		prefixColumnName = f.prefixColumnName;
		prefixLength = f.prefixLength;
		prefixValues = new ArrayList<Integer>(f.prefixValues);
		storeAs = f.storeAs;
		suffixColumnName = f.suffixColumnName;
		suffixLength = f.suffixLength;
		suppress = f.suppress;
		type = f.type;
		cacheValue = f.cacheValue;
		where = f.where;
		equals = f.equals;
	}
	
	/**
	 * gets a list of the prefix values
	 * @return  List&lt;Integer&gt;
	 */			
	public List<Integer> getPrefixValues() {
		// Returns the live list, so a caller's changes affect later getPrefixValue results.
		return prefixValues;
	}
	
	/**
	 * gets a prefix value of field
	 *@param index: Position of the Length coming before the value that field is requesting
	 *@return int
	 */
	public int getPrefixValue(String index) {
		
		// A string that Utils.isInteger rejects returns -1 rather than throwing.
		if(Utils.isInteger(index) == false) return -1;
		return getPrefixValue(Integer.parseInt(index));
	}
	
	/**
	 * get a prefix value of field
	 * @param index: Position of the Length coming before the value that field is requesting
	 * @return int
	 */
	public int getPrefixValue(int index) {
		
		// The index is 1-based and checked in this order: with prefixValues [4, 2], index 2
		// returns 2, index 3 returns -1, and index 0 or below returns 0. On an empty list, index 0
		// passes the first check and returns 0.
		if(index > prefixValues.size()) return -1;
		if(index <= 0) return 0;
		
		return prefixValues.get(index-1);
	}
	
	/**
	 * Only the part after the last dot is looked up, and only among direct nested fields:
	 * Header.Amount looks for Amount here.
	 */
	public Field getField(String name) {
		
		String fieldName = name;
		if(fieldName.contains(".")) {
			int lastDot = fieldName.lastIndexOf(".");
			fieldName = fieldName.substring(lastDot+1);
		}
		return fields.get(fieldName);
	}
	
	/**
	 * Returns a new set in template order, so changing it leaves fields unchanged. Field keeps
	 * Object's identity equality, so no entries merge.
	 */
	public Set<Field> getFields() {
				
		Set<Field> f = new LinkedHashSet<Field>();
		f.addAll(fields.values());
		
		return f;
	}
}
