package com.teltavel.sdk.common;

import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p>
 * Wrapper interface over the static methods of Utils.
 * </p><p>
 * NEVER ADD UTILS To this class that do not already exist!!
 * </p>
 *
 */
public interface UtilsWrapperIF 
{
	/**
	 * <p>
	 * Reads an attribute value from an Element. If there is no 
	 * value for the attribute specified this will return the 
	 * default value.
	 * </p>
	 * @param attributeName
	 * The name of the attribute to lookup the value for.
	 * @param defalt
	 * The default value to return if there is no value for
	 * the attribute.
	 * @param node
	 * The element to lookup the value in.
	 * @return
	 * The value of the attribute or the default value.
	 */
	public String getAttributeValue(String attributeName, String defalt, Node node);

	/**
	 * <p>
	 * Sets the textcontent to the node specifying as a string.  The content, 
	 * regardless if it is a node or not will be set to be of type text.
	 * </p>
	 * @param value
	 * The value in the form of a string to be used for a node.
	 * @param node
	 * The node to set the content for if the node is a text node, if the node 
	 * is not a text node, text content will be appended.
	 */
	public void setTextContent(String value, Node node, Document document);

	/**
	 * <p>
	 * This method will return the text value of a node.
	 * </p>
	 * @param node
	 * The node to get the text from.
	 * @return 
	 * The text value of the node.
	 */
	public String getTextContent(Node node);

	/**
	 * <p>
	 * Converts a document to its XML string.
	 * </p>
	 * @param document
	 * The Document to convert
	 * @return
	 * The new string value of that Document
	 */
	public String documentToXML(Document document);

	/**
	 * <p>
	 * Creates a deep copy of a document
	 * </p>
	 * @param document
	 * The document to create a deep clone of
	 * @return
	 * The document cloned
	 */
	public Document cloneDocument(Document document);

	/**
	 * <p>
	 * Gets the text node of a specified node.
	 * </p>
	 * @param node
	 * The node to get the text node of.
	 * @return
	 * The text node of the specified node.
	 */
	public Node getTextNode(Node node);
	
	/**
	 * <p>
	 * Replaces the specified token in the attributes named attributeName
	 * of the nodes rooted at the given node.
	 * </p>
	 * @param nodes
	 * The root node to search under
	 * @param attributeName
	 * The name of the attribute to search for
	 * @param tokenValue
	 * The value to put in place of the token
	 * @param tokenName
	 * The name of the token to replace
	 */
	public void replaceTokensInAttributes(
			Node nodes, 
			String attributeName, 
			String tokenValue,
			String tokenName);

	/**
	 * <p>
	 * Converts a string value to a boolean.
	 * </p>
	 * @param val
	 * Value to evaluate
	 * @return
	 * True/False
	 */
	public boolean stringToBoolean(String val);

	/**
	 * <p>
	 * Calls the auto generate field method described by the given text
	 * and returns its result.
	 * </p>
	 * @param class_method_desc
	 * The text node of the autoupdate function variable.
	 * @return
	 * The result of the auto generate field method.
	 */
	public String callAutoGenerateFieldMethod(String class_method_desc);

	/**
	 * <p>
	 * Evaluates the expression against the current document and returns
	 * the result.  This method wraps this functions in order to provide
	 * the capability to simulate a bad xpath expression
	 * </p>
	 * @param doc
	 * The document to evaluate
	 * @param xpathExpression
	 * The path and/or function to evaluate
	 * @return
	 * The result of the evaluation
	 */
	String getXPathValue(
			Document doc,
			String   xpathExpression);

	/**
	 * <p>
	 * Gets the inputstream for the key file.
	 * </p>
	 * @param file
	 * @return
	 * Returns the InputStream for the key file.
	 * @throws DispatcherException 
	 */
	public InputStream getKeyInputStream(String file) 
	throws DispatcherException;
	
	/**
	 * Reports whether path is absolute. The implementation forwards to Utils.isAbsolutePath, so
	 * the result for null or empty input is that method's result.
	 */
	public boolean isAbsolutePath(String path);

	/**
	 * <p>
	 * Gets the value of an attribute of a node in the document.
	 * </p>
	 * @param nodeName
	 * The name of the node
	 * @param attribName
	 * The name of the attribute
	 * @param doc
	 * The document to search
	 * @return
	 * The attribute value
	 */
	public String getAttributeValueOfNode(String nodeName, 
										  String attribName, 
										  Document doc);	
}
