package com.teltavel.sdk.common;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The Utils Wrapper is an implementation of the Utils IF.
 *
 */
public class UtilsWrapper 
	implements UtilsWrapperIF
{

	/**
	 * Every method here forwards unchanged to the static Utils method of the same name, so
	 * handling of null nodes or missing attributes is whatever Utils does.
	 */
	@Override
	public String getAttributeValue(String name, String defaultValue, Node node) 
	{
		return Utils.getAttributeValue(name, defaultValue, node);
	}
	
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
	@Override
	public void setTextContent(String value, Node node, Document document)
	{
		Utils.setTextContent(value, node, document);
	}

	@Override
	public String getTextContent(Node node)
	{
		return Utils.getTextContent(node);
	}
	
	@Override
	public String documentToXML(Document document)
	{
		return Utils.documentToXML(document);
	}

	@Override
	public Document cloneDocument(Document document)
	{
		return Utils.cloneDocument(document);
	}

	@Override
	public Node getTextNode(Node node) 
	{
		return Utils.getTextNode(node);
	}

	@Override
	public void replaceTokensInAttributes(Node node, String attribName, String tokenValue, String tokenName)
	{
		//---------------------------------------------------------------------
		// replace the token value in node's attributes
		//---------------------------------------------------------------------
		Utils.replaceTokensInAttributes(node, attribName, tokenValue, tokenName);
	}

	@Override
	public boolean stringToBoolean(String val) 
	{
		return Utils.stringToBoolean(val);
	}

	@Override
	public String callAutoGenerateFieldMethod(String class_method_desc)
	{
		return Utils.callAutoGenerateFieldMethod(class_method_desc);
	}
	
	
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
	@Override
	public String getXPathValue(Document doc, String xpathExpression)
	{
		return Utils.getXPathValue(doc, xpathExpression);
	}
	
	/**
	 * <p>
	 * get the key file stream
	 * </p>
	 * @throws DispatcherException 
	 */
	@Override
	public InputStream getKeyInputStream(String file) 
		throws DispatcherException
	{
		// The archive is tried first and the config directory second, and both failures surface as
		// the same FILE_NOT_FOUND DispatcherException. The caller owns and must close the returned
		// stream.
		InputStream is = null;

		//--------------------------------------------------------
		// try jar file
		//--------------------------------------------------------
		is = 
			FileHandler.getFileAsInputStream(this, file); 
		if(is != null)
		{
			return is;
		}
		
		//--------------------------------------------------------
		// if the key cannot be loaded from the archive
		// it may also be in the local filesystem
		//--------------------------------------------------------
	    String path = 
	    	FileHandler.getFilePath(this, file, "config");
	    if(path == null)
		{
	    	throw new DispatcherException(
	    			DispatcherIF.Error.FILE_NOT_FOUND,
	    			file + " could not be found.");
		}
	    
	    is = Utils.getFileStream(path);
	    // A path that exists in the config lookup but cannot be opened is reported the same way as
	    // a missing file.
	    if(is == null)
		{
	    	throw new DispatcherException(
	    			DispatcherIF.Error.FILE_NOT_FOUND,
	    			file + " could not be found.");
		}
		
		return is;
	}
	
	/**
	 * <p>
	 * Determines if the string passed is in fact an absolute path.
	 * </p>
	 * @param path
	 * @return
	 * true/false
	 */
	@Override
	public boolean isAbsolutePath(String path)
	{
		return Utils.isAbsolutePath(path);
	}

	@Override
	public String getAttributeValueOfNode(String nodeName, String attribName, Document doc)
	{
		return Utils.getAttributeValueOfNode(nodeName, attribName, doc);
	}
}
