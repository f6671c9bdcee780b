package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.UtilsWrapper;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.core.DocumentLoader;
import com.teltavel.sdk.framework.core.Request;
import com.teltavel.sdk.framework.core.TemplateInfo;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This class supports the factory design pattern.  In particular,
 * the class is responsible for the construction
 * of Request objects and for supplying the TemplateInfo, the
 * document loader and the Configurator object.
 */
public class RequestFactory implements RequestFactoryIF {

    /**
     * Both fields are static, so every RequestFactory instance shares a single configurator and a
     * single lock.
     */
    private static Object configLock = new Object();
    /**
     * Stays null until the first successful getConfigurator call. A failed attempt leaves it null,
     * so the next call tries again.
     */
    private static ConfiguratorIF config = null;

	public RequestFactory() {}

	/**
	 * 
	 * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#makeDocumentLoader()
	 */
	public DocumentLoaderIF makeDocumentLoader() {
		// A fresh loader is made on every call. The getDocumentFromStream methods each use their
		// own.
		return new DocumentLoader();
	}
	
	/**
	 * This method constructs a new UtilsWrapperIF object as necessary.
	 * @return UtilsWrapperIF
	 * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#makeUtilsWrapper()
	 */
	public UtilsWrapperIF makeUtilsWrapper() {
		return new UtilsWrapper();
	}
	
	/**
	 * This method returns the shared ConfiguratorIF object, obtaining it on first use.
	 * @return ConfiguratorIF
     * @throws RequestException if unable to return ConfiguratorIF
	 * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#getConfigurator()
	 */
    public ConfiguratorIF getConfigurator() throws RequestException {
        // Fast path that skips the lock once the configurator has been obtained.
        if (RequestFactory.config == null) {
            synchronized(RequestFactory.configLock) {
                // Checked again under the lock, because another thread may have set it while this
                // one waited.
                if (RequestFactory.config != null) {
                    return RequestFactory.config;
                }
                
                try {
                    RequestFactory.config = Configurator.getInstance();
                    return RequestFactory.config;
                } catch (ConfiguratorException ce1) {
                    // ConfiguratorException is rewrapped so callers of this interface only deal
                    // with RequestException.
                    throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, "Failed to get the Configurator.", ce1);
                }
            }
        } else {
            return RequestFactory.config;
        }
    }

	/**
	 * @param rootName
	 * @param acctForBusinessRules
	 * @param factoryIF
	 * @return Request
	 * @throws RequestException
	 * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#makeRequest(String, boolean, RequestFactoryIF)
	 */
	public Request makeRequest(String rootName, boolean acctForBusinessRules, RequestFactoryIF factoryIF) throws RequestException {
		// The net mode is always INTRANET here. The factory passed in is handed to the request,
		// not this one.
		return new Request(rootName, acctForBusinessRules, NetMode.INTRANET,factoryIF);
	}
	
	/**
	 * This method will construct a qualified filename of the supplied name
	 * and subdirectory.
	 * 
	 * @param name root name of the file.
	 * @param subdir subdirectory which should be part of the constructal of the filename.
	 * @return <code>String</code> the fully qualified filename accepted by an OperatingSystem.
	 * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#getFilePath(String, String)
	 */
    public String getFilePath(String name, String subdir) {
        // This factory is passed along with the name and subdirectory.
        return FileHandler.getFilePath(this, name, subdir);
    }
    
	/**
	 * This method will construct a qualified filename of the supplied
	 * XML template.  This method will be used to locate the XSD file
	 * of the corresponding root XML Element.
	 * 
	 * @param name root XML Element name of the file to locate.
	 * @return <code>String</code> the fully qualified filename accepted by an OperatingSystem.
	 * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#getIncludeFilePath(String)
	 */
	public String getIncludeFilePath(String name) {
		return FileHandler.getFileFromInclude(this, name);
	}

    /**
     * Returns the commmon engine logger which is useful to log objects that are not specific T0 a commtype
     * ie response, response comparer, filer, or configuration changes. 
     * @return - Logger instance of the engine
     * @throws - RequestException if the Configurator cannot be obtained
     */
    public Logger getEngineLogger() throws RequestException {
        // This goes through getConfigurator, so the first logger request can load the configurator
        // and throw RequestException.
        return getConfigurator().getCommonEngineLogger();
    }
    
    /**
     * Returns the same logger as getEngineLogger, and is not declared in RequestFactoryIF.
     */
    public Logger getEngineLoggerNew() throws RequestException {
        return getConfigurator().getCommonEngineLogger();
    }
    
    /**
     * This returns the TemplateInfo instance.
     * @return TemplateInfo object to locate XML template objects.
     * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#getTemplateInfo()
     */
    public TemplateInfo getTemplateInfo() throws com.teltavel.sdk.framework.exceptions.RequestException {
        return TemplateInfo.getInstance();
    }

    /**
     * This method attaches an input stream to a new document loader.
     * @param in InputStream of the data to convert to a DOM doc.
     * @return Document the converted input.
     * @throws RequestException if the Document cannot be constructed.
     * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#getDocumentFromStream(java.io.InputStream)
     */
    public Document getDocumentFromStream(InputStream in) throws RequestException {
        try {
            DocumentLoaderIF loader = makeDocumentLoader();
            Document doc = loader.loadFromStream(in);
            return doc;
        } catch (Exception e) {
            // Any loader failure becomes INITIALIZATION_ERROR. The message is taken from the cause
            // and may be null.
            throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, e.getMessage(), e);
        }
    }
    
    /**
     * 	This method attaches an template name to a new document loader.
     *
     * @param rootName
     * @param acctForBusinessRules
     * @return Document
     * @throws RequestException if the Document cannot be constructed.
     * @see com.teltavel.sdk.framework.factory.RequestFactoryIF#getDocumentFromStream(String, boolean)
     */
    public Document getDocumentFromStream( String rootName, boolean acctForBusinessRules )
    throws RequestException {
    	try {
    		DocumentLoaderIF loader = makeDocumentLoader();
    		Document doc = loader.loadFromStream(rootName, acctForBusinessRules );
    		return doc;
    	} catch ( Exception e ) {
    		// Same wrapping as the stream overload, here for loading by template root name.
    		throw new RequestException( RequestIF.Error.INITIALIZATION_ERROR, e.getMessage(), e );
    	}
    }
    
}
