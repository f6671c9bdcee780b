package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * This interface does not extend DispatcherBaseIF, so an implementation must supply every method
 * here, including its own dispose and createSubmissionHeader.
 */
public interface DispatcherIF {

    // the type of communications layer
    enum CommType {
        /**
         * UNKNOWN is declared first, so its ordinal is 0. Reordering these constants changes
         * ordinal() and compareTo for every later one.
         */
        UNKNOWN, 
        PNS_HTTPS_CONNECT, SLM_HTTPS_CONNECT, PNS_CONNECT, TCP_CONNECT, SFTP_BATCH, TCP_BATCH
    }

    /**
     * A fixed set of error constants in the style used before Java enums. Each instance takes the
     * next ordinal in declaration order. The private constructor means the constants below are the
     * only instances.
     */
    class Error {
        private Error(String errorText) {
            name = errorText;
        }

        @Override
        public String toString() {
            // Returns the error text. areSynonyms matches errors by this value.
            return name;
        }

        /**
         * Orders errors by declaration position. Ordinals stay small, so the subtraction cannot
         * overflow. The argument is cast to Error without a check. Error does not implement
         * Comparable, so Collections.sort and sorted collections will not pick this method up.
         */
        public int compareTo(Object obj) {
            return ordinal - ((Error)obj).ordinal;
        }

