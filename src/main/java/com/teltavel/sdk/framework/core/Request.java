package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.ElementPath;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfigurationData;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.DefaultValue;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.factory.RequestFactory;
import com.teltavel.sdk.framework.factory.RequestFactoryIF;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class builds and manipulates sendable Requests.
 */

public class Request extends DispatcherBase implements RequestIF, TemplateIF {
	/** This is the lock object */
	private static String lock = "RequestLock";

	/** This object stores all Templates */
	protected static Map<String, Document> templates = new HashMap<String, Document>();

	/** This object stores all Fields */
	protected Map<String, Field> fields = new HashMap<String, Field>();

	/** This object stores all Template Includes */
	protected Map<String, TemplateInclude> templateIncludes = new HashMap<String, TemplateInclude>();

	/** The path to the template */
	protected String templatePath = null;

	/** The name of the transaction type */
	protected String transactionType = null;

	/** The document object */
	protected Document document = null;

	/** An array of additional formats for this object */
	protected Map<String, Request []> additionalFormats = new HashMap<String, Request []>();

	/** The Factory Interface used to make a new sendable Request */
	protected RequestFactoryIF factory = null;

	/** Flag indicating that the template has been loaded */
	protected boolean templateLoaded = false;

	/** Flag indicatinng that this is an additional format */
	protected boolean isAdditionalFormat = false;

	/** The file name */
	protected String filename = null;

	/** The member variable id */
	protected int id = 1;

	/** The additional format counters */
	protected Map<String, Integer> formatCounters = new HashMap<String, Integer>();

	/** The minimum number of iterations */
	protected int min = 0;

	/** The maximum number of iterations */
	protected int max = 0;

	/** The raw data */
	protected String rawData = null;

	/** Parent object */
	protected Request parent = null;

	/** Format Name */
	protected String formatName = null;

	/** Format To Template */
	protected Map<String, String> formatToTemplate = new HashMap<String, String>();

	/** The host address */
	protected String host = null;

	/** The port number */
	protected String port = null;

	/** The header config name */
	protected String headerInfoName = null;

	/** The version string */
	protected String versionString;

	/** The parsed request content */
	protected Document parsedRequestDoc = null;

	/** Flag indicating the object has been modified */
	protected boolean modified = false;

	/** The Processing system */
	protected SystemType processingSystem = null;

    /** The message type */
    protected CommIF.MessageType requestType = null;

    /** The field binary data */
    protected Map<String, byte[]> binaryFieldData = new HashMap<String, byte[]>();

	/** This contains the protocol manager */
	protected ProtocolManager protocolManager = null;

	/**
	 * This shell class handles the template include elements.
	 *
	 *
	 */
	private class TemplateInclude {
		/** The name of the format */
		public String name = null;
		/** This holds the format if something later overrides it */
		public String deprecated = null;
		/** This flag indicates auto include is enabled */
		public boolean autoInclude = false;
		/** The minimum number of formats allowed (optional) */
		public int min = 0;
		/** The maximum number of formats allowed (optional) */
		public int max = 0;
		/** This overrides the default base file name to load */
		public String filePrefix = null;
		/** This indicates this format is a iterative format type */
		public boolean iterative = false;
		/** This specifies the name of the field to increment */
		public String iterativeCountField = null;
		/** Whether to inherit values from the parent */
		public boolean inheritValue = false;
		/** Constructor */
		public TemplateInclude(final Node node, final String elemPath) {
			name = elemPath;
			// the alias attribute is used when there is no deprecated attribute
			deprecated = Utils.getAttributeValue("deprecated", null, node);
			// A non-null value redirects getAdditionalFormat to the named include.
			if (deprecated == null) {
				deprecated = Utils.getAttributeValue("alias", null, node);
			}
			autoInclude = Utils.stringToBoolean(Utils.getAttributeValue("autoinclude", "false", node));
			min = Utils.stringToInt(Utils.getAttributeValue("min", "0", node), 0);
			// A missing max gives -1, which means unlimited.
			max = Utils.stringToInt(Utils.getAttributeValue("max", "-1", node), 0);
			filePrefix = Utils.getAttributeValue("filePrefix", null, node);
			iterative = Utils.stringToBoolean(Utils.getAttributeValue("iterative", "false", node));
			iterativeCountField = Utils.getAttributeValue("iterativeCountField", null, node);
			inheritValue = Utils.stringToBoolean(Utils.getAttributeValue("inheritValue", "false", node));
		}
	};
	/**
	 * Makes a Request object from a templateName.xml file.
	 *
	 * @exception RequestException An exception from this Class
	 */
	public Request() throws RequestException {
		this((RequestFactoryIF) new RequestFactory());
	}

