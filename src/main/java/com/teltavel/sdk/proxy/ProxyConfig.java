package com.teltavel.sdk.proxy;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommUtils;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.LoggingSetup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * ProxyConfig contains all configuration properties for the proxy. Many properties are static
 * (ie client side property definitions) but some are set dynamically during proxy execution.
 */
public class ProxyConfig {

    // ========== Static Properties Defining Client and Server Side SocketInterfaces

    /** Specifies the interface to access clients. */
    private static List<ConnectionInfo> clientSideDefs;

    /** Specifies the interface to access the servers. */
    private static List<ConnectionInfo> serverSideDefs;

    /** Specifies all the messages and rules for dealing with all messages available from the servers. */
    private static Map<byte[], MessageInfo> serverMsgDefs = new HashMap<byte[], MessageInfo>();

    /** Specifies all the messages and rules for dealing with all messages available from the clients. */
    private static Map<byte[], MessageInfo> clientMsgDefs = new HashMap<byte[], MessageInfo>();

    /** Specifies all the header definitions and rules for dealing with proprietary header types */
    static class HeaderDefinition {

        /**
         * headerType is the definition's element local name, for example SLM or PNS. The other
         * fields hold unparsed text and are copied one-for-one into ConnectionInfo by
         * populateConnectionHeaderParams.
         */
        String headerType;
        String lengthPosition;
        String lengthSize;
        String lengthEndian;
        String messageStartPosition;
        String verifyMagic;
        String magicPosition;
        String magicValue;
    }

    /** Specifies all proprietary header definitions and rules for dealing with proprietary header types */
    private static Map<String, HeaderDefinition> headerDefinitions = new HashMap<String, HeaderDefinition>();

    // ========== Configurable Properties pulled from configuration file

    /** Proxy's log facility. */
    static private Logger proxyLog = Logger.getRootLogger();

    /** Place to look for configuration and logging file locations. */
    static private String spectrumHome = null;

    /** turn on lots of debugging messages early in configuration */
    static private boolean debugOn = false;

    /** optional external configuration file over the basic configuration file. */
    static private String configFile = null;

    /** optional external configuration directory. */
    static private String configDir = null;

    /** ConnectVerify message send to servers first before any client gets connected. */
    private static byte[] connectVerifyMessage = null;

    /** Expected beginning string in response to ConnectVerify message. */
    private static byte[] connectVerifyResponseBegins = null;

    /** Milliseconds to wait when closing a connection. */
    private static int closeWaitMSecs = 500; // wait half a second

    /** Milliseconds to wait when clearing select key events. */
    private static int selectKeyClearWaitMSecs = 100; // wait 1/10 of a second

    /** Milliseconds to wait when finishing up a read. */
    private static int finishReadWaitMSecs = 500; // wait half a second

    /** Milliseconds to wait when finishing up a connect. */
    private static int finishConnectWaitMSecs = 2000; // wait two seconds

    /** Milliseconds to wait when finishing up a SSL Handshake. */
    private static int finishSSLHandshakeWaitMSecs = 20; // wait 20 milliseconds

    /** Milliseconds to wait if no client connections are currently active. */
    private static int noClientPauseMSecs = 500; // half a second

    /** Milliseconds to wait before trying to clear connection by adding to clear queue. */
    private static int clearConnectionPauseMSecs = 2000; // two seconds

    /** Maximum time to wait for a response message. */
    private static int responseTimeOutSecs = 30; // 30 seconds

    /** Maximum time to wait when connecting to a Server. */
    private static int connectTimeOutSecs = 30; // 30 seconds

    /** Maximum time to idle on a write of a message. */
    private static int writeTimeOutSecs = 30; // 30 seconds

    /** Maximum time to idle on a read of a message. */
    private static int readTimeOutSecs = 30; // 30 seconds

    /** Backlog of pending connect requests. */
    private static int connectBacklog = 50; // 50 requests

    /** Wait time before retrying a connection. */
    private static int connectRetryWaitSecs = 30; // 30 seconds

    /** Flag for making Server Connects Blocking */
    private static boolean connectBlocking = true;

    /** Flag for verifying Server Connects using ConnectVerifyMessage. */
    private static boolean connectVerify = false;

    /** Maximum number of client connections that can be processed. */
    static private int maxConnections = 100;

    /** XML DOM Error handler so we can redirect ERROR messages to our logger. */
    private static DOMErrorHandler errorHandler; // receive notification of validation errors

    /** Default log configuration file. */
    static private String defaultLogConfigFile = "proxylogging.xml";

    /** Property that indicates whether we should watch for changes in log config file. */
    static private boolean watchLogConfig = true;

    /** Property that indicates how long we should delay between changes of the log config file. */
    static private long watchLogConfigDelaySecs = 10; // default to 10 seconds

    /** Number of seconds between start of client connection and message activity for idle timeout */
    private static int closeIdleClientConnectionSecs = 0;

    /** Number of seconds to wait between retry attempts */
    private static int retryIntervalSecs = 0;

    /** Number of attempts to retry a failed message */
    private static int retryAttempts = 0;

    /** Will be set if we found a key store file name in config. */
    static private String keyStorePath = null;

    /** Will be set if we found a trust store path name in config. */
    static private String trustStorePath = null;

    /** Will be set if we found a key store password in config. */
    static private String keyStorePassword = "changeit";

    /** Will be set if we found a trust store password in config. */
    static private String trustStorePassword = null;

    /** Set to true if we find a keyStorePath or a trustStorePath during configuration. */
    static private boolean doingSSL = false;

    /** Set to true if we find a keyStorePath during configuration. */
    static private boolean usingKeyStore = false;

    /** Set to true if we find a trustStorePath during configuration. */
    static private boolean usingTrustStore = false;

    /** Set if enhance host processing is to be performed (EnhancedHostProcessing). */
    static private boolean enhancedHostProcessing = false;

    /** Proxy version. */
    static private String version = "0.0.0";
    
    /** Proxy build timestamp. */
    static private String buildDate = null;

    // ========== Methods

    /**
     * Create a new configuration object.
     * 
     * @throws IOException
     */
    public ProxyConfig() throws IOException, FileNotFoundException, Exception {

        // load the definition of the configuration file
        loadInternalConfig(this);

        // load our configuration file
        Document document = loadExternalConfig(this);

        // Load up our logging configuration
        loadLoggingConfig(this, document);

        // fill all properties
        loadProperties(this, document);

        // now dump the configuration using the logger, with store passwords masked
        Document logCopy = (Document) document.cloneNode(true);
        // The masking runs on a deep clone, so the document used further down still holds the real
        // store passwords. Utils.loadSecurityProviderClasses reads that document, and no password
        // text is written to the log.
        maskElements(logCopy, "KeyStorePassword");
        maskElements(logCopy, "TrustStorePassword");
        proxyLog.info("BEGIN CONFIGURATION:\n" + Utils.documentToXML(logCopy) + "END CONFIGURATION\n");

        // did we get a keyStore property?
        if (usingKeyStore) {

            // yes, make sure we have a keyStore property
            if (getKeyStorePath() == null) {
                // A keystore is required whenever any Origination entry is encrypted.
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
                        "SSL Encryption from SDK to proxy ( <Origination> spec ) requires a key store specification <KeyStorePath>");
            }

            try {
                Utils.specifyKeyStore(this.getKeyStorePath(), getKeyStorePassword());
            }
            catch (FileNotFoundException e1) {
                // The error message names the javax.net.ssl.keyStore system property if it is set,
                // otherwise the configured path, otherwise the text "null".
                String keyStore = System.getProperty("javax.net.ssl.keyStore");
                if (keyStore == null) {
                    keyStore = this.getKeyStorePath();
                }
                if (keyStore == null) {
                    keyStore = "null";
                }
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Key Store File: " + keyStore + " not found", e1);
            }
        } else {
            // not using SSL/X509 to decrypt
            proxyLog.debug("No Origination Encryption Specified");
        }