       /* ProxyTimeoutToStratus and SpectrumProxyTimeout are treated as the same error. */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Error))
                return false;
            // Equal ordinals mean the same constant.
            if (compareTo(obj)==0)
            	return true;
            
            boolean areEql = false;
            // Otherwise two errors are equal only when both names belong to the timeout pair.
            // compareTo still reports those two as different, and their ordinals differ.
            areEql |= areSynonyms((Error)obj,"ProxyTimeoutToStratus","SpectrumProxyTimeout");
            return areEql;
            
        }
        
        /**
         * Returns true only when this error's name and e2's name are each name1 or name2. For
         * example, ProxyTimeoutToStratus against SpectrumProxyTimeout gives true.
         * ProxyTimeoutToStratus against itself also gives true. ProxyTimeoutToStratus against
         * ReadTimeout gives false.
         */
        private boolean areSynonyms(Error e2, String name1, String name2){
        	String nameStr =e2.toString();
        	if (name.equals(name1) || name.equals(name2)){
        		if (nameStr.equals(name1) || nameStr.equals(name2))
        			return true;
        	}
        	return false;
        }

        /**
         * The value depends only on declaration order, so it is not stable across edits to the
         * list below.
         */
        public int getOrdinal() {
            return (ordinal);
        }

        /**
         * This text is what toString returns and what areSynonyms compares.
         */
        private final String name;
        /**
         * This counter is shared by every constructor call. Static initializers run in textual
         * order, so ordinals follow the order of the constants below.
         */
        private static int nextOrdinal = 0;
        /**
         * This field is assigned before the constructor body runs. The first constant created gets
         * 0.
         */
        private final int ordinal = nextOrdinal++;

        /**
         * NO_ERROR is declared first, so its ordinal is 0. Adding a constant anywhere but at the
         * end shifts the ordinal of every constant after it. That changes what getOrdinal and
         * compareTo return for those constants.
         */
        public static final Error NO_ERROR = new Error("NoError");
        public static final Error UNKNOWN_ERROR = new Error("UnknownError");
        public static final Error CONVERTER_ERROR = new Error("ConverterError");
        public static final Error CONVERTER_NOT_FOUND = new Error("ConverterNotFound");
        public static final Error INVALID_HEARTBEAT = new Error("InvalidHeartbeat");
        public static final Error NO_RESPONSE_RECEIVED_ERROR = new Error("NoResponseReceived");
        public static final Error INVALID_REQUEST = new Error("InvalidRequest");
        public static final Error INVALID_COMM_MODULE = new Error("InvalidCommModule");
        public static final Error INITIALIZATION_ERROR = new Error("InitializationError");
        public static final Error BATCH_NOT_OPEN = new Error("BatchNotOpen");
        public static final Error BATCH_NOT_CLOSED = new Error("BatchNotClosed");
        public static final Error REQUEST_ERROR = new Error("RequestError");
        public static final Error CONVERSION_ERROR = new Error("ConversionError");
        public static final Error INVALID_HEADER = new Error("InvalidHeader");
        public static final Error CREATE_RESPONSE_ERROR = new Error("CreateResponseError");
        public static final Error INVALID_FILE_NAME = new Error("InvalidFileName");
        public static final Error INVALID_RECORD_LENGTH = new Error("InvalidRecordLength");
        public static final Error NO_MORE_ORDERS = new Error("NoMoreOrders");
        public static final Error READ_ONLY_ERROR = new Error("ReadOnlyError");
        public static final Error INVALID_AMOUNT = new Error("InvalidAmount");
        public static final Error INVALID_SUBMISSION_REQUEST = new Error("InvalidSubmissionRequest");
        public static final Error INVALID_FILE_TYPE = new Error("InvalidFileType");
        public static final Error FILE_ALREADY_OPEN = new Error("FileAlreadyOpen");
        public static final Error FILE_NOT_OPEN = new Error("FileNotOpen");
        public static final Error FILE_WRITE_ERROR = new Error("FileWriteError");
        public static final Error FILE_WRITE_INCOMPLETE = new Error("FileWriteIncomplete");
        public static final Error INCOMPLETE_RESPONSE = new Error("IncompleteResponse");
        public static final Error INVALID_FILE_POSITION = new Error("InvalidFilePosition");
        public static final Error INVALID_ORDER_SEPARATOR = new Error("InvalidOrderSeparator");
        public static final Error INVALID_RESPONSE_TYPE = new Error("InvalidResponseType");
        public static final Error INVALID_PID = new Error("InvalidPID");
        public static final Error NOT_SUPPORTED = new Error("NotSupported");
        public static final Error RULE_ENGINE_INIT_FAILED = new Error("RuleEngineInitFailed");
        public static final Error SFTP_SECURITY_MGR_MISSING = new Error("SFTPSecurityManagerMissing");
        public static final Error TCP_SECURITY_MGR_MISSING = new Error("TCPSecurityManagerMissing");
        public static final Error HTTPS_SECURITY_MGR_MISSING = new Error("HTTPSSecurityManagerMissing");
        public static final Error TEMPLATE_NOT_FOUND = new Error("TemplateNotFound");
        public static final Error FIELD_NOT_FOUND = new Error("FieldNotFound");
        public static final Error FIELD_MISSING = new Error("FieldMissing");
        public static final Error TEMPLATE_NOT_LOADED = new Error("TemplateNotLoaded");
        public static final Error INVALID_FIELD = new Error("InvalidField");
        public static final Error FORMAT_ALREADY_EXISTS = new Error("FormatAlreadyExists");
        public static final Error INTERNAL_ERROR = new Error("InternalError");
        public static final Error XML_LOAD_ERROR = new Error("XMLLoadError");
        public static final Error INVALID_OPERATION = new Error("InvalidOperation");
        public static final Error INVALID_TEMPLATE = new Error("InvalidTemplate");
        public static final Error FORMAT_DOES_NOT_EXISTS = new Error("FormatDoesNotExist");
        public static final Error FORMAT_VALIDATION_ERROR = new Error("FormatValidationError");
        public static final Error REMOVED_FROM_TEMPLATE = new Error("RemovedFromTemplate");
        public static final Error READ_ONLY_FIELD = new Error("ReadOnlyField");
        public static final Error FATAL_CONFIG_ERROR = new Error("FatalConfigurationError");
        public static final Error FILE_CREATION_FAILURE = new Error("FileCreationFailure");
        public static final Error FILE_NOT_FOUND = new Error("FileNotFound");
        public static final Error FILE_READ_ERROR = new Error("FileReadError");
        public static final Error FILE_EXISTS = new Error("FileExists");
        public static final Error CONNECT_FAILURE = new Error("ConnectFailure");
        public static final Error HTTPS_FAILURE = new Error("HTTPSFailure");
        public static final Error WRITE_FAILURE = new Error("WriteFailure");
        public static final Error READ_FAILURE = new Error("ReadFailure");
        public static final Error MODULE_UNAVAILABLE = new Error("ModuleUnavailable");
        public static final Error INITIALIZATION_FAILURE = new Error("InitFailure");
        public static final Error SELECT_FAILURE = new Error("SelectFailure");
        public static final Error CLOSE_FAILURE = new Error("CloseFailure");
        public static final Error ARGUMENT_MISMATCH = new Error("ArgumentMismatch");
        public static final Error MAX_THREADS_EXCEEDED = new Error("MaxThreadsExceeded");
        public static final Error RESPONSE_FAILURE = new Error("ResponseFailure");
        public static final Error INVALID_SECURITY_MANAGER = new Error("InvalidSecurityManager");
        public static final Error INVALID_PARAMETER = new Error("InvalidParameter");
        public static final Error PROPERTY_NOT_FOUND = new Error("PropertyNotFound");
        public static final Error PROXY_EXCEPTION = new Error("ProxyException");
        /**
         * equals treats this constant as equal to SPECTRUM_PROXY_TIMEOUT.
         */
        public static final Error PROXY_TIMEOUT_TO_STRATUS = new Error("ProxyTimeoutToStratus");
        /**
         * equals treats this constant as equal to PROXY_TIMEOUT_TO_STRATUS.
         */
        public static final Error SPECTRUM_PROXY_TIMEOUT = new Error("SpectrumProxyTimeout");
        public static final Error DECRYPTION_FAILURE = new Error("DecryptionFailure");
        public static final Error ENCRYPTION_FAILURE = new Error("EncryptionFailure");
        public static final Error INVALID_DELIMITER = new Error("InvalidDelimiter");
        public static final Error TRANSACTION_INCONSISTENCY = new Error("TransactionInconsistency");
        public static final Error DELETE_FAILURE = new Error("DeleteFailure");
        public static final Error GATEWAY_FAILURE = new Error("GatewayFailure");
        public static final Error UNKNOWN_SFTP_DIRECTROY = new Error("UnknownSFTPDirectory");
        public static final Error UNKNOWN_SFTP_FILENAME = new Error("UnknownSFTPFilename");
        public static final Error CONNECT_TIMEOUT = new Error("ConnectTimeout");
        public static final Error READ_TIMEOUT = new Error("ReadTimeout");
        public static final Error WRITE_TIMEOUT = new Error("WriteTimeout");
        public static final Error TRUST_FAILURE = new Error("TrustFailure");
    	public static final Error BAD_REQUEST_DATA = new Error("BadRequestData");
    	public static final Error REQUEST_FORMAT_NOT_FOUND = new Error("RequestFormatNotFound");
    	public static final Error MISSING_REQUEST_ATTR = new Error("MissingRequestAttr");
    	public static final Error UNKNOWN_VERSION = new Error("UnknownVersion");
    	public static final Error XML_PARSER_ERROR = new Error("XMLParserError");
    	public static final Error XML_CREATION_ERROR = new Error("XMLCreationError");
    	public static final Error BAD_RESPONSE_DATA = new Error("BadResponseData");
    	public static final Error RESPONSE_FORMAT_NOT_FOUND = new Error("ResponseFormatNotFound");
    	public static final Error PNS_UID_IN_USE = new Error("PNSUIDInUse");
    	public static final Error PNS_INVALID_UID = new Error("PNSInvalidUID");
    }


    /**
     * Obtains a SubmissionDescriptorIF that refers to the SubmissionDescriptor from the
     * configuration file named by the <code>submissionHeaderName</code> argument.
     *
     * @param submissionHeaderName
     *        a String converterName that identifies the particular SubmissionDescriptor
     *        entry from the configuration file.
     * @param sourceName
     *        the string name of the results data
     * @return A SubmissionDescriptorIF
     * @throws com.teltavel.sdk.framework.exceptions.DispatcherException
     */
    SubmissionDescriptorIF createSubmission(String submissionHeaderName,
        String sourceName) throws DispatcherException;


    /**
     * Judging by its name, this is the counterpart of createSubmission for a submission file that
     * already exists. submFileName names that file.
     */
    SubmissionDescriptorIF openSubmission( String submissionHeaderName, String submFileName ) throws DispatcherException;

    /**
     * Creates a submission header request, via the configuration file entry named by
     * the <code>submissionHeaderName</code> argument.
     * <p>Note: the <code>submissionHeaderName</code> or the <code>requestName</code>
     * may always be <code>null</code>; the list of names in the configuration file are
     * considered a search list, and the names in the list may not be in any
     * <code>Hashtable</code>, as part of this search.
     *
     * @param submissionHeaderName
     *        The converterName of the submission header entry in the configuration
     *        file.
     * @return An instance of RequestIF; the format of the header or trailer depends on
     *         the converterName of the protocol and the particular transport to the settlement
     *         server.
     * @see RequestIF
     */
    RequestIF createSubmissionHeader(String submissionHeaderName) throws DispatcherException;

    /**
     * Creates the submission trailer and creates and initializes
     * a RequestIF.
     * <p>This method uses the <code>SubmissionTrailer</code> key
     * in the configuration file to identify the trailer entry.
     *
     * @param submissionTrailerName
     *        A String converterName that references the "SubmissionTrailer" entry in the
     *        configuration file.
     * @return A RequestIF representing the submission trailer.
     * @throws DispatcherException
     *         If attempting to add the submission trailer to an unopened Submission, or if
     *         the configuration file does not contain the entry named by
     *         <code>submissionTrailerName</code>.
     */
    RequestIF createSubmissionTrailer(String submissionTrailerName) throws DispatcherException;

    /**
     * Creates and initializes an RFR request.
     *
     * @param aCmd the command name
     * @return the RFR RequestIF
     * @throws DispatcherException if the request cannot be created
     */
    RequestIF createRFR(String aCmd) throws DispatcherException;

    /**
     * Sends the submission via the given communication module.
     *
     * @param aSubDescriptor the submission to send
     * @param commModule the communication module to use
     * @throws DispatcherException
     *         if the settlement file transfer fails
     */
    void sendSubmission(SubmissionDescriptorIF aSubDescriptor, CommIF.Module commModule)
            throws DispatcherException;

    /**
     * Sends the current submission via TCP, SFTP, or HTTPS and the communication module
     * obtained from the current configuration file entry.
     * <p>Note: this method will close the created Submission.
     *
     * @throws DispatcherException
     *         if the settlement file transfer fails
     */
    void sendSubmission(SubmissionDescriptorIF aSubDescriptor)
            throws DispatcherException;

    /**
     * This overload sends hbRequest and receives the named response through the given module,
     * where receiveResponse(String) takes the module from the configuration.
     */
    ResponseDescriptorIF receiveResponse(RequestIF hbRequest, String responseName, CommIF.Module commModule)
            throws DispatcherException;

    /**
     * Same as the overload above, without an explicit module.
     */
    ResponseDescriptorIF receiveResponse(RequestIF hbRequest, String responseName)
            throws DispatcherException;

    /**
     * Receives the named response through the given module, with no heartbeat request.
     */
    ResponseDescriptorIF receiveResponse(String responseName, CommIF.Module commModule)
            throws DispatcherException;

    /**
     * Receives the response from the settlement server via TCP, SFTP, or HTTPS and the
     * communication module obtained from the configuration file entry named by
     * <code>responseName</code>.
     *
     * @param responseName
     *        The String converterName of the ResponseDescriptor entry from the configuration
     *        file
     * @return A ResponseDescriptorIF representing the response created using the
     *         'ResponseName'
     * @throws DispatcherException
     *         if the TCP response cannot be delivered
     */
    ResponseDescriptorIF receiveResponse(String responseName)
            throws DispatcherException;


    /**
     * Opens a pre existing respDescFile in local or pns mode
     * @param responseName
     * @param respDescFile
     * @throws DispatcherException
     */
    ResponseDescriptorIF openDescriptor( String responseName, String respDescFile )
            throws DispatcherException;	

    /**
     * Creates and initializes a RequestIF from the configuration file, looking up the
     * CommandName by the <code>commandName</code> argument.
     *
     * @param commandName
     * @return createRequest
     * @throws DispatcherException
     */
    RequestIF createRequest(String commandName) throws DispatcherException;

    /**
     * Same as processRequest(RequestIF) below, but it sends through the given module.
     */
    ResponseIF processRequest(RequestIF request, CommIF.Module commModule) throws DispatcherException;

    /**
     * Processes the given request and returns the response received.
     *
     * @param request
     * @return processRequest
     * @throws DispatcherException
     */
    ResponseIF processRequest(RequestIF request) throws DispatcherException;

    /**
     * Sends the heartbeat request through the given module and returns the response received.
     */
    ResponseIF sendHeartbeat(RequestIF theHeartBeat, CommIF.Module commModule) throws DispatcherException;

    /**
     * Reloads all configuration data from the current file used for configuration.
     *
     * @throws DispatcherException
     *         If the configuration file could not be reloaded.
     */
    void reloadConfiguration() throws DispatcherException;

    /**
     * Reloads all configuration data from the named file used as the configurator.
     *
     * @param fileName
     *        A String that identifies the configurator file
     * @throws DispatcherException
     *         If a file with the <code>fileName</code> does not exist, or if the file
     *         cannot be loaded.
     */
    void reloadConfiguration(String fileName) throws DispatcherException;

    /**
     * Releases all native resources created by the receiver.
     */
    void dispose();
}