		/**
	 * Make a request from XML.
	 *
	 * @param xml The xml document
	 * @param rawData The raw data if this object is to be readOnly
	 * @param netMode Can be NetMode.INTERNET for SFTP or NetMode.INTRANET for TCP/IP.
	 * @exception RequestException Any exceptions from this class
	 */
	public Request(final String xml, final String rawData, final NetMode netMode)
		throws RequestException {
		// A non-null rawData makes the object read only, and fields are then detected by
		// isResponseField. The template-loaded check is skipped only when rawData is set.
		this(null, false, rawData, netMode, (RequestFactoryIF) new RequestFactory());

		DocumentLoaderIF loader = factory.makeDocumentLoader();
		try {
			document = loader.loadFromString(xml);
			parseDocument(true);
		} catch (Exception ex) {
			engineLogger.error(ex.getMessage(), ex);
			throw new RequestException(Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
	}

    /**
	 * Makes a Request object from a transaction type and a template document
	 *
	 * @param transType The transaction type
	 * @param doc The template document
	 * @param factory The request factory
	 * @exception RequestException An exception from this Class
	 */
	public Request(final String transType, final Document doc, final RequestFactoryIF factory) throws RequestException {
		this.factory = factory;
		// The document is cloned because parseField rewrites name attributes and clears text, and
		// the caller's document must not change.
		this.document = (Document) Utils.cloneDocument(doc);
		templateLoaded = true;
		transactionType = transType;
		engineLogger = factory.getEngineLogger();
		// The cache for this type is replaced with a copy taken before parseDocument runs, so it
		// still holds the original text content.
		templates.put(transType, (Document) Utils.cloneDocument(document));
		parseDocument(true);
	}

		/**
	 * Makes a Request object from a templateName.xml file.
	 *
	 * @param factory The request factory
	 * @exception RequestException An exception from this Class
	 */
	public Request(final RequestFactoryIF factory) throws RequestException {
		// With a null transaction type no template is loaded. templateLoaded stays false, so field
		// access throws TEMPLATE_NOT_LOADED until loadTemplate is called.
		this((String) null, false, NetMode.INTERNET , factory);
	}

	/**
	 * Makes a Request object from a templateName.xml file.
	 *
	 * @param transactionType The transaction type
	 * @param netMode Can be NetMode.INTERNET for SFTP or NetMode.INTRANET for TCP/IP.
	 * @exception RequestException An exception from this Class
	 */
	public Request(final String transactionType, final NetMode netMode) throws RequestException {
		this(transactionType, false, netMode, (RequestFactoryIF) new RequestFactory());
	}

	/**
	 * Makes a Request object from a templateName.xml file.
	 *
	 * @param transactionType The transaction type
	 * @param isInclude Whether this is an included file
	 * @param netMode Can be NetMode.INTERNET for SFTP or NetMode.INTRANET for TCP/IP.
	 * @param factory A reference to the factory object if one was used
	 * @exception RequestException An exception from this Class
	 */
	public Request(final String transactionType, final boolean isInclude, final NetMode netMode,
		final RequestFactoryIF factory) throws RequestException {
		this(transactionType, isInclude, null, netMode, factory);
	}

	/**
	 * Makes a Request object from the rawData stream.
	 *
	 * @param transactionType The transaction type
	 * @param isInclude Whether this is an included file
	 * @param rawData The raw data if this object is to be readOnly
	 * @param netMode Can be NetMode.INTERNET for SFTP or NetMode.INTRANET for TCP/IP.
	 * @param factory A reference to the factory object if one was used
	 * @exception RequestException An exception from this Class
	 */
	public Request(final String transactionType, final boolean isInclude, final String rawData,
		final NetMode netMode, final RequestFactoryIF factory) throws RequestException {
		this.factory = factory;
		this.transactionType = transactionType;
		engineLogger = factory.getEngineLogger();
		this.rawData = rawData;
		this.netMode = netMode;
		// netMode must not be null, since equals is called on it. A mode matching none of the
		// branches leaves both modules unset.
		if (netMode.equals(NetMode.INTERNET)) {
			batchModule = CommIF.Module.SFTP_BATCH;
			onlineModule = CommIF.Module.HTTPS_CONNECT;
		}
		if (netMode.equals(NetMode.PNS_INTERNET)) {
			batchModule = CommIF.Module.HTTPS_CONNECT;
			onlineModule = CommIF.Module.HTTPS_CONNECT;
		} else if (netMode.equals(NetMode.INTRANET)) {
			batchModule = CommIF.Module.TCP_BATCH;
			onlineModule = CommIF.Module.TCP_CONNECT;
		} else if (netMode.equals(NetMode.PNS_INTRANET)) {
			batchModule = CommIF.Module.PNS_CONNECT;
			onlineModule = CommIF.Module.PNS_CONNECT;
		}
		if (this.transactionType != null) {
			loadTemplate(transactionType, isInclude);
		}
	}

	/**
	 * This sets the parent Request object.
	 *
	 * @param parent The parent object
	 */
	protected void setParentRequest(Request parent) {
		this.parent = parent;
	}
	
	/**
	 * This builds the object's Document object and stores all of the fields.
	 */
	private void parseDocument(final boolean isFirstUse) {
	    // Only the first Request element is considered. A Type attribute of exactly "PNS" selects
	    // the PNS message type, and any other value or a missing attribute selects SLM. Without a
	    // Request element, requestType stays null and all top-level children are parsed.
	    NodeList nodes = document.getElementsByTagName("Request");
	    Node thisNode = nodes.item(0);
	    
	    if (thisNode != null && thisNode.getAttributes() != null) {
    		Node typeNode = thisNode.getAttributes().getNamedItem("Type");
	        if (typeNode == null) {
	        	requestType = CommIF.MessageType.SLM;
	        } else {
	        	String type = Utils.getTextContent(typeNode);
	        	requestType = type != null && "PNS".equals(type)? CommIF.MessageType.PNS : CommIF.MessageType.SLM;
	        }
	    }
	    
	    if (nodes.getLength() == 0) {
	    	nodes = document.getChildNodes();
	    } else {
	    	nodes = nodes.item(0).getChildNodes();
	    }

	    parseNodes(nodes, "/", isFirstUse);
	}

	/**
	 * This method parses the given set of nodes for fields.
	 *
	 * @param nodes The NodeList.
	 * @param basePath The XPath to the root node.
	 */
	private void parseNodes(final NodeList nodes, final String basePath, final boolean isFirstUse) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = (org.w3c.dom.Node) nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// formatName is set once, from the first element reached. That is the first child
				// of the Request element when one exists, or the root element otherwise.
				if (formatName == null) {
					formatName = node.getNodeName();
				}
				if (isField(node)) {
						parseField(node, basePath, isFirstUse);
				} else if (node.getNodeName().equals("TemplateInclude")) {
					/** The name attribute is used before the [# #] token text */
					String name = Utils.getAttributeValue("name", null, node);
					if (name == null) {
						name = Utils.getTextContent(node);
						// A token such as "[# Detail #]" yields "Detail". A later include with the
						// same name replaces the earlier one.
						name = Utils.replace(Utils.replace(name, "[#", ""), "#]", "").trim();
					}
					templateIncludes.put(name, new TemplateInclude(node, name));
				}
				// The base path grows by a slash and the element name at each level. Starting from
				// "/", a top element "Order" gets "//Order" and its child "Item" gets
				// "//Order/Item".
				parseNodes(node.getChildNodes(), (basePath + "/") + node.getNodeName(), isFirstUse);
			}
		}
	}

	/**
	 * Tests whether this node is in response format.
	 *
	 * @param node The Element Node
	 * @return Whether this node is a response field
	 */
	private boolean isResponseField(final Node node) {
		NodeList children = node.getChildNodes();
		// An empty element counts as a field, and any element child rules one out. Otherwise a
		// text node is required.
		if (children.getLength() == 0) {
			return true;
		}
		for (int i = 0; i < children.getLength(); i++) {
			Node child = (org.w3c.dom.Node) children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return false;
			}
		}
		return Utils.getTextNode(node) != null;
	}


	/**
	 * Tests whether this node is a field.
	 *
	 * @param node The Element Node
	 * @return Whether this node is a field
	 */
	private boolean isField(final Node node) {
		// In raw-data mode only the element structure decides what is a field. The attribute
		// markers are ignored.
		if (rawData != null) {
			return isResponseField(node);
		}
		String name = node.getNodeName();
		if (name.equals("TemplateInclude")) {
			return false;
		}
		if (Utils.getTextContent(node).trim().startsWith("[%")) {
			return true;
		}
		if (Utils.getAttributeValue("name", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("start", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("next", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("file", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("start", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("default", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("deprecated", null, node) != null) {
			return true;
		}
		if (Utils.getAttributeValue("inheritValue", null, node) != null) {
			return true;
		}
		// An element with no children is treated as a field even without any marker.
		if (node.getChildNodes().getLength() == 0) {
			return true;
		}
		if (node.getNodeName().equals("Field")) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the node and stores the information the fields object.
	 *
	 * @param node The node for this field
	 * @param basePath The XPath to the parent node
	 *
	 */
	private void parseField(final Node node, final String basePath, final boolean isFirstUse) {
		// A second field with the same name replaces the first in the map.
		Field field = new Field(node, basePath);
		fields.put(field.name, field);
		// This sets the attribute to the field name to insure it doesn't change
		((Element) node).setAttribute("name", field.name);
		Utils.setTextContent(null, node, document);
	}



	/**
	 * Returns the Configurator interface.
	 */
	public ConfiguratorIF getConfig() throws DispatcherException {
		try {
			return factory.getConfigurator();
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		}
	}

	public ProtocolManager getProtocolManager(final CommIF.Module module) throws RequestException {
		try {
			// The protocol manager is cached on first use, and the module passed to later calls is
			// ignored.
			if (protocolManager == null) {
				protocolManager = getConfig().getProtocolManager(module);
			}
			return protocolManager;
		} catch (DispatcherException ex) {
			throw new RequestException(Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		} catch (ConfiguratorException ex) {
			throw new RequestException(Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
	}

    /**
     * Set the protocol manager
     */
    public void setProtocolManager(final SecurityManagerIF manager) {
        protocolManager = manager.toProtocolManager();
    }

	/**
	 * This clears all fields in this format and it's sub-formats.
	 */
	public void clearAllFields() throws RequestException {
		// A read-only request throws before any field is cleared. Clearing then recurses into
		// every sub-format instance.
		isReadOnly();
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			entry.getValue().setValue(null);
		}
		for (Map.Entry<String, Request []> entry : additionalFormats.entrySet()) {
			Request [] list = entry.getValue();
			for (int i = 0; i < list.length; i++) {
				list[i].clearAllFields();
			}
		}
	}

	/**
	 * Returns the raw data.
	 */
	public String getRawData() {
		return rawData;
	}

	/**
	 * Get an additional format.  This is used in conjunction with additional format templates
	 * as defined in the template file.  A min or max value in the template will limit
	 * the number of that type of format that can be added to the Request that is associated
	 * with the format type name.
	 *
	 * @param formatType The template template name
	 * @return A RequestIF object
	 */
	public RequestIF getAdditionalFormat(final String formatType) throws RequestException {
		return getAdditionalFormat(formatType, false);
	}

	/**
	 * Do the actual work of getting an additional format.
	 */
	private RequestIF getAdditionalFormat(String formatType, final boolean allowIterative)
		throws RequestException {
		try {
			entering("getAdditionalFormat");

			isReadOnly();
			isTemplateLoaded();

			TemplateInclude include = templateIncludes.get(formatType);
			if (include == null) {
				throw makeException(Error.FORMAT_DOES_NOT_EXISTS,
					Utils.concat("The format \"", formatType, "\" does not exist"));
			}
			if (!allowIterative && include.iterative) {
				String msg = Utils.concat("The template \"", formatType,
					"\"is not supported by getAdditionalFormat. Use getIterativeFormat instead.");
				throw makeException(Error.INVALID_TEMPLATE, msg);
			}
			// The redirect follows only one level. The target's include supplies filePrefix, min,
			// max and inheritValue.
			if (include.deprecated != null) {
				formatType = include.deprecated;
				include = templateIncludes.get(include.deprecated);
			}
			// The maximum is checked before the counter is incremented, so the test is count + 1 >
			// max. With max 2, the third request sees 3 > 2 and throws.
			validateAllowableNumberOfFormats(formatType);
			incrementFormatCount(formatType);
			String filename = formatType;
			if (include.filePrefix != null) {
				filename = include.filePrefix + filename;
			}
			// The template file name is filePrefix followed by the format type, for example "Pre"
			// plus "Item" gives "PreItem". The instance is stored under this prefixed name.
			Request format = (Request) factory.makeRequest(filename, true, factory);
			if (include.filePrefix != null) {
				// The transaction type is reset to the unprefixed format name because the
				// insertion anchor is looked up by that name.
				format.setTransactionType(formatType);
			}
			format.setParentRequest(this);
			format.setAdditionalFormatFlag(true);
			format.setMin(include.min);
			format.setMax(include.max);
			// With inheritValue the sub-format shares this request's id. Otherwise its id is the
			// 1-based instance count, so the first instance gets 1 and the second gets 2, which
			// selects start or next in autoCalculateSingleField.
			if (include.inheritValue) {
				format.setID(id);
			} else {
				format.setID(formatCounters.get(formatType).intValue());
			}
			putAdditionalFormat(filename, format);
			modified = true;
			return format;
		} finally {
			leaving("getAdditionalFormat");
		}
	}

	/**
	 * Get an iterative format. This is used where you can add multiple records of the same format
	 * type.  A min or max value in the template will also limit the number of that type of format
	 * that can be added to the Request. The count field specified in the template will also be populated.
	 *
	 * @param formatType The name of the iterative format to get.
	 * @return A RequestIF object
	 */
	public RequestIF getIterativeFormat(final String formatType) throws RequestException {
		isReadOnly();
		TemplateInclude include = templateIncludes.get(formatType);
		if (include == null) {
			String msg = String.format("The template \"%s\" does not exist.", formatType);
			throw makeException(Error.INVALID_TEMPLATE, msg);
		}
		if (!include.iterative) {
			String msg = "The template \"" + formatType
				+ "\" is not valid for getIterativeFormat. Use getAdditionalFormat instead.";
			throw makeException(Error.INVALID_TEMPLATE, msg);
		}
		Request format = (Request) getAdditionalFormat(formatType, true);
		// The counter is read after getAdditionalFormat incremented it, so it counts every
		// instance including this one. The count field is written with setReadOnlyField true, so
		// it is filled in even when marked read only.
		int count = formatCounters.get(formatType).intValue();
		if (include.iterativeCountField != null) {
			setField(include.iterativeCountField, Integer.toString(count), null, true);
		}
		String name = format.getDocument().getDocumentElement().getNodeName();
		// The root element gets the count as a suffix. The third "Item" instance becomes "Item3".
		format.renameRootElement(name, count);
		return format;
	}

	/**
	 * Resets the Format. A format must be reloaded into memory
	 * once reset is called.
	 */
	public static void reset() {
		// The cache is shared by all instances. Requests already loaded keep their own copies, and
		// only later loads reread templates.
		templates.clear();
	}

	/**
	 * Returns the transaction type name associated with this object.
	 *
	 * @return The transaction type name
	 */
	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * Set the transaction type name associated with this object.
	 */
	public void setTransactionType(final String transType) {
		transactionType = transType;
		modified = true;

	}

	/**
	 * Returns whether this is an additional format.
	 *
	 * @return The additional format flag
	 */
	public boolean isAdditionalFormat() {
		return isAdditionalFormat;
	}

	/**
	 * Set flag indicating if this is an additional format
	 */
	protected void setAdditionalFormatFlag(final boolean isFormat) {
		isAdditionalFormat = isFormat;
		modified = true;
	}

	/**
	 * Sets the Header config name.
	 *
	 * @param name The config name
	 */
	public void setHeaderInfoName(final String name) {
		headerInfoName = name;
		modified = true;

	}

	/**
	 * Gets the Header config name.
	 *
	 * @return The config name
	 */
	public String getHeaderInfoName() {
		return headerInfoName;
	}

	/**
	 * Returns the transaction name.
	 *
	 * @return The transaction name
	 */
	public String getType() {
		return transactionType;
	}

	/**
	 * Returns the integer value of the content of the specified field.
	 *
	 * @param name The field name
	 * @return The field content
	 */
	public int getIntField(final String name)
		throws RequestException {
		String field = getField(name);
		try {
			// A null field value makes parseInt throw, so the error is reported as INVALID_FIELD.
			// getLongField returns 0 for null instead.
			return Integer.parseInt(field);
		} catch (Exception ex) {
			StringBuffer msg = new StringBuffer("The field value \"");
			msg.append(field);
			msg.append("\" is not a valid integer.");
			throw makeException(Error.INVALID_FIELD, msg.toString());
		}
	}

	/**
	 * Returns the long value of the content of the specified field.
	 *
	 * @param name The field name
	 * @return The field content
	 */
	public long getLongField(final String name)
		throws RequestException {
		String field = getField(name);
		if (field == null) {
			return 0;
		}
		try {
			return Long.parseLong(field);
		} catch (Exception ex) {
			StringBuffer msg = new StringBuffer("The field value \"");
			msg.append(field);
			msg.append("\" is not a valid long.");
			throw makeException(Error.INVALID_FIELD, msg.toString());
		}
	}

	/**
	 * Returns a field by name. If the name can't be found, it'll search based on XPath.
	 *
	 * @param name The name of the field
	 * @return The field
	 */
	protected Field getFieldFromMap(final String name) {
		// The name is tried first as a field name, then against each field's element path. Null is
		// returned when neither matches.
		Field field = fields.get(name);
		if (field != null) {
			return field;
		}
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			if (entry.getValue().elementPath.equals(name)) {
				return entry.getValue();
			}
		}
		return field;
	}

	/**
	 * Returns the content of the specified field.
	 *
	 * @param name The field name
	 * @return The field content
	 */
	public String getField(final String name)
		throws RequestException {
		if (rawData == null) {
			isTemplateLoaded();
		}
			// throw an exception if the request were in the read only mode (from the source string)
		if ((rawData != null) && (fields.size() == 0)) {
			throw makeException(Error.READ_ONLY_FIELD, "The Request contains only raw data.");
		}
		if (name == null) {
			throw makeException(Error.INVALID_FIELD, "The field name is null.");
		}
		// Names containing a slash are resolved through sub-formats. The "[NULL]" marker tells
		// apart a field that exists with a null value.
		if (name.contains("/")) {
			ElementPath path = new ElementPath(name);
			String value = getElementPathField(path.toString());
			if (value.equals("[NULL]")) {
				return null;
			}
			if (value != null) {
				return value;
			}
		}

		Field field = getFieldFromMap(name);
		// Deprecated links are followed until a field without one is reached. A link to an unknown
		// name ends in FIELD_NOT_FOUND.
		while (field != null && field.deprecated != null) {
			field= getFieldFromMap(field.deprecated);
		}
		if (field != null) {
			return field.getValue();
		} else if (transactionType != null && transactionType.equals("PNSNewTransaction")) {
			String[] paths = factory.getTemplateInfo().getFieldPaths(name);
			if (paths.length == 1) {
				String value = getElementPathField(paths[0]);
				if (value != null) {
					return value;
				}
			} else if (paths.length > 1) {
				String msg = "There are more than one field with this name. You must specify"
						+ " the XPath to the field. Your choices are: ";
				for (int i = 0; i < paths.length; i++) {
					if (i > 0) {
						msg = msg + ", ";
					}
					msg = msg + "\"" + paths[i] + "\"";
				}
				throw makeException(Error.INVALID_FIELD, msg);
			}
		}
		throw makeException(Error.FIELD_NOT_FOUND, "The field \"" + name + "\" was not found.");
	}

	/**
	 * This processes an element path name for a field. It basically returns
	 * the text in the field if given a valid element path.
	 *
	 * @param name The element path
	 * @return The Value at the node
	 */
	private String getElementPathField(final String name) throws RequestException {
		// Splitting "/Order/Item/Amount" gives "", "Order", "Item" and "Amount". Empty segments
		// are skipped and the last segment is the field name. The format key is built by
		// concatenation without separators, so "Order" then "OrderItem".
		String[] formats = name.split("/");
		Request request = this;
		String path = "";
		for (int i=0; i < formats.length - 1; i++) {
			if (!isEmpty(formats[i])) {
				path = path + formats[i];
				Request[] templates = ((Map<String, Request[]>) request.getAdditionalFormats()).get(path);
				if (templates == null) {
					templates = ((Map<String, Request[]>) request.getAdditionalFormats()).get(formatToTemplate.get(path));
				}
				if (templates == null) {
					// This means its not an additional format.  It's probably a field.
					ElementPath thePath = new ElementPath(name);
					String value = getField(thePath.getName());
					if (value == null) {
						throw new RequestException(Error.INVALID_FIELD,
							"The additional format \"" + formats[i] + "\" does not exist.");
					}
					return value;
				}
				// An element path cannot choose between several instances of the same format.
				if (templates.length > 1) {
					throw new RequestException(Error.INVALID_FIELD,
						"You cannot use element paths for this field. There are duplicate formats in this path.");
				}
				request = (Request) templates[0];
			}
		}
		String response = request.getField(formats[formats.length - 1]);
		if (response == null) {
			return "[NULL]";
		}
		return response;
	}

	/**
	 * Gets the XML for this object.
	 *
	 * @return XML
	 */
	public String getXML() throws RequestException {
		try {
			entering("getXML");

			return Utils.documentToXML(getDocument());
		} finally {
			leaving("getXML");
		}
	}

	/**
	 * Initialize the inherited fields.
	 */
	protected void processInheritedFields() throws RequestException {
		// Values are first pulled from the parent, then the children are processed so they see the
		// updated values. Finally the values are written into the first element named after each
		// field.
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			Field field = entry.getValue();
			processInheritedField(field);
		}
		for (Map.Entry<String, Request []> entry : additionalFormats.entrySet()) {
			Request [] formats = entry.getValue();
			for (int ctr = 0; ctr < formats.length; ctr++) {
				formats[ctr].processInheritedFields();
			}
		}
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			Field field = entry.getValue();
			if (field.inheritValue) {
				NodeList nodes = document.getElementsByTagName(field.name);
				Utils.setTextContent(field.getValue(), nodes.item(0), document);
			}
		}
	}

	/**
	 * Gets the Document for this object.
	 *
	 * @return The Document Object
	 * @exception RequestException Any Exceptions from this Class
	 */
	public Document getDocument() throws RequestException {
		try {
			entering("getDocument");

			if (rawData == null) {
				isTemplateLoaded();
			}

			// throw an exception if the request were in the read only mode (from the source string)
			if ((rawData != null) && (fields.size() == 0)) {
				throw makeException(Error.READ_ONLY_FIELD, "The Request contains only raw data.");
			}

		    // If the version has not changed from last getDocument() call and no field is inherited, just return cloned object
			if ((parsedRequestDoc != null) && !isVersionChanged() && !hasInheritedFields()) {
				return (Document) Utils.cloneDocument(parsedRequestDoc);
			}
			// The order matters. Minimum counts are checked, auto-include formats are added (which
			// sets modified), the working clone is made, start and next fields are calculated,
			// sub-format documents are inserted at their TemplateInclude anchors, and only then
			// are the anchors removed.
			validateAdditionalFormats();
			addAutoIncludeAdditionalFormats(document);
			Document doc = (Document) Utils.cloneDocument(document);
			Node node = doc.getDocumentElement();
			autoCalculateFields(this, doc);
			processAdditionalFormats(doc, node, this);
			processRemoveTemplateIncludeNodes(doc);

			for (Map.Entry<String, Field> entry : fields.entrySet()) {
				Field field = entry.getValue();
				while (field.deprecated != null) {
					NodeList nodes = doc.getElementsByTagName(field.name);
					if (nodes.getLength() > 0) {
						nodes.item(0).getParentNode().removeChild(nodes.item(0));
					}
					field = getFieldFromMap(field.deprecated);
				}
				// Values are applied in a fixed order: the file default only when no value is set,
				// then the auto method, then the inherited parent value. The inherited value
				// therefore wins whenever the parent has one.
				setDefaultValueFromFile(field);
				autoRunMethod(field);
				processInheritedField(field);

				// The required check runs only after every default source has been applied. A null
				// or empty value fails.
				if (field.required && isEmpty(field.getValue())) {
					throw makeException(Error.FIELD_MISSING,
						"The required field " + "[" + field.name + "] has not been set.");
				}

				Node fieldNode = getFieldNode(doc, field);
				if (field.getValue() != null) {
				Utils.setTextContent(field.getValue(), fieldNode, doc);
				}
				// Dropped fields still receive their value first and are then removed from the
				// output.
				if (field.dropped) {
					fieldNode.getParentNode().removeChild(fieldNode);
				}
			}
			// The built document is cached and the modified flags of the whole sub-format tree are
			// cleared, so the next call returns a clone.
			parsedRequestDoc = doc;
			modified = false;
			setVersionChanged(false);
			return doc;
		} finally {
			leaving("getDocument");
		}
	}

	/**
	 * Returns whether any field of this format inherits its value from the parent.
	 */
	private boolean hasInheritedFields() {
		for (Field field : fields.values()) {
			if (field.inheritValue) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name under which instances of the include are stored.
	 */
	private String getStoredFormatName(TemplateInclude include) {
		String name = include.name;
		if (include.deprecated != null && templateIncludes.get(include.deprecated) != null) {
			name = include.deprecated;
			include = templateIncludes.get(name);
		}
		return include.filePrefix != null ? include.filePrefix + name : name;
	}

	/**
	 * Gets the field's Node from the document.
	 */
	private Node getFieldNode(final Document doc, final Field field) {
		// New-format fields are Field elements matched by their name attribute. Otherwise the
		// first element whose tag is the field name is used, and this may be null.
		if (field.isNewFormat) {
			NodeList nodes = doc.getElementsByTagName("Field");
			for (int i =0; i < nodes.getLength(); i++) {
				String name = Utils.getAttributeValue("name", "", nodes.item(i));
				if (name.equals(field.name)) {
					return nodes.item(i);
				}
			}
		}
		NodeList nodes = doc.getElementsByTagName(field.name);
		return nodes.item(0);
	}

	/**
	 * Gets the file default value from a file and stores it to the node.
	 */
	private boolean setDefaultValueFromFile(final Field field) throws RequestException {
		Logger logger = factory.getEngineLogger();
		// A file default is applied only when a file is named and no value is set, so values
		// already set are never overwritten.
		if ((field.file != null) && (field.getValue() == null)) {
			if (field.field == null) {
				String msg =
					"Default field file specified, with no field attribute in node \""
					+ field.name + "\"";
				logger.error(msg);
				return false;
			}
			Document defaultDoc = null;
			// For Config.xml files, the module token is replaced with the batch module and the
			// configurator name is the text between the last slash and "Config.xml". For example,
			// "cfg/BatchConfig.xml" gives "Batch".
			if (field.file.indexOf("Config.xml") != -1) {
				// get the proper config file for the module
				field.file = Utils.replace(field.file, "[% MODULE %]", batchModule.toString());
				field.file = Utils.replace(field.file, "[%MODULE%]", batchModule.toString());
				int end = field.file.indexOf("Config.xml");
				String text = field.file.substring(0, end);
				int start = text.lastIndexOf("/");
				String name = text.substring(start + 1, end);
				try {
					defaultDoc = factory.getConfigurator().getDOM(name);
				} catch (ConfiguratorException ex) {
					throw makeException(Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
				}
			} else {
				logger.debug("Looking in file " + field.file + " for the field " + field.field + ".");
				String path = factory.getFilePath(field.file, null);
				DocumentLoaderIF loader = factory.makeDocumentLoader();
				// When SPECTRUM_CONFIGFILENAME is set, its value replaces the resolved path.
				String splEnvVar = Utils.getenv("SPECTRUM_CONFIGFILENAME");
				if (splEnvVar != null) {
					path = splEnvVar;
				}
				try {
					defaultDoc = loader.loadFromFile(path);
				} catch (Exception ex) {
					String msg = "The default field value file \"" + path + "\" could not be found.";
					logger.error(msg, ex);
					return false;
				}
			}
			String value = Utils.getXPathValue(defaultDoc, field.field);
			if ((value == null) || (value.length() == 0)) {
				String msg = "No default field value could be found for field \"" + field.name + "\"";
				logger.debug(msg);
				return false;
			}
			// A carriage return or linefeed in the value throws INVALID_FIELD and reports the
			// 0-based position of the character.
			testForInvalidCharacter('\r', value, "carriage return", field.name);
			testForInvalidCharacter('\n', value, "linefeed", field.name);
			logger.debug("Set the field "
				+ field.name
				+ " value to "
				+ value
				+ ".");
			field.setValue(value);
			return true;
		}
		return false;
	}

	/**
	 * This tests the content for the specified character.
	 *
	 * @param ch The character to test for
	 * @param value The content of value
	 * @param charName The name of the character
	 * @param nodeName The name of the node
	 */
	private void testForInvalidCharacter(final char ch, final String value, final String charName,
		final String nodeName) throws RequestException {
		int pos = value.indexOf(Character.toString(ch));
		if (pos != -1) {
			String msg = new StringBuilder().append("There is a ").append(charName)
				.append(" character at position ").append(Integer.toString(pos))
				.append(" in the \"HeaderInfo\\").append(nodeName)
				.append("\" element of the config file. ")
				.append("Remove it and try again.")
				.toString();
			throw makeException(Error.INVALID_FIELD, msg);
		}
	}

	/**
	 * This processes the field to check if the field should inherit the value.
	 */
	private void processInheritedField(final Field field) throws RequestException {
		// The value stays unchanged when there is no parent, the parent has no field of this name,
		// or the parent's value is null.
		if (field.inheritValue) {
			if (parent == null) {
				return;
			}
			Field parentField = parent.getFieldFromMap(field.name);
			if (parentField == null) {
				return;
			}
			if (parentField.getValue() != null) {
				field.setValue(parentField.getValue());
			}
		}
	}

	/**
	 * This removes any field content.
	 *
	 * @param name The field name
	 */
	public void clearField(final String name) throws RequestException {
		// Clearing goes through setField with setReadOnlyField false, so read-only fields cannot
		// be cleared this way.
		setField(name, null, null, false);
	}

    /**
     * Sets the security manager
     */
    public void setSecurityManager(final SecurityManagerIF manager) {
        protocolManager = manager.toProtocolManager();
    }

	/**
	 * Sets the content for the specified field.
	 *
	 * @param name The field name
	 * @param value The value
	 */
	public void setField(final String name, final String value)
		throws RequestException {
			setField(name, value, (byte[]) null, false);
	}

	/**
	 * Set's the binary field data for a field.
	 *
	 * @param fieldName The field name
	 * @param value The binary value
	 */
	public void setField(final String fieldName, final byte[] value) throws RequestException {
		setField(fieldName, null, value, false);
	}

	/**
	 * Gets the binary field data store for the format.
	 *
	 * @return The binary field data
	 */
	public Map<String, byte[]> getBinaryFieldData() {
		return binaryFieldData;
	}

    /**
     * Put binary field data in the map. It shall belong to the top most parent
     * @param elementPath The element path of the field
     * @param value The binary value
     */
    public void putBinaryField(final String elementPath, final byte[] value) {
    	// Binary values move up to the topmost request, whose map holds every binary value keyed
    	// by element path.
    	if (parent != null) {
   			parent.putBinaryField(elementPath, value);
    	} else {
    		binaryFieldData.put(elementPath, value);
    	}
    }

	/**
	 * Sets the content for the specified field.
	 *
	 * @param name The field name
	 * @param value The value
	 */
	public void setField(final String name, final String value, final byte[] bytes,
		final boolean setReadOnlyField)
		throws RequestException {
		isReadOnly();
		isTemplateLoaded();
		if (name == null) {
			throw makeException(Error.INVALID_FIELD, "The field name is null.");
		}
		// A name containing a slash may create sub-formats on the way through
		// setAdditionalFormatField.
		if (name.indexOf("/") != -1) {
			setAdditionalFormatField(name, value, bytes);
			modified = true;
			return;
		}
		Field field = getFieldFromMap(name);
		while (field != null && field.deprecated != null) {
			field = getFieldFromMap(field.deprecated);
		}
		if (field == null && transactionType.equals("PNSNewTransaction")) {
			String [] paths = factory.getTemplateInfo().getFieldPaths(name);
			if (paths.length == 1) {
				setAdditionalFormatField(paths[0], value, bytes);
				return;
			} else if (paths.length > 1) {
				String msg = "There are more than one field with this name. You must specify"
						+ " the XPath to the field. Your choices are: ";
				for (int i = 0; i < paths.length; i++) {
					if (i > 0) {
						msg = msg + ", ";
					}
					msg = msg + "\"" + paths[i] + "\"";
				}
				throw makeException(Error.INVALID_FIELD, msg);
			}
		}
		if (field == null) {
			String msg = "The field \"" + name + "\" does not exist for \"" + getTransactionType() + "\".";
			throw makeException(Error.FIELD_NOT_FOUND, msg);
		}
		// Read-only fields can be written only by internal callers that pass true.
		if (field.readOnly && !setReadOnlyField) {
			String msg = "The field \"" + name + "\" is read only.";
			throw makeException(Error.READ_ONLY_FIELD, msg, false);
		}
		modified = true;
		if (bytes != null) {
			// A path of the form "//X" is cut to "/X" and prefixed with the parent's transaction
			// type, so "//Amount" under parent "Order" becomes "/Order/Amount". The stored
			// elementPath is rewritten permanently, and because it then starts with a single slash
			// the rewrite happens only once.
			if (field.elementPath.startsWith("//")) {
				// Strip the // XPath operator from the element path and
				// prefix it with the parent transaction type.
				field.elementPath = field.elementPath.substring(1);
				if (parent != null) {
					field.elementPath = "/" + parent.transactionType + field.elementPath;
				}
			}
			// Binary data is kept apart and the field's text value is not touched.
			putBinaryField(field.elementPath, bytes);
		} else {
			field.setValue(value);
		}
	}

	/**
	 * Sets the content for the specified field.
	 *
	 * @param fieldName The field name
	 * @param value The value
	 */
	public void setField(final String fieldName, final int value) throws RequestException {
		setField(fieldName, Integer.toString(value));
	}

	/**
	 * Sets the content for the specified field.
	 *
	 * @param fieldName The field name
	 * @param value The value
	 */
	public void setField(final String fieldName, final long value) throws RequestException {
		setField(fieldName, Long.toString(value));
	}

	/**
	 * Validates the additional format entries against the definition in the template xml
	 *
	 * @exception RequestException
	 */
	 public void validateAdditionalFormats() throws RequestException {
		// An include with a minimum must have instances stored under its stored name. The count is
		// compared with the min of the first instance.
		String[] keys = (String[]) templateIncludes.keySet().toArray(new String[]{});
		for (int i = 0; i < templateIncludes.size(); i++) {
			TemplateInclude include = templateIncludes.get(keys[i]);
			if (include.min > 0) {
				Request[] values = additionalFormats.get(getStoredFormatName(include));
				if (values == null || values[0].getMin() > values.length) {
					StringBuffer msg = new StringBuffer("There are only ");
					if (values == null) {
						msg.append("0");
					} else {
						msg.append(values.length);
					}
					msg.append(" instances of the format \"");
					msg.append(include.name);
					msg.append("\", which is lesss than the minimum allowed amount of ");
					msg.append(include.min);
					engineLogger.error(msg.toString());
					throw makeException(Error.FORMAT_VALIDATION_ERROR, msg.toString());
				}
			}
		}
	}

	/**
	 * Sets the host address.
	 *
	 * @param host The host address
	 */
	 public void setHost(final String host) {
	 	this.host = host;
	}

	/**
	 * Sets the port number.
	 *
	 * @param port The port number
	 */
	 public void setPort(final String port) {
	 	this.port = port;
	}

	/**
	 * Returns the host address this object was set to.
	 *
	 * @return The host address
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Returns the port number this object was set to.
	 *
	 * @return The port number
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Sets the version string of the request and its additional formats.
	 *
	 * @param version The version string to use
	 */
	public void setVersionString (final String version) {
		// The version is passed down to every sub-format, and the "setversion" auto method reads
		// it.
		versionString = version;
		String [] keys = (String[])additionalFormats.keySet().toArray(new String[]{});
		for (int i=0; i < additionalFormats.size(); i++) {
			Request [] templates = additionalFormats.get(keys[i]);
			for (int j=0; j < templates.length; j++) {
				templates[j].setVersionString(version);
			}
		}
		// Set the modified flag so getDocument will process
		modified = true;
	}

	/**
	 * This gets the request id value.
	 * We set this to 1 by default, as a request by default is
	 * treated as the first request.
	 */
	protected int getID() {
		return id;
	}

	/**
	 * This sets the minimum number of iterations.
	 */
	protected void setMin(final int min) {
		this.min = min;
	}
	/**
	 * This sets the maximum number of iterations.
	 */
	protected void setMax(final int max) {
		this.max = max;
	}

	/**
	 * This gets the minimum number of iterations.
	 */
	protected int getMin() {
		return min;
	}

	/**
	 * This will replace all token found in all attributes of a given name.
	 *
	 *
	 * @param attribName The attribute name (field, file, etc...)
	 * @param tokenValue The value to set
	 * @param tokenName The token name to replace
	 */
	public void replaceTokensInAttributes(final String attribName, final String tokenValue,
		final String tokenName) {
		Utils.replaceTokensInAttributes(document.getDocumentElement(),
			attribName,
		tokenValue,
		tokenName);
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			Field field = entry.getValue();
			// The cached Field copies are updated as well as the DOM attributes, because
			// getDocument reads field values rather than attributes.
			if (attribName.equals("field") && field.field != null
				&& field.field.contains(tokenName)) {
				field.field = Utils.replace(field.field, tokenName, tokenValue);
			}
			if (attribName.equals("file") && field.file != null && field.file.contains(tokenName)) {
				field.file = Utils.replace(field.file, tokenName, tokenValue);
			}
			if (attribName.equals("start") && field.start != null && field.start.contains(tokenName)) {
				field.start = Utils.replace(field.start, tokenName, tokenValue);
			}
			// The default is reloaded when both file and field are known. Errors are swallowed so
			// one bad default does not stop replacement for the remaining fields.
			if (field.field != null && field.file != null) {
				try {
					setDefaultValueFromFile(field);
				} catch (RequestException ex) {
					// By-design - we do NOT want to re-throw the exception
				}
			}
		}
	}

	/**
	 * Loads the specified template.
	 *
	 * @param transactionType The name of the template
	 * @param isInclude Whether this is an included file
 	 * @exception RequestException Any errors this Class generates
	 */
	public void loadTemplate(final String transactionType, final boolean isInclude)
		throws RequestException {
		try {
			entering("loadTemplate");
			// A template can be loaded only once per instance.
			if (templateLoaded) {
				throw makeException(Error.INVALID_OPERATION, "Template is already loaded.");
			}
			// The static lock serializes reading and filling the template cache, which all
			// instances share.
			synchronized (lock) {
				document = templates.get(transactionType);
				this.transactionType = transactionType;
				if (document == null) {
					document = factory.getDocumentFromStream(transactionType, isInclude);
					parseDocument(true);
					// Here the cached copy is taken after parseDocument, so it carries the name
					// attributes and cleared text written by parseField.
					templates.put(transactionType, (Document) Utils.cloneDocument(document));
				} else {
					// Each instance works on its own clone, and parseDocument(false) rebuilds the
					// field maps from that clone.
					document = (org.w3c.dom.Document) Utils.cloneDocument(document);
					parseDocument(false);
				}
			}
			templateLoaded = true;
		} finally {
			leaving("loadTemplate");
		}
	}

	/**
	 * Gets the file name of this Request.
	 *
	 * @return The file name
	 */
	public String getFileName() {
		return filename;
	}

	protected void setID(final int value) {
		id = value;
		// Set the modified flag so getDocument will process
		modified=true;
	}

	/**
	 * Get the additional formats Map of this object.
	 *
	 * @return The additional formats Map
	 */
	protected Map<String, Request []> getAdditionalFormats() {
		return additionalFormats;
	}

	/**
	 * Returns a fixed test string.
	 */
	public static String testAutoRunMethod() {
		return "Testing...";
	}

	/**
	 * Tests if the template has been loaded.
	 */
	private void isTemplateLoaded() throws RequestException {
		if (!templateLoaded) {
			throw makeException(Error.TEMPLATE_NOT_LOADED, "Template is not loaded.");
		}
	}

	/**
	 * This increments the format count for the given format
	 */
	private void incrementFormatCount(final String formatType) {
		Integer count = formatCounters.get(formatType);
		int currCount = 0;
		if (count != null) {
			currCount = count.intValue();
		}
		// The first increment stores 1.
		count = new Integer(currCount + 1);
		formatCounters.put(formatType, count);
	}

	/**
	 * Tests if the maximum number of this format has been reached.
	 *
	 * @param formatType The format type name
	 */
	private void validateAllowableNumberOfFormats(final String formatType)
		throws RequestException {
		TemplateInclude include = templateIncludes.get(formatType);
		// A max of -1 means no limit. The first instance is never rejected, because no count
		// exists yet.
		if (include.max == -1) {
			return;
		}
		Integer count = formatCounters.get(formatType);
		if ((count != null) && (count.intValue() + 1 > include.max)) {
			StringBuffer msg = new StringBuffer("The Format \"");
			msg.append(formatType);
			msg.append("\" could not be added. This attempt exceeds its ");
			msg.append("maximum allowed instances, max=");
			msg.append(include.max);
			throw makeException(Error.FORMAT_ALREADY_EXISTS, msg.toString());
		}
	}

	/**
	 * This increments the value of the element and returns the incremented value.
	 *
	 * @param template The Request
	 * @param fieldName The field name of the field
	 * @param format The starting format
	 */
	private String autoIncrementFieldValue(final Request template,
		final String fieldName, final String format)
		throws RequestException {
		int length = format.length();
		int value = 0;
		try {
			value = Integer.parseInt(format);
		} catch (Exception e) {
			String msg ="Invalid attribute value: Element=" + fieldName
				+ ", attribute=next";
			throw makeException(Error.INTERNAL_ERROR, msg, e);
		}
		// The result is the next value plus id minus 2, zero-padded on the left to the width of
		// the next attribute. With next "0002", id 2 gives "0002" and id 3 gives "0003". So the
		// second instance uses next unchanged, and each later instance adds one.
		value += template.getID() - 2;
		String result = Integer.toString(value);
			//Adding the padding to the beginning of String
		while (result.length() < length) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Run automethod on the field if one is specified and set the result on the field.
	 */
	private void autoRunMethod(final Field field)
		throws RequestException {
		if (field.method == null) {
			return;
		}
		// "setversion" is matched ignoring case and uses versionString. Other methods are called
		// by name, and a null result leaves the value unchanged.
		if (field.method.equalsIgnoreCase("setversion")) {
			field.setValue(versionString);
			return;
		}
		String value = Utils.callAutoGenerateFieldMethod(field.method);
		if (value != null) {
			field.setValue(value);
		}
	}

	/**
	 * This auto calculates a single field.
	 */
	private String autoCalculateSingleField(final Field field, final Request template,
		Document baseDoc)
		throws RequestException {
		String value = "";
		// id 1 or lower uses start and higher ids use next. With no next attribute the result is
		// null, and autoCalculateFields stores that null.
		if (template.getID() <= 1) {
			value = field.start;
		} else {
			value = field.next;
		}
		if (value == null) {
			return null;
		}
		String currentValue = field.getValue();
		// A value set by the caller is kept unless it is still a "[%" placeholder.
		if ((currentValue != null) && (currentValue.length() > 0)
			&& !currentValue.startsWith("[%")) {
			return currentValue;
		}
		if (template.getID() <= 1) {
			return value;
		}
		String newValue = autoIncrementFieldValue(template, field.name, value);
		return newValue;
	}

	/**
	 * Insert the document in the target document.
	 *
	 * @param baseDoc The document to modify
	 * @param parentNode The parent node for inserting
	 * @param templateDoc The content to insert
	 * @param templateName The template include name
	 */
	private Node processInsertTemplateDocument(final Document baseDoc, Node parentNode,
		final Document templateDoc, final String templateName)
		throws RequestException {
		// A TemplateInclude that is a direct child is preferred. Otherwise the first matching one
		// anywhere in the document is used, and its own parent becomes the insertion parent. When
		// no anchor exists, null is returned and the sub-format is left out.
		Node includeNode = getTemplateIncludeNodeOneLevel(parentNode, templateName);
		if (includeNode == null) {
			includeNode = getTemplateIncludeNode(baseDoc, templateName);
			if (includeNode == null) {
				return null;
			}
			parentNode =includeNode.getParentNode();
		}

		if (includeNode == null) {
			StringBuffer msg = new StringBuffer("Could not ");
			msg.append("find the TemplateInclude for node \"");
			msg.append(templateName);
			msg.append("\"");
			engineLogger.warn(msg.toString());
			return null;
		}
		// The node has to be imported because DOM does not allow inserting a node owned by another
		// document. Inserting before the anchor keeps repeated instances in the order they were
		// added.
		Node importedNode = baseDoc.importNode(templateDoc.getDocumentElement(), true);
		try {
			parentNode.insertBefore(importedNode, includeNode);
		} catch (Exception ex) {
			// Insertion failures are logged as warnings and do not stop the build.
			factory.getEngineLogger().warn("Failed to insert a template node.", ex);
		}
		return importedNode;
	}

	/**
	 * Return the template include node that's only one level down.
	 */
	private Node getTemplateIncludeNodeOneLevel(final Node parent, final String name) {
		Node child =parent.getFirstChild();
		while (child != null) {
			if (!child.getNodeName().equals("TemplateInclude")) {
				child = child.getNextSibling();
				continue;
			}
			String childName = getTemplateIncludeName(child);
			if (childName.equals(name)) {
				return child;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	/**
	 * Process the additional formats found in the template and use the token values
	 * within the element as values within the document.
	 */
	private void processAdditionalFormats(final Document baseDoc, final Node parentNode,
		final Request template)
		throws RequestException {
		int mapsize = template.getAdditionalFormats().size();
        // Get the set of entries
        Iterator<Map.Entry<String, Request []>> pairs = template.getAdditionalFormats().entrySet().iterator();
	    // The iterator is advanced once per entry, up to the size read before the loop.
	    for (int i=0; i < mapsize; i++) {
        		Map.Entry<String, Request []> entry = pairs.next();
			Request [] formats = (Request []) entry.getValue();
			if ((formats != null) && (formats.length > 0)
				&& (formats[0].getMin() > formats.length)) {
				StringBuffer msg = new StringBuffer("There are only ");
				msg.append(formats.length);
				msg.append(" instances of the format \"");
				msg.append(formats[0].getTransactionType());
				msg.append("\" but there must be at least ");
				msg.append(formats[0].getMin());
				msg.append(".");
				String error = msg.toString();
				throw makeException(Error.FORMAT_VALIDATION_ERROR, error);
			}

			for (int j = 0; j < formats.length; j++) {
				Request format = (Request) formats[j];
				Node newNode = processInsertTemplateDocument(baseDoc,
					parentNode,
					format.getDocument(),
				format.getTransactionType());
				if (newNode != null) {
					processAdditionalFormats(baseDoc, newNode, format);
				}
			}
		}
	}

	/**
	 * This checks for and adds any auto include additional formats.
	 */
	private void addAutoIncludeAdditionalFormats(final Document doc)
		throws RequestException {
		for (Map.Entry<String, TemplateInclude> entry : templateIncludes.entrySet()) {
			TemplateInclude include = entry.getValue();
			// An auto-include format is added only when no instance exists under its stored name.
			if (!include.autoInclude || additionalFormats.get(getStoredFormatName(include)) != null) {
				continue;
			}
			getAdditionalFormat(include.name);
		}
	}

	/**
	 * This performs the auto calculation of fields.
	 */
	private void autoCalculateFields(final Request request, final Document baseDoc)
		throws RequestException {
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			Field field = entry.getValue();
			// Only fields with a start attribute are calculated.
			if (field.start == null) {
				continue;
			}
			field.setValue(autoCalculateSingleField(field, request, baseDoc));
		}
	}

	/**
	 * This removes all TemplateInclude elements from the document.
	 */
	private void processRemoveTemplateIncludeNodes(final Document baseDoc)
		throws RequestException {
		NodeList nodes = baseDoc.getElementsByTagName("TemplateInclude");
		if (nodes.getLength() == 0) {
			return;
		}
		// getElementsByTagName returns a live NodeList, so removing item(0) shifts the next match
		// into position 0. The loop ends once no TemplateInclude element is left. This runs after
		// processAdditionalFormats because the include elements serve as insertion anchors until
		// then.
		while (nodes.item(0) != null) {
				Node node = nodes.item(0);
			if (node == null) {
				continue;
			}
			Node parent = node.getParentNode();
			parent.removeChild(node);
		}
	}

	/**
	 * This puts the additional format in the Map.
	 *
	 * @param name The name of the sub-format
	 * @param template The template to store in the Map
	 */
	private void putAdditionalFormat(final String name, final Request template) {
		// The array is recreated one slot larger on every add, which keeps instances in the order
		// they were created.
		Request []formats = additionalFormats.get(name);
		Request newTemplates[] = null;
		if (formats == null) {
			newTemplates = new Request [1];
		}
		else {
			newTemplates = new Request [formats.length + 1];
			for (int i = 0; i < formats.length; i++) {
				newTemplates[i] = (Request) formats[i];
			}
		}
		int index = newTemplates.length - 1;
		try {
			newTemplates[index] = template;
		} catch (Exception ex) {
			try {
				factory.getEngineLogger().warn("Failed to store additional format.", ex);
			} catch (RequestException e) {

			}
		}
		// The first instance's root element name is mapped to the key under which the instances
		// are stored. getElementPathField uses this mapping to resolve element names back to
		// format keys.
		String fname = newTemplates[0].formatName;
		formatToTemplate.put(fname, name);
		additionalFormats.put(name, newTemplates);
	}

	/**
	 * Makes a RequestException and logs in the error log.This overloaded method
	 * is for the 'different' exceptions catching in the class.
	 *
	 * @param error The message type
	 * @param message The message
	 */
	private RequestException makeException(final Error error, final String message)
		throws RequestException {
		return makeException(error, message, null, false);
	}

	/**
	 * Makes a RequestException and logs in the error log.This overloaded method
	 * is for the 'different' exceptions catching in the class.
	 *
	 * @param error The message type
	 * @param message The message
	 */
	private RequestException makeException(final Error error, final String message,
		final boolean isDebug)
		throws RequestException {
		return makeException(error, message, null, isDebug);
	}

	/**
	 * Makes a RequestException and logs in the error log.
	 *
	 * @param error The message type
	 * @param message The message
	 * @param cause The cause of the exception
	 */
	private RequestException makeException(final Error error, final String message,
		final Throwable cause)
		throws RequestException {
		StringBuffer buffer = new StringBuffer("RequestException: ");
		buffer.append(error.toString());
		buffer.append(", ");
		buffer.append(message);
		engineLogger.error(buffer.toString(), cause);
		return new RequestException(error, message, cause);
	}

		/**
	 * Makes a RequestException and logs in the error log.
	 *
	 * @param error The message type
	 * @param message The message
	 * @param cause The cause of the exception
	 * @param isDebug Whether to log as a debug message
	 */
	private RequestException makeException(final Error error, final String message,
		final Throwable cause, final boolean isDebug)
		throws RequestException {
		StringBuffer buffer = new StringBuffer("RequestException: ");
		buffer.append(error.toString());
		buffer.append(", ");
		buffer.append(message);
		if (isDebug) {
			engineLogger.debug(buffer.toString());
		} else {
			engineLogger.error(buffer.toString());
		}
		if (cause == null) {
			return new RequestException(error, message, cause);
		}
		return new RequestException(error, message);
	}

	/**
	 * This is an accessor method used to determine if either this format or any of the
	 * sub-formats have had the version changed.
	 *
	 * @return The state of the modified flag
	 */
	public boolean isVersionChanged() {
		// A modified flag anywhere in the sub-format tree counts as a change.
		if (modified) {
			return true;
		}
		for (Map.Entry<String, Request []> entry : additionalFormats.entrySet()) {
			Request [] tempArr = entry.getValue();
			for (int ctr = 0; ctr < tempArr.length; ctr ++) {
				if (tempArr[ctr].isVersionChanged()) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * This is an accessor method used to update the modified flag.
	 *
	 * @param state The new state value of the modified flag
	 */
	public void setVersionChanged(final boolean state) {
		modified = state;

		for (Map.Entry<String, Request []> entry : additionalFormats.entrySet()) {
			Request [] tempArr = entry.getValue();
			for (int ctr = 0; ctr < tempArr.length; ctr ++) {
				tempArr[ctr].setVersionChanged(state);
			}
		}
	}

    /**
     * Set the processing system that will process this request, and set the default values.
     *
     * @param type The processing system the request is going to.
     * @param module The module for the protocol manager
     *
     * @exception RequestException
     */
    public void setProcessingSystem(final SystemType type, final CommIF.Module module) throws RequestException {
        processingSystem = type;

        try {
            // The protocol manager is fetched first because setDefaultValues writes into it.
            getProtocolManager(module);
            setDefaultValues();
        } catch (RequestException ex) {
        	throw ex;
        } catch (Exception ex){
            throw new RequestException(Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Gets the destination system this request was set to.
     *
     * @return The processing system
     */
    public SystemType getProcessingSystem() {
        return processingSystem;
    }

	/**
	 * Renames the root element. This is used by iterative templates.
	 */
	protected void renameRootElement(String name, int index)
		throws RequestException {
		// The rename is a textual replacement of the first "<name>" and the first "</name>" in the
		// serialized XML, followed by a reparse. An opening tag carrying attributes does not match
		// the pattern.
		String xml = Utils.documentToXML(document);
		xml = xml.replaceFirst("<" + name + ">", "<" + name + Integer.toString(index) + ">");
		xml = xml.replaceFirst("</" + name + ">", "</" + name + Integer.toString(index) + ">");
		DocumentLoaderIF loader = factory.makeDocumentLoader();
		try {
			document = loader.loadFromString(xml);
		} catch (Exception ex) {
			engineLogger.error(ex.getMessage(), ex);
			throw new RequestException(Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * This is used to set a field using an element path.  It first checks to see if
	 * the path is really a regular field, and then the last node matches a field name
	 * in the template.  If so, then call the setField method.
	 */
	public void setAdditionalFormatField(String name, String value, byte[] bytes)
		throws RequestException {
		ElementPath path = new ElementPath(name);
		// If the path matches nodes in this document it is a plain field, and only its last
		// segment is used.
		Node[] nodes = path.getNodes(document);
		if (nodes.length != 0) {
			String[] elements = name.split("/");
			setField(elements[elements.length - 1], value, bytes, false);
			return;
		}
		String[] formats = name.split("/");
		Request request = this;
		String formatName = "";
		for (int i=0; i < formats.length -1; i++) {
			if (!isEmpty(formats[i])) {
				// PNS requests concatenate segments without separators, as getElementPathField
				// does. Other requests use the single segment.
				if (requestType == CommIF.MessageType.PNS)
					formatName = formatName + formats[i];
				else 
					formatName = formats[i];
				
				// Formats allowing multiple instances are rejected because a path cannot choose
				// the instance.
				if (factory.getTemplateInfo().allowsMultiples(formatName)) {
					throw makeException(Error.INVALID_OPERATION, "Element Path notation is not allowed"
						+ " for the format \"" + name + "\". Use getAdditionalFormat instead.");
				}
				TemplateInclude include = null;
				// An existing first instance is reused, then one under the alias name. Otherwise a
				// new sub-format is created.
				if (request.getAdditionalFormats().containsKey(formatName)) {
					request = (Request)(request.getAdditionalFormats().get(formatName))[0];
				} else if (((include = request.templateIncludes.get(formatName)) != null)
					&& (include.deprecated != null)) {
					String deprecatedName = include.deprecated;
					if (request.getAdditionalFormats().containsKey(deprecatedName)) {
						request = (Request)(request.getAdditionalFormats().get(deprecatedName))[0];
					} else {
						request = (Request)request.getAdditionalFormat(formats[i]);
					}
				} else {
					request = (Request)request.getAdditionalFormat(formats[i]);
				}
			}
		}
		request.setField(formats[formats.length-1], value, bytes, false);
	}

	/**
	 * Sets the default request values specified in the ProtocolManager.xml file.
	 *
	 * @exception Exception Any error while setting the default values.
	 */
	private void setDefaultValues() throws Exception {
        // Without a protocol manager, one is chosen by netMode. Internet modes use HTTPS, intranet
        // uses TCP, and any other mode uses PNS.
        if (protocolManager == null){
            if (netMode.equals(NetMode.INTERNET) || netMode.equals(NetMode.PNS_INTERNET)) {
                getProtocolManager(CommIF.Module.HTTPS_CONNECT);
            } else if (netMode.equals(NetMode.INTRANET)) {
                getProtocolManager(CommIF.Module.TCP_CONNECT);
            } else {
                getProtocolManager(CommIF.Module.PNS_CONNECT);
            }
        }
        DefaultValue[] defaults = factory.getConfigurator().getDefaultValues(getProcessingSystem());
        ConfigurationData data = protocolManager;
        for (int i = 0; i < defaults.length; i++) {
            // A destination containing "ProtocolManager" goes to the protocol manager and anything
            // else goes to request fields. Only empty targets are filled, so caller values win.
            if (defaults[i].destination.indexOf("ProtocolManager") != -1) {
                if (isEmpty(data.getField(defaults[i].name))) {
                    data.setField(defaults[i].name, defaults[i].value);
                }
            } else {
                if (isEmpty(getField(defaults[i].name))) {
                    setField(defaults[i].name, defaults[i].value);
                }
            }
        }
    }

	/**
	 * Throws an exception if this object is read-only.
	 */
	private void isReadOnly() throws RequestException {
		// Any request holding raw data is read only.
		if (rawData != null) {
			String msg = "This object is read-only.";
			throw makeException(Error.READ_ONLY_FIELD, msg);
		}
	}

	/**
	 * Prints all fields and their values.
	 */
	public void dumpFields() {
		System.out.println("*** DUMPING FIELDS ***");
		for (Field field : fields.values()) {
			System.out.println(String.format("  %s=%s", field.name, field.getValue()));

		}
	}

	/**
	 * This gets the template include node given the format type.
	 */
	private Node getTemplateIncludeNode(final Document searchDocument, final String formatType)
		throws RequestException {
		NodeList nodes = searchDocument.getElementsByTagName("TemplateInclude");
		for (int i=0; i < nodes.getLength(); i++) {
			Node node = (org.w3c.dom.Node) nodes.item(i);
			String token = getTemplateIncludeName(node);
			if (token.equals(formatType)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * This will return the template name from the template include node.
	 */
	private String getTemplateIncludeName(Node node) {
		// Only bracketed text is read here and the name attribute is not consulted. Any other
		// content yields "", which never matches a non-empty include name.
		if (node == null) {
			return "";
		}
		String token = Utils.getTextContent(node).trim();
		if (token.startsWith("[#") && token.endsWith("#]")) {
			token = token.substring(2, token.length() -2);
			token = token.trim();
			return token;
		}
		return "";
	}

}
