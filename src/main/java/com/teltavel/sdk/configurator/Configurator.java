/*
 * Holds the configuration for the whole process. load parses the main XML file and the listed
 * module files beside it, then sets up log4j and the security providers. Only after that does it
 * swap every field at once, so a failed load leaves the previous state in place. getInstance
 * builds the single object on first use, and reset reloads that same object from the path last
 * loaded. Callers read typed views, which are rebuilt from the module DOMs on each call, raw XPath
 * values through getValue, or module DOMs through getDOM, which loads and caches a module file the
 * first time it is asked for.
 */
package com.teltavel.sdk.configurator;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.ResponseReasonCode;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The process-wide configurator. It loads SpectrumConfig.xml and the module files
 * (&lt;Module&gt;Config.xml, root &lt;ModuleConfig&gt;) found beside it.<br>
*/

public class Configurator implements ConfiguratorIF
{
	/**
	 * This variable is checked only when no filename is given to getInstance.
	 */
	private static final String CONFIG_FILE_VARIABLE = "SPECTRUM_CONFIGFILENAME";
	private static final String CONFIG_FILE_NAME = "SpectrumConfig.xml";

	/**
	 * Module files loaded with the main file; any other name is loaded on its first getDOM.
	 */
	private static final String[] modules =
	{
		 "TCPConnect",
		 "PNSConnect",
		 "PNSUpload",
		 "TCPBatch",
		 "SFTPBatch",
		 "HTTPSConnect",
	};

	/**
	 * The singleton. DispatcherFactory and RequestFactory keep this object in static fields, so
	 * reset reloads it in place rather than replacing it.
	 */
	private static Configurator instance = null;

	private final Logger engineLogger = Logger.getLogger("com.teltavel.sdk.engine");
	private final Logger ecommerceLogger = Logger.getLogger("com.teltavel.sdk.ecommerce");
	private final Version version = new Version();

	private String fileName = null;
	private Document dom = null;
	/**
	 * Keyed by module name. load replaces the whole map, while getDOM adds files whose names are
	 * not in the modules list.
	 */
	private Map<String, Document> moduleDOMs = new HashMap<String, Document>();
	private GeneralData generalData = null;
	private BatchDirectories batchDirectories = null;
	private SpecialTemplateNames specialTemplateNames = null;
	private Map<String, String> exceptionMap = new HashMap<String, String>();

	/**
	 * A null filename selects the file named by SPECTRUM_CONFIGFILENAME, else SpectrumConfig.xml
	 * under the SDK home's config folder.
	 */
	private Configurator(String filename) throws ConfiguratorException
	{
		if(filename == null)
			filename = Utils.getenv(CONFIG_FILE_VARIABLE);

		if(filename == null)
			filename = FileHandler.getFilePath(this, CONFIG_FILE_NAME, "config");

		if(filename == null)
			throw new ConfiguratorException(ConfigEnum.INIT_ERROR, "Could not find the configuration file " + CONFIG_FILE_NAME);

		load(filename);
	}

	/**
	 * Returns the loaded configurator, else loads the default configuration file.
	 * @return configurator
	 * @exception ConfiguratorException
	 */
	public static synchronized ConfiguratorIF getInstance() throws ConfiguratorException
	{
		// The null check and the creation both run under the class lock, so two threads cannot
		// build two instances.
		if(instance == null)
			instance = new Configurator(null);

		return instance;
	}

	/**
	 * Returns the loaded configurator, else loads the given configuration file.
	 * @param filename configuration file
	 * @return configurator
	 * @exception ConfiguratorException
	 */
	public static synchronized ConfiguratorIF getInstance(String filename) throws ConfiguratorException
	{
		// Once an instance exists the filename is ignored, so a later call cannot switch to
		// another file; reset rereads only the original path.
		if(instance == null)
			instance = new Configurator(filename);

		return instance;
	}

	public static synchronized boolean isInitialized()
	{
		return (instance != null);
	}

