package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.RuleEngineIF;
import com.teltavel.sdk.common.TextFileIF;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.VersionIF;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.batch.OrderWriterIF;
import com.teltavel.sdk.framework.batch.SubmissionDescriptorImplIF;
import com.teltavel.sdk.framework.core.BatchProcessorIF;
import com.teltavel.sdk.framework.core.FileWrapperIF;
import com.teltavel.sdk.framework.core.OnlineProcessorIF;
import com.teltavel.sdk.framework.core.ResponseImplIF;
import com.teltavel.sdk.framework.core.TemplateIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The DispatcherFactoryIF interface specifies methods to construct objects
 * utilized within the Spectrum SDK.  Through a DispatcherFactoryIF implementation,
 * factory-constructed objects employ the same customizations. 
 */
public interface DispatcherFactoryIF{

	/**
	 * Returns the TemplateIF converted from the RequestIF, storing
	 * the TemplateIF reference in the request.
	 * 
	 * @param request RequestIF converted to TemplateIF
	 * @return TemplateIF converted from the request
	 */
    public abstract TemplateIF requestToTemplate(RequestIF request);

    /**
     * Factory method to create a FileReader.
     * @param responseDescriptor descriptor of the response to read
     * @return FileReader instance
     */
    public abstract FileReaderIF getFileReader(ResponseDescriptorIF responseDescriptor);
  
    /**
     * Factory method which creates an instance of a Configurator class.
     * @return instance of Configurator
     * @throws DispatcherException if a Configurator class cannot be constructed
     */
    public abstract ConfiguratorIF getConfigurator() throws DispatcherException;

    /**
     * Attempts to change the socket mode of the engine to the supplied mode.
     * The mode cannot be changed if connections have already been created using
     * Configurators associated with the DispatcherFactoryIF, or the DispatcherIF 
     * exists.
     * @param netMode NetMode to use to try to set the socket mode
     */
    public abstract void setNetMode(NetMode netMode);

    /**
     * Retrieves the engines socket mode.
     * @return NetMode enum.
     * @see NetMode
     */
    public abstract NetMode getNetMode();
   
    /**
     * Returns a configurator bound to an alternate config URL.
     * @param configFile - The relative or absolute URL to the configuration file.
     * @return ConfiguratorIF
     * @throws DispatcherException
     */
    public abstract ConfiguratorIF getConfigurator(String configFile) throws DispatcherException;
	
    /**
     * Factory method to create a CommManagement object.
     * @return CommManagement instance
     * @throws CommException if unable to construct the CommManagement class
     */
    public abstract CommManagerIF makeCommManager() throws CommException;
    
    /**
     * Create a SystemDispatcher.Type specific instance of the Convertor
     * This convertor must be only one that reads or parses any raw data into
     * response objects used throughout the system.
     * 
     * @param type that will describe what extending class is returned
     * @return instance of the convertor
     * @throws DispatcherException if unable to construct the ConverterIF class
     */
    public abstract ConverterIF makeConverter(DispatcherIF.CommType type) throws DispatcherException;
    
    /**
     * Create a SystemDispatcher.Type specific instance of the ConverterManagement object.
     * This manager directs how the response payload XML string is converted into either
     * a normal or variable length byte stream for online transactions or fixed/variable 
     * length batch transactions.
     * 
     * @param type that will describe what extending class is returned
     * @return instance of the Batch Converter Mgr
     * @throws DispatcherException if unable to construct the ConverterManagerIF class
     */
    public abstract ConverterManagerIF makeConverterMgr(DispatcherIF.CommType type) throws DispatcherException;

	/**
	 * Creates a RequestIF implementation holding an instance
	 * of the supplied XML template.
	 * @param tempName identifies the XML template to place into the RequestIF
	 * @return RequestIF implementation foreach the XML template
	 * @throws RequestException on RequestIF initialization failure 
	 */
    public abstract RequestIF makeRequest(String tempName, NetMode problemCategory) throws RequestException;
    
	/** 
	 * Creates a RequestIF implementation holding an instance
	 * of the supplied XML template.
	 * @param tempName identifies the XML template to place into the RequestIF
	 * @return RequestIF implementation foreach the XML template
	 * @throws RequestException on RequestIF initialization failure 
	 */
    public abstract RequestIF makeRequest(String tempName, String invalidAttributeInElement, NetMode problemCategory) throws RequestException;

	
	 /**
	 * Factory method to create a ResponseIF object.
	 * @param document is the XML document contained in the response
	 * @param tempName is the name of the template used to create the document
	 * @param responseClassName is the name of the response interface to create
	 * @param friendlyFlag flags applied to the response
	 * @return an instance of an object which implements the ResponseIF interface
	 * @throws ResponseException if unable to construct the Response implementation
	 */
    public abstract ResponseIF makeResponse(org.w3c.dom.Document document, String tempName, String responseClassName, BooleanMap friendlyFlag) throws ResponseException;

