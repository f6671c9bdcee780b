package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class converts the passed in xml source (provided as a file, string, or
 * stream) into a DOM.
 */
public class DocumentLoader implements DocumentLoaderIF {

	/**
	 * This method concatenates an error code with a string defining the error.
	 * 
	 * @param errorCode
	 *            Short, descriptive string of the error.
	 * @param e
	 *            Subclass of Exception thrown when an error occurred.
	 * 
	 * @return The concatenated value of the errorCode and the exception
	 *         message.
	 */
	private String getMsg(String errorCode, Exception e) {
		// A null exception message still yields a string, e.g. "[XML_LoadError] null".
		return getMsg(errorCode, e.getMessage());
	}

	/**
	 * This method concatenates an error code with a string defining the error.
	 * 
	 * @param errorCode
	 *            Short, descriptive string of the error.
	 * @param message
	 *            Descriptive string of the error.
	 * 
	 * @return The concatenated value of the errorCode and message.
	 */
	private String getMsg(String errorCode, String message) {
		// Example: ("XML_LoadError", "bad token") gives "[XML_LoadError] bad token".
		return "[" + errorCode + "] " + message;
	}

	/**
	 * This method takes a path to a template in specified as a file and
	 * converts it into a DOM.
	 * 
	 * @param filename
	 *            This argument specifies the path to the template.
	 * 
	 * @return Document Node representing the passed in XML.
	 */
	public Document loadFromFile(String filename) throws Exception {
		DocumentBuilder domBuilder;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();
		try {
			// external entities are not resolved
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domBuilder = domFactory.newDocumentBuilder();
			// A stream found by FileHandler is parsed first; when it returns null the name itself
			// is handed to the parser.
			InputStream is = FileHandler.getFileAsInputStream(this, filename);
			if (is != null) {
				return domBuilder.parse(is);
			} else {
				// DocumentBuilder.parse(String) treats the argument as a URI, so the name must be
				// a valid URI or a path the parser can resolve.
				return domBuilder.parse(filename);
			}
		} catch (SAXException e) {
			throw new Exception(getMsg("XML_LoadError", e), e);
		} catch (ParserConfigurationException e) {
			throw new Exception(getMsg("XML_LoadError", e), e);
		} catch (IOException e) {
			throw new Exception(getMsg("XML_LoadError", e), e);
		}
	}

	/**
	 * This method converts a String of XML into a DOM.
	 * 
	 * @param xml
	 *            a String of XML to convert.
	 * 
	 * @return Document Node representing the passed in XML.
	 */
	public Document loadFromString(String xml) throws Exception {
		Document document = null;
		DocumentBuilder builder;
		DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory
				.newInstance();

		try {
			// external entities are not resolved
			factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factoryBuilder.newDocumentBuilder();
			// Null input yields an empty Document rather than an exception.
			if (xml == null) {
				return builder.newDocument();
			} else {
				// The string is read as characters, so no charset conversion takes place.
				InputSource stream = new InputSource(new StringReader(xml));
				document = builder.parse(stream);
				return document;
			}
		} catch (SAXException e) {
			throw new Exception(getMsg("XML_LoadError", e), e);
		} catch (ParserConfigurationException e) {
			throw new Exception(getMsg("XML_LoadError", e), e);
		} catch (IOException e) {
			throw new Exception(getMsg("XML_LoadError", e), e);
		}

	}

	/**
	 * This method converts a stream of XML into a DOM.
	 * 
	 * @param stream
	 *            an InputStream of XML to convert.
	 * 
	 * @return Document Node representing the passed in stream.
	 */
	public Document loadFromStream(InputStream stream) throws Exception {
		Document document = null;
		DocumentBuilder builder;
		DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory
				.newInstance();

		try {
			// external entities are not resolved
			factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factoryBuilder.newDocumentBuilder();
			// A null stream yields an empty Document rather than an exception.
			if (stream == null) {
				return builder.newDocument();
			} else {
				document = builder.parse(stream);
				return document;
			}
		} catch (SAXException e) {
			// Unlike the other loaders, these messages carry no "[XML_LoadError]" prefix.
			throw new Exception(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new Exception(e.getMessage(), e);
		} catch (IOException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * This method takes a path to a template and determines whether or not it
	 * is specified as a stream or a file and converts it into a DOM.
	 * 
	 * @param filename
	 *            This argument specifies the path to the template.
	 * 
	 * @return Document Node representing the XML found at the specified path.
	 */
	public Document loadFromStreamOrFile(String filename) throws Exception {
		// The stream is tried first and any failure there is discarded, so only an error from the
		// file attempt reaches the caller.
		InputStream is = FileHandler.getFileAsInputStream(this, filename);

		if (is != null) {
			try {
				return loadFromStream(is);
			} catch (Exception ex) {
				// ignore exception and try to load from file
			}
		}

		return loadFromFile(filename);
	}

	/**
	 * This method converts an XML stream to a DOM.
	 * 
	 * @param name
	 *            name of the template.
	 * @param isInclude
	 *            boolean indicating if the define is an include.
	 * 
	 * @return Document defined by template argument.
	 */
	public Document loadFromStream(String name, boolean isInclude)
			throws Exception {
		// Stays null if getTemplateStream throws; the NullPointerException from close() is then
		// swallowed by the empty catch.
		InputStream inputStream = null;

		try {
			inputStream = getTemplateStream(name, isInclude);
			return loadFromStream(inputStream);
		} finally {
			try {
				// Closed whether parsing succeeds or fails, because this method opened the stream.
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This method takes a path to a template and converts it into an
	 * inputStream.
	 * 
	 * @param name
	 *            The path to the template.
	 * @param isInclude
	 *            boolean indicating if the define is an include.
	 * 
	 * @return InputStream contained in the supplied template.
	 */
	private InputStream getTemplateStream(String name, boolean isInclude)
			throws Exception {
		InputStream in = null;
		String path = null;
		// The suffix is always added, so callers pass bare names, e.g. "Auth" becomes "Auth.xml".
		name = name + ".xml";

		// Non-includes are looked up under "templates"; includes are resolved through
		// FileHandler.getFileFromInclude.
		if (!isInclude) {
			path = FileHandler.getFilePath(this, name, "templates");
		} else {
			path = FileHandler.getFileFromInclude(this, name);
		}

		String msg = Utils.concat("The template \"", name,
				"\" could not be loaded.");

		if (path == null) {
			throw new Exception(getMsg("TemplateNotFound", msg));
		}

		in = FileHandler.getFileAsInputStream(this, path);

		// Falls back to the file system when the path is not available as a FileHandler stream.
		if (in == null) {
			try {
				in = new FileInputStream(path);
			} catch (FileNotFoundException ex) {
				throw new Exception(getMsg("TemplateNotFound", ex), ex);
			}
		}

		if (in == null) {
			throw new Exception(getMsg("TemplateNotLoaded", msg));
		}

		return in;
	}

}