	/**
	 * Reloads the loaded configurator from its file. The same object is kept, so every holder of
	 * it sees the new configuration. A failed reload is logged and keeps the old configuration.
	 */
	public static synchronized void reset()
	{
		// Before the first getInstance there is nothing to reload, so reset does nothing.
		if(instance == null)
			return;

		try
		{
			// fileName is assigned only by a load that passed every check, so this rereads the
			// last file that loaded.
			instance.load(instance.fileName);
		}
		catch(ConfiguratorException ex)
		{
			instance.engineLogger.error("The configuration could not be reloaded from " + instance.fileName, ex);
		}
	}

	/**
	 * Reads the main and module files, sets up logging and registers the security providers. The
	 * fields change only once every file is read.
	 */
	private synchronized void load(String filename) throws ConfiguratorException
	{
		Document main = loadDOM(filename);

		// loadDOM gives null only when the file is found neither on disk nor on the classpath. A
		// file that cannot be parsed has already thrown.
		if(main == null)
			throw new ConfiguratorException(ConfigEnum.INIT_ERROR, "Could not find the configuration file " + filename);

		Map<String, Document> modulesRead = new HashMap<String, Document>();

		// A missing module file is skipped without error, and getDOM tries to load it again on
		// each later request.
		for(int i=0; i < modules.length; i++)
		{
			Document module = loadDOM(moduleFile(filename, modules[i]));

			if(module != null)
				modulesRead.put(modules[i], module);
		}

		GeneralData general = new GeneralData(firstNode(main, "//GeneralData"));

		// Logging is set up only when LoadAndWatchLog is on, and then only if ForceLogInit is set
		// or the engine logger has no configuration yet. A reset therefore normally keeps the
		// logging already in place.
		if(general.getLoadAndWatchLog() && (general.getForceLogInit() || !LoggingSetup.isConfigured(engineLogger.getName())))
			LoggingSetup.configureLogging((Element) main.getElementsByTagName("log4j:configuration").item(0));

		// log4j's Level.toLevel turns text it does not recognise into DEBUG.
		if(general.getHTTPClientLogLevel() != null)
			Logger.getLogger("org.apache.http").setLevel(Level.toLevel(general.getHTTPClientLogLevel()));

		// Filers need the provider, so it is registered before any of them can be built.
		try
		{
			// Any failure here aborts the load as FATAL_ERROR before a single field has changed.
			Utils.loadSecurityProviderClasses(main);
		}
		catch(Exception ex)
		{
			throw new ConfiguratorException(ConfigEnum.FATAL_ERROR, "The security provider could not be registered: " + ex.getMessage(), ex);
		}

		// Commit point: nothing above touches the fields, so any exception raised so far leaves
		// the old configuration whole.
		fileName = filename;
		dom = main;
		moduleDOMs = modulesRead;
		generalData = general;
		batchDirectories = new BatchDirectories(firstNode(main, "//BatchDirectories"));
		specialTemplateNames = new SpecialTemplateNames(firstNode(main, "//SpecialTemplateNames"));
		// This must follow the generalData assignment, because loadExceptionMap reads its source
		// path from it. It never throws.
		exceptionMap = loadExceptionMap(filename);
	}

	/**
	 * The DispatcherException file is looked up under the SDK home (the config folder's parent),
	 * then as ResponseReasonCode finds it. A missing or empty file gives an empty map.
	 */
	private Map<String, String> loadExceptionMap(String filename)
	{
		String path = generalData.getDispatcherExceptionSourcePath();
		// For the filename home/config/SpectrumConfig.xml, the first candidate is the configured
		// path resolved against home.
		File local = new File(new File(filename).getAbsoluteFile().getParentFile().getParentFile(), path);

		try
		{
			// The ResponseReasonCode object is itself the returned map. When the local file is
			// absent, the raw path is passed on for ResponseReasonCode to look up itself.
			return new ResponseReasonCode(local.exists() ? local.getPath() : path);
		}
		catch(Exception ex)
		{
			engineLogger.warn("The DispatcherException file " + path + " could not be loaded: " + ex.getMessage());
		}

		// Reached only after a load failure. The failure is logged as a warning and does not fail
		// the configuration load.
		return new HashMap<String, String>();
	}

	private String moduleFile(String filename, String name)
	{
		// For cfg/SpectrumConfig.xml and TCPConnect this gives cfg/TCPConnectConfig.xml. A
		// filename with no parent folder gives just TCPConnectConfig.xml.
		return new File(new File(filename).getParentFile(), name + "Config.xml").getPath();
	}

