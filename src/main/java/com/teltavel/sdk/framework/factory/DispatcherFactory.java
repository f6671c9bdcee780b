package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManager;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.OrderedHashMap;
import com.teltavel.sdk.common.RuleEngine;
import com.teltavel.sdk.common.RuleEngineIF;
import com.teltavel.sdk.common.TextFile;
import com.teltavel.sdk.common.TextFileIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.common.UtilsWrapper;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.VersionIF;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterFactory;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.converter.ConverterManager;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.converter.SpectrumBatchConverter;
import com.teltavel.sdk.converter.SpectrumOnlineConverter;
import com.teltavel.sdk.filer.AESFiler;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriter;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.PGPFileConverter;
import com.teltavel.sdk.filer.TextFileReader;
import com.teltavel.sdk.filer.TextFileWriter;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.batch.OrderWriter;
import com.teltavel.sdk.framework.batch.OrderWriterIF;
import com.teltavel.sdk.framework.batch.ResponseDescriptor;
import com.teltavel.sdk.framework.batch.SubmissionDescriptor;
import com.teltavel.sdk.framework.batch.SubmissionDescriptorImplIF;
import com.teltavel.sdk.framework.core.BatchProcessorIF;
import com.teltavel.sdk.framework.core.DocumentLoader;
import com.teltavel.sdk.framework.core.FileWrapper;
import com.teltavel.sdk.framework.core.FileWrapperIF;
import com.teltavel.sdk.framework.core.OnlineProcessor;
import com.teltavel.sdk.framework.core.OnlineProcessorIF;
import com.teltavel.sdk.framework.core.Request;
import com.teltavel.sdk.framework.core.Response;
import com.teltavel.sdk.framework.core.ResponseImplIF;
import com.teltavel.sdk.framework.core.SFTPBatchProcessor;
import com.teltavel.sdk.framework.core.TCPBatchProcessor;
import com.teltavel.sdk.framework.core.TemplateIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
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
 * DispatcherFactory is responsible for generating all normal (aka
 * non-singleton) instances of the objects used by the Spectrum SDK.
 */
public class DispatcherFactory implements DispatcherFactoryIF {

    /**
     * Used to encapsulate the version data obtained from the configurator.
     */
    public class SDKVersion {

        /**
         * Numeric values read from the configurator for building version strings. The values are
         * meaningful only after getVersion has filled every field and set loaded to true.
         */
        public boolean loaded;
        public int os;
        public int container;
        public int framework;
        public int version;
        public int internetValue;
        public int intranetValue;
        public int intranetSSLValue;
        public boolean batchEncryption;
        public boolean onlineEncryption;

        /**
         * Default constructor. Allocates SDKVersion object.
         */
        public SDKVersion() {
            loaded = false;
        }

        /**
         * This method looks up the appropriate mode value based on the mode and transaction type.
         * 
         * @param modeType This is the type of mode to lookup
         * @param isBatch This is a flag to indicate this is a batch transaction.
         * @return int value
         */
        public int getModeValue(String modeType, boolean isBatch) {
            // Only the exact string "Intranet" selects an intranet value. The encryption flag for
            // the matching transaction kind picks between intranetSSLValue and intranetValue.
            // Every other string, including "IntranetSSL", yields internetValue. For example, with
            // batchEncryption true and onlineEncryption false, a batch call gets intranetSSLValue
            // and an online call gets intranetValue. A null modeType throws NullPointerException.
            int returnValue;

            if (modeType.equals("Intranet")) {
                // Note:  if any of these flags are true then 
                // set up an SSL transport based connection
                if ((isBatch && batchEncryption) || (!isBatch && onlineEncryption)) {
                    returnValue = intranetSSLValue;
                } else {
                    returnValue = intranetValue;
                }
            } else {
                // Internet transport
                returnValue = internetValue;
            }
            return returnValue;
        }
    }

    /**
     * Per-instance cache. The configurator, online CommManager, submissions map and default net
     * mode are static and shared by all factories, while this cache and batchComm belong to one
     * factory.
     */
    private SDKVersion sdkVersion = new SDKVersion();

    /*
     * The configurator and the online CommManager are stored in statics and shared by all factory instances.
     */
    private static ConfiguratorIF config = null;
    private static CommManagerIF onlineComm = null;
    /**
     * Unlike onlineComm, each factory instance keeps its own batch CommManager. Its creation is
     * still guarded by the shared commLock and the static batchInProcess flag.
     */
    private CommManagerIF batchComm = null;