	/**
	 * Factory method to create a ResponseIF object.
	 * @param buffer raw response data
	 * @param tempName is the name of the template used to create the document
	 * @param metaData converter arguments for the raw data
	 * @return an instance of an object which implements the ResponseIF interface
	 * @throws ResponseException if unable to construct the Response implementation
	 */
    public abstract ResponseIF makeResponse(byte buffer[], String tempName, ConverterArgs metaData) throws ResponseException;
 
    /**
     * Creates a new submission from a template name. Failures of any kind reach the caller as
     * DispatcherException.
     */
    public abstract SubmissionDescriptorIF makeSubmission(CommIF.Module moduleId, String tempName, String attachmentName) throws DispatcherException;
    /**
     * Builds the submission from an existing file instead of a template name, and returns the
     * extended SubmissionDescriptorExIF type rather than SubmissionDescriptorIF.
     */
    public abstract SubmissionDescriptorExIF makeSubmission(CommIF.Module moduleId, File submissionFile, String attachmentName ) throws DispatcherException;
    /**
     * The open variants take the same arguments as makeSubmission, but both return only the base
     * SubmissionDescriptorIF, even for the File overload.
     */
    public abstract SubmissionDescriptorIF openSubmission(CommIF.Module moduleId, String tempName, String attachmentName) throws DispatcherException;
    public abstract SubmissionDescriptorIF openSubmission(CommIF.Module moduleId, File submissionFile, String attachmentName) throws DispatcherException;

    /**
     * Pairs a response with a template name and module. The File overload below takes a response
     * file in place of the name.
     */
    public abstract ResponseDescriptorIF makeResponseDescriptor(String tempName, String attachmentName, CommIF.Module moduleId) throws DispatcherException;
    public abstract ResponseDescriptorIF makeResponseDescriptor(File responseFile, String attachmentName, CommIF.Module moduleId) throws DispatcherException;
    
	/**
	 * @return FilerIF
	 * @throws DispatcherException
	 */
    public abstract FilerIF makeFiler(FileHeader header) throws DispatcherException;    
    
    /**
	 * @return FilerIF
	 * @throws DispatcherException
	 */
    public abstract FilerIF makeFiler(String fileType) throws DispatcherException;

   /**
    * Creates a OrderWriter to write ordered objects to a file
    * @return OrderWriterIF
 	* @throws DispatcherException
    */
    public abstract OrderWriterIF makeOrderWriter(FileWriterIF fileWriter, ConverterManagerIF converters, String userMark) throws DispatcherException;
	
	
    /**
     * Constructs a Version implementor to assist the merchant
     * in verifying a response document.
     * @return VersionIF
     */
    public abstract VersionIF getVersionInstance();
  
    /**
     * Takes no arguments and returns nothing, so any effect is on template state held inside the
     * implementation.
     */
    public abstract void resetTemplates();
    
    /**
     * Declares no checked exception, so a failure here cannot surface as DispatcherException.
     */
    public abstract void setSFTPFileName(ResponseDescriptorIF responseDescriptor, String fileName);
    
    /**
     * The file converter is built around the supplied ProtocolManager.
     */
    public abstract FileConverterIF makeFileConverter(ProtocolManager protocolMgr) throws DispatcherException;
    
    /**
     * The path and File overloads declare no checked exception. Only the no-argument form can
     * throw DispatcherException.
     */
    public abstract FileWrapperIF makeFileWrapper(String filePath);
    public abstract FileWrapperIF makeFileWrapper(File file);
    public abstract FileWrapperIF makeFileWrapper() throws DispatcherException;
    
    /**
     * The text writer takes an explicit file and encoding. The other writer is chosen only by
     * CommType.
     */
    public abstract FileWriterIF makeTextFileWriter(File file, String encoding) throws DispatcherException;
    public abstract FileWriterIF makeFileWriter(DispatcherIF.CommType type) throws DispatcherException;
    
    /**
     * The reader overloads differ only in taking the name as a File or as a String. The attachment
     * parameter name is kept as spelled.
     */
    public abstract FileReaderIF makeFileReader(File name, String attchmentName, String encoding) throws DispatcherException;
    public abstract FileReaderIF makeFileReader(String name, String attchmentName, String encoding) throws DispatcherException;
    /**
     * The text reader takes only a file and an encoding, with no attachment name.
     */
    public abstract FileReaderIF makeTextFileReader(File file, String encoding) throws DispatcherException;
    
    /**
     * A security manager is made per module, so callers pass the module they are about to use.
     */
    public abstract SecurityManagerIF makeSecurityManager(CommIF.Module moduleId) throws DispatcherException;
    public abstract UtilsWrapperIF makeUtilsWrapper();
    public abstract TextFileIF makeTextFile();
    
