package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.core.Request;
import com.teltavel.sdk.framework.core.TemplateInfo;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This interface specifies an interface whose implementor supports
 * the factory design pattern through the construction and supply
 * of objects used by requests.
 */
public interface RequestFactoryIF {

    /**
     * Creates a RequestIF document loader.
     * @return document loader.
     */
    public abstract DocumentLoaderIF makeDocumentLoader();

	/**
	 * This method constructs a UtilsWrapperIF object as necessary.
	 * @return UtilsWrapperIF
	 */
    public abstract UtilsWrapperIF makeUtilsWrapper();

	/**
	 * This method constructs a Request for the supplied root name.
	 * @return Request the constructed request.
	 * @throws RequestException if the Request cannot be constructed.
	 */
    public abstract Request makeRequest(String rootName, boolean acctForBusinessRules, RequestFactoryIF requestFactoryIF) throws RequestException;

	/**
	 * This method will construct a qualified filename of the supplied name
	 * and subdirectory.
	 * 
	 * @param name root name of the file.
	 * @param subdir subdirectory which should be part of the constructal of the filename.
	 * @return <code>String</code> the fully qualified filename accepted by an OperatingSystem.
	 */
    public abstract String getFilePath(String name, String subdir);

	/**
	 * This method will construct a qualified filename of the supplied
	 * XML template.  This method will be used to locate the XSD file
	 * of the corresponding root XML Element.
	 * 
	 * @param name root XML Element name of the file to locate.
	 * @return <code>String</code> the fully qualified filename accepted by an OperatingSystem.
	 */
    public abstract String getIncludeFilePath(String name);

    /**
     * This method returns a Logger implementation to log
     * messages.  Note that a return value of null is accepted.
     * The Logger object will not be used if logging is turned off.
     * @return Logger if available; otherwise null will be returned.
     *
     * @throws RequestException if unable to return a Logger.
     */
    public abstract Logger getEngineLogger() throws RequestException;

    /**
     * This method returns a ConfiguratorIF implementor.
     * @return ConfiguratorIF ConfiguratorIF implementation
     * @throws RequestException if no configurator is located.
     * This exception supports chaining to report lower-level
     * exceptions.
     */
    public abstract ConfiguratorIF getConfigurator() throws RequestException;
    
    /**
     * This method returns a <code>TemplateInfo</code> object.
     * This object will be used to locate XML
     * templates introspectively.
     * 
     * @return TemplateInfo defined to locate XML templates
     * introspectively.
     * @throws RequestException if TemplateInfo cannot be returned.
     */
    public abstract TemplateInfo getTemplateInfo() throws RequestException;

    /**
     *  This method must deserialize the input stream to the XML
     *  encoded in the stream.  The stream content will be interpreted
     *  as an XML document
     *
     * @param in the <code>InputStream</code> to deserialize.
     * @return a <code>Document</code> containing the XML interpreted.
     * @throws RequestException if the data in the stream cannot
     * be interpreted as an XML document.
     */
    public abstract Document getDocumentFromStream( InputStream in )
    throws RequestException;
    
    /**
     * Loads the document for the supplied template root name.
     * @param rootName
     * @param acctForBusinessRules
     * @return Document
     * @throws RequestException if the Document cannot be constructed.
     */
    public abstract Document getDocumentFromStream( String rootName, boolean acctForBusinessRules )
    throws RequestException;

}