    /**
     * Static, so submissions added, removed or cleared through any factory instance are visible to
     * all of them.
     */
    private static OrderedHashMap<String, SubmissionDescriptorIF> submissions = new OrderedHashMap<>();

    // default net mode, used when a request is made without one
    private static NetMode netMode;

    private static Object configLock = new Object();
    private static Object commLock = new Object();
    private static boolean configInProcess = false;
    private static boolean commInProcess = false;
    private static boolean batchInProcess = false;

    @Override
    public void setNetMode(NetMode mode) {
        netMode = mode;
    }
    
    /**
     * Returns the shared Configurator, initializing it from the default configuration file if needed.
     * 
     * @return ConfiguratorIF
     * @see com.teltavel.sdk.configurator.ConfiguratorIF
     * @throws DispatcherException
     */
    @Override
    public ConfiguratorIF getConfigurator() throws DispatcherException {
        return getConfigurator(null);
    }

    /**
     * Returns the shared Configurator. If it has not been loaded yet and a filename is given, that file is used to
     * initialize the configurator; otherwise the default is used.
     * 
     * @param filename String representing the configuration file to use.
     * @return ConfiguratorIF
     * @see com.teltavel.sdk.configurator.ConfiguratorIF
     * @throws DispatcherException thrown if there are configuration errors
     */
    @Override
    public ConfiguratorIF getConfigurator(String filename) throws DispatcherException {
        
        ConfiguratorIF c;
        // The configurator is loaded once and shared by every factory instance. A filename matters
        // only on the call that performs the first load. Once config is set, later calls return it
        // and ignore the filename. The fast path is skipped while configInProcess is set, so
        // callers arriving during a load go through configLock instead of returning early.
        if ((config == null) || configInProcess) {
            synchronized (configLock) {
                // Checked again under the lock because another thread may have completed the load
                // between the unsynchronized test and acquiring configLock.
                if (config == null) {
                    configInProcess = true;
                    try {
                        // A null filename and an empty filename both select the configurator's
                        // default configuration.
                        if ((filename == null) || (filename.length() == 0)) {
                            config = Configurator.getInstance();
                        } else {
                            config = Configurator.getInstance(filename);
                        }
                    } catch (ConfiguratorException ex) {
                        // A FATAL_ERROR from the configurator becomes INTERNAL_ERROR, and every
                        // other configurator error becomes INITIALIZATION_ERROR. Only the message
                        // text is carried over, not the exception as a cause.
                        if (ex.getError() == ConfiguratorIF.ConfigEnum.FATAL_ERROR) {
                            throw new DispatcherException(DispatcherIF.Error.INTERNAL_ERROR, ex.getMessage());
                        }
                        throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage());
                    }
                    configInProcess = false;
                    return config;
                } else {
                    c = config;
                }
            }

            return c;
        } else {
            return config;
        }
    }

    /**
     * Using this object, generate new default CommManager instances.
     *
     * @return A ready to use (not configured) instance of CommManagerIF
     * @see com.teltavel.sdk.comm.CommManagerIF
     * @throws CommException
     */
    @Override
    public CommManagerIF makeCommManager() throws CommException {
        // Synchronized on the same commLock as the lazy creation in getCommManager and
        // getBatchCommManager, so these constructions never overlap. Each call returns a new
        // CommManager that is not stored.
        synchronized (commLock) {
            return new CommManager();
        }
    }

    /**
     * Using this object, generate the appropriate Converter for the specified module type: online modules get a
     * SpectrumOnlineConverter, batch modules a SpectrumBatchConverter.
     *
     * @param module a valid module type. For example, a module type of TCP_CONNECT returns the
     *                 SpectrumOnlineConverter.
     * @return converter required to read/write spectrum documents
     * @see com.teltavel.sdk.converter.ConverterIF
     * @throws DispatcherException
     */
    @Override
    public ConverterIF makeConverter(DispatcherIF.CommType module) throws DispatcherException {
        try {
            // Online transports map to SpectrumOnlineConverter and batch transports to
            // SpectrumBatchConverter. Any other type, including UNKNOWN, is rejected with
            // INVALID_COMM_MODULE.
            switch (module) {

                // Online transports: use SpectrumOnlineConverter
                case TCP_CONNECT:
                case SLM_HTTPS_CONNECT:
                case PNS_HTTPS_CONNECT:
                case PNS_CONNECT:
                    return new SpectrumOnlineConverter(new ConverterFactory());

                // Batch transports: use SpectrumBatchConverter
                case TCP_BATCH:
                case SFTP_BATCH:
                    SpectrumBatchConverter sbc = new SpectrumBatchConverter(new ConverterFactory());
                    return sbc;
                default:
                    throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, "Converter not found.");
            }
        } catch (ConverterException ex) {
            throw new DispatcherException(ex);
        }
    }

    /**
     * Using this object, return the appropriate ConverterManagerIF.
     *
     * @param module Valid module type.
     * @return ConverterManagerIF New converter manager
     * @see com.teltavel.sdk.converter.ConverterManagerIF
     */
    @Override
    public ConverterManagerIF makeConverterMgr(DispatcherIF.CommType module) throws DispatcherException {
        try {
            return new ConverterManager(module, new ConverterFactory());
        } catch (ConverterException ex) {
            throw new DispatcherException(ex);
        }
    }

    /**
     * Uses this DispatcherFactory to generate an new instance of a RequestIF object for the specified template.
     * If no mode is given, the default net mode is used.
     *
     * @param xmlName Describes the name of the Template the user wishes to work with (e.g. NewOrderTransaction)
     * @param mode a valid NetMode
     * @return A ready to use (less configuration) instance of RequestIF.
     * @see com.teltavel.sdk.framework.interfaces.RequestIF
     * @throws RequestException
     */
    @Override
    public RequestIF makeRequest(String xmlName, NetMode mode)
            throws RequestException {
        // With no mode given, the current static default is used, which is itself null if
        // setNetMode was never called.
        if (mode==null) {
            mode = netMode;
        }
        return new Request(xmlName,mode);
    }

    /**
     * returns the current default mode
     */
    @Override
    public NetMode getNetMode() {
        return netMode;
    }

    /**
     * Uses this DispatcherFactory to generate an new instance of a RequestIF object from the given xml and raw data.
     * If no mode is given, the default net mode is used.
     *
     * @param xmlName the xml for the request
     * @param fieldName the raw data for the request
     * @param mode a valid NetMode
     * @return A ready to use (less configuration) instance of RequestIF.
     * @see com.teltavel.sdk.framework.interfaces.RequestIF
     * @see #makeRequest(String, com.teltavel.sdk.framework.interfaces.NetMode)
     * @throws RequestException
     */
    @Override
    public RequestIF makeRequest(String xmlName, String fieldName, NetMode mode) throws RequestException {
        if (mode==null) {
            mode = netMode;
        }
        return new Request(xmlName,fieldName,mode);
    }

    /**
     * Using this DispatcherFactory, generate a new instance of a ResponseIF object using the doc as the response Document
     * object. It takes an already existing DOM Document and uses it for the response.
     *
     * @param doc The Response Document to use when creating this ResponseIF
     * @param transactionType the raw response data
     * @param version
     * @param duplicateFields
     * @return ResponseIF A ready-to-use ResponseIF instance
     * @throws ResponseException
     * @see com.teltavel.sdk.framework.interfaces.ResponseIF
     */
    @Override
    public ResponseIF makeResponse(Document doc,String transactionType, String version,BooleanMap duplicateFields) throws ResponseException {
        // String.getBytes() encodes with the JVM's default charset, so the bytes for non-ASCII
        // text depend on that default.
        return new Response(doc,transactionType.getBytes(),version,duplicateFields);
    }
    
     public ResponseIF makeResponse(Document doc,byte[] transactionType, String version,BooleanMap duplicateFields) throws ResponseException {
        return new Response(doc,transactionType,version,duplicateFields);
    }
    @Override
    public ResponseIF makeResponse(byte[] rawData,String version,ConverterArgs args)throws ResponseException{
        return new Response(rawData,version,args,new ResponseFactory());
    }
    public ResponseIF makeResponse(String rawData,String version,ConverterArgs args)throws ResponseException{
        return new Response(rawData,version,args,new ResponseFactory());
    }
    /**
     * Creates a new SubmissionDescriptor object based on a filename and password string passed.
     *
     * @return A new SubmissionDescriptorIF
     * @param mode  Module of communication for the submission
     * @param filename Location of the submission file
     * @param outputPassword Password to encrypt the output file in the submission.
     * @throws DispatcherException
     */
    @Override
    public SubmissionDescriptorIF makeSubmission(CommIF.Module mode, String filename, String outputPassword) throws DispatcherException {
        try {
            return new com.teltavel.sdk.framework.batch.SubmissionDescriptor(mode, filename, outputPassword);
        } catch (SubmissionException ex) {
            throw new DispatcherException(ex);
        }
    }
     /**
     * Creates a new SubmissionDescriptor object based on a file and password string passed.
     *
     * @return A new SubmissionDescriptorExIF
     * @param mode  Module of communication for the submission
     * @param fh The submission file
     * @param outputPassword Password to encrypt the output file in the submission.
     * @throws DispatcherException
     */
    @Override
    public SubmissionDescriptorExIF makeSubmission(CommIF.Module mode, File fh, String outputPassword) throws DispatcherException {
        try {
            return new com.teltavel.sdk.framework.batch.SubmissionDescriptor(mode, fh, outputPassword);
        } catch (SubmissionException ex) {
            throw new DispatcherException(ex);
        }
    }

    /**
     * Creates a SubmissionDescriptor for the given file and opens its batch. An existing stored submission with the
     * same name whose batch is not open is removed; the new one is stored if its batch is open.
     *
     * @param mode a valid Module value
     * @param filename Path and Filename of the Batch Submission file to open
     * @param password Password for the submission file
     * @return SubmissionDescriptorIF which has been obtained from opening the file given.
     * @throws DispatcherException
     */
    @Override
    public SubmissionDescriptorIF openSubmission(CommIF.Module mode, String filename, String password) throws DispatcherException {
        com.teltavel.sdk.framework.batch.SubmissionDescriptor sub = null;
        try {
            sub = new  com.teltavel.sdk.framework.batch.SubmissionDescriptor(mode, filename, password);
         
            // A stored submission with the same name is removed only if its batch is closed. An
            // entry with an open batch is kept here, and addSubmission later puts the new
            // descriptor under the same name if its batch opens.
            SubmissionDescriptorIF tempSub = DispatcherFactory.submissions.get(sub.getName());
            if ((tempSub != null) && (tempSub.isBatchOpen() == false)) {
                this.removeSubmission(sub.getName());
            }
            sub.openBatch();

            // Only a descriptor whose batch is open after openBatch is stored. A descriptor whose
            // batch is not open is still returned to the caller but is not kept in the submissions
            // map.
            if (sub.isBatchOpen()) {
                this.addSubmission(sub.getName(), sub);
            }
            return sub;
        } catch (SubmissionException ex) {
            // sub is null only when the constructor itself threw. Otherwise the descriptor is
            // closed before the error is rethrown.
            if (sub != null) {
                sub.close();
            }
            throw new DispatcherException(ex);
        }
    }

    /**
     * Creates a SubmissionDescriptor for the given file and opens its batch. An existing stored submission with the
     * same name whose batch is not open is removed; the new one is stored if its batch is open.
     *
     * @param mode a valid Module value
     * @param fh The Batch Submission file to open
     * @param password Password for the submission file
     * @return SubmissionDescriptorIF which has been obtained from opening the file given.
     * @throws DispatcherException
     */
    @Override
    public SubmissionDescriptorIF openSubmission(CommIF.Module mode, File fh, String password) throws DispatcherException {
 
        try {
            SubmissionDescriptor sub = new SubmissionDescriptor(mode, fh, password);
            // Same storage rules as the filename variant of openSubmission.
            SubmissionDescriptorIF tempSub = DispatcherFactory.submissions.get(sub.getName());
            if ((tempSub != null) && (tempSub.isBatchOpen() == false)) {
                this.removeSubmission(sub.getName());
            }

            sub.openBatch();

            if (sub.isBatchOpen()) {
                this.addSubmission(sub.getName(), sub);
            }
            return sub;
        } catch (SubmissionException ex) {
            throw new DispatcherException(ex);
        }
    }

    /**
     * Using this DispatcherFactory, generate an instance of a Spectrum ResponseDescriptorIF.
     *
     * @return A new ResponseDescriptorIF
     * @param filename Location of the response file
     * @param outputPassword Password for the response file.
     * @param mode a valid Module value
     * @throws DispatcherException
     */
    @Override
    public ResponseDescriptorIF makeResponseDescriptor(String filename, String outputPassword, CommIF.Module mode) throws DispatcherException {
        try {
            return new ResponseDescriptor(filename, outputPassword, mode);
        } catch (SubmissionException ex) {
            throw new DispatcherException(ex);
        }
    }

    /**
     * Using this DispatcherFactory, generate an instance of a Spectrum ResponseDescriptorIF.
     *
     * @return A new ResponseDescriptorIF
     * @param fh The response file
     * @param outputPassword Password for the response file.
     * @param mode a valid Module value
     * @throws DispatcherException
     */
    @Override
    public ResponseDescriptorIF makeResponseDescriptor(File fh, String outputPassword, CommIF.Module mode) throws DispatcherException {
        try {
            return new ResponseDescriptor(fh, outputPassword, mode);
        } catch (SubmissionException ex) {
            throw new DispatcherException(ex);
        }
    }

    /**
     * Creates a new AESFiler for the given file header.
     *
     * @param header
     * @return A new FilerIF
     * @throws DispatcherException
     */
    @Override
    public FilerIF makeFiler(FileHeader header) throws DispatcherException {
        try {
            // getEngineLogger may trigger the first load of the shared configurator, so
            // configuration errors can surface here.
            return new AESFiler(header,getEngineLogger());
        } catch (FilerException ex) {
            throw new DispatcherException(ex);
        }
    }
    /**
     * Creates a new AESFiler for the given file location.
     *
     * @param fileLocation
     * @return A new FilerIF
     * @throws DispatcherException
     */
    @Override
    public FilerIF makeFiler(String fileLocation) throws DispatcherException {
        try {
            return new AESFiler(fileLocation, getEngineLogger());
        } catch (FilerException ex) {
            throw new DispatcherException(ex);
        }
    }
    public FilerIF makeFiler() throws DispatcherException {
        try {
            return new AESFiler(getEngineLogger());
        } catch (FilerException ex) {
            throw new DispatcherException(ex);
        }
    }
    /**
     * Creates an OrderWriter object used to insert various request objects into a file. The writer is used to write
     * the data to the file, and the loggers for logging status information.
     * @param rw
     * @param factory
     * @param outputPassword
     * @return a new OrderWriterIF
     * @throws DispatcherException
     */
    @Override
    public OrderWriterIF makeOrderWriter(FileWriterIF rw, ConverterManagerIF factory, String outputPassword) throws DispatcherException {
        return new OrderWriter(rw, factory, outputPassword, getECommerceLogger(), getEngineLogger());
    }

    /**
     * Returns the VersionIF of the current configurator, or null if the configurator cannot be obtained.
     *
     * @return A valid VersionIF instance
     * @see com.teltavel.sdk.configurator.VersionIF
     */
    @Override
    public VersionIF getVersionInstance() {
        try {
            // Any DispatcherException while obtaining the configurator yields null instead of an
            // exception.
            return getConfigurator().getVersionInstance();
        } catch (DispatcherException ex) {
            return null;
        }
    }

    /**
     * Resets the cached request templates and the cached version data so they are loaded again.
     *
     * @see com.teltavel.sdk.framework.interfaces.RequestIF
     */
    @Override
    public void resetTemplates() {
        // Only this instance's version cache is cleared. The shared configurator stays loaded, so
        // the next getVersion rereads the values from the same configuration.
        Request.reset();
        sdkVersion.loaded = false;
    }

    /**
     * Sets the SFTP filename on the response descriptor instance.
     *
     * @param dr
     * @param name
     */
    @Override
    public void setSFTPFileName(ResponseDescriptorIF dr, String name) {
        ((ResponseDescriptor) dr).setSFTPFilename(name);
    }

    @Override
    public FileConverterIF makeFileConverter(ProtocolManager pm) throws DispatcherException {
        return new PGPFileConverter(pm, this);
    }

    @Override
    public FileWrapperIF makeFileWrapper(String fileLocation) {
        // A null location produces a FileWrapper from the no-argument constructor instead of
        // passing null on.
        if (fileLocation == null) {
            return new FileWrapper();
        }
        return new FileWrapper(fileLocation);
    }

    @Override
    public FileWrapperIF makeFileWrapper(File theFileO) {
        if (theFileO == null) {
            return new FileWrapper();
        }
        return new FileWrapper(theFileO);
    }

    @Override
    public FileWrapperIF makeFileWrapper() throws DispatcherException {
        // Loads the shared configurator if needed, so this can throw the configurator's
        // initialization errors.
        return new FileWrapper(this.getConfigurator());
    }

    @Override
    public FileWriterIF makeFileWriter(DispatcherIF.CommType module) throws DispatcherException {
        try {
            // A fresh DispatcherFactory is passed instead of this. The writer therefore shares the
            // static configurator, online CommManager and submissions, but has its own version
            // cache and batch CommManager.
            return new FileWriter(module, new DispatcherFactory());
        } catch (FilerException ex) {
            throw new DispatcherException(ex);
        }
    }

    @Override
    public FileReaderIF makeFileReader(String txnFileLocation, String password, String name) throws DispatcherException {

        // new File throws NullPointerException for a null location, before any FileReader is
        // created.
        return makeFileReader(new File(txnFileLocation), password, name);
    }

    @Override
    public FileReaderIF makeFileReader(File theFileO, String password, String name) throws DispatcherException {
        try {
            return new FileReader(theFileO, password, name, this);
        } catch (FilerException ex) {
            throw new DispatcherException(ex);
        }
    }

    @Override
    public FileReaderIF makeTextFileReader(File theFileO, String name) throws DispatcherException {
        try {
            FileReaderIF reader = new TextFileReader(theFileO, this);
            reader.setSubmissionName(name);
            return reader;
        } catch (FilerException ex) {
            throw new DispatcherException(ex);
        }
    }

    @Override
    public FileWriterIF makeTextFileWriter(File theFileO, String name) throws DispatcherException {
        return new TextFileWriter(theFileO, name, this);
    }

    @Override
    public RequestIF makeSubmissionHeader(String type) throws RequestException, DispatcherException {
        // The header template name comes from the configurator. replaceTokensInAttributes is
        // called with the "field" tag, the type and the "[%ID%]" token, and the type is also
        // recorded as the header info name. The trailer below gets only the token replacement.
        Request template = (Request) this.makeRequest(getConfigurator().getSpecialTemplateNames().getHeader(),netMode);
        template.replaceTokensInAttributes("field", type, "[%ID%]");
        template.setHeaderInfoName(type);
        return template;
    }

    @Override
    public RequestIF makeSubmissionTrailer(String type) throws RequestException, DispatcherException {
        Request template = (Request) this.makeRequest(getConfigurator().getSpecialTemplateNames().getTrailer(),netMode);
        template.replaceTokensInAttributes("field", type, "[%ID%]");
        return template;
    }

    @Override
    public void replaceTokensInAttributes(RequestIF cTemplate, String tagName, String name, String idString) {
        TemplateIF tIF = (TemplateIF) cTemplate;
        tIF.replaceTokensInAttributes(tagName, name, idString);
    }

    /**
     * Creates a SecurityManager for the given module using the current configurator.
     *
     * @deprecated
     * @return a new SecurityManagerIF
     * @throws DispatcherException
     */
    @Override
    @Deprecated
    public SecurityManagerIF makeSecurityManager(CommIF.Module module) throws DispatcherException {
        return new com.teltavel.sdk.framework.SecurityManager(getConfigurator(), module);
    }

    @Override
    public UtilsWrapperIF makeUtilsWrapper() {
        return new UtilsWrapper();
    }

    @Override
    public TextFileIF makeTextFile() {
        return new TextFile();
    }

    @Override
    public OnlineProcessorIF makeOnlineProcessor(DispatcherIF.CommType module) throws DispatcherException {
        // Accepts exactly the four online types that makeConverter pairs with
        // SpectrumOnlineConverter. Batch types and UNKNOWN are rejected.
        if (!(module.equals(DispatcherIF.CommType.TCP_CONNECT) || module.equals(DispatcherIF.CommType.PNS_CONNECT) || module.equals(DispatcherIF.CommType.SLM_HTTPS_CONNECT) || module.equals(DispatcherIF.CommType.PNS_HTTPS_CONNECT))) {
            String exStr = Utils.concat("The module \"", module.toString(), "\" is invalid for this operation.");
            throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, exStr);
        }
        return new OnlineProcessor(module, this);
    }

    @Override
    public BatchProcessorIF makeBatchProcessor(DispatcherIF.CommType module) throws DispatcherException {
        String errStr = null;

        switch (module) {
            // UNKNOWN gets a message pointing at the missing BatchCommunicationMode setting
            // instead of the generic wrong-module message used for other types.
            case UNKNOWN:
                errStr = "The BatchCommunicationMode element was not set in config.xml.";
                throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, errStr);
            case TCP_BATCH:
                return new TCPBatchProcessor(this);
            case SFTP_BATCH:
                return new SFTPBatchProcessor(this);
            default:
                String exStr = Utils.concat("The module \"", module.toString(), "\" is invalid for this operation.");
                throw new DispatcherException(DispatcherIF.Error.INVALID_COMM_MODULE, exStr);
        }
    }

    @Override
    public Logger getEngineLogger() throws DispatcherException {
        return getConfigurator().getCommonEngineLogger();
    }

    @Override
    public Logger getECommerceLogger() throws DispatcherException {
        return getConfigurator().getCommonEcommerceLogger();
    }

    /**
     * Get (or initialize) a CommManager object that will be used for batch mode communications.
     *
     * @return CommManagerIF containing a CommManager instance that will be used for batch mode communications.
     * @throws DispatcherException
     */
    @Override
    public CommManagerIF getBatchCommManager() throws DispatcherException {
        // Same lazy creation pattern as getCommManager, but the result is stored only on this
        // instance.
        if ((batchComm == null) || (batchInProcess)) {
            synchronized (commLock) {
                batchInProcess = true;
                try {
                    if (batchComm == null) {
                        batchComm = new CommManager();
                    }
                } catch (CommException ex) {
                    String errStr = "Failed to initialize CommManager.";
                    throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, errStr, ex);
                }
                batchInProcess = false;
            }
        }
        return batchComm;
    }

    /**
     * Get (or initialize) the shared CommManager object used for online communications.
     *
     * @return CommManagerIF containing the shared CommManager instance.
     * @throws DispatcherException
     */
    @Override
    public CommManagerIF getCommManager() throws DispatcherException {
        // The online CommManager is created once and shared by all factory instances. The check
        // inside commLock keeps a second thread from creating another one, and commInProcess
        // forces concurrent callers into the lock during creation.
        if ((onlineComm == null) || (commInProcess)) {
            synchronized (commLock) {
                commInProcess = true;
                try {
                    if (onlineComm == null) {
                        onlineComm = new CommManager();
                    }
                } catch (CommException ex) {
                    String errStr = "Failed to initialize CommManager.";
                    throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, errStr, ex);
                }
                commInProcess = false;
            }
        }
        return onlineComm;
    }

    /**
     * is the common manager loaded
     *
     * @return isCommManagerLoaded
     */
    @Override
    public boolean isCommManagerLoaded() {
        // Reflects only the shared online CommManager. A batch CommManager created by
        // getBatchCommManager does not count.
        if (onlineComm == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Casts a RequestIF object to a TemplateIF object.
     *
     * @param request A RequestIF object to convert to an TemplateIF
     * @return TemplateIF the casted request as a TemplateIF
     * @see TemplateIF
     */
    @Override
    public TemplateIF requestToTemplate(RequestIF request) {
        // This cast and the three below throw ClassCastException when the argument does not
        // implement the target interface.
        return (TemplateIF) request;
    }

    /**
     * Casts a ResponseIF object to a ResponseImplIF object.
     *
     * @param resp A ResponseIF object to convert to an ResponseImplIF
     * @return ResponseImplIF the casted response as a ResponseImplIF
     * @see ResponseImplIF
     */
    @Override
    public ResponseImplIF responseToImpl(ResponseIF resp) {
        return (ResponseImplIF) resp;
    }

    /**
     * Casts a SubmissionDescriptorIF object to a SubmissionDescriptorImplIF object.
     *
     * @param sub A SubmissionDescriptorIF object to convert to an SubmissionDescriptorImplIF
     * @return SubmissionDescriptorImplIF the casted submission as a SubmissionDescriptorImplIF
     * @see SubmissionDescriptorImplIF
     */
    @Override
    public SubmissionDescriptorImplIF submissionToImpl(SubmissionDescriptorIF sub) {
        return (SubmissionDescriptorImplIF) sub;
    }

    /**
     * Casts a SubmissionDescriptorIF object to a SubmissionDescriptorExIF object.
     * @param sub 
     * @return SubmissionDescriptorExIF the casted submission as a SubmissionDescriptorExIF
     * @see SubmissionDescriptorExIF
     */
    @Override
    public SubmissionDescriptorExIF submissionToEx(SubmissionDescriptorIF sub) {
        return (SubmissionDescriptorExIF) sub;
    }

    /**
     * 
     * @return the Spectrum Home Path
     */
    @Override
    public String getSpectrumHome() {
        return (FileHandler.getSDKHomePath());
    }

    /**
     * Gets the path of the given file in the given subdirectory.
     *
     * @param fileName
     * @param subdirName
     * @return filePath
     */
    @Override
    public String getFilePath(String fileName, String subdirName) {
        return (FileHandler.getFilePath(this, fileName, subdirName));
    }

    /**
     * Get the version string to use for a batch transaction.
     *
     * @param request RequestIF to set the version string on, may be null
     * @param modeType the mode type
     * @return the version string
     */
    @Override
    public String getVersion(RequestIF request, String modeType) throws DispatcherException {
        return (getVersion(request, modeType, true));
    }

    /**
     * Get the version string to use for a transaction, built from the OS, framework, mode, container and version
     * values of the configuration. If a request is given, the version string is set on it.
     *
     * @param request RequestIF to set the version string on, may be null
     * @param modeType the mode type
     * @param isBatch true for a batch transaction
     * @return the version string, or null if it could not be determined
     * @throws DispatcherException thrown if there are configuration errors
     */
    @Override
    public String getVersion(RequestIF request, String modeType, boolean isBatch) throws DispatcherException {
        String str = null;
        VersionIF v = this.getVersionInstance();
        int mode;

        // determine the version data once for later use
        if (!sdkVersion.loaded) {
            // getConfigurator() must run first because it loads the static config, which the next
            // three lines read directly.
            sdkVersion.os = this.getConfigurator().getOSValue();
            sdkVersion.container = config.getContainerValue();
            sdkVersion.framework = config.getFrameworkValue();
            sdkVersion.version = config.getVersionValue();

            sdkVersion.internetValue = v.getModeValue("Internet");
            sdkVersion.intranetValue = v.getModeValue("Intranet");
            sdkVersion.intranetSSLValue = v.getModeValue("IntranetSSL");

            // We need to determine if we are to use setup over an
            // SSL tunnel for both these two transports.
            try {
                // Both flags come from the TCP batch and TCP connect settings whatever transport
                // the request uses. getModeValue uses them to choose between the plain and SSL
                // intranet values.
                sdkVersion.batchEncryption = this.getConfigurator().getTCPBatch().isEncrypt();
                sdkVersion.onlineEncryption = this.getConfigurator().getTCPConnect().isEncrypt();
            } catch (ConfiguratorException ex) {
                throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage(),ex);
            }
            // loaded is set only after every field, including both encryption flags, has been
            // read. A ConfiguratorException leaves it false, so the next call tries again.
            sdkVersion.loaded = true;
        }

        try {
            // Any exception from here on, including the NullPointerException from a null modeType,
            // is logged at debug level and swallowed. The method then returns null, and the
            // request's version string is left as it was.
            mode = sdkVersion.getModeValue(modeType, isBatch);
            str = new String(Utils.makeVersion(sdkVersion.os, sdkVersion.framework, mode, sdkVersion.container, sdkVersion.version));

            if (request != null) {
                this.requestToTemplate(request).setVersionString(str);
            }
        } catch (Exception ex) {
            this.getEngineLogger().debug("The version data could not be determined.", ex);
        }

        return str;
    }

    /**
     * Loads the configurator from the config file in the config directory of the given home path, or the default if
     * no path is given.
     */
    @Override
    public void validateAndSetSpectrumHome(String sdkHomePath) throws DispatcherException {
        if (sdkHomePath != null) {
            // The path is built as sdkHomePath followed by /config/SpectrumConfig.xml. Like any
            // filename passed to getConfigurator, it takes effect only if the configurator has not
            // been loaded yet.
            this.getConfigurator(sdkHomePath + "/config/SpectrumConfig.xml");
        } else {
            this.getConfigurator(null);
        }
    }

    @Override
    public RuleEngineIF makeRuleEngine(String dtdFile, Document theDocument) throws Exception {
        return new RuleEngine(dtdFile, theDocument);
    }

    public static void clearAllSubmissions() {
        // Clears the map shared by all factory instances, not only entries added through the
        // caller.
        DispatcherFactory.submissions.clear();
    }

    @Override
    public void clearSubmissions() {
        clearAllSubmissions();
    }

    @Override
    public SubmissionDescriptorIF removeSubmission(String subName) {
        return DispatcherFactory.submissions.remove(subName);
    }

    @Override
    public SubmissionDescriptorIF getFirstSubmission() {
        return DispatcherFactory.submissions.getFirstValue();
    }

    @Override
    public SubmissionDescriptorIF getSubmission(String subName) {
        return DispatcherFactory.submissions.get(subName);
    }

    @Override
    public void addSubmission(String subName, SubmissionDescriptorIF sub) {
        DispatcherFactory.submissions.put(subName, sub);
    }

    @Override
    public File makeFile(String filename) {
        return new File(filename);
    }

    @Override
    public FileReaderIF getFileReader(ResponseDescriptorIF descriptor) {
      return ((ResponseDescriptor)descriptor).getFileReader();
    }

    @Override
    public DocumentLoaderIF makeDocumentLoader() {
        return new DocumentLoader();
    }
}