    /**
     * Online and batch processors are both selected by CommType, so the same type value picks the
     * matching pair.
     */
    public abstract OnlineProcessorIF makeOnlineProcessor(DispatcherIF.CommType type) throws DispatcherException;
    public abstract BatchProcessorIF makeBatchProcessor(DispatcherIF.CommType type) throws DispatcherException;
    
    /**
     * Returns the commmon engine logger which is useful to log objects that are not specific T0 a commtype
     * ie response, response comparer, filer, or configuration changes. 
     * @return Logger instance of the engine
     * @throws DispatcherException if logger is not configured
     */
    public abstract Logger getEngineLogger() throws DispatcherException;
    /**
     * A second logger alongside getEngineLogger. It throws DispatcherException on the same terms.
     */
    public abstract Logger getECommerceLogger() throws DispatcherException;

    /**
     * This returns a manager and can throw, unlike makeCommManager, which constructs one and
     * throws CommException.
     */
    public abstract CommManagerIF getCommManager() throws DispatcherException;
    
    /**
     * Batch traffic has its own manager accessor, separate from getCommManager.
     */
    public abstract CommManagerIF getBatchCommManager() throws DispatcherException;
    
    /**
     * Lets callers test the loaded state without calling getCommManager, which can throw.
     */
    public abstract boolean isCommManagerLoaded();
    
    /**
     * Converts the public ResponseIF into its implementation interface for code that needs the
     * internal side.
     */
    public abstract ResponseImplIF responseToImpl(ResponseIF response);
    
    /**
     * Same conversion for submissions. submissionToEx below gives the extended public view
     * instead.
     */
    public abstract SubmissionDescriptorImplIF submissionToImpl(SubmissionDescriptorIF submissionDescriptor);
    
    /**
     * public method to convert SubmissionDescriptorIF to SubmissionDescriptorExIF
     * 
     * @param submissionDescriptor
     * @return SubmissionDescriptorExIF
     */
    public abstract SubmissionDescriptorExIF submissionToEx(SubmissionDescriptorIF submissionDescriptor);

    /**
     * Reports a version for the request against the given configuration file.
     */
    public abstract String getVersion(RequestIF request, String configFile) throws DispatcherException;
    
    /**
     * Same as the two-argument form, with an added isStrictVersion flag.
     */
    public abstract String getVersion(RequestIF request, String configFile, boolean isStrictVersion) throws DispatcherException;

    /** 
     * Method replaces all tokens with the value supplied on all attributes in the request's 
     * node and its descendants
     */
    public abstract void replaceTokensInAttributes(RequestIF request, String nodePath, String oldRegEx, String newRegEx );

    
    /**
     * Internal method used to mass add requests.
     * @param name
     * @return RequestIF 
     * @throws RequestException, DispatcherException
     */
    public abstract RequestIF makeSubmissionHeader(String name) throws RequestException, DispatcherException;
    
    /**
     * Internal method used to mass add requests.
     * @param name
     * @return RequestIF 
     * @throws RequestException, DispatcherException
     */
    public abstract RequestIF makeSubmissionTrailer(String name) throws RequestException, DispatcherException;
    
    /**
     * Submissions are kept by name. This clears every entry that addSubmission added.
     */
    public abstract void clearSubmissions();
    
    /**
     * Returns the descriptor that was held under the name.
     */
    public abstract SubmissionDescriptorIF removeSubmission(String name);
    
    /**
     * Which entry counts as first depends on how the implementation orders its stored submissions.
     */
    public abstract SubmissionDescriptorIF getFirstSubmission();
    
    public abstract SubmissionDescriptorIF getSubmission(String name);
    
    /**
     * Stores the descriptor under the given name. getSubmission and removeSubmission use the same
     * name.
     */
    public abstract void addSubmission(String name, SubmissionDescriptorIF exSubmission);

    /**
     * Method used to create a File using a fully qualified path
     * @param path
     * @return File
     */
    public abstract File makeFile( String path );

    /**
     * Returns an Object implementing the DocumentLoaderIF interface
     * @return DocumentLoaderIF
     */
    public abstract DocumentLoaderIF makeDocumentLoader();

    
	/**
	 * Validates spectrumHome and if validated set
	 * the system property. Throws DispatcherException otherwise
	 * 
	 * @param spectrumHome
	 * @throws DispatcherException 
	 */
    public abstract void validateAndSetSpectrumHome(String spectrumHome) throws DispatcherException;

    /**
     * Returns the spectrum home value.
     * @return spectrum home
     */
    public abstract String getSpectrumHome();

    /**
     * Returns the file path for the supplied data type and group.
     * @param dataType
     * @param groupID
     * @return file path
     */
    public abstract String getFilePath(String dataType, String groupID);
    /**
     * Returns an Object implementing RuleEngineIF interface. The return object must be initialized with
     * an XML document.
     * @param clsname
     * @param document
     * @return RuleEngineIF
     * @throws Exception
     */
    public abstract RuleEngineIF makeRuleEngine(String clsname, Document document) throws Exception;
}
