/*
 * Reads a converter template from a parsed XML DOM into lookup structures: nested Format trees
 * keyed by name, Field definitions inside each format, paths of bitmap formats, message-format
 * response strings and an Order holding named action-code lists. parseFormats walks the element
 * tree recursively and calls parseFields on each format element before descending. parseFields in
 * turn uses parseSingleField, parsePrefixValue and parseFieldMask, so an array name declared by a
 * field is known by the time the child formats are attached. getFormat later resolves dotted paths
 * against the finished tree. parseFormats reads fileTerminator and defaultFormatLength as
 * defaults, so those fields must hold their values before it runs.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConverterTemplate {
	
	protected boolean initialized = false;
	protected Logger engineLogger = null;
	protected ConfiguratorIF configurator = null;
	protected DispatcherFactoryIF factory = null;
	
	/**
	 * Dotted paths of bitmap formats, such as Request.BitMap, added by parseFormats as it meets
	 * them.
	 */
	protected List<String> bitmapFormats = new ArrayList<String>();
	/**
	 * Top-level formats keyed by element name; LinkedHashMap keeps document order, and every
	 * getFormat lookup starts here.
	 */
	protected Map<String, Format> formats = new LinkedHashMap<String, Format>();
	/**
	 * Length given to a top-level format without a Length attribute; nested formats default to
	 * their parent's length instead.
	 */
	protected int defaultFormatLength = 1000;
	protected int formatIndicatorLength = 0;
	protected String messageDelimiter = null;
	protected String formatDelimiter = null;
	protected String templateVersion = null;
	protected int minSDKVersion = 0;
	protected int defaultBitMapSize = 64;
	
	/**
	 * Maps each child element name of the first MessageFormat element to the text of that child's
	 * Response element.
	 */
	protected Map<String, String> messageFormats = new HashMap<String, String>();
	
	protected Order order = new Order();
	/**
	 * Passed as the default TCPFileTerminator for formats that lack that attribute, so it must be
	 * set before parseFormats runs.
	 */
	protected String fileTerminator = null;
	
	
	public class Order {
		
		public String formatName = null;
		public String amountFieldName = null;
		public String actionCodeFieldName = null;
		public String mopFieldName = null;
		/**
		 * Named lists keyed by the element name that parseList read under Order; a later element
		 * with the same name replaces the earlier entry.
		 */
		public Map<String, OrderLists> lists = new HashMap<String, OrderLists>();
		
		/**
		 * Returns null when no list of that name was parsed.
		 */
		public OrderLists getList(String listName) {
			return lists.get(listName);
		}
	}
	
	public class OrderLists {
		
		/**
		 * Each list holds the comma-separated entries of the List child exactly as read, without
		 * trimming.
		 */
		public List<String> actionCodeNotIn = new ArrayList<String>();
		public List<String> actionCodeIn = new ArrayList<String>();
		public List<String> defaults = new ArrayList<String>();
	}
	
	
	
	public String findNodeValue(String nodeName, Document dom) {
		
		return findNodeValue(nodeName, null, dom);
	}
	
	/**
	 * getElementsByTagName searches the whole document, so only the first matching element in
	 * document order is read; a missing element and empty text both yield defaultValue.
	 */
	public String findNodeValue(String nodeName, String defaultValue, Document dom) {
		
		NodeList nl = 	dom.getElementsByTagName(nodeName);
		if(nl.getLength() == 0) return defaultValue;
		String nodeValue = Utils.getTextContent(nl.item(0));
		if((nodeValue == null) || nodeValue.length() == 0) return defaultValue;
		return nodeValue;		
	}
	
	public String findNodeAttribute(String nodeName, String attributeName, Document dom) {
		
		return findNodeAttribute(nodeName, attributeName, null, dom);
	}
	
	/**
	 * As in findNodeValue, only the first element of that name anywhere in the document is
	 * consulted; the attribute fallback is left to Utils.getAttributeValue.
	 */
	public String findNodeAttribute(String nodeName, String attributeName, String defaultValue, Document dom) {
		
		NodeList nl = 	dom.getElementsByTagName(nodeName);
		if(nl.getLength() == 0) return defaultValue;
		return Utils.getAttributeValue(attributeName, defaultValue, nl.item(0));				
	}
	
	public int getIntAttribute(String nodeName, String attrName, int defaultValue, Document dom) {
		
		// No default is passed here, so a missing element hands null to Utils.stringToInt together
		// with defaultValue.
		String attr = findNodeAttribute(nodeName, attrName, dom);		
		return Utils.stringToInt(attr, defaultValue);	
	}
	
	public int getIntNodeValue(Node n, int defaultValue) {
		
		String textValue = Utils.getTextContent(n);		
		return Utils.stringToInt(textValue, defaultValue);
	}
	
	public int getIntNodeAttribute(String attrName, int defValue, Node n) {
		
		String value = Utils.getAttributeValue(attrName, null, n);		
		return Utils.stringToInt(value, defValue);
	}
	
	/**
	 * Walks one level of template elements. Each element whose Type attribute is Format becomes a
	 * Format whose path is parentFormatName plus its name, and it is attached to parentFormat, or
	 * to the top-level map when parentFormat is null. arrayFormatName comes from the parent's
	 * fields and picks the child stored as parentFormat.arrayFormat instead of in its formats map.
	 * parentFormatName must not be null, because equals is called on it.
	 */
	protected void parseFormats(NodeList nl, String parentFormatName, Format parentFormat, String arrayFormatName) throws SpectrumRequestException {
		
		for(int i=0;i<nl.getLength();i++) {
			
			Node n = nl.item(i);
			String name = n.getNodeName();

			// A BitMap element directly under Request is not a format itself: its path is recorded
			// and its children are parsed with a null parent, so formats inside it land in the
			// top-level map with paths like Request.BitMap.X.
			if(parentFormatName.equals("Request") && name.equals("BitMap")) {
				bitmapFormats.add(parentFormatName+".BitMap");
				parseFormats(n.getChildNodes(), parentFormatName+".BitMap", null, arrayFormatName);
			} 
			
			else 
				
			if(n.getNodeType() == Node.ELEMENT_NODE && Utils.getAttributeValue("Type", "", n).equals("Format")) {
			
									
				Format format = new Format();
				format.name = name;
				
				// Nested formats inherit the parent's length: a parent with Length 200 makes 200
				// the default for a child without Length, while top-level formats fall back to
				// defaultFormatLength.
				int defaultSize = defaultFormatLength;
				if(parentFormat != null) defaultSize = parentFormat.length;
				
				format.length = getIntNodeAttribute("Length", defaultSize, n);
				format.formatType = Utils.getAttributeValue("FormatType", null, n);
				format.prefixLength = getIntNodeAttribute("PrefixLength", -1, n);
				format.prefixData = Utils.getAttributeValue("PrefixData", null, n);
				format.countSize = getIntNodeAttribute("CountSize", -1, n);
				format.alias = Utils.getAttributeValue("Alias", null, n);
				
				// The Format's own initial value is the fallback; a value wrapped in square
				// brackets is converted by Utils.stringToHexChar.
				format.fieldSeparator = Utils.getAttributeValue("FieldSeparator", format.fieldSeparator, n);
				if(format.fieldSeparator != null && format.fieldSeparator.startsWith("[") && format.fieldSeparator.endsWith("]"))
					format.fieldSeparator = Utils.stringToHexChar(format.fieldSeparator);
				
				format.bit = getIntNodeAttribute("Bit", -1, n);
				format.responseType = Utils.getAttributeValue("ResponseType", null, n);
				format.prefixFormatName = Utils.getAttributeValue("PrefixFormatName", null, n);
				format.delimitedResponseType = Utils.getAttributeValue("DelimitedResponseType", null, n);
				format.skipWrite = Utils.stringToBoolean(Utils.getAttributeValue("SkipWrite", null, n));
				format.condition = Utils.stringToBoolean(Utils.getAttributeValue("Condition", null, n));
				format.tcpFileTerminator = Utils.getAttributeValue("TCPFileTerminator", fileTerminator, n);
				format.tcpRecordDelimiter = Utils.getAttributeValue("TCPRecordDelimiter", null, n);
				format.sftpRecordDelimiter = Utils.getAttributeValue("SFTPRecordDelimiter", null, n);
				format.sftpFileTerminator = Utils.getAttributeValue("SFTPFileTerminator", null, n);
				
		        format.formatName = Utils.getAttributeValue("FormatName", null, n);

		        // Example: parent path Response.Body and element Item give Response.Body.Item, the
		        // path that getFormat compares against for array elements.
		        format.path = parentFormatName + "." + format.name;

		        if(format.formatType!=null && format.formatType.equalsIgnoreCase("bitmap")) {
		        	
		        	bitmapFormats.add(format.path);
		        }
		        	
		        // Fields must be parsed before recursing, because the ArrayName they declare is
		        // what the recursive call uses to pick the array child.
		        String arrayFormat = parseFields(n.getChildNodes(), format, format.path+".");

				if(format.formatType!=null && format.formatType.equalsIgnoreCase("bitmap")) {
			       	
		        	bitmapFormats.add(format.path);
		     	}
		       	
				parseFormats(n.getChildNodes(), format.path, format, arrayFormat);
				
				if(parentFormat != null) {
					
					// The child named by the array name becomes the parent's arrayFormat and is
					// kept out of its formats map, so getFormat reaches it through the array
					// branch.
					if(arrayFormatName != null && format.name.equals(arrayFormatName)) {
						
						parentFormat.arrayFormat = format;
					} else
						
						parentFormat.formats.put(format.name, format);
				} else
					
					formats.put(format.name, format);
			}
		}
	}
	
	/**
	 * Parses each element child whose Type is Field into format's fields under parentPath. Returns
	 * the ArrayName of the last field that declared one, or null; elements of other types are left
	 * for parseFormats.
	 */
	protected String parseFields(NodeList nl, Format format, String parentPath) throws SpectrumRequestException {
		
		String arrayFormatName = null;
		
		for(int i=0;i<nl.getLength();i++) {

			Node n = nl.item(i);
			
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;
			
			if(Utils.getAttributeValue("Type", "", n).equals("Field")) {

				Field field = parseSingleField(n, parentPath);
				format.putField(field.name, field);
				if(field.arrayName != null) arrayFormatName = field.arrayName;
				if(field.alias == null); //LOG UNALIASED FIELD
			}
		}
		
		return arrayFormatName;
	}
	
	/**
	 * Builds one Field from attributes first and child elements second, so a child element
	 * overrides the matching attribute: a Length child replaces the Length attribute and a Hide
	 * child replaces the Hide attribute. A child that matches none of the known names but has Type
	 * Field becomes a nested field, parsed recursively. Any other child is ignored.
	 */
	private Field parseSingleField(Node fieldNode, String parentPath) throws SpectrumRequestException {
		

		Field field = new Field();
		
		field.name = fieldNode.getNodeName();
		field.path = parentPath + field.name;
		field.hide = Utils.stringToBoolean(Utils.getAttributeValue("Hide", "false", fieldNode)); 
		field.alias = Utils.getAttributeValue("Alias", null, fieldNode);
		
		field.isMultiColumn = Utils.stringToBoolean(Utils.getAttributeValue("MultiColumn", "false", fieldNode));
		// -1 is the default both for the missing attribute and for the conversion.
		field.length = Utils.stringToInt(Utils.getAttributeValue("Length", "-1", fieldNode), -1);
		
		// The default passed is Field's initial storeAs value, ASCII.
		field.storeAs = Utils.getAttributeValue("StoreAs", field.storeAs, fieldNode);
		
		field.fieldSeparator = Utils.getAttributeValue("FieldSeparator", field.fieldSeparator, fieldNode);
		
		field.include = Utils.getBoolAttributeValue("Include", true, fieldNode);
		field.cacheValue = Utils.getBoolAttributeValue("Cache", false, fieldNode);
		field.where = Utils.getAttributeValue("Where", null, fieldNode);
		field.equals	= Utils.getAttributeValue("Equals", null, fieldNode);
		
		// Only the attribute value is converted, and this runs before the child elements are read.
		if(field.fieldSeparator != null && field.fieldSeparator.startsWith("[") && field.fieldSeparator.endsWith("]"))
			field.fieldSeparator = Utils.stringToHexChar(field.fieldSeparator);
		
		NodeList nl = fieldNode.getChildNodes();
		
		for(int i=0;i<nl.getLength();i++) {
			
			Node n = nl.item(i);
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;
			if(n.getNodeName().equals("Length")) field.length = getIntNodeValue(n, -1);
			else
			if(n.getNodeName().equals("Position")) field.position = getIntNodeValue(n, 0);
			else
			if(n.getNodeName().equals("Index")) field.index = getIntNodeValue(n, -1);
			else
			if(n.getNodeName().equals("ConditionID")) field.conditionID = getIntNodeValue(n, -1);			
			else
			if(n.getNodeName().equals("Default")) field.defValue = Utils.getTextContent(n);
			else
			if(n.getNodeName().equals("Justification")) field.justification = Utils.getTextContent(n);
			else 
			if(n.getNodeName().equals("Fillwith")) {
				field.fillWith = Utils.getTextContent(n);
				// DataType defaults to none, so only an explicit hex, in any case, converts the
				// fill text.
				if(Utils.getAttributeValue("DataType", "none", n).equalsIgnoreCase("hex"))
					field.fillWith = Utils.stringToHexChar(field.fillWith);
			}
			else
			if(n.getNodeName().equals("PrefixLength")) field.prefixLength = getIntNodeValue(n, -1);
			else
			if(n.getNodeName().equals("Type")) field.type = Utils.getTextContent(n);
			else
			if(n.getNodeName().equals("Case")) field.caseType = Utils.getTextContent(n);
			else
			if(n.getNodeName().equals("Mask")) parseFieldMask(n.getChildNodes(), field);
			else
			if(n.getNodeName().equals("ArrayName")) field.arrayName = Utils.getTextContent(n);
			else
			if(n.getNodeName().equals("ArrayNodeName")) field.arrayNodeName = Utils.getTextContent(n);
			else
			if(n.getNodeName().equals("ArrayLength")) field.arrayLength = getIntNodeValue(n, -1);
			else
			if(n.getNodeName().equals("ArrayIndicator")) field.arrayIndicator = Utils.stringToBoolean(Utils.getTextContent(n));
			else
			if(n.getNodeName().equals("CalcArraySize")) field.calcArraySize = Utils.stringToBoolean(Utils.getTextContent(n));
			else
			if(n.getNodeName().equals("Hide")) field.hide = Utils.stringToBoolean(Utils.getTextContent(n));
			else
			if(n.getNodeName().equals("MultiLength")) field.multiLength = Utils.stringToBoolean(Utils.getTextContent(n));
			else
			if(n.getNodeName().equals("Suppress")) field.suppress = Utils.stringToBoolean(Utils.getTextContent(n));
			else
			if(n.getNodeName().startsWith("PrefixValue_")) parsePrefixValue(n, field);
			else
			if(n.getNodeName().equals("SuffixLength")) field.suffixLength = getIntNodeValue(n, -1); 
			else
			if(n.getNodeName().equals("SuffixColumnName")) {
				field.suffixColumnName = Utils.getTextContent(n);
				field.hideSuffixColumnName  = Utils.stringToBoolean(Utils.getAttributeValue("Hide", "false", n));
			}
			else
			if(n.getNodeName().equals("PrefixColumnName")) {
				field.prefixColumnName = Utils.getTextContent(n);
				field.hidePrefixColumnName  = Utils.stringToBoolean(Utils.getAttributeValue("Hide", "false", n));				
			}
			else
			if(Utils.getAttributeValue("Type", "", n).equals("Field")) {
				
				// With field.path Request.Header.Amount, a nested Sub field gets the path
				// Request.Header.Amount.Sub.
				Field subField = parseSingleField(n, field.path+".");
				field.fields.put(subField.name, subField);
			}
		}
		
		return field;
	}
	
	/**
	 * Handles an element named PrefixValue_N: the 12-character prefix is cut off, and N,
	 * defaulting to 1 when it is not an integer, gives the 1-based slot in field.prefixValues.
	 * Numbers must arrive without gaps: with one value stored, PrefixValue_3 gives 2 > 1 and
	 * throws, while PrefixValue_2 is accepted. The value is inserted, so a repeated number shifts
	 * later values instead of replacing one. Only the first Length child is stored, and with none
	 * nothing is added.
	 */
	private void parsePrefixValue(Node nodeName, Field field) throws SpectrumRequestException {
		
		String node = nodeName.getNodeName();
		node = node.substring(12).trim();
		
		int pvNumber = Utils.stringToInt(node , 1);
		if(pvNumber-1 > field.prefixValues.size()) {
			
			String msg = "The PrefixValues of field "+field.name+" are not numbered properly.";
			throw new SpectrumRequestException(	SpectrumRequest.Error.BAD_DATA_ERROR,msg);
		}

		NodeList nl = nodeName.getChildNodes();
		
		for(int i=0;i<nl.getLength();i++) {
			
			Node n = nl.item(i);
			if(n.getNodeName().equals("Length")) {
				
				int value = Utils.stringToInt(Utils.getTextContent(n), 0);
				field.prefixValues.add(pvNumber-1, value);
				return;
			}
		}
	}
	
	/**
	 * Marks the field as masked even when the Mask element has no recognised children;
	 * unrecognised children are ignored.
	 */
	private void parseFieldMask(NodeList maskFields, Field field) {
		
		field.hasMask = true;
		for(int maskField=0; maskField<maskFields.getLength(); maskField++) {
			
			Node temp = maskFields.item(maskField);
				
			if(temp.getNodeType() != Node.ELEMENT_NODE) continue;
		
			if(temp.getNodeName().equals("Length")) field.maskLength = getIntNodeValue(temp, -1);
			else
			if(temp.getNodeName().equals("MaskWith")) field.maskWith = Utils.getTextContent(temp);
			else 
			if(temp.getNodeName().equals("Justification")) field.maskJustification = Utils.getTextContent(temp);					
		}		
	}
	
	public Format getFormat(String name) {
		
		return getFormat(name, false);
	}
	
	/**
	 * Strips a leading Request., then Response., then BitMap., in that order, so Request.BitMap.X
	 * becomes X, then walks formats segment by segment: Header.Sub looks up Header at top level
	 * and then Sub in its formats. A first segment that is not found gives null, or an empty
	 * Format when returnEmpty is true.
	 */
	public Format getFormat(String name, boolean returnEmpty) {

		if(name == null) return null;
		
		String n = name;
		if(n.startsWith("Request.")) n = n.substring(8);
		if(n.startsWith("Response.")) n= n.substring(9);
		if(n.startsWith("BitMap.")) n = n.substring(7);
		
		String[] names = n.split("\\.");
				
		Format format = formats.get(names[0]);
		if(format == null) {
		     return returnEmpty ? new Format() : null;
		}
		// A segment equal to the current format's name, or naming one of its fields, leaves format
		// unchanged, so a path ending in a field name returns the format that holds that field.
		for(int i=1;i<names.length;i++) {
		
			Format subFormat = format.formats.get(names[i]);
			if(subFormat != null) format = subFormat;
			else
			if(format.arrayFormat != null) {
				
				// Array elements are addressed by number: with arrayFormat.path Response.Body.Item
				// and name Response.Body.Item3.Amount, arrayName is Response.Body.Item3, the
				// remainder after the path is 3, and arrayFormat is returned. This comparison uses
				// the full name, not the stripped one.
				String arrayName = name.substring(0, name.lastIndexOf('.'));
				
				if(name.startsWith(format.arrayFormat.path)) {
					
					int pos = format.arrayFormat.path.length();
					if(pos < arrayName.length()) {
						String childName = arrayName.substring(pos);
						if(Utils.isInteger(childName)) return format.arrayFormat;
					}
				}
			} else {
				
				if(names[i].equals(format.name) == false && format.getField(names[i]) == null) 
					return null;					
			}
		}
		
		return format;
	}	
	
	public int getDefaultFormatLength() {
		
		return defaultFormatLength;
	}
	
	public Order getOrder() {
		
		return order;
	}
	
	public String getFileTerminator() {
		
		return fileTerminator;
	}
	
	public String getMessageDelimiter() {
		
		return messageDelimiter;
	}
	
	/**
	 * Adds the comma-separated entries of the first direct List child to list, untrimmed; with no
	 * List child the list stays unchanged.
	 */
	private void parseListNode(List<String> list, Node listTypeNode) {
		
		Node listNode = getChildNodeByName("List", listTypeNode);
		if(listNode == null) return;
		String content = Utils.getTextContent(listNode);
		String[] array = content.split(",");
		for(int i=0;i<array.length;i++) list.add(array[i]);
	}
	
	/**
	 * The element name itself becomes the list's key; children other than the three known list
	 * types are skipped.
	 */
	private void parseList(Node listNode) {
		
		String listName = listNode.getNodeName();
		OrderLists lists = new OrderLists();
		
		NodeList nl = listNode.getChildNodes();
		for(int i=0;i<nl.getLength();i++) {
						
			Node listType = nl.item(i);
			if(listType.getNodeName().equals("ActionCodeNotIn")) parseListNode(lists.actionCodeNotIn, listType);
			else
			if(listType.getNodeName().equals("ActionCodeIn")) parseListNode(lists.actionCodeIn, listType); 
			else
			if(listType.getNodeName().equals("Default")) parseListNode(lists.defaults, listType);
		}

		order.lists.put(listName, lists);		
	}
	
	/**
	 * Only the first MessageFormat element is read; a child without a Response element gets no
	 * entry, and only its first Response counts.
	 */
	protected void parseMessageFormats(Document dom) {
		
		NodeList nl = dom.getElementsByTagName("MessageFormat");
		if(nl.getLength() == 0) return;
		nl = nl.item(0).getChildNodes();
		for(int i=0;i<nl.getLength();i++) {
			Node n = nl.item(i);
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = n.getNodeName();
			NodeList fNodes = n.getChildNodes();
			for(int f=0;f<fNodes.getLength();f++) {
				if(fNodes.item(f).getNodeName().equals("Response")) {

					messageFormats.put(name, Utils.getTextContent(fNodes.item(f)));
					break;	
				}
			}
		}
	}
	
	/**
	 * Replaces any earlier order, so a template without an Order element leaves an empty Order
	 * rather than null or the old lists. Any element child other than the four single-value names
	 * is read as a named list.
	 */
	protected void parseOrder(Document dom) {
		
		order = new Order();
		
		
		NodeList nl = dom.getElementsByTagName("Order");
		if(nl == null || nl.getLength() == 0) return;
		nl = nl.item(0).getChildNodes();
	
	
		for(int i=0;i<nl.getLength();i++) {
		
			Node n = nl.item(i);
			
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;
			if(n.getNodeName().equals("FormatName")) order.formatName = Utils.getTextContent(n);
			else 
			if(n.getNodeName().equals("AmountFieldName")) order.amountFieldName = Utils.getTextContent(n);
			else 
			if(n.getNodeName().equals("ActionCodeFieldName")) order.actionCodeFieldName = Utils.getTextContent(n);
			else 
			if(n.getNodeName().equals("MOPFieldName")) order.mopFieldName = Utils.getTextContent(n);
			else {
				
				parseList(n);
			}
		}
	}
	
	/**
	 * Looks only at direct children and returns the first whose node name matches, or null.
	 */
	private Node getChildNodeByName(String name, Node parentNode) {
		
		NodeList nl = parentNode.getChildNodes();
		for(int i=0;i<nl.getLength();i++) {
			
			Node node = nl.item(i);
			if(node.getNodeName().equals(name)) return node;
		}
		
		return null;
	}
	
	protected boolean ValidateTemplateVersion(){
		return true;
	}
}
