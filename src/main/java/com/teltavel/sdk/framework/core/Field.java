package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.common.Utils;

import org.w3c.dom.Node;

/**
 * This class stores information about a field read from a template node.
 */
public class Field {

	public String name = null;
	public String elementPath = null;
	private String value = null;

	public boolean required = false;
	public boolean dropped = false;

	public String defaultValue = null;

	public String deprecated = null;

	public String file = null;
	public String field = null;
	public String method = null;
	public String start = null;
	public String next = null;
	public int position = -1;
	public int length = -1;

	public boolean readOnly = false; // also forced to true for non-"Field"
										// nodes without a text node
	public boolean inheritValue = false;

	public Node  associatedNode = null;

	public boolean isNewFormat = false; // true when the node is named "Field"

	/**
	 * This method initializes the class attributes.
	 * 
	 * @param node
	 *            The template node describing the field.
	 * @param elementPath
	 *            The path of the parent element.
	 */
	public Field(Node node, String elementPath) {
		String nodeName = node.getNodeName();

		// "Field" nodes take their name from the name attribute; any other node uses its element
		// name.
		if (nodeName.equals("Field")) {
			name = Utils.getAttributeValue("name", null, node);
			isNewFormat = true;
		} else {
			name = nodeName;
		}
		
		// Example: "/Request" and the name "Amount" give "/Request/Amount".
		this.elementPath = elementPath + "/" + name;
		associatedNode = node;
		required = Utils.stringToBoolean(Utils.getAttributeValue("required",
				null, node));
		defaultValue = Utils.getAttributeValue("default", null, node);

		deprecated = Utils.getAttributeValue("deprecated", null, node);

		inheritValue = Utils.stringToBoolean(Utils.getAttributeValue(
				"inheritValue", null, node));

		method = Utils.getAttributeValue("method", null, node);

		start = Utils.getAttributeValue("start", null, node);

		next = Utils.getAttributeValue("next", null, node);

		// -1 marks an absent length or position.
		length = Utils.stringToInt(Utils.getAttributeValue("length", "-1",
				node), -1);

		position = Utils.stringToInt(Utils.getAttributeValue("position", "-1",
				node), -1);

		file = Utils.getAttributeValue("file", null, node);

		field = Utils.getAttributeValue("field", null, node);

		readOnly = Utils
				.stringToBoolean(Utils
						.getAttributeValue("readOnly", "false", node));

		// A non-"Field" node without a text node is always read-only, whatever its readOnly
		// attribute says.
		if (!node.getNodeName().equals("Field")
				&& Utils.getTextNode(node) == null) {
			readOnly = true;
		}

		dropped = Utils.stringToBoolean(Utils.getAttributeValue("dropped",
				null, node));

		String alias = Utils.getAttributeValue("alias", null, node);

		// A present alias replaces any deprecated attribute value.
		if (alias != null) {
			deprecated = alias;
		}

		String val = Utils.getTextContent(node);

		// Empty text or text containing "[%" leaves value null, so getValue() returns
		// defaultValue.
		if (val != null && val.indexOf("[%") == -1 && val.length() > 0) {
			value = val;
		}

	}

	/**
	 * This method returns the value of the field, or its default value if no
	 * value is set.
	 * 
	 * @return The value of the field
	 */
	public String getValue() {
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * This method sets the value of the field.
	 * 
	 * @param value
	 *            The value of the field
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