	/**
	 * Reads a file from the file system, else from the classpath. A missing file gives null.
	 */
	private Document loadDOM(String path) throws ConfiguratorException
	{
		InputStream in = Utils.getFileStream(path);

		if(in == null)
			in = FileHandler.getFileAsInputStream(this, path);

		if(in == null)
			return null;

		Document document = Utils.createDOM(in);

		try
		{
			// The document is already built, so an error while closing is ignored.
			in.close();
		}
		catch(Exception ex)
		{}

		// A file that exists but cannot be parsed is an error, unlike a missing file, which gives
		// null.
		if(document == null)
			throw new ConfiguratorException(ConfigEnum.INIT_ERROR, "Could not parse the configuration file " + path);

		return document;
	}

	private Node firstNode(Document document, String xpath)
	{
		// Null covers both a missing document and an XPath that selects nothing. Callers pass such
		// a null node straight on to the config classes.
		NodeList nodes = (document == null ? null : Utils.getXPathNodes(document, xpath));

		return (nodes == null ? null : nodes.item(0));
	}

	private Node moduleRoot(CommIF.Module module) throws ConfiguratorException
	{
		// The module's toString text is both the getDOM key and the file prefix, so a module file
		// not loaded with the main file is loaded here on demand.
		Document document = getDOM(module.toString());

		return (document == null ? null : document.getDocumentElement());
	}

	public Logger getCommonEngineLogger()
	{
		return engineLogger;
	}

	public Logger getCommonEcommerceLogger()
	{
		return ecommerceLogger;
	}

	/**
	 * The main file is searched first, then the module files.
	 */
	public synchronized String getValue(String name)
	{
		// The main file wins. Among the module files the order is the HashMap's iteration order,
		// so a path found in two module files has no fixed winner.
		String value = Utils.getXPathValue(dom, name);

		for(Document module : moduleDOMs.values())
		{
			if(value != null)
				break;

			value = Utils.getXPathValue(module, name);
		}

		return value;
	}

	public Document getDOM()
	{
		return dom;
	}

	/**
	 * Null when there is no &lt;name&gt;Config.xml beside the main file.
	 */
	public synchronized Document getDOM(String name) throws ConfiguratorException
	{
		// Only documents that were found are cached, so a missing module file is searched for
		// again on every call.
		Document module = moduleDOMs.get(name);

		if(module == null)
		{
			module = loadDOM(moduleFile(fileName, name));

			if(module != null)
				moduleDOMs.put(name, module);
		}

		return module;
	}

	public String getVersion()
	{
		return generalData.getVersion();
	}

	/**
	 * 1 Windows, 2 Linux, 3 Mac OS, 0 any other system.
	 */
	public int getOSValue()
	{
		// For example, "Mac OS X" lowercases to "mac os x" and gives 3. A missing property gives
		// an empty string and therefore 0.
		String os = System.getProperty("os.name", "").toLowerCase();

		if(os.startsWith("windows"))
			return 1;
		if(os.startsWith("linux"))
			return 2;
		if(os.startsWith("mac"))
			return 3;

		return 0;
	}

	/**
	 * 0: the SDK runs as a plain Java application.
	 */
	public int getContainerValue()
	{
		return 0;
	}

	public int getFrameworkValue()
	{
		return Utils.stringToInt(generalData.getFramework(), 0);
	}

	public int getVersionValue()
	{
		return Utils.stringToInt(generalData.getVersion(), 0);
	}

	public Version getVersionInstance()
	{
		return version;
	}

	public void setEngineLoggerLogLevel(String level)
	{
		engineLogger.setLevel(Level.toLevel(level));
	}

	public void setEcommerceLoggerLogLevel(String level)
	{
		ecommerceLogger.setLevel(Level.toLevel(level));
	}

	public Map<String, String> getExceptionMap()
	{
		return exceptionMap;
	}

	public TCPConnectConfig getTCPConnect(CommIF.Module module) throws ConfiguratorException
	{
		// A new config object is built on every call from the module file's root element. That
		// element is null when the module file is missing.
		return new TCPConnectConfig(moduleRoot(module));
	}

	public TCPConnectConfig getTCPConnect() throws ConfiguratorException
	{
		return getTCPConnect(CommIF.Module.TCP_CONNECT);
	}