        // are we using encryption in the client interface?
        if (usingTrustStore) {

            // yes, specify the trust store
            try {
                // The trust store password may be null when none was configured.
                Utils.specifyTrustStore(this.getTrustStorePath(), getTrustStorePassword(), "config");
            }
            catch (FileNotFoundException e1) {
                // Same precedence as the key store message: the system property first, then the
                // configured path, then "null".
                String trustStore = System.getProperty("javax.net.ssl.trustStore");
                if (trustStore == null) {
                    trustStore = this.getTrustStorePath();
                }
                if (trustStore == null) {
                    trustStore = "null";
                }
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Trust Store File: " + trustStore + " not found", e1);
            }

            // we found a trust store file, load security providers
            Utils.loadSecurityProviderClasses(document);
        } else {
            // not using SSL/X509 to encrypt
            proxyLog.debug("No Destination Encryption Specified");
        }

    }

    /** Replace the text of every element with the given tag name so it can be logged safely. */
    private static void maskElements(Document doc, String tagName) {
        // Matches the tag anywhere in the document. setTextContent replaces all child content of
        // each match with four asterisks.
        NodeList nodes = doc.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            nodes.item(i).setTextContent("****");
        }
    }

    public static boolean isValidDestinationHost(String host) {
        // clientSideDefs is set during construction, so this requires a constructed ProxyConfig.
        // Null or empty input returns false without touching the list.
        boolean success = Boolean.FALSE;
        if ((host == null) || (host.length() == 0)) {
            return success;
        }

        // now check if the host is part of our list of host or not
        for (ConnectionInfo nextItem : clientSideDefs) {
            // The host must exactly match a configured Destination host, case-sensitively.
            if (host.equals(nextItem.getHost())) {
                success = Boolean.TRUE;
                break;
            }
        }

        return success;
    }

    public static boolean isValidDestinationPort(String port) {
        boolean success = Boolean.FALSE;
        if ((port == null) || (port.length() == 0)) {
            return success;
        }

        // now check if the port is part of our list of ports or not
        for (ConnectionInfo nextItem : clientSideDefs) {
            // The port is parsed only while looping. A non-numeric value throws
            // NumberFormatException when at least one Destination is configured, and returns false
            // when none are.
            int portnum = Integer.parseInt(port);
            if (portnum == nextItem.getPort()) {
                success = Boolean.TRUE;
                break;
            }
        }

        return success;
    }

    /** Print out all the file definitions we've loaded. */
    public static void dumpProperties(PrintStream out) {

        out.println("clientSideDefs Values are: ");
        for (ConnectionInfo nextItem : clientSideDefs) {
            nextItem.dump(out);
        }

        out.println("serverSideDefs Values are: ");
        for (ConnectionInfo nextItem : serverSideDefs) {
            nextItem.dump(out);
        }

        out.println("------------------------------------------");
        out.println("Client Message Type String are: ");
        for (Map.Entry<byte[], MessageInfo> entry : clientMsgDefs.entrySet()) {
            // Type IDs are shown using the platform default charset.
            String typeString = new String(entry.getKey());
            MessageInfo val = entry.getValue();
            out.println("----------------------------------");
            out.println("For Message Type String: " + typeString);
            val.dump(out);
        }

        out.println("------------------------------------------");
        out.println("Server Message Type String are: ");
        for (Map.Entry<byte[], MessageInfo> entry : serverMsgDefs.entrySet()) {
            String typeString = new String(entry.getKey());
            MessageInfo val = entry.getValue();
            out.println("----------------------------------");
            out.println("For Message Type String: " + typeString);
            val.dump(out);

        }

        // check on originated connection verification and dump it
        String holder = null;
        out.println("debugOn=" + ProxyConfig.isDebugOn());
        if (connectVerifyMessage == null) {
            holder = "null";
        } else {
            holder = new String(connectVerifyMessage);
        }
        out.println("connectVerifyMessage=" + holder);

        if (connectVerifyResponseBegins == null) {
            holder = "null";
        } else {
            holder = new String(connectVerifyResponseBegins);
        }
        out.println("connectVerifyResponseBegins=" + holder);

        // dump some configuration properties
        out.println("configFile=" + getConfigFile());
        out.println("configDir=" + getConfigDir());

        out.println("closeWaitMSecs=" + getCloseWaitMSecs());
        out.println("selectKeyClearWaitMSecs=" + getSelectKeyClearWaitMSecs());
        out.println("finishReadWaitMSecs=" + getFinishReadWaitMSecs());
        out.println("finishConnectWaitMSecs=" + getFinishConnectWaitMSecs());
        out.println("finishSSLHandshakeWaitMSecs=" + getFinishSSLHandshakeWaitMSecs());
        out.println("noClientPauseMSecs=" + getNoClientPauseMSecs());
        out.println("clearConnectionPauseMSecs=" + getClearConnectionPauseMSecs());

        out.println("ResponseTimeOutSecs=" + getResponseTimeOutSecs());

        out.println("ConnectTimeOutSecs=" + getConnectTimeOutSecs());
        out.println("ReadTimeOutSecs=" + getReadTimeOutSecs());
        out.println("WriteTimeOutSecs=" + getWriteTimeOutSecs());

        out.println("ConnectBacklog=" + getConnectBacklog());
        out.println("ConnectRetryWaitSecs=" + getConnectRetryWaitSecs());

        out.println("ConnectBlocking=" + isConnectBlocking());
        out.println("ConnectVerify=" + doConnectVerify());

        out.println("MaxConnections=" + getMaxConnections());
    }

    /**
     * Load properties already known in the internal configuration file.
     * 
     * @param proxyConfig
     *            the config object we'll be using.
     */
    private static void loadInternalConfig(ProxyConfig proxyConfig) throws Exception {

        // create a DOM error handler so we can issue messages for ERRORs and FATAL ERRORs to
        // logging file
        errorHandler = proxyConfig.new DOMErrorHandler();

        // get the definition of all properties and their defaults as a stream
        String xmlName = "com/teltavel/sdk/proxy/definitions/ProxyDefs.xml";
        // The definitions are loaded through the system class loader, so they must be on the
        // application class path.
        InputStream xmlStr = ClassLoader.getSystemResourceAsStream(xmlName);

        String schemaName = "com/teltavel/sdk/proxy/definitions/ProxyDefs.xsd";
        InputStream schemaStr = ClassLoader.getSystemResourceAsStream(schemaName);

        errorHandler.setXmlFileName(xmlName);
        errorHandler.setSchemaFileName(schemaName);

        // Validation reports go to errorHandler. Any error or fatal error ends the JVM instead of
        // throwing, and warnings are only logged. The parsed defaults then fill the static fields
        // through the init methods, marked as "init".
        Document doc = Utils.createDOM(xmlStr, schemaStr, errorHandler);

        // load default properties and mark them as "initialization" type
        Utils.fillDataClassWithDefaults(proxyConfig, "init", "/ns:xml/ns:PropertyList/", doc, true, "ns");
    }

    /**
     * Use the basic and alternate config files to make a single document object from them.
     * 
     * @param proxyConfig
     *            the config object we'll be using.
     * @return a DOM doc.
     * @throws FileNotFoundException
     *             if no configuration file could be located or loaded.
     */
    private static Document loadExternalConfig(ProxyConfig proxyConfig) throws FileNotFoundException {

        // Resolution order: if SPECTRUM_HOME is unset, FileHandler searches using configFile and
        // configDir. Those two values come from the internal defaults, which is why
        // loadInternalConfig must run first. If SPECTRUM_HOME names a file, that file is used. If
        // it names a directory, SPECTRUM_HOME/config/configFile is tried.
        String fname = null;
        File spectrumHomeFileObj = null;

        // check the environment variable for SPECTRUM_HOME
        spectrumHome = System.getProperty("SPECTRUM_HOME");
        // SPECTRUM_HOME is read as a JVM system property, and an empty value counts as unset.
        if ((spectrumHome != null) && (spectrumHome.length() == 0)) {
            spectrumHome = null;
        }

        // does SPECTRUM_HOME env variable exist?
        if (spectrumHome == null) {

            // no, can we find a configdir file, first in config dir then as a dir of main class
            fname = FileHandler.getFilePath(proxyConfig, configFile, configDir);
        } else {

            // SPECTRUM_HOME is set, is it a file?
            spectrumHomeFileObj = new File(spectrumHome);
            // A SPECTRUM_HOME that exists but is neither file nor directory leaves fname null,
            // which ends in FileNotFoundException.
            if (spectrumHomeFileObj.isFile()) {
                fname = spectrumHome;
            }
        }

        // is fname a file that exists?
        if ((fname == null) || (!new File(fname).isFile())) {

            // either fname is null or not a file, does spectrumHome exist and is a dir?
            if (spectrumHomeFileObj != null && spectrumHomeFileObj.isDirectory()) {

                // spectrumHome env var is a dir, can we find configFile in the config dir?
                fname = spectrumHome + "/config/" + configFile;
                // A configFile that is null gives the name "null", which normally fails this
                // check.
                if (!new File(fname).isFile()) {

                    // can't find the configFile in spectrumHome/config directory
                    fname = null;
                }
            }
        }

        // initialize items used below to load a stream and DOM Document
        InputStream fstr = null;
        Document document = null;

        // could we find the specified config file?
        if (fname != null) {
            // yes, get the stream and let User know
            fstr = Utils.getFileStream(fname);
            // This is printed before the stream is checked, so it appears even when loading then
            // fails.
            System.out.println("Loaded Configuration parameters from: " + fname);

            // did we fail to load it from a jar file?
            if (fstr == null) {
                // All three failure paths throw FileNotFoundException with no message and no file
                // name.
                throw new FileNotFoundException();
            }

            // let's onvert the input stream into an XML document
            document = Utils.createDOM(fstr);

            if (document == null) {
                throw new FileNotFoundException();
            }

        } else {
            throw new FileNotFoundException();
        }

        return document;
    }

    /**
     * Load our logging configuration file and handle other logging setup tasks.
     * 
     * @param proxyConfig
     *            our configuration object.
     * @param document
     *            the DOM document to read from.
     */
    private static void loadLoggingConfig(Object proxyConfig, Document document) {

        // check our DOM document for any LogConfigFile property
        String logConfigFname = Utils.getPropertyValue(document, "LogConfigFile");

        // will we log to a file?
        String logdir = null;
        // A relative LogConfigFile is searched for in the "config" location. If that search fails,
        // the internal default log config name is tried next.
        if (logConfigFname != null) {

            // yes, is the log config file absolute path?
            if (!Utils.isAbsolutePath(logConfigFname)) {

                // no, find the location of log config file
                logConfigFname = FileHandler.getFilePath(proxyConfig, logConfigFname, "config");
            }
        }

        // did we find a config file?
        if (logConfigFname == null) {

            // no, use the internal default
            logConfigFname = FileHandler.getFilePath(proxyConfig, getDefaultLogConfigFile(), "config");
        }

        // save the actual logging config name that we ended up using.
        String saveLogName = logConfigFname;

        // do we have a log4j logging directory set?
        logdir = System.getProperty("SPECTRUM_LOGDIR");
        // SPECTRUM_LOGDIR is published as a system property before initializeLogging runs. log4j
        // substitutes system properties while parsing its configuration, so ${SPECTRUM_LOGDIR} in
        // that file resolves to this directory. If no directory was found, the property stays
        // unset.
        if (logdir == null) {

            // no, find log directory to use
            logdir = findLogDir();
            if (logdir != null) {
                System.setProperty("SPECTRUM_LOGDIR", logdir);
            }
        }

        // initialize our logger and get the logging facility we'll be using
        initializeLogging(document, logConfigFname);
        // Up to this point proxyLog is the root logger. Messages logged during internal config
        // loading and log setup go to that logger, not to this named one.
        proxyLog = Logger.getLogger("com.teltavel.sdk.proxy");

        // now log the file for our logger
        proxyLog.info("LogConfigFile = " + saveLogName);

        // initialize share logging capabilities
        Utils.setLogger(proxyLog);
        // Utils and CommUtils log through this same named logger from here on.
        CommUtils.setLogger(proxyLog);
    }

    /**
     * Determine the directory location we will use for log files.
     * 
     * @return the directory location we will use to use for log files.
     */
    private static String findLogDir() {

        String logdir = null;

        // check spectrum environment variable
        logdir = Utils.getenv("SPECTRUM_LOGDIR");
        // An empty SPECTRUM_LOGDIR environment value counts as unset. The caller has already
        // checked the system property of the same name.
        if ((logdir != null) && logdir.length() == 0) {
            logdir = null;
        }

        // did we find the SPECTRUM_LOGDIR?
        if (logdir == null) {

            // no, does SPECTRUM_HOME env var exist?
            if (spectrumHome != null) {
                File dir = new File(spectrumHome);
                // Only the home directory's writability is checked. The returned path is that
                // directory plus "/logs", for example /opt/home becomes /opt/home/logs.
                if (dir.canWrite()) {

                    // yes, can we write to it?
                    try {
                        logdir = dir.getCanonicalPath() + "/logs";
                    }
                    catch (IOException ex) {
                        // ignore the exception
                    }
                }
            }

            // did we get a directory yet?
            if (logdir == null) {

                // no, can we write to current directory?
                File dir = new File(".");
                if (dir.canWrite()) {
                    logdir = ".";
                } else {

                    // no, is there a temp directory we can use?
                    try {
                        // If no temp directory can be found, logdir stays null, and the caller
                        // then leaves SPECTRUM_LOGDIR unset.
                        logdir = Utils.getTempDir();
                    }
                    catch (Exception ex) {
                        // ignore the exception
                    }
                }
            }
        }

        return logdir;
    }

    private static void initializeLogging(Document doc, String logConfigPath) {
        String boolval;
        String intval;

        // do we have a specified log4j config file?
        if (logConfigPath == null) {

            // no, lets see if the default file exists
            File file = new File(getDefaultLogConfigFile());
            // A relative default name is checked against the process working directory, not the
            // config directory.
            if (file.exists()) {

                // yes, use the default file
                logConfigPath = getDefaultLogConfigFile();
            } else {
                proxyLog.warn("Logging Config file: " + getDefaultLogConfigFile() + " does not exist");
            }
        }

        // check whether to watch log config file for configuration changes and delay value
        boolval = Utils.getPropertyValue(doc, "WatchLogConfig");
        // WatchLogConfig and WatchLogConfigDelaySecs are read straight from the external document.
        // Logging is configured before loadProperties fills the static fields, so the field values
        // at this point are still the internal defaults.
        if (boolval != null) {
            initWatchLogConfig(boolval);
        }
        intval = Utils.getPropertyValue(doc, "WatchLogConfigDelaySecs");
        if (intval != null) {
            // A non-numeric value throws NumberFormatException here and aborts construction.
            initWatchLogConfigDelaySecs(new Integer(intval));
        }

        // The delay is kept in seconds and handed to log4j in milliseconds. For example, 10 s
        // becomes 10000 ms; the cast to long is applied before the multiply.
        if (logConfigPath != null) {

            // do we watch setting reconfigure automatically?
            if (getWatchLogConfig()) {

                // yes, we watch and reconfigure!
                DOMConfigurator.configureAndWatch(logConfigPath, ((long) getWatchLogConfigDelaySecs() * 1000));
            } else {

                // nope, just configure it once at startup.
                DOMConfigurator.configure(logConfigPath);
            }
        } else {
            if (doc != null) {
                // This fallback is used only when no log config file path was found. It uses only
                // the first log4j:configuration element embedded in the configuration document.
                Element elm = (Element) doc.getElementsByTagName("log4j:configuration").item(0);
                if (elm != null) {
                    LoggingSetup.configureLogging(elm);
                }
            }
        }
    }

    private static void dumpDocument(Document document) {

        String root = "/";
        // Debug output goes to standard output, not the logger.
        NodeList defNodes = Utils.getXPathNodes(document, root);

        for (int i = 0; i < defNodes.getLength(); i++) {
            Node each = defNodes.item(i);

            dumpNode(each);
        }
    }

    private static void dumpNode(Node node) {

        String typeName = node.getNodeName();
        // Recurses into every child, including whitespace text nodes.
        System.out.println(typeName + "(" + node.getNodeValue() + ")");

        NodeList typeNodes = node.getChildNodes();

        for (int j = 0; j < typeNodes.getLength(); j++) {
            dumpNode(typeNodes.item(j));
        }
    }

    /**
     * Fill in the properties values from the document.
     * 
     * @param proxyConfig
     *            the config object we'll be using.
     * @param document
     *            the DOM document to read from.
     */
    private static void loadProperties(Object proxyConfig, Document document) throws Exception {

        // load all the parameter properties
        loadProxyDefs(proxyConfig, document, "/xml/SocketInterfaces");

        // get the definition of all the message types
        String xmlName = "com/teltavel/sdk/proxy/definitions/MessageTypes.xml";
        InputStream xmlStr = ClassLoader.getSystemResourceAsStream(xmlName);

        // get the cooresponding definition of all the message types
        String schemaName = "com/teltavel/sdk/proxy/definitions/MessageTypes.xsd";
        InputStream schemaStr = ClassLoader.getSystemResourceAsStream(schemaName);

        errorHandler.setXmlFileName(xmlName);
        errorHandler.setSchemaFileName(schemaName);

        Document doc = Utils.createDOM(xmlStr, schemaStr, errorHandler);

        // debugOn has already been set from the property lists, so the message type dump follows
        // the external configuration.
        if (debugOn) {
            dumpDocument(doc);
        }

        // finally load up all the message types with instructions for handling those types of messages
        loadMessageDefs(doc, "/ns:MessageTypes");

    }

    /**
     * Load ProxyDefs properties and field definitions.
     * 
     * @param proxyConfig
     *            the config object we'll be using.
     * @param document
     *            the DOM document to read from.
     * @param rootPath
     *            the XPath root where we begin looking for properties to load.
     */
    private static void loadProxyDefs(Object proxyConfig, Document document, String rootPath) throws Exception {

        // get the client side defs
        clientSideDefs = getConnectionInfo(document, rootPath + "/Destination");

        // if we using encryption then we're trusting some stuff
        if (doingSSL) {
            // Encryption on any Destination (client side) entry turns on the trust store. The
            // constructor later loads it through Utils.specifyTrustStore.
            usingTrustStore = true;
        }

        doingSSL = false;

        // get the server side defs
        serverSideDefs = getConnectionInfo(document, rootPath + "/Origination");

        // if we doing encryption then we're have to have a key store
        if (doingSSL) {
            // Encryption on any Origination (server side) entry turns on the key store. The
            // constructor then requires a KeyStorePath.
            usingKeyStore = true;
        }

        // At least one usable Origination entry is required. Otherwise the JVM exits with status
        // 12 before any store or message definitions load.
        if (serverSideDefs.size() == 0) {
            proxyLog.error("Origination port (and optional host) must be specified in " + configFile);
            proxyLog.error("EXITING.");
            System.exit(12);
        }

        // doingSSL now reflects whether either store is in use
        doingSSL = (usingTrustStore || usingKeyStore);

        // fill the remaining properties from the property list
        Utils.fillDataClassWithDefaults(proxyConfig, "init", "/xml/PropertyList/", document);

        // load up the defintions of our proprietary headers
        String xmlName = "com/teltavel/sdk/proxy/definitions/MessageHeaderTypes.xml";
        InputStream xmlStr = ClassLoader.getSystemResourceAsStream(xmlName);

        // get the cooresponding defintion of all the header types
        String schemaName = "com/teltavel/sdk/proxy/definitions/MessageHeaderTypes.xsd";
        InputStream schemaStr = ClassLoader.getSystemResourceAsStream(schemaName);

        errorHandler.setXmlFileName(xmlName);
        errorHandler.setSchemaFileName(schemaName);

        Document doc = Utils.createDOM(xmlStr, schemaStr, errorHandler);

        getMessageHeaderDefs(doc);

        // Populate the header definitions defined for PNS and SLM into our connections objects by
        // copying the header values from this class into the connection class whenever the connections
        // and the headers have the same header type.
        populateConnectionHeaderParams(clientSideDefs);
        // getMessageHeaderDefs must have run first. Otherwise headerDefinitions is empty and
        // nothing is copied.
        populateConnectionHeaderParams(serverSideDefs);
    }

    /**
     * Given a List of ConnectionInfo entries match each entry try to match a headertype in our
     * headerDefinition array. If there is a match than copy all the header definitions from
     * the headerDefinition object into the ConnectionInfo object.
     * 
     * @param list
     *            A ConnectionInfo object from the config file and one of the static data classes.
     */
    public static void populateConnectionHeaderParams(List<ConnectionInfo> list) throws CommException {

        // Use the connections interface to find which headerType the comm interface is configured
        // for. Having determined the headerType look up the all these header parameters in the
        // headerDefinitions static data container. Once all the parameters defined for the
        // interface's header type are fetched use them to populate that connections header parameters.
        HeaderDefinition header = null;
        for (ConnectionInfo nextItem : list) {

            // check that header type and from the static return a HeaderDefinition object or null.
            if (nextItem.getHeaderType() == ConnectionInfo.HeaderType.SLM) {
                // Lookup uses the literal keys "SLM" and "PNS", which must equal element local
                // names in MessageHeaderTypes.xml. Any other header type leaves the connection's
                // header fields untouched.
                header = ProxyConfig.headerDefinitions.get("SLM");
            } else if (nextItem.getHeaderType() == ConnectionInfo.HeaderType.PNS) {
                header = ProxyConfig.headerDefinitions.get("PNS");
            } else {
                header = null;
            }

            // If the header definitions have no entry for the type, the connection keeps whatever
            // header values it already had.
            if (header != null) {
                nextItem.setLengthEndian(header.lengthEndian);
                nextItem.setLengthPosition(header.lengthPosition);
                nextItem.setLengthSize(header.lengthSize);
                nextItem.setMagicPosition(header.magicPosition);
                nextItem.setMagicValue(header.magicValue);
                nextItem.setMessageStartPosition(header.messageStartPosition);
                nextItem.setVerifyMagic(header.verifyMagic);
            }
        }
    }

    /**
     * Get all the definitions for the different header types we know how to process. The definitions
     * enumerate rules on how to extract length and other necessary information. We save all the
     * header definintions into our headerDefinitions HashMap for later reference.
     * 
     * @param doc
     *            the DOM document containing all the header definitions
     * @throws XPathExpressionException
     */
    private static void getMessageHeaderDefs(Document doc) throws XPathExpressionException {

        String name = null;
        HeaderDefinition header = null;

        // get to beginning of definitions
        Node node = doc.getFirstChild();
        // Walks the children of the document's first node. Text and comment nodes have a null
        // local name and are skipped at the check below.
        Node child = node.getFirstChild();

        // loop through all the children of HeaderTypes element
        while (child != null) {

            // save the name of this definition (SLM,PNS)
            name = child.getLocalName();

            if (name != null) {

                // make new empty
                header = new HeaderDefinition();

                // loop on all childen of this definition's children
                Node firstLevel = child.getFirstChild();
                while (firstLevel != null) {

                    // save the name of this secondary level
                    String firstName = firstLevel.getLocalName();
                    if (firstName != null) {

                        // process secondary level based on its type (Magic or Length)
                        if (firstName.equals("Magic")) {
                            fillHeaderMagic(firstLevel, header);

                        } else if (firstName.equals("MessageLength")) {
                            fillHeaderLength(firstLevel, header);

                        } else if (firstName.equals("MessageStartPosition")) {
                            // This and the values below are stored as raw text. Parsing is left to
                            // ConnectionInfo.
                            header.messageStartPosition = Utils.getTextContent(firstLevel);
                        }
                    }

                    // we're done process field that the "firstlevel node" and move to next
                    firstLevel = firstLevel.getNextSibling();
                }

                // now insert this messageheader definition into our Map object
                header.headerType = name;
                // Keyed by element local name. A later definition with the same name replaces the
                // earlier one.
                headerDefinitions.put(name, header);
            }

            // get next header type definition
            child = child.getNextSibling();
        }
    }

    /**
     * Process a HeaderDefinition "length" element and fill-in a HeaderDefinition object as appropriate.
     * 
     * @param parent
     *            Parent "MessageLength" element
     * @param header
     *            HeaderDefinition object to fill in as directed by the header definition parent
     */
    private static void fillHeaderLength(Node parent, HeaderDefinition header) {
        // fill holder with values from children

        Node secondLevel = parent.getFirstChild();
        while (secondLevel != null) {

            // save the name of this secondary level
            String secondName = secondLevel.getLocalName();
            if (secondName != null) {

                // process secondary level based on its type
                if (secondName.equals("position")) {
                    // Only the position, length and endian children are read. Other children are
                    // ignored.
                    header.lengthPosition = Utils.getTextContent(secondLevel);

                } else if (secondName.equals("length")) {
                    header.lengthSize = Utils.getTextContent(secondLevel);

                } else if (secondName.equals("endian")) {
                    header.lengthEndian = Utils.getTextContent(secondLevel);
                }
            }

            // we're done process field that the "firstlevel node" and move to next
            secondLevel = secondLevel.getNextSibling();
        }
    }

    /**
     * Process a HeaderDefinition "magic" element and fill-in a HeaderDefinition object as appropriate.
     * 
     * @param parent
     *            Parent of "Magic" object
     * @param header
     *            HeaderDefinition object to fill in as directed by the header definition parent
     */
    private static void fillHeaderMagic(Node parent, HeaderDefinition header) {

        // find out if we are verifying the magic number or not.
        Node secondLevel = parent.getFirstChild();
        while (secondLevel != null) {

            // save the name of this secondary level
            String secondName = secondLevel.getLocalName();
            if (secondName != null) {

                // process secondary level based on its type
                if (secondName.equals("position")) {
                    // Only position, verify and value children are read. Other children are
                    // ignored.
                    header.magicPosition = Utils.getTextContent(secondLevel);
                } else if (secondName.equals("verify")) {
                    header.verifyMagic = Utils.getTextContent(secondLevel);
                } else if (secondName.equals("value")) {
                    header.magicValue = Utils.getTextContent(secondLevel);
                }
            }

            // we're done process field that the "firstlevel node" and move to next
            secondLevel = secondLevel.getNextSibling();
        }

    }

    /**
     * Load all the message definitions from an XPath location in the XML.
     * 
     * @param document
     *            the DOM document to read from.
     * @param rootPath
     *            the XPath root where we begin looking for properties to load.
     */
    private static void loadMessageDefs(Document document, String rootPath) {

        NodeList defNodes = Utils.getXPathNodes(document, rootPath);

        for (int i = 0; i < defNodes.getLength(); i++) {
            NodeList typeNodes = defNodes.item(i).getChildNodes();

            for (int j = 0; j < typeNodes.getLength(); j++) {
                // getNodeName returns the qualified name, and that name is used as-is to build the
                // XPath in getMessageValues and getMessageIds.
                String typeName = typeNodes.item(j).getNodeName();
                addMsgDef(document, rootPath, typeName);
            }
        }
    }

    /**
     * Add a message definition based on DOM document and XPath location.
     * 
     * @param document
     *            the DOM document to read from.
     * @param rootPath
     *            the XPath root where we begin looking for properties to load.
     * @param typeName
     *            the name of the type of message to add.
     */
    private static void addMsgDef(Document document, String rootPath, String typeName) {

        // Whitespace between elements shows up as "#text" child nodes. These, and null or empty
        // names, are skipped so that only real message type elements are registered.
        if ((typeName != null) && (typeName.length() != 0) && (!typeName.equals("#text"))) {

            proxyLog.debug("Adding: " + typeName);

            MessageInfo newMess = new MessageInfo();

            getMessageValues(document, newMess, rootPath, typeName);

            newMess.setTypeName(typeName);

            String orig = newMess.getOriginationInterface();
            String dest = newMess.getDestinationInterface();

            // Called for its side effect of adding identifiers. The return value only decides
            // whether the note below is logged.
            if (!getMessageIds(document, newMess, rootPath, typeName)) {
                // The note is logged only for types whose origination and destination interfaces
                // differ.
                if (!orig.equals(dest)) {
                    proxyLog.debug("Request/Response matching criteria for message type: " + typeName + " not specified ( tag " + "is " + "<Identifier> ) so each "
                            + "request will wait for a " + "response before the next "
                            + "request." );
                }
            }

            // The origination interface is compared ignoring case. A type whose origination is
            // neither client nor server is built but stored in neither map.
            if (orig.equalsIgnoreCase("client")) {
                // Entries are keyed by the type ID bytes, and neither map is cleared. Constructing
                // the configuration again adds to the existing entries.
                clientMsgDefs.put(newMess.getTypeID(), newMess);
            } else if (orig.equalsIgnoreCase("server")) {
                serverMsgDefs.put(newMess.getTypeID(), newMess);
            }
        }
    }

    /**
     * Get values for a MessageInfo.
     * 
     * @param mess
     *            the MessageInfo object that we need to add properties to.
     * @param document
     *            the document where we can find other more generic MessageInfo items
     * @param rootPath
     *            location where generic MessageInfo items can be found in document.
     * @param typeName
     *            the type of message we are working on.
     */
    private static void getMessageValues(Document document, MessageInfo mess, String rootPath, String typeName) {

        String value;
        String xpath = rootPath + "/" + typeName;

        value = Utils.getXPathValue(document, xpath + "/ns:TypeIdentifier/ns:value/text()");
        if (value != null) {
            // Converted with the platform default charset and not trimmed, unlike the Translation
            // value below.
            mess.setTypeID(value.getBytes());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have a type id");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:TypeIdentifier/ns:position/text()");
        if (value != null) {
            mess.setTypeIDPos(value);
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have a type id position");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:OriginationInterface/text()");
        if (value != null) {
            mess.setOriginationInterface(value.trim());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have an Origination interface");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:DestinationInterface/text()");
        if (value != null) {
            mess.setDestinationInterface(value.trim());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have an Destination interface");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:CompanionType/text()");
        if (value != null) {
            mess.setCompanionType(value.trim());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have a CompanionType");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:Translation/ns:position/text()");
        if (value != null) {
            mess.setTranslationPos(value.trim());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have a Translation Position");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:Translation/ns:value/text()");
        if (value != null) {
            // Trimmed before conversion, so surrounding whitespace in the XML is not part of the
            // value.
            mess.setTranslationValue(value.trim().getBytes());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have a Translation Value");
        }

        value = Utils.getXPathValue(document, xpath + "/ns:Translation/ns:class/text()");
        if (value != null) {
            mess.setTranslationClass(value.trim());
        } else {
            proxyLog.debug("Message type: " + typeName + " does not have a Translation Class");
        }

        NodeList targetNodes = Utils.getXPathNodes(document, xpath + "/ns:Target");

        if (targetNodes != null) {
            // add each target to the list of targets
            for (int i = 0; i < targetNodes.getLength(); i++) {

                // Each Target's text is trimmed before being added, and targets keep document
                // order.
                String tname = Utils.getTextContent(targetNodes.item(i));
                mess.addTarget(tname.trim());
            }
        }
    }

    /**
     * <pre>
     * Add information about matching request and response messages.
     *       &lt;!--
     *       --This section is an artifact of the way that we currently
     *       -- do proprietary message ids. Add identification sections for
     *       -- identifying request/response messages.
     *       &lt;!ELEMENT Identifier (position,length,conditionals?)&gt;
     *       &lt;!ELEMENT position (START_OF_MESSAGE|CONDITIONAL)&gt;  // Start position of matching input
     *       &lt;!ELEMENT length (#PCDATA)                          // Amount of input to match
     *       &lt;!--
     *       --Conditionals can be included or excluded based on
     *       -- location:length:includeExclude:ValueToLookfor
     *       &lt;!ELEMENT conditionals (containerCondition)*&gt;
     *       &lt;!ELEMENT containerCondition (condition)+&gt;
     *       &lt;!ELEMENT condition (position,value)? | (position,value)?&gt;
     *       &lt;!ELEMENT value (#PCDATA)+&gt;
     * </pre>
     * 
     * @param document
     *            the document to find configuration info
     * @param mess
     *            the MessageInfo we are adding properties to
     * @param rootPath
     *            location in the XML where we can find all these fields
     * @param typeName
     *            the name of the message type that we are adding attributes to.
     * @return true if there were identifiers to use
     */
    private static boolean getMessageIds(Document document, MessageInfo mess, String rootPath, String typeName) {

        String xpath = rootPath + "/" + typeName;
        NodeList uniList = Utils.getXPathNodes(document, xpath + "/ns:Identifier");

        boolean retval = true;
        // Returns false only when the lookup yields no node list at all. Every Identifier found
        // counts toward a true result, whether or not it is complete.
        if (uniList != null) {

            // walk through all the Identifies that we found
            for (int i = 0; i < uniList.getLength(); i++) {
                NodeList kids = uniList.item(i).getChildNodes();

                String position = null;
                String length = null;
                List<MessageInfo.ConditionalInfo> excludes = null;
                List<MessageInfo.ConditionalInfo> includes = null;

                for (int j = 0; j < kids.getLength(); j++) {
                    Node np = kids.item(j);

                    String name = np.getNodeName();
                    String value = Utils.getTextContent(np);

                    // The match is against the qualified node name, so these children must use the
                    // literal prefix "ns". The same element under another prefix is ignored.
                    if (name.equals("ns:position")) {
                        position = value;
                    } else if (name.equals("ns:length")) {
                        length = value;
                    } else if (name.equals("ns:conditionals")) {
                        // The same conditionals node is scanned twice, once for each side. The two
                        // lists are independent, and each is null when its side is absent.
                        excludes = doConditional(np, "ns:exclude", mess);
                        includes = doConditional(np, "ns:include", mess);
                    }

                }

                // add one identity set for matching messages
                if ((position != null) && (length != null)) {
                    // An Identifier lacking either position or length adds nothing. getMessageIds
                    // still returns true for it.
                    mess.addId(position, length, excludes, includes);
                }
            }

        } else {

            // no message identifiers found
            retval = false;
        }

        return retval;
    }

    /**
     * <pre>
     * These Include/Exclude statements modify when the excludes conditions is true then
     * the identifies is not used to match. Include is the same except reversed. Contains
     * a list of ConditionalInfo objects (position where search starts, length is how much
     * past position to track and value which when found then process the "exclude" case.
     * 
     *              &lt;!ELEMENT conditionals (include,exclude)&gt;
     *              &lt;!ELEMENT include (condition)+&gt;
     *              &lt;!ELEMENT condition (position,value)&gt;
     *              &lt;!ELEMENT position (#PCDATA)&gt;
     *              &lt;!ELEMENT value (#PCDATA)&gt;
     *              &lt;!-- Exclude is exactly the same as include --&gt;
     *              &lt;!ELEMENT exclude (condition)+&gt;
     *              &lt;!-- Technically one of out/in could be empty value --&gt;
     * </pre>
     * 
     * @param root
     *            the conditional starting point
     * @param condName
     *            the name of side of conditional (Exclude or Include)
     * @param mess
     *            the MessageInfo object to update
     * @return list of conditionals for MessageInfo or null if none was found
     */
    private static List<MessageInfo.ConditionalInfo> doConditional(Node root, String condName, MessageInfo mess) {

        List<MessageInfo.ConditionalInfo> retval = null;

        NodeList condList = root.getChildNodes();

        // walk through all the conditional that we found
        for (int i = 0; i < condList.getLength(); i++) {
            Node each = condList.item(i);

            // Element names are compared as written, prefix included. condName must carry the same
            // prefix as the document.
            if (each.getNodeName().equals(condName)) {
                NodeList kids = each.getChildNodes();

                String position = null;
                String value = null;

                for (int j = 0; j < kids.getLength(); j++) {
                    Node np = kids.item(j);

                    String name = np.getNodeName();
                    String str = Utils.getTextContent(np);

                    if (name.equals("ns:position")) {
                        position = str;
                    } else if (name.equals("ns:value")) {
                        value = str;
                    }
                }

                // The list is created as soon as a matching element is seen. An include or exclude
                // whose conditions all lack position or value yields an empty list, not null.
                if (retval == null) {
                    retval = new ArrayList<MessageInfo.ConditionalInfo>();
                }

                // add one conditional item to list of conditionals
                if ((value != null) && (position != null)) {
                    // A condition is recorded only when both value and position are present.
                    mess.addConditional(value, position, retval);
                }
            }
        }

        return retval;
    }

    /**
     * Retrieve connection information from DOM and convert it into a List of ConnectionInfo objects.
     * Additionally, save the encryption information so we can correct the properties with them.
     * 
     * @param document
     *            the XML DOM object where we get the client and server interfaces
     * @param xpath
     *            the XPath location in the DOM object to find interface
     * @throws Exception
     */
    private static List<ConnectionInfo> getConnectionInfo(Document document, String xpath) throws Exception {

        NodeList hostNodes = Utils.getXPathNodes(document, xpath);

        List<ConnectionInfo> retval = new ArrayList<ConnectionInfo>();

        if (hostNodes != null) {

            // walk through all the interface objects that we found
            for (int i = 0; i < hostNodes.getLength(); i++) {
                NodeList childNodes = hostNodes.item(i).getChildNodes();

                // variables for holding locall text values
                String host = null;
                String port = null;
                String priority = null;
                String encrypt = null;
                String serverCN = null;
                String closeLingerSecs = null;
                String tcpNoDelay = null;
                String echoIntervalSecs = null;
                String echoWhenIdleOnly = null;
                String rawCiphers = null;
                String[] ciphers = null;
                String headerType = null;

                // walk through all the children of this interface object
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node nodeptr = childNodes.item(j);

                    // Child elements are matched by exact unprefixed name. If an element repeats,
                    // its last occurrence wins.
                    if (nodeptr.getNodeName().equals("Host")) {
                        host = Utils.getTextContent(nodeptr);

                        // A present but empty Host or Port aborts the whole configuration with a
                        // plain Exception. A missing Host or Port only skips the entry, as shown
                        // below.
                        if (host == null || host.length() == 0) {
                            throw new Exception(xpath + "/<Host> specification cannot be empty");
                        } else {
                            proxyLog.info(xpath + "/Host = " + host);
                        }
                    }

                    if (nodeptr.getNodeName().equals("Port")) {
                        port = Utils.getTextContent(nodeptr);

                        if (port == null || port.length() == 0) {
                            throw new Exception(xpath + "/<Port> specification cannot be empty");
                        } else {
                            proxyLog.info(xpath + "/Port = " + port);
                        }
                    }

                    if (nodeptr.getNodeName().equals("Priority")) {
                        priority = Utils.getTextContent(nodeptr);
                    }

                    // get any needed properties for encrypted connections,
                    // if doing encryption we will also load a key or trust
                    // store
                    if (nodeptr.getNodeName().equals("Encrypt")) {
                        encrypt = Utils.getTextContent(nodeptr);
                    }

                    if (nodeptr.getNodeName().equals("ServerCN")) {
                        serverCN = Utils.getTextContent(nodeptr);
                    }

                    // TCP / Socket opetions
                    if (nodeptr.getNodeName().equals("CloseLingerSecs")) {
                        closeLingerSecs = Utils.getTextContent(nodeptr);
                    }

                    if (nodeptr.getNodeName().equals("TcpNoDelay")) {
                        tcpNoDelay = Utils.getTextContent(nodeptr);
                    }

                    if (nodeptr.getNodeName().equals("EchoIntervalSecs")) {
                        echoIntervalSecs = Utils.getTextContent(nodeptr);
                    }

                    if (nodeptr.getNodeName().equals("EchoWhenIdleOnly")) {
                        echoWhenIdleOnly = Utils.getTextContent(nodeptr);
                    }

                    if (nodeptr.getNodeName().equals("Ciphers")) {
                        rawCiphers = Utils.getTextContent(nodeptr);

                        if (rawCiphers != null) {
                            // Ciphers stay null when the Ciphers element is absent.
                            ciphers = encryptParse(rawCiphers);
                        }
                    }

                    // find out which header type the client will be sending
                    if (nodeptr.getNodeName().equals("HeaderType")) {
                        headerType = Utils.getTextContent(nodeptr);
                    }

                }

                // now create new destination interface definition
                if (host != null && port != null) {
                    //
                    // all our putative parameter values are ready now, create test the rest and create
                    // our connection info object
                    // 
                    try {
                        ConnectionInfo newOne = new ConnectionInfo(host, port, priority, encrypt, serverCN, closeLingerSecs, tcpNoDelay, echoIntervalSecs,
                                echoWhenIdleOnly, ciphers, headerType );
                        // This sets the shared doingSSL flag and never clears it. The caller
                        // resets it between the Destination and Origination passes.
                        if (newOne.getEncrypt()) {
                            doingSSL = true;
                        }
                        // now add this connection
                        retval.add(newOne);
                    }
                    catch (NumberFormatException ex) {
                        // An entry whose numeric fields fail to parse in ConnectionInfo is logged
                        // and dropped. The remaining entries are still loaded.
                        proxyLog.warn("Number format for something in entry for: " + host + ":" + port + " or priority: " + priority + " is wrong.");
                    }

                }
            }

        }

        return retval;

    }

    /**
     * Splits a cipher list on commas, quotes and whitespace. For example, "\"A\",B" becomes " A
     * B", which splits to ["", "A", "B"]; the leading "" is dropped, giving ["A", "B"].
     * String.split discards trailing empty strings, so only a leading one can appear.
     */
    private static String[] encryptParse(String rawString) {

        // parse out the ciphers string into an array of strings
        String[] splitStrings = null;
        String[] retval = null;

        if (rawString != null) {
            String noCommas = rawString.replace(',', ' ');
            String noDoubleQuotes = noCommas.replace('"', ' ');
            String cleanString = noDoubleQuotes.replace('\'', ' ');
            splitStrings = cleanString.split("\\s+");
        }

        // if we got no Ciphers assign length zero array
        if (splitStrings == null) {
            // Reached only when rawString is null, because split never returns null.
            splitStrings = new String[0];
        }

        // now we need to null out one end or the other whichever is empty string
        if (splitStrings.length > 1 && splitStrings[0].equals("")) {

            // ok, we know if we got here that there are two or more values
            retval = new String[splitStrings.length - 1];

            // now copy, starting one later than before
            for (int i = 0; i < retval.length; i++) {
                retval[i] = splitStrings[i + 1];
            }

        } else if (splitStrings.length > 0) {
            retval = splitStrings;
        }

        // Built only when info logging is on and a cipher array exists.
        if (proxyLog.isInfoEnabled() && retval != null) {
            StringBuffer outstr = new StringBuffer("Encrypted connections on this interface will have these ciphers enabled: ");
            for (int i = 0; i < retval.length; i++) {
                outstr.append("\n" + retval[i]);
            }
            proxyLog.info(outstr.toString());
        }

        return retval;
    }

    public static void initDebugOn(String val) {
        if (val != null) {
            debugOn = Utils.stringToBoolean(val);
        }
    }

    public static void initConfigFile(String val) {
        if (val != null) {
            configFile = val;
        }
    }

    public static void initConfigDir(String val) {
        if (val != null) {
            configDir = val;
        }
    }

    /**
     * Converted with the platform default charset.
     */
    public static void initConnectVerifyMessage(String val) {
        if (val != null) {
            connectVerifyMessage = val.getBytes();
        }
    }

    public static void initConnectVerifyResponseBegins(String val) {
        if (val != null) {
            connectVerifyResponseBegins = val.getBytes();
        }
    }

    /**
     * The Integer is unboxed, and a null leaves the current default in place, as in every init
     * method.
     */
    public static void initCloseWaitMSecs(Integer val) {
        if (val != null) {
            closeWaitMSecs = val;
        }
    }

    public static void initSelectKeyClearWaitMSecs(Integer val) {
        if (val != null) {
            selectKeyClearWaitMSecs = val;
        }
    }

    public static void initFinishReadWaitMSecs(Integer val) {
        if (val != null) {
            finishReadWaitMSecs = val;
        }
    }

    public static void initFinishConnectWaitMSecs(Integer val) {
        if (val != null) {
            finishConnectWaitMSecs = val;
        }
    }

    public static void initFinishSSLHandshakeWaitMSecs(Integer val) {
        if (val != null) {
            finishSSLHandshakeWaitMSecs = val;
        }
    }

    public static void initNoClientPauseMSecs(Integer val) {
        if (val != null) {
            noClientPauseMSecs = val;
        }
    }

    public static void initClearConnectionPauseMSecs(Integer val) {
        if (val != null) {
            clearConnectionPauseMSecs = val;
        }
    }

    public static void initResponseTimeOutSecs(Integer val) {
        if (val != null) {
            responseTimeOutSecs = val;
        }
    }

    public static void initConnectTimeOutSecs(Integer val) {
        if (val != null) {
            connectTimeOutSecs = val;
        }
    }

    public static void initReadTimeOutSecs(Integer val) {
        if (val != null) {
            readTimeOutSecs = val;
        }
    }

    public static void initWriteTimeOutSecs(Integer val) {
        if (val != null) {
            writeTimeOutSecs = val;
        }
    }

    public static void initConnectBacklog(Integer val) {
        if (val != null) {
            connectBacklog = val;
        }
    }

    public static void initConnectRetryWaitSecs(Integer val) {
        if (val != null) {
            connectRetryWaitSecs = val;
        }
    }

    public static void initConnectBlocking(String val) {
        if (val != null) {
            connectBlocking = Utils.stringToBoolean(val);
        }
    }

    public static void initConnectVerify(String val) {
        if (val != null) {
            connectVerify = Utils.stringToBoolean(val);
        }
    }

    public static void initMaxConnections(Integer val) {
        if (val != null) {
            maxConnections = val;
        }
    }

    public static void initDefaultLogConfigFile(String val) {
        if (val != null) {
            defaultLogConfigFile = val;
        }
    }

    public static void initWatchLogConfig(String val) {
        if (val != null) {
            watchLogConfig = Utils.stringToBoolean(val);
        }
    }

    public static void initWatchLogConfigDelaySecs(Integer val) {
        if (val != null) {
            // Stored as a long, so the seconds-to-milliseconds conversion in initializeLogging
            // cannot overflow int.
            watchLogConfigDelaySecs = val.intValue();
        }
    }

    public static void initKeyStorePath(String val) {
        if (val != null) {
            keyStorePath = val;
        }
    }

    public static void initKeyStorePassword(String val) {
        if (val != null) {
            keyStorePassword = val;
        }
    }

    public static void initTrustStorePath(String val) {
        if (val != null) {
            trustStorePath = val;
        }
    }

    public static void initTrustStorePassword(String val) {
        if (val != null) {
            trustStorePassword = val;
        }
    }

    public static void initCloseIdleClientConnectionSecs(Integer val) {
        if (val != null) {
            closeIdleClientConnectionSecs = val;
        }
    }

    public static void initRetryIntervalSecs(Integer val) {
        if (val != null) {
            retryIntervalSecs = val;
        }
    }

    public static void initRetryAttempts(Integer val) {
        if (val != null) {
            retryAttempts = val;
        }
    }

    public static void initEnhancedHostProcessing(String val) {
        if (val != null) {
            enhancedHostProcessing = Utils.stringToBoolean(val);
        }
    }

    public static void initVersion(String val) {
        if (val != null) {
            version = val;
        }
    }

    public static void initBuildDate(String val) {
        if (val != null) {
            buildDate = val;
        }
    }
    
    /**
     * Define a method to handle validation errors in the DOM document.
     */
    class DOMErrorHandler implements ErrorHandler {

        /**
         * A single handler is shared by every validated parse. The names are set just before each
         * parse so that messages identify the file being parsed.
         */
        String xmlFileName = "unknown";
        String schemaFileName = "unknown";

        void setXmlFileName(String name) {
            xmlFileName = name;
        }

        void setSchemaFileName(String name) {
            schemaFileName = name;
        }

        public void fatalError(SAXParseException ex) {
            String message = "While validating XML file: " + xmlFileName + "\nUsing schema: " + schemaFileName + "\nReceived error: " + ex.getMessage();

            if (proxyLog == null) {
                System.err.println(message);
                System.err.println("This error is fatal, quitting");
            } else {
                proxyLog.error(message);
                proxyLog.error("This error is fatal, quitting");
            }
            // A fatal parse error exits with status 5.
            System.exit(5);
        }

        public void error(SAXParseException ex) {
            String message = "While validating XML file: " + xmlFileName + "\nUsing schema: " + schemaFileName + "\nReceived error: " + ex.getMessage();

            if (proxyLog == null) {
                System.err.println(message);
                System.err.println("This error is fatal, quitting");
            } else {
                proxyLog.error(message);
                proxyLog.error("This error is fatal, quitting");
            }
            // Non-fatal validation errors also stop the JVM, with status 6, so a schema mismatch
            // never reaches the caller as an exception.
            System.exit(6);
        }

        /**
         * Warnings are logged, and loading continues.
         */
        public void warning(SAXParseException ex) {
            String message = "While validating XML file: " + xmlFileName + "\nUsing schema: " + schemaFileName + "\nReceived error: " + ex.getMessage();
            if (proxyLog == null) {
                System.err.println(message);
            } else {
                proxyLog.warn(message);
            }
        }
    }

    /**
     * Null until a ProxyConfig has been constructed.
     */
    public static List<ConnectionInfo> getClientSideDefs() {
        return clientSideDefs;
    }

    public static List<ConnectionInfo> getServerSideDefs() {
        return serverSideDefs;
    }

    /**
     * Returns the live map, so changes made by callers affect all readers.
     */
    public static Map<byte[], MessageInfo> getServerMsgDefs() {
        return serverMsgDefs;
    }

    public static Map<byte[], MessageInfo> getClientMsgDefs() {
        return clientMsgDefs;
    }

    public static Logger getProxyLog() {
        return proxyLog;
    }
    
    public static boolean isDebugOn() {
        return debugOn;
    }

    public static String getConfigFile() {
        return configFile;
    }

    public static String getConfigDir() {
        return configDir;
    }

    public static byte[] getConnectVerifyMessage() {
        return connectVerifyMessage;
    }

    public static byte[] getConnectVerifyResponseBegins() {
        return connectVerifyResponseBegins;
    }

    public static int getCloseWaitMSecs() {
        return closeWaitMSecs;
    }

    public static int getSelectKeyClearWaitMSecs() {
        return selectKeyClearWaitMSecs;
    }

    public static int getFinishReadWaitMSecs() {
        return finishReadWaitMSecs;
    }

    public static int getFinishConnectWaitMSecs() {
        return finishConnectWaitMSecs;
    }

    public static int getFinishSSLHandshakeWaitMSecs() {
        return finishSSLHandshakeWaitMSecs;
    }

    public static int getNoClientPauseMSecs() {
        return noClientPauseMSecs;
    }

    public static int getClearConnectionPauseMSecs() {
        return clearConnectionPauseMSecs;
    }

    public static int getResponseTimeOutSecs() {
        return responseTimeOutSecs;
    }

    public static int getConnectTimeOutSecs() {
        return connectTimeOutSecs;
    }

    public static int getReadTimeOutSecs() {
        return readTimeOutSecs;
    }

    public static int getWriteTimeOutSecs() {
        return writeTimeOutSecs;
    }

    public static int getConnectBacklog() {
        return connectBacklog;
    }

    public static int getConnectRetryWaitSecs() {
        return connectRetryWaitSecs;
    }

    public static boolean isConnectBlocking() {
        return connectBlocking;
    }

    public static boolean doConnectVerify() {
        return connectVerify;
    }

    public static boolean enhancedHostProcessing() {
        return enhancedHostProcessing;
    }

    public static int getMaxConnections() {
        return maxConnections;
    }

    protected static boolean getWatchLogConfig() {
        return watchLogConfig;
    }

    protected static String getDefaultLogConfigFile() {
        return defaultLogConfigFile;
    }

    protected static long getWatchLogConfigDelaySecs() {
        return watchLogConfigDelaySecs;
    }

    protected static String getKeyStorePath() {
        return keyStorePath;
    }

    protected static String getTrustStorePath() {
        return trustStorePath;
    }

    protected static String getKeyStorePassword() {
        return keyStorePassword;
    }

    protected static String getTrustStorePassword() {
        return trustStorePassword;
    }

    public static int getCloseIdleClientConnectionSecs() {
        return closeIdleClientConnectionSecs;
    }

    public static int getRetryIntervalSecs() {
        return retryIntervalSecs;
    }

    public static int getRetryAttempts() {
        return retryAttempts;
    }
    
    public static String getVersion() {
        return version;
    }
    
    public static String getBuildDate() {
        return buildDate;
    }
}