	public TCPConnectConfig getPNSConnect() throws ConfiguratorException
	{
		return getTCPConnect(CommIF.Module.PNS_CONNECT);
	}

	public TCPBatchConfig getTCPBatch() throws ConfiguratorException
	{
		return new TCPBatchConfig(moduleRoot(CommIF.Module.TCP_BATCH));
	}

	public SFTPBatchConfig getSFTPBatch() throws ConfiguratorException
	{
		return new SFTPBatchConfig(moduleRoot(CommIF.Module.SFTP_BATCH));
	}

	/**
	 * Null for a module with no configuration class.
	 */
	public ConfigurationData getProtocolConfig(CommIF.Module module) throws ConfiguratorException
	{
		// TCP_CONNECT and PNS_CONNECT share TCPConnectConfig. Any module not tested below falls
		// through to null.
		if(module.equals(CommIF.Module.TCP_CONNECT) || module.equals(CommIF.Module.PNS_CONNECT))
			return getTCPConnect(module);
		if(module.equals(CommIF.Module.HTTPS_CONNECT))
			return getHTTPSConnect();
		if(module.equals(CommIF.Module.TCP_BATCH))
			return getTCPBatch();
		if(module.equals(CommIF.Module.SFTP_BATCH))
			return getSFTPBatch();

		return null;
	}

	public HTTPSConnectConfig getHTTPSConnect() throws ConfiguratorException
	{
		return new HTTPSConnectConfig(moduleRoot(CommIF.Module.HTTPS_CONNECT));
	}

	/**
	 * Read from &lt;DefaultValues SystemType="..."&gt;&lt;DefaultValue name="" value="" destination=""/&gt;.
	 * A missing destination is "Request".
	 */
	public DefaultValue[] getDefaultValues(SystemType systemType)
	{
		// The SystemType's toString text is placed inside the XPath literal, so the XML attribute
		// must match that text exactly.
		NodeList nodes = Utils.getXPathNodes(dom, "//DefaultValues[@SystemType='" + systemType + "']/DefaultValue");

		if(nodes == null)
			return new DefaultValue[0];

		DefaultValue[] values = new DefaultValue[nodes.getLength()];

		for(int i=0; i < values.length; i++)
		{
			Node node = nodes.item(i);
			// A missing name attribute gives null, and a missing value attribute gives an empty
			// string.
			values[i] = new DefaultValue(Utils.getAttributeValue("name", null, node),
				Utils.getAttributeValue("value", "", node),
				Utils.getAttributeValue("destination", "Request", node));
		}

		return values;
	}

	/**
	 * Null when the module file has no &lt;HeaderInfo name="..."&gt; block of that name.
	 */
	public HeaderInfo getHeaderInfo(String merchantId, CommIF.Module channel) throws ConfiguratorException
	{
		// The channel's module file is loaded on demand. If several HeaderInfo blocks share the
		// name, the first one in the document is used.
		Node node = firstNode(getDOM(channel.toString()), "//HeaderInfo[@name='" + merchantId + "']");

		return (node == null ? null : new HeaderInfo(node));
	}

	public SpecialTemplateNames getSpecialTemplateNames()
	{
		return specialTemplateNames;
	}

	public BatchDirectories getBatchDirectories()
	{
		return batchDirectories;
	}

	public GeneralData getGeneralData()
	{
		return generalData;
	}

	/**
	 * A new object on every call, since callers change it.
	 */
	public ProtocolManager getProtocolManager(CommIF.Module module) throws ConfiguratorException
	{
		try
		{
			// A DispatcherException from the ProtocolManager constructor is rethrown as INIT_ERROR
			// with the same message and cause.
			return new ProtocolManager(firstNode(getDOM(module.toString()), "//ProtocolManager"), module);
		}
		catch(DispatcherException ex)
		{
			throw new ConfiguratorException(ConfigEnum.INIT_ERROR, ex.getMessage(), ex);
		}
	}

	public boolean getBooleanField(String field, CommIF.Module channel)
	{
		try
		{
			// Any failure gives false. This includes a module for which getProtocolConfig returns
			// null, because the resulting NullPointerException is caught here.
			return getProtocolConfig(channel).getBooleanField(field);
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
