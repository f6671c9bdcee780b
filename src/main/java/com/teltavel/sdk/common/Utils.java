package com.teltavel.sdk.common;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.core.FileWrapper;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
* @class com.teltavel.sdk.common.Utils
* @brief Various utility Functions for XML and XML DOM Trees
*/
public class Utils {
/** @internal
* Protect against creating an instance of this class
*/
    private Utils() {}

static private Logger logger = Logger.getRootLogger();

    /**
     * Matches an optional minus, digits, then an optional fraction. For example, "-3.50" and "12."
     * match.
     */
    private static Pattern doublePattern =
                                   Pattern.compile("-?\\d+(\\.\\d*)?");
    
/**
* @internal
* Allows if an alternate logger is to be used
*/
    public static void setLogger(Logger log) {
        logger = log;
    }

/**
* @internal
* Integer to Base 64 encode digit
* 
* @static
* @param ch Integer value to convert to digit
* @return Int byte representing base 64 digit
*/
    public static int base64Digit(int ch)
        throws Exception {
        int retval = 0;

        if (ch < 0) {
            throw new Exception("value " + ch + " out of range");
        } else if (ch < 0x1a) {
            retval = ch + 'A';
        } else if (ch < 0x34) {
            retval = ch - 0x1a + 'a';
        } else if (ch < 0x3e) {
            retval = ch - 0x34 + '0';
        } else if (ch == 62) {
            retval = '+';
        } else if (ch == 63) {
            retval = '/';
        } else {
            throw new Exception("value " + ch + " out of range");
        }
        return retval;
    }

/**
* @internal
* Create a version string for the header
*
* @static
* @param os OS ID
* @param fw Framework ID
* @param mode Mode ID
* @param con Connection type ID
* @param ver Version ID
* @return Version String 4 bytes represented as string
*/
    public static byte[] makeVersion(int os, int fw, int mode, int con, int ver)
                            throws Exception {
       byte digit[] = new byte[4]; // base 64 digit for each value
       byte sixBits = 0x3f; // 0000 0000 0011 1111 
       // The upper bounds match the bit widths packed below. A larger value would spill into the
       // neighbouring field.
       if (os > 31 || fw > 31 || mode > 3 || con > 15 || ver > 255) {
           throw new Exception("argument out of range");
       }
       if (os < 0 || fw < 0 || mode < 0 || con < 0 || ver < 0) {
           throw new Exception("argument out of range");
       }

       // Packs the five fields into 24 bits as os(5) fw(5) mode(2) con(4) ver(8). For example,
       // os=1, fw=2, mode=1, con=3, ver=4 gives 000010 001001 001100 000100, which is 561924.
       int result = os; // just to make the code more readable
       result <<= 5; // 00xs xxxx
       result |= fw;
       result <<= 2; // 0000 00xx
       result |= mode;
       result <<= 4; // 0000 xxxx
       result |= con;
       result <<= 8; // 1111 1111 0000 0000 0000 0000
       result |= ver; // xxxx xxxx

       byte tmp;

       // Each digit takes the next six bits, from the highest down. With 561924 the groups are 2,
       // 9, 12 and 4, which become "CJME".
       tmp = (byte) (result >> 18); // shift to zero out right 16
       tmp &= sixBits;				// mask
       digit[0] = (byte) base64Digit(tmp);

       digit[1] = (byte) (result >> 12);// shift 12 bits
       tmp = (byte) (digit[1] & sixBits); // mask
       digit[1] = (byte) base64Digit(tmp);

       digit[2] = (byte) (result >> 6);
       tmp = (byte) (digit[2] & sixBits);
       digit[2] = (byte) base64Digit(tmp);

       tmp = (byte) (result & sixBits);// mask all bits but the right six
       digit[3] = (byte) base64Digit(tmp);
       return digit;
}

/**
* @internal
* Converts document to XML, retaining formatting
* 
* @static
* @param document DOM document will be converted
* @return String of document in XML format
*/
    public static String documentToXML(Document document) {
        OutputFormat of = new OutputFormat();
        of.setIndenting(true);
        of.setMethod("xml");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DOMSerializer serializer = new XMLSerializer(baos, of);
        try {
            serializer.serialize(document);
        } catch (IOException ex) {
// We will assume that we never get this error
            if (logger != null) {
                logger.info("Got exception: " + ex.getClass().getName() +
                    " with message: " + ex.getMessage());
                logger.debug("Exception details", ex);
            }
        }
        // toString decodes with the platform default charset. After an IOException, whatever was
        // written so far is returned.
        return baos.toString();
	}

/**
* @internal
* Make a deep copy of the source Document
* 
* @static
* @param source DOM Document that will be cloned
* @return DOM Document matching the source document
*/
    public static Document cloneDocument(Document source) {
         // Only the document element is imported, so a doctype and any comments or processing
         // instructions outside it are not copied.
         Document dest = new DocumentImpl();
         dest.appendChild(dest.importNode(source.
                  getDocumentElement(), true));
         return dest;
    }

/**
* @internal
* Get the value of an environment variable, falling back to the
* system property of the same name
*
* @static
* @param variable Name of Environment variable to be fetched
* @return The value of the environment variable or null
*/
    public static String getenv(String variable) {
        String retval = null;

        // The 1.4 runtime does not support System.getenv, so only the system property is consulted
        // there.
        if( System.getProperty("java.version").startsWith("1.4")) {
            retval = System.getProperty(variable);
        } else {
            retval = System.getenv(variable);
            // The environment variable wins, and the system property of the same name is only a
            // fallback.
            if (retval == null) {
                retval = System.getProperty(variable);
            }
        }
        return retval;
    }

/**
* @internal
* Will get the text content of the node or empty string
* if there was no text node
*
* @static
* @param node Node to get the textcontent from
* @return The text content of node or empty string
*/
    public static String getTextContent(Node node) {
        Node textNode = getTextNode(node);

        // Only the first text child is read. A CDATA section has a different node type and is
        // skipped.
        if (textNode == null) {
            return "";
        } else if (textNode.getNodeValue() == null) {
            return "";
        } else {
            return textNode.getNodeValue();
        }
    }

/**
* @internal
* Will set the text content of the node.  If there is no text
* node one will be created
*
* @static
* @param value Text to set as textcontent of the node
* @param node Node to set the textcontent of
* @param document DOM Document that node is part
*/
    public static void setTextContent(
        String value, Node node, Document document) {
        // Other node types are left unchanged without any error.
        if (node.getNodeType() != Node.ELEMENT_NODE &&
            node.getNodeType() != Node.ATTRIBUTE_NODE) {
            return;
        }
        Node textNode = getTextNode(node);
        if (textNode == null) {
            textNode = document.createTextNode(value);
            node.appendChild(textNode);
        } else {
            textNode.setNodeValue(value);
        }
    }

/**
* @internal
* Converts an string representing a 2 digit hex number
* to single character, [asc => Hex] to string
*
* @static
* @param value The 2 digit hex number
* @return The single character (byte) represented by the 2 digit hex number
*/
    public static String stringToHexChar(String value) {
        String baseStr = value;

        // For example, "[41]" and "41" both give the one-character string for 0x41. Non-hex input
        // throws NumberFormatException.
        if (baseStr.startsWith("[")) {
            baseStr = baseStr.substring(1);
        }
        if (baseStr.endsWith("]")) {
            baseStr = baseStr.substring(0, baseStr.length() - 1);
        }

        StringBuilder builder = new StringBuilder();
        builder.append((char) Integer.parseInt(baseStr, 16));
        return builder.toString();
    }

/**
* @internal
* Will get child node of node that is a Text node. If there is
* no text node child, then null will be returned
*
* @static
* @param node Node to search for child Text node
* @return Child text node or null if there is none
*/
    public static Node getTextNode(Node node) {
        Node nodeCheck = node.getFirstChild();
        while (nodeCheck != null &&
               nodeCheck.getNodeType() != Node.TEXT_NODE) {
            nodeCheck = nodeCheck.getNextSibling();
        }
        return nodeCheck;
    }

/**
* @internal
* Gets the current GMT time in DDHHMMSS format
*
* @static
* @return current GMT/UCT in DDHHMMSS (Day, Hour, Minute, Second)
*/
    public static String getCurrentGMTTimeString() {
        // Get current time
        SimpleDateFormat formatter = new SimpleDateFormat ("ddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date today = new Date();
        // The formatter is given the GMT zone directly, so the default zone is not changed. The
        // format is day of month, then 24-hour hour, minute and second.
        String timeString = formatter.format(today);
        return timeString;
    }

/**
* @internal
* Builds a Date string to the specified format
*
* @static
* @param format Date format to use
* @return TimeString of the current time/date in the specified format
*/
  public static String getCustomDateString(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat (format);
        Date now = new Date();
        return formatter.format(now);
    }

/**
* @internal
* Will get the attribue value for the attribute name
* specified from the node returning ret val if not found
*
* @static
* @param name Name of attribute to find
* @param ret Value to return if attribute is not found
* @param node Node to find attribute in
* @return Attribute Value or ret if not found
*/
    public static String getAttributeValue(
            String name, String ret, Node node) {
        // Only element nodes carry attributes. An attribute with an empty value has no text child
        // and yields "".
        if (node == null || node.getAttributes() == null) {
            return ret;
        }
        Node attrib = node.getAttributes().getNamedItem(name);
        if (attrib == null) {
            return ret;
        }
        return getTextContent(attrib);
    }

/**
* @internal
* Will find boolean attribue of the specified name and
* node returning truth if not found
*
* @static
* @param name Name of attribute to find
* @param truth Value to return if attribute is not found
* @param node Node to find attribute in
* @return Attribute value as boolean or truth if not found
*/
    public static boolean getBoolAttributeValue(
            String name, boolean truth, Node node) {
        String def = truth ? "true" : "false";
        // The default goes through the same parsing. Any value other than "true", ignoring case,
        // is false.
        return stringToBoolean(getAttributeValue(name, def, node));
    }

/**
* @internal
* Will get the attribute as a Long value for the specified name
* if the attribute or the node not found the default is returned
*
* @static
* @param name Name of attribute to find
* @param def Value to return if attribute is not found
* @param node Node to find attribute in
* @return Attribute value in Long format if ret
*/
    public static long getLongAttributeValue(
            String name, long def, Node node) {
        // A present but non-numeric attribute throws NumberFormatException rather than returning
        // def.
        return Long.parseLong(getAttributeValue(
           name, Long.toString(def), node));
    }

/**
* @internal
* Will open the file and return a stream to that
* file.
*
* @static
* @param in File name to be read
* @return An InputStream to the data in in, or null if the file was not found
*/
    public static InputStream getFileStream(String in)  {
        // The caller owns the returned stream and must close it.
        File file = new File(in);
        FileInputStream fstr = null;
        try {
           fstr = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            fstr = null;
        }
        return fstr;
    }

/**
* @internal
* Will evaluate the expression on the tree and return the nodeset
* If throw is true and there is no node defined the exception will
* be thrown
*
* @static
* @param document Document to apply the xpath expr to
* @param expression The xpath expression to apply
* @return String value of the xpath
*/
    public static String getXPathValue(
            Document document, String expression) {
        try {
            // A bad expression and a missing node both come back as null.
            return getXPathValue(document, expression, false);
        } catch (Exception ex) {
        // If we throw nothing but harm.  This says false
        // so no exception will be thrown
            return null;
        }
    }

/**
* @internal
* Will evaluate the expression on the tree and return the nodetext
* If throw is true and there is no node defined the exception will
* be thrown
*
* @static
* @param document Document to apply the xpath expr to
* @param expression The xpath expression to apply
* @param throwOnFails Throw eception if xpath expression fails
* @return String value of the xpath
*/
    public static String getXPathValue(
            Document document, String expression, boolean throwOnFails)
            throws Exception {
        String retval = null;
	NodeList nodes  = getXPathNodes(document, expression);

        if (nodes == null) {
        	if (throwOnFails) {
            	throw new Exception("Nodes does not exist");
        	}
        	return null;
        }
        // nodes is non-null only when it holds at least one node. getNodeValue is null for
        // elements, so the expression should select text() or an attribute.
        retval = nodes.item(0).getNodeValue();
        if (nodes.getLength() > 1) {
            StringBuffer msg =
              new StringBuffer("Expected only one node for ");
            msg.append(expression);
            msg.append(" returning first value found");
        }

        return retval;
    }

/**
* @internal
* Will get the root node of the document
*
* @static
* @param document to get the root of
* @return Document Root Node (document level)
*/
    public static Node getRootNode(Document document) {
	// This is the document element only when nothing precedes it. A leading comment or DOCTYPE
	// would be returned instead.
	return document.getFirstChild();
    }

/**
* @internal
* Evaluates the XPath statement and returns the NodeList
*
* @static
* @param document Document to apply Xpath statement on
* @param expression Xpath expression to apply
* @return NodeList matching expression
*/
    public static NodeList getXPathNodes(
            Document document, String expression) {
	return getXPathNodes(getRootNode(document), expression);
    }

/**
* @internal
* Evaluates the XPath statement and returns the NodeList
*
* @static
* @param root Local root of subset of document to be xpath filtered
* @param expression Xpath expression to apply
* @return NodeList matching expression
*/
    public static NodeList getXPathNodes(Node root, String expression)  {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String prefix = null;
        String uri = null;
        if (root != null) {
            uri = root.getNamespaceURI();
            prefix = root.getPrefix();
        }
        // Only the root's own prefix is bound. A default namespace without a prefix gets no
        // context.
        if (prefix != null && uri != null) {
            NamespaceContext context =
               new NamespaceContextImpl(prefix, uri);
            xpath.setNamespaceContext(context);
        }
        NodeList nodes;
        try {
            nodes = (NodeList) xpath.evaluate(
                   expression, root, XPathConstants.NODESET);
        } catch (XPathExpressionException xpe) {
            return null;
        }
        // An empty node-set is turned into null, so callers test for null instead of checking the
        // length.
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes;
    }

/**
* @internal
* Read Property value from Document where the document
* conforms to the <PropertList><Property></> structure in
* /SystemConfig/ConfigurationDoc
*
* @static
* @param document Document to find property value in
* @param property Property name to get value of
* @return String value of the specified property
*/
    public static String getPropertyValue(
            Document document, String property) {
        StringBuffer propXPath = null;
        Node root = getRootNode(document);
        String prefix = null;

		if (root != null && root.getPrefix() != null) {
			prefix = root.getPrefix()  + ":";
		}

		// For example, root prefix "p" and property "Timeout" give
		// "/p:xml/p:PropertyList/p:Timeout/text()". Without a prefix the path is
		// "/xml/PropertyList/Timeout/text()".
		if (prefix != null && !prefix.equals("null:")) {
			propXPath = new StringBuffer(
			  "/" + prefix + "xml/" + prefix + "PropertyList/" + prefix);
		} else {
        	propXPath = new StringBuffer("/xml/PropertyList/");
		}
        propXPath.append(property);
        propXPath.append("/text()");
 		return getXPathValue(document, propXPath.toString());
    }

/**
* @internal
* Read Property value for property name from the document if the property is
* not found or name is not a valid number the default val will be returned
* See: getIntPropertyValue(Document, String) for details
*
* @static
* @param doc Document to get property value from
* @param name Property name to get value of
* @param defval Default property value
*/
    public static int getIntPropertyValue(Document doc,
                                       String name, int defval)  {
         int retval = 0;

         try {
             // A missing property and a non-integer value both fall back to defval.
             retval = Utils.getIntPropertyValue(doc, name);
         } catch (Exception e) {
             retval = defval;
         }
         return retval;
    }

/**
* @internal
* Read Property value from Document where the document
* conforms to the <PropertList><Property></> structure in
* /SystemConfig/ConfigurationDoc
*
* @static
* @param doc Document to get property value from
* @param name Property name to get value of
* @return Property Value of specified property property
* name (if it exists in /SystemConfig/ConfigurationDoc/PropertList)
*/
    public static int getIntPropertyValue(Document doc, String name)
           throws Exception, NumberFormatException {
        int retval = 0;
        String value = null;

        value = Utils.getPropertyValue(doc, name);
        if (value == null) {
            throw new Exception(name + " value not found");
        }
        try {
            retval = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            // The original parser message is kept, and the property name and raw value are added
            // to it.
            throw new NumberFormatException(ex.getMessage() +
                    " Number specified for " + name + " (" + value +
                    ") is not an integer, using default");
        } catch (Exception ex) {
            throw ex;
        }
        return retval;
    }

/**
* @internal
* Will convert the boolean string to boolean returning
* true if it equals true regardless of case.  Otherwise false
*
* @static
* @param boolString String representing a boolean value
* @return Returns true if string is "true" regardless of case
*         otherwise returns false
*/
    public static boolean stringToBoolean(String boolString) {

        if (boolString != null &&
                 boolString.toLowerCase().equals("true")) {
            return true;
        }
        return false;
    }

/**
* @internal
* Converts an integer as string to int, returning defaultValue
* if missing or is not a number
*
* @static
* @param value String representing a integer value
* @param defaultValue Return if here is no valid value
* @return Returns numeric value of value or defaultValue
*/
    public static int stringToInt(String value, int defaultValue) {
        int valint = defaultValue;

        try {
            if (value == null) {
                return defaultValue;
            }
            // The pattern keeps out "+5", ".5" and "1e3". "12.5" passes it but fails parseInt, and
            // a value out of int range also fails, so both give the default.
            if (!doublePattern.matcher(value).matches()) {
               return defaultValue;
            }
            valint = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
        // Not an integer, return the default
            valint = defaultValue;
        }
        return valint;
    }

/**
* @internal
* Build a DOM structure from the XML and return it
*
* @static
* @param fptr File to be parsed into DOM tree
*/
    public static Document createDOM(InputStream fptr) {
        return Utils.createDOM(fptr, null, null);
    }

/**
* @internal
* Build a DOM structure from the XML and return it
*
* @static
* @param fptr File to be parsed into DOM tree
* @param schema Schema XML that input file should be validated against
* @param errHand Error handler for validating document
* @return Makes a XML DOM biulder read the iostream fptr
*/
    public static Document createDOM(
            InputStream fptr, InputStream schema, ErrorHandler errHand) {
        Document retval = null;
        File schemaFile = null;
        FileOutputStream ostream = null;

        try {
            DocumentBuilderFactory factory =
                        DocumentBuilderFactory.newInstance();
            // Do not resolve external entities of the parsed document
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            // Without a schema the factory stays non-namespace-aware, so parsed nodes report no
            // prefix and the XPath helpers use unprefixed paths.
            if (schema != null) {
                factory.setNamespaceAware(true);
                factory.setValidating(true);
                factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                // The schema stream is copied to a file because the schema source attribute is
                // given a File.
                schemaFile =
                    File.createTempFile("schema", ".xsd");
                ostream = new FileOutputStream(schemaFile);
                    byte[] transBuffer = new byte[TRANSFER_BUFSIZE];
                    int len = 0;
                while ((len = schema.read(transBuffer)) > 0) {
                    ostream.write(transBuffer, 0, len);
                }
                // The schema stream is closed here, but fptr is left to the caller.
                schema.close();
                ostream.close();
                factory.setAttribute(JAXP_SCHEMA_SOURCE, schemaFile);
            }
            DocumentBuilder builder =
                 factory.newDocumentBuilder();
            if (errHand != null) {
                builder.setErrorHandler(errHand);
            }
            // Any failure, including a parser that rejects the entity features, is logged and
            // gives a null document.
            retval = builder.parse(fptr);
        } catch (Exception ex) {
            StringBuffer msg = new StringBuffer();
            if (ex instanceof ParserConfigurationException) {
                msg.append("XML Parser is not configured correctly");
            }
            if (ex instanceof IOException) {
                msg.append("Got IO error while parsing xml configuration: ");
                msg.append(ex.getMessage());
            }
            if (ex instanceof SAXException) {
                msg.append("Failed to parse xml configuration, ");
                msg.append("got error: ");
                msg.append(ex.getMessage());
            }

            if (logger != null) {
                logger.info("Got exception: " + ex.getClass().getName() +
                            " with message: " + ex.getMessage() + "\n" + msg);
            }
        } finally {
            if (ostream != null ) {
                try {
                    ostream.close();
                } catch (Exception e) {
                // ignore close exceptions
                }
            }
        }
        if (schemaFile != null) {
            schemaFile.deleteOnExit();
            // deleteOnExit is registered first, so a file that cannot be deleted now is still
            // removed at JVM exit.
            if (!schemaFile.delete() && logger != null) {
                try {
                    logger.info("Failed to delete file: " +
                        schemaFile.getCanonicalPath());
                } catch (Exception e) {
                // ignore exceptions
                }
            }
        }

        return retval;
   }
/**
* @internal
* Return the contents of a stacktrace as a String for logging
*
* @static
* @param aThrowable Exception to convert stack trace to string
* @return String representation of stack trace for aThrowable
*/
    public static String getStackTrace( Throwable aThrowable ) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter( result );
        aThrowable.printStackTrace( printWriter );
        return result.toString();
    }

/**
* @internal
* Builds a Date string from the current date in the Spectrum required format
*
* @static
* @return return the current time in the date format
*/
    public static String getCurrentDateString() {
        Date date = new Date();

        String pattern = "yyMMdd";
        SimpleDateFormat sdf =
                  new SimpleDateFormat(pattern);
        // The field position is only needed to call this format overload, and its result is not
        // used.
        FieldPosition pos = new FieldPosition(0);
        StringBuffer empty = new StringBuffer();
        StringBuffer dateStr = sdf.format(date, empty, pos);
        return dateStr.toString();
    }

/**
* @internal
* Calls auto generated field method for this information field
*
* @static
* @param method Method to be called
* @return String representation of the result of the method call or null
*/
    public static String callAutoGenerateFieldMethod(String method) {
        String className = null;
        Class c = null;
        Method m = null;
        int pos = -1;

        // method must be "class.method" with the class fully qualified. The last dot separates the
        // two parts.
        pos = method.lastIndexOf(".");
        if (pos == -1) {
            return null;
        }

        className = method.substring(0, pos);
        String methodName = method.substring(pos + 1);

        try {
            c = Class.forName(className);
            m = c.getMethod(methodName);
            // The target must be a public static method with no arguments that returns String.
            // Anything else, or any exception, gives null.
            return (String) m.invoke(null);
        } catch (Exception ex) {
            return null;
        }
    }

/**
* @internal
* Replaces all instances of tokens in attributes of all nodes in the
* document with tokens specified replaced with tokenvalue
*
* @static
* @param node Node to find tokens in
* @param attribname Name of attribute to replace tokens in
* @param tokenVal Replacement value for tokens
* @param tokenName String representation of the token
*/
    public static void replaceTokensInAttributes(
                Node node, String attribname,
                String tokenVal, String tokenName) {

        // Handles this node and every following sibling. Children are handled by recursion, so the
        // recursion depth follows the tree depth.
        do {
            int pos = -1;
            String value = null;
            Node child = null;

            // Look for token:
            if (node.getAttributes() == null ||
                node.getAttributes().getLength() == 0) {
                child = node.getFirstChild();
                if (child != null) {
                    Utils.replaceTokensInAttributes(
                            child, attribname, tokenVal, tokenName);
                }
                // In a do-while, continue still runs the sibling step in the condition, so nodes
                // without attributes are descended and then passed.
                continue;
            }
            Node attrib = node.getAttributes().getNamedItem(attribname);
            if (attrib != null) {
                value = Utils.getTextContent(attrib);
                // Only the first occurrence is replaced. For example, token "${HOME}" with value
                // "/opt" turns "${HOME}/x" into "/opt/x".
                pos = value.indexOf(tokenName);
                if (pos > -1) {
                    StringBuffer buffer = new StringBuffer(
                                             value.substring(0, pos));
                    buffer.append(tokenVal);
                    buffer.append(value.substring(pos + tokenName.length()));
                    Utils.setTextContent(
                            buffer.toString(), attrib, node.getOwnerDocument());
                }
            }

            child = node.getFirstChild();
            if (child != null) {
                replaceTokensInAttributes(child, attribname, tokenVal, tokenName);
            }
        } while ((node = node.getNextSibling()) != null);
    }

/**
* @internal
* Compares 2 byte array to see if they are equal
*
* @static
* @param buf1 Main buffer buf2 is checked against
* @param index1 Location of Index that buf2 will be checked
*/
    public static boolean bytesEqual(byte buf1[], int index1, byte buf2[]) {
        boolean retval = false;

        if (buf1 == null || buf2 == null) {
            return retval;
        }
        // Returns false when either array is null or buf2 is empty.
        for (int i = 0; i < buf2.length; i++) {
            if (i + index1 < buf1.length) {
                if (buf1[index1 + i] != buf2[i]) {
                    retval = false;
                    break;
                }
                retval = true;
            } else {
                retval = false;
                break;
            }
        }
        return retval;
    }

/**
* @internal
* Count the number of chars whatChar in the string
*
* @static
* @param msgs Main string to count the occurance of whatChar in
* @param whatChar Character that will be counted in msgs
*/
    public static int countChars(String msgs, char whatChar) {
        int retval = 0;
        // Counts bytes in the platform default charset, so whatChar should be ASCII to match.
        byte buf[] = msgs.getBytes();
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == whatChar) {
                retval++;
            }
        }
        return retval;
    }

/**
* @internal
* Convert the contents of the Bytebuffer from offset to end of the buffer
* into a string and return a prettied up version.
*
* @static
* @param start Header to prepend to bytebuffer output
* @param inbuf The ByteBuffer to be printed out
* @param offset Offeset value for where in bytebuffer contents are desired
*/
    public static String printByteBuffer(String start,
                        ByteBuffer inbuf, int offset)  {
        // Prints the bytes from offset up to limit().
        int len = inbuf.limit() - offset;

        return Utils.printByteBuffer(start, inbuf, offset, len);
    }

/**
* @internal
* Convert the contents of the Bytebuffer from offset to end of the buffer
* into a string and return a prettied up version.
*
* @static
* @param start Header to prepend to bytebuffer output
* @param inbuf The ByteBuffer to be printed out
* @param offset Offeset value for where in bytebuffer contents are desired
*/
    public static String printByteBuffer(String start, ByteBuffer inbuf,
                                                 int offset, int len)  {
        // array() needs a buffer backed by an accessible array. Position and arrayOffset are
        // ignored.
        byte buf[] = inbuf.array();

        return Utils.printBytes(start, buf, offset, len);
    }

/**
* @internal
* Print the hex values out
*
* @static
* @param start Header to prepend to bytebuffer output
* @param buf Byte Array to be printed out
**/
    public static String printBytes(String start, byte[] buf) {
        return Utils.printBytes(start, buf, 0, buf.length);
    }

/**
* @internal
* Print the hex values out from offset for number of bytes
*
* @static
* @param start Header to prepend to bytebuffer output
* @param buf Byte Array to be printed out
* @param offset Offeset value for where in bytebuffer contents are desired
*/
    public static String printBytes(
                 String start, byte[] buf, int offset, int len)  {
        StringBuffer retstr = new StringBuffer();
        String retval = "";

        for (int i = offset; i < (len + offset); i++) {
            char it = (char) buf[i];
            // The high-bit test is needed because casting a negative byte to char gives a value of
            // 0xFF80 or more, which Character.isLetterOrDigit may accept. Only ASCII letters and
            // digits are printed as they are.
            if (Character.isLetterOrDigit(it) && ((buf[i] & 0x80) != 0x80)){
                retstr.append((char) buf[i]);
            } else {
                retstr.append(" ");
                retstr.append('\\');
                // Other bytes are written as a backslash and unpadded hex with a space on each
                // side. For example, {'A', 0x0a} prints as "A \a ".
                retstr.append(Integer.toString((buf[i] & 0xff), 16));
                retstr.append(' ');
            }
        }
        if (start != null) {
            retval = start + retstr.toString();
        } else {
            retval = retstr.toString();
        }
        return retval;
    }

/**
* @internal
* Searches for string which in the list <strings>
* and returns true if found or false if not
*
* @static
* @param strings List of strings to search for which in
* @param which String to find and return true or false value for
*/
    public static boolean inStringList(List<String> strings, String which) {
        boolean retval = false;

        if (strings == null) {
            return retval;
        }
        for (Iterator iter = strings.iterator(); iter.hasNext(); ) {
            String text = (String) iter.next();
            // which must not be null once the list has entries. Null entries in the list are
            // tolerated.
            if (which.equals(text)) {
                retval = true;
                break;
            }
       }
       return retval;
    }

/**
* @internal
* Tests starting at offset 0 in start for checkForm
*
* @static
* @param start The main buffer to search for checkForm
* @param checkForm The byte array to search for
*/
    public static boolean bytesStartWith(byte[] start, byte[] checkForm) {
        return Utils.bytesStartWith(start, 0, checkForm);
    }

/**
* @internal
* Tests starting at offset in start for checkForm
*
* @static
* @param start The main buffer to search for checkForm
* @param checkForm The byte array to search for
* @param offset Offeset value for where in byte array search will start
*/
    public static boolean bytesStartWith(
                     byte[] start, int offset, byte[] checkForm) {
        boolean retval = false;
        int j = 0;

        int len = start.length - offset;
        // An offset past the end, or an empty checkForm, gives false.
        if (len >= checkForm.length) {
            for (int i = offset; j < checkForm.length; i++, j++) {
                if (start[i] != checkForm[j]) {
                    retval = false;
                    break;
                }
                retval = true;
            }
        }
        return retval;
    }

/**
* @internal
* Will check whether start matches the EOF trailer record
*
* @static
* @param start The buffer to compare with the EOF trailer record
*/
    public static boolean compareToEOF(byte[] start) {
        byte trailerRec[] = {0x45, 0x4f, 0x46, 0x45, 0x4f, 0x46, 0x45,
                            0x4f, 0x46};

        // The trailer is the buffer being searched and start is the pattern. The result is true
        // only when start is non-empty, at most nine bytes long, and equal to the leading bytes of
        // the trailer. A longer start returns false.
        return Utils.bytesStartWith(trailerRec, start);
    }

/**
* @internal
* Will look for any setter methods that begin with prefix
* in the data class and fill in the data with the value from the
* document found using the baseXPath and the method name as the
* last part of the xpath
*
* will invoke all methods that begin with this prefix and return string
*   - if the value is numeric, then the Method argument must be int
*
* @static
* @param dataclass DataClass method to invoke setters on
* @param prefix Prefix used to detect setter calls
* @param baseXPath Base xpath to prepend to method name to get xpath
* @param document DOM document that holds set values
*/
    public static void fillDataClassWithDefaults(
                Object dataClass, String prefix,
                String baseXPath, Document document)
                throws Exception  {
        Utils.fillDataClassWithDefaults(
                dataClass, prefix, baseXPath, document, true);
    }

/**
* @internal
* Will look for any setter methods that begin with prefix
* in the data class and fill in the data with the value from the
* document found using the baseXPath and the method name as the
* last part of the xpath
*
* will invoke all methods that begin with this prefix and return string
*   - if the value is numeric, then the Method argument must be int
*
* @static
* @param dataclass DataClass method to invoke setters on
* @param prefix Prefix used to detect setter calls
* @param baseXPath Base xpath to prepend to method name to get xpath
* @param document DOM document that holds set values
* @param skipEmpty Skip setter calls when the value is null or empty
*/
    public static void fillDataClassWithDefaults(
                Object dataClass, String prefix,
                String baseXPath, Document document, boolean skipEmpty)
                throws Exception  {
        Utils.fillDataClassWithDefaults(
            dataClass, prefix, baseXPath, document, skipEmpty, null);
    }

/**
* @internal
* Will look for any setter methods that begin with prefix
* in the data class and fill in the data with the value from the
* document found using the baseXPath and the method name as the
* last part of the xpath
*
* will invoke all methods that begin with this prefix and return string
*   - if the value is numeric, then the Method argument must be int
*
* @static
* @param dataclass DataClass method to invoke setters on
* @param prefix Prefix used to detect setter calls
* @param baseXPath Base xpath to prepend to method name to get xpath
* @param document DOM document that holds set values
* @param skipEmpty Skip setter calls when the value is null or empty
* @param xpath namespace to use
*/
    public static void fillDataClassWithDefaults(
                Object dataClass, String prefix,
                String baseXPath, Document document, boolean skipEmpty,
                String xpathNamespace)
                throws Exception  {
        Class cls = dataClass.getClass();
        Method[] methods = cls.getMethods();
        String xPath = null;
        StringBuffer bname = null;

        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
			// Only public methods, including inherited ones, that start with the prefix and take a
			// single String or Integer parameter are treated as setters.
			int argType = determineArgumentType(prefix, methods[i]);
            if (argType != -1) {
                bname = new StringBuffer();
                if (xpathNamespace != null) {
                    bname.append(xpathNamespace);
                    if (!xpathNamespace.endsWith(":")) {
                        bname.append(":");
                    }
                }
                bname.append(name.substring(prefix.length()));
                // For example, prefix "set", baseXPath "//Defaults/", namespace "p" and
                // setTimeout(Integer) give "//Defaults/p:Timeout/text()". The prefix resolves only
                // when it equals the document root's prefix, because that is the only binding
                // getXPathNodes installs.
                xPath = baseXPath + bname.toString() + "/text()";
                String value = getXPathValue(document, xPath);
                // An empty element has no text node, so it is treated the same as a missing one.
                if (value == null && skipEmpty) {
                    continue;
                }
                Object[] params = new Object[1];
                if (argType == 1 && value != null) {
                    try {
                        // A value that is not an integer is skipped when skipEmpty is true.
                        // Otherwise the setter is called with null.
                        params[0] = new Integer(value);
                    } catch (Exception e) {
                        if (logger != null) {
                            logger.warn("value: " + value + " for element: " +
                                   baseXPath + bname.toString() +
                                   " is not an integer, skipping");
                        }
                        if (skipEmpty) {
                            continue;
                        } else {
                            params[0] = null;
                        }
                    }
                } else {
                    params[0] = value;
                }
                // When skipEmpty is false, a missing value still calls the setter with null.
                methods[i].invoke(dataClass, params);
            }
        }
    }

/**
* @internal
* Will return true if "number" can be represented as an integer
*
* @static
* @param number Number in string form to test
*/
    public static boolean isInteger(String number) {
        try {
            // A null string makes parseInt throw, so it gives false.
            Integer.parseInt(number);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

/**
* @internal
* Will return true if path is recognized as a absolute path either as
* /xxxxx, or D:xxxxx, or \xxxxx
*
* @static
* @param path Path to determine with OS will regard as absolute
*/
    public static boolean isAbsolutePath(String path) {
        if (path.startsWith("/")) {
           return true;
        }
        // Any character followed by a colon counts. For example, "C:\x", "/etc" and "\x" are
        // absolute, while "a/b" and "" are not.
        if(path.length()>1 && path.charAt(1)==':'){
           return true;
        }
        if (path.startsWith("\\")) {
           return true;
        }
        return false;
    }

/**
* @internal
* Gets the type of method arg one of: String, Integer, or unknown
*
* @static
* @param prefix method prefix, String set<field> return String arg
* @param m Method to determine argument type
*/
    private static int determineArgumentType(String prefix, Method m) {
       if (!m.getName().startsWith(prefix)) {
           return -1;
       }
       Class<?>[] paramType = m.getParameterTypes();
       if (paramType.length != 1) {
            return -1;
	   }
       // Only java.lang.Integer matches here, so a setter taking a primitive int is ignored.
       if (paramType[0].equals(String.class)) {
           return 0;
       } else if (paramType[0].equals(Integer.class)) {
           return 1;
       }
       return -1;
    }

/**
* @internal
* create a unique filename, null if it would be longer than 31 characters
* convert any non-alphanumeric character (! and @ for example) to '_' character
*
* @static
* @param config         configurator object
* @param sftpPID        PID to use
* @param fileName       File name base
*/
    public static String getUniqueFileName(
                ConfiguratorIF config, String sftpPID, String fileName) {
        String fileextension = null;
        try {
            fileextension = config.getSFTPBatch().getFileExtension();
        } catch (ConfiguratorException ex) {
        // No need to log this message
        }

        // A missing file extension in the configuration is treated like a missing argument and
        // gives null.
        if (sftpPID == null || fileName == null ||
                    fileextension == null || !sftpPID.matches("[0-9]*")) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // "hh" is the 12-hour clock and "SSS" is milliseconds, so the name carries nine digits of
        // day, hour, minute and millisecond.
        SimpleDateFormat sdf = new SimpleDateFormat("ddhhmmSSS");

        // For example, PID "123456", name "AB" and extension "dat" give "123456.SDKAB" followed by
        // nine digits and ".dat", which is 25 characters. An empty PID passes the digit check.
        String remoteFileName = validateSFTPFileName(sftpPID)
                             + ".SDK" +  validateSFTPFileName(fileName)
                             + sdf.format(cal.getTime())
                             + "." + validateSFTPFileName(fileextension);
        if (remoteFileName.length() > 31) {
            return null;
        } else {
            return remoteFileName;
        }
    }

/**
* @internal
* @static
* validate String for valid characters
*
* @param fileName file name string
*/
    public static String validateSFTPFileName (String fileName) {
       // '-' and '_' are kept only when nothing else needs replacing. Otherwise every
       // non-alphanumeric character becomes '_'. For example, "a-b" stays "a-b", but "a-b!"
       // becomes "a_b_".
       if (!fileName.matches("[0-9A-Za-z\\-_]*")) {
           return fileName.replaceAll("[^0-9A-Za-z]", "_");
       } else {
           return fileName;
       }
    }

/**
* @internal
* @static
* Concat one string to another
*
* @param one String to append to
* @param two String to append to one
*/
    public static String concat(String one, String two) {
        StringBuffer msg = new StringBuffer(one);
        msg.append(two);
	    return msg.toString();
    }

/**
* @internal
* @static
* Concat one string to another
*
* @param one String to append to
* @param two String to append to one
* @param three String to append to one
*/
    public static String concat(String one, String two, String three) {
        StringBuffer msg = null;
        // Only this overload treats a null first argument as empty. The others pass it to the
        // StringBuffer constructor, which throws. A null later argument is appended as "null".
        if (one == null) {
            msg = new StringBuffer();
        } else {
            msg = new StringBuffer(one);
        }
        msg.append(two);
        msg.append(three);
        return msg.toString();
    }

/**
* @internal
* @static
* Concat one string to another
*
* @param one String to append to
* @param two String to append to one
* @param three String to append to one
*/
    public static String concat(String one, int two, String three) {
        StringBuffer msg = new StringBuffer(one);
        msg.append(two);
        msg.append(three);
        return msg.toString();
    }

/**
* @internal
* @static
* Concat one string to another
*
* @param one String to append to
* @param two String to append to one
* @param three String to append to one
* @param four String to append to one
* @return One and Two and Three and Four concatenated
*/
    public static String concat(
                           String one, String two, String three, String four) {
        StringBuffer msg = new StringBuffer(one);
        msg.append(two);
        msg.append(three);
        msg.append(four);
        return msg.toString();
    }

/**
* @internal
* @static
* Replace sub string in string with specified replacement
*
* @param source String to append to
* @param find String to replace in source
* @param replaceWith String to replace with
* @return Modified String
*/
    public static String replace(
               String source, String find, String replaceWith) {
        // If find equals replaceWith, the source comes back unchanged without scanning.
        if (find.equals(replaceWith)) {
            return source;
        }
        String prefix;
        String suffix;
        String result = source;
        int pos = 0;
        // The search resumes after the inserted text, so a replacement that contains find is not
        // rescanned. For example, replacing "a" with "aa" in "aa" gives "aaaa".
        while ((pos = result.indexOf(find, pos))  != -1) {
            prefix = result.substring(0, pos);
            suffix = result.substring(pos + find.length());
            result = Utils.concat(prefix, replaceWith, suffix);
            pos += replaceWith.length();
        }
        return result;
    }

/**
* @internal
* Pad the start of the source string to length (not length is modified)
*
* @static
* @param source String to be padded
* @param padWith Character to pad with
* @param length Length to pad to no padding is length < source.length()
* @return Left padded string
*/
    public static String padLeft(String source, char padWith, int length) {
        String safeSource = "";
        StringBuffer buffer = null;

        if (source != null) {
            safeSource = source;
        }
        buffer = new StringBuffer(safeSource);

        // Never truncates, and a null source counts as empty. For example, padLeft("42", '0', 5)
        // gives "00042", and a length of 1 returns "42".
        for (int i = safeSource.length(); i < length; i++) {
            buffer.insert(0, padWith);
        }
        return buffer.toString();
    }

/**
* @internal
* Pad the end of the source string to length (not length is modified)
*
* @static
* @param source String to be padded
* @param padWith Character to pad with
* @param length Length to pad to no padding is length < source.length()
* @return  Right padded string
*/
    public static String padRight(String source, char padWith, int length) {
        String safeSource = "";
        StringBuffer buffer = null;

        if (source != null) {
            safeSource = source;
        }
        buffer = new StringBuffer(safeSource);

        // For example, padRight("ab", ' ', 4) gives "ab  ".
        for (int i = safeSource.length(); i < length; i++) {
            buffer.append(padWith);
        }
        return buffer.toString();
    }

/**
* @internal
* Pad the end of the source long to length (not length is modified)
*
* @static
* @param source long to be padded
* @param padWith Character to pad with
* @param length Length to pad to no padding is length < source.length()
* @return  Right padded string
*/
    public static String padRight(long source, char padWith, int length) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(source);

        int len = buffer.length();
        for (int i = len; i < length; i++) {
            buffer.append(padWith);
        }
        return buffer.toString();
    }

/**
* @internal
* Pad the start of the source Long to length (not length is modified)
*
* @static
* @param source Long to be padded
* @param padWith Character to pad with
* @param length Length to pad to no padding is length < source.length()
* @return Left padded string
*/
    public static String padLeft(long source, char padWith, int length) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(source);

        int len = buffer.length();
        for (int i = len; i < length; i++) {
            buffer.insert(0, padWith);
        }
        return buffer.toString();
    }

/**
* @internal
* Gets the document from local path relative to class running in
*
* @param fileName XML file to parse
* @param instance Object whose class is used to locate the file
*/
    public static Document getEmbeddedDocument(
            String fileName, Object instance)
            throws Exception {
        DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // This factory keeps the JAXP defaults.
        InputStream xmlStr = FileHandler.getFileAsInputStream(instance, fileName);
        Document document = builder.parse(xmlStr);
        xmlStr.close();
        return document;
    }

/**
* @internal
* Trims all toTrim characters from the start of text.
*
* @param toTrim char to be trimmed
* @param text string to remove characters from
* @return text modified
*/
    public static String trimStart(char toTrim, String text) {
        String temp = text;

        if (temp == null || temp.length() == 0) {
            return temp;
        }
        // Strips every leading occurrence, not just one.
        while (temp.length() > 0 && temp.charAt(0) == toTrim) {
            temp = temp.substring(1);
        }
        return temp;
    }

/**
* @internal
* Trims all toTrim characters from the end of text.
* @param toTrim char to be trimmed
* @param text string to remove characters from
* @return text modified
*/
    public static String trimEnd(char toTrim, String text) {
        String temp = text;

        if (temp == null || temp.length() == 0) {
            return temp;
        }
        while (temp.length() > 0 && temp.charAt(temp.length() - 1) == toTrim) {
            temp = temp.substring(0, temp.length() - 1);
        }
        return temp;
    }

/**
* @internal
* Trims all characters matching toTrim from both ends of text
*
* @param toTrim char to be trimmed
* @param text string to remove characters from
* @return text modified
*/
    public static String trim(char toTrim, String text) {
        String temp;

        // For example, trim('0', "00120") gives "12", and a string made only of toTrim becomes "".
        temp = trimStart(toTrim, text);
        temp = trimEnd(toTrim, temp);
        return temp;
    }

/**
* @internal
* Gets the value of attribute attribName from nodeName
*
* @param nodeName Node to look for attribute in the DOM document tree
* @param attribName Attribute to get the value of
* @param doc DOM document holding nodeName
*/
    public static String getAttributeValueOfNode(
             String nodeName, String attribName, Document doc) {
        String retval;
        // nodeName is an XPath expression, and only its first match is used.
        NodeList nodes = Utils.getXPathNodes(doc, nodeName);
        if (nodes != null && nodes.getLength() > 0) {
            Node node = nodes.item(0);
            retval = Utils.getAttributeValue(attribName, null, node);
        } else {
            retval = null;
        }
        return retval;
    }

/**
* @internal
* Convert a hex string to binary.
*
* @param data String of hex data to extract to string as binary
*/
    public static String hexToString(String data) {
        try {
            // A null input fails inside the try and gives null. Odd length, empty input and
            // non-hex pairs also give null. For example, "4142" gives "AB", with each pair
            // becoming one char from 0 to 255.
            if (data.length() % 2 != 0) {
                return null;
            }
            StringBuffer sb = new StringBuffer(data.length() / 2);
            String hex = null;
            for (int i = 0; i <= data.length() - 2; i += 2) {
                hex = data.substring(i, i + 2);
                sb.append((char) Integer.parseInt(hex, 16));
            }
            if (sb.length() > 0) {
                return sb.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

/**
* @internal
* Converts hex string to byte array of number
* of bytes (data.length() / 2)
*
* @param data string of hex data to convert to string
* @return byte array of the hex data sting
*/
    public static byte[] hexToByteArray(String data) {
        byte retval[] = null;
        // A null input throws here. Empty input gives an empty array, not null, unlike
        // hexToString.
        if (data.length() % 2 != 0) {
            logger.error("Hex string for conversion must have even number of digits");
            return retval;
        }
        retval = new byte[data.length() / 2];
        try {
            String hex = null;
            // Convert every 2 chars into the byte
            for (int i = 0, j = 0; i <= data.length() - 2; i += 2, j++) {
                hex = data.substring(i, i + 2);
                // For example, "0aFF" gives {10, -1}.
                retval[j] = (byte) Integer.parseInt(hex, 16);
            }
        } catch (Exception e) {
            logger.error("Got exception: " + e.toString() +
                         " while parsing hex string: " + data);
            retval = null;
        }
        return retval;
    }

/**
* @internal
* Converts byte array to hex string for all characters in the original array
*
* @param array byte array to convert to a string of hex data
*/
    public static String byteArrayToHex(byte[] array) {
        char highChar;
        char lowChar;
        byte highNibble;
        byte lowNibble;
        StringBuffer retval = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            highNibble = (byte) (array[i] & 0xf0);
            highNibble >>= 4;
            // The mask is needed because shifting a byte is arithmetic. For 0xF0 the byte is -16,
            // the shift gives -1, and only the mask brings it back to 15.
            highNibble &= 0x0f;
            lowNibble = (byte) (array[i] & 0x0f);
            highChar = Utils.valueToHexChar(highNibble);
            lowChar = Utils.valueToHexChar(lowNibble);
            retval.append(highChar);
            retval.append(lowChar);
        }
        return retval.toString().toUpperCase();
    }

/**
* @internal
* Reverses the bit order of the whole hex number
*
* @param number hex number to reverse
* @return reversed hex string
*/
    public static String reverseBitsHex(String number) {
        // Walks the digits in reverse and mirrors the bits of each one, so the whole bit string is
        // reversed. For example, "12" (0001 0010) becomes "48" (0100 1000). The output is lower
        // case, and any non-hex character throws NumberFormatException.
        StringBuffer retval = new StringBuffer(number.length());
        byte[] digits = number.getBytes();
        byte holder = 0;
        byte reverse = 0;
        // Go through every character and get the reverse of the bits in
        // the digit of the hex number.
        for (int i = digits.length - 1; i > -1; i--) {
            holder = Utils.hexCharToValue(digits[i]);
            reverse = Utils.reverseNibble(holder);
            retval.append(Utils.valueToHexChar(reverse));
        }
        return retval.toString();
    }

/**
* @internal
* Reverses nibble val
*
* @param val nibble to reverse
* @return reversed nibble
*/
    public static byte reverseNibble(byte val) {
        // Only the low four bits count. For example, 1 becomes 8, 3 becomes 12, and 6 stays 6.
        byte retval = 0;
        if ((val & 0x01) == 0x01) {
            retval |= 0x08;
        }
        if ((val & 0x02) == 0x02) {
            retval |= 0x04;
        }
        if ((val & 0x04) == 0x04) {
            retval |= 0x02;
        }
        if ((val & 0x08) == 0x08) {
            retval |= 0x01;
        }
        return retval;
    }

/**
* @internal
* Evaluates deciman value of a nibble into the
* corresponding hex value as char
*
* @param val decimal value of a nibble
* @return Hex character of that value
*/
    public static char valueToHexChar(byte val) {
        char retval = '0';
        switch (val) {
          case 0: retval = '0'; break;
          case 1: retval = '1'; break;
          case 2: retval = '2'; break;
          case 3: retval = '3'; break;
          case 4: retval = '4'; break;
          case 5: retval = '5'; break;
          case 6: retval = '6'; break;
          case 7: retval = '7'; break;
          case 8: retval = '8'; break;
          case 9: retval = '9'; break;
          case 10: retval = 'a'; break;
          case 11: retval = 'b'; break;
          case 12: retval = 'c'; break;
          case 13: retval = 'd'; break;
          case 14: retval = 'e'; break;
          case 15: retval = 'f'; break;
          default: //oops, something went wrong
            throw new NumberFormatException("Value: " + val + " not a hex digit");
        }
        return retval;
    }

/**
* @internal
* Convert char Hex char (0 - F) to corresponding decimal value
*
* @param val Hex character value to convert to decimal
* @return dectimal value of the char (0 - 15)
*/
    public static byte hexCharToValue(byte val) {
       byte retval = 0;
       switch (val) {
           case '0': retval = 0; break;
           case '1': retval = 1; break;
           case '2': retval = 2; break;
           case '3': retval = 3; break;
           case '4': retval = 4; break;
           case '5': retval = 5; break;
           case '6': retval = 6; break;
           case '7': retval = 7; break;
           case '8': retval = 8; break;
           case '9': retval = 9; break;
           case 'a':
           case 'A': retval = 10; break;
           case 'b':
           case 'B': retval = 11; break;
           case 'c':
           case 'C': retval = 12; break;
           case 'd':
           case 'D': retval = 13; break;
           case 'e':
           case 'E': retval = 14; break;
           case 'f':
           case 'F': retval = 15; break;
           default: //oops, something went wrong
                 throw new NumberFormatException("char: " + val + " not a hex digit");
        }
        return retval;
    }

/**
* @internal
* Interval string in h:mm:ss.ms
*/
    public static String elapsedTime(long start, long end) {
        // Hours are not limited and minutes and seconds are not zero-padded. For example, 3723004
        // ms gives "1:2:3.004".
        long diff = end - start;

        long secondInMillis =  1000;
        long minuteInMillis =  secondInMillis * 60;
        long hourInMillis   =  minuteInMillis * 60;

        long elapsedHours = diff / hourInMillis;
        diff %= hourInMillis;

        long elapsedMinutes = diff / minuteInMillis;
        diff %= minuteInMillis;

        long elapsedSeconds = diff / secondInMillis;

        StringBuffer buff = new StringBuffer();
        buff.append(elapsedHours);
        buff.append(":");
        buff.append(elapsedMinutes);
        buff.append(":");
        buff.append(elapsedSeconds);
        buff.append(".");

        String ms = Long.toString(diff % secondInMillis);

        final String[] PADDING_STRINGS =
            {
                "", "0", "00", "000"
            };

        String paddingStr = PADDING_STRINGS[0];
        // For a non-negative difference, ms has one to three digits, so the padding index is 0 to
        // 2.
        int paddingRequired = 3 - ms.length();
        try {
            paddingStr = PADDING_STRINGS[paddingRequired];
        } catch (Exception e) {
            // default to empty string
        }
        buff.append(paddingStr);
        buff.append(ms);

        return buff.toString();
    }

/**
* @internal
* Calls all methods with return value for the specified bean
*
* @param dataclass DataClass method to invoke setters on
*/
    public static String getMethodReturnValues(
       Object dataClass, String prefix) {

        StringBuffer retval = new StringBuffer();
        Class cls = dataClass.getClass();
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class<?> returnType = methods[i].getReturnType();
            String name = methods[i].getName();
            // With a null prefix, every public no-argument method is invoked, including inherited
            // Object methods. With "get", getClass is listed too. The order of methods is not
            // defined by getMethods.
            if (prefix != null && !name.startsWith(prefix)) {
                    continue;
            }
            Class<?>[] types = methods[i].getParameterTypes();
            if (types != null && types.length > 0) {
                continue;
            }
            if (prefix != null) {
                // Each line is written as "name = value". A method that throws, or returns null,
                // leaves the value empty.
                retval.append(name.substring(prefix.length()) + " = ");
            } else {
                retval.append(name + " = ");
            }
            if (returnType.equals(Integer.TYPE)) {
                try {
                    retval.append(((Integer) methods[i].invoke(dataClass,
                               (Object[]) null)).intValue() + "\n");
                } catch (Exception ex) {
                    retval.append("\n");
                }
            } else if (returnType.equals(String.class)) {
                try {
                    retval.append((String) methods[i].invoke(dataClass,
                                  (Object[]) null) + "\n");
                } catch (Exception ex) {
                    retval.append("\n");
                }
            } else if (returnType.equals(Boolean.TYPE)) {
                try {
                    retval.append(((Boolean) methods[i].invoke(dataClass,
                                 (Object[]) null)).toString() + "\n");
                } catch (Exception ex) {
                    retval.append("\n");
                }
            // Hopefully, we can call toString() on this return type
            } else {
                try {
                    retval.append(methods[i].invoke(
                                     dataClass, (Object[]) null).toString() + "\n");
                } catch (Exception ex) {
                    retval.append("\n");
                }
            }
        }
        return retval.toString();
    }

    private static String tmpDir = null;

/**
* @internal
* Will Get system temp dir
*/
    public static String getTempDir() throws IOException {
        File temp;
        // tmpDir is shared with makeTempFile, and whichever method runs first fixes the directory
        // for the process.
        String retval = Utils.tmpDir;
        if (retval == null) {
            retval = System.getProperty("java.io.tmpdir");

            if (retval != null) {
                temp = new File(retval);
                if (!temp.exists() || !temp.canWrite()) {
                    retval = null;
                }
            }
            if (retval == null) {
                // If java.io.tmpdir is missing or not writable, the directory of a fresh temp file
                // is used, and the probe file is deleted.
                temp = File.createTempFile("spectrum", ".tmp");
                if (temp != null) {
                    retval = temp.getParent();
                    temp.delete();
                }
            }
            Utils.tmpDir = retval;
        }
        return retval;
    }

/**
* @internal
* Specify a TrustStore for the protocol
* no path separator -> include current directory
*/
    public static void specifyTrustStore(String trustStorePath,
                                                  String trustStorePassword)
                                                  throws FileNotFoundException {
            Utils.specifyTrustStore(trustStorePath, trustStorePassword, null);
    }
/**
* @internal
* Specify a TrustStore for the protocol
* no path separator -> include current directory
* @param trustStorePath file to load TrustStore with
* @param trustStorePassword Trust Store password
* @param parentDir root dir to load trust store in
*/
    public static void specifyTrustStore(String trustStorePath,
                                                  String trustStorePassword,
                                                  String parentDir)
                                                  throws FileNotFoundException {
        Utils.specifyStore(trustStorePath, trustStorePassword, parentDir,
                                "javax.net.ssl.trustStore",
                                "javax.net.ssl.trustStorePassword",
                                "trust");
    }
/**
* @internal
* Specify a KeyStore for the protocol
* @param keyStorePath file to load KeyStore with
* @param keyStorePassword Key Store password that access
* to file will be protected by
*/
    public static void specifyKeyStore(String keyStorePath,
                                                String keyStorePassword)
                                                throws FileNotFoundException {
            Utils.specifyKeyStore(keyStorePath, keyStorePassword, null);
    }
/**
* @internal
* Specify a KeyStore for the protocol
* @param keyStorePath file to load KeyStore with
* @param keyStorePassword Key Store password that access
* to file will be protected by
* @param parentDir root dir to load key store in
*/
    public static void specifyKeyStore(String keyStorePath,
                                                String keyStorePassword,
                                String parentDir) throws FileNotFoundException {
            Utils.specifyStore(keyStorePath, keyStorePassword, parentDir,
                             "javax.net.ssl.keyStore",
                             "javax.net.ssl.keyStorePassword", "key");
    }
/**
* @internal
* Generic store loader, can be key or trust store
* @param storePath file to load store from
* @param storePassword password of keystore that protects
* access to filePath
* @param parentDir parent directory to get store from
* @param storeID the system property name of the store path
* @param passID the system property name of the store password
* @param name alias for trust or key store
*/
    public static void specifyStore(String storePath,
                                     String storePassword,
                                     String parentDir,
                                     String storeID,
                                     String passID, String name)
                                     throws FileNotFoundException {
        String currStore;
        boolean newValue = false;

        if (storePath != null) {
            currStore = System.getProperty(storeID);
            // A store property that is already set takes precedence. The path from the caller is
            // then only logged, but the existing value is still searched for and must exist.
            if (currStore == null) {
                currStore = storePath;
                newValue = true;
            } else if (logger != null) {
                logger.warn("Ignoring " + name + " store specification: "
                                        + storePath);
            }
            if (currStore != null) {
                // parentDir is passed on only when the path does not already start with it, so the
                // directory is not prefixed twice.
                File file = Utils.searchForFile(
                    new Utils(), currStore,
                    (parentDir != null)
                       && !currStore.startsWith(parentDir)
                       ? parentDir : null);

                if (file == null || !file.exists()) {
                    throw new FileNotFoundException();
                }
                currStore = file.getAbsolutePath();
                // The system property is written only when this call supplied the value. A preset
                // property keeps its original text even though the absolute path is logged.
                if (newValue) {
                    System.setProperty(storeID, currStore);
                }
                if (logger != null) {
                    logger.info("Using " + name + " store: " + currStore);
                }
            }
        }

        // The password is set separately from the path, and only if no password property exists
        // yet. It applies even when storePath is null.
        if (storePassword != null &&
            System.getProperty(passID) == null) {
            System.setProperty(passID, storePassword);
        }
    }

/**
* @internal
* This looks for a file based on path
* @param path Relative path to check for file
*/
    public static File searchForFile(String path) {
       return Utils.searchForFile(new Utils(), path, null);
    }

/**
* @internal
* This looks for a file based on the parent dir , tempDir,
* embedded dir and then path locally
*/
    public static File searchForFile(Object homeyObject,
                                     String path, String parentDir) {
        String newPath;
        String fname;
        InputStream is;
        File file = new File(path);

        fname = file.getName();
        // The search order is: the path as given, then a copy pulled through
        // FileHandler.getFileAsInputStream (with parentDir prefixed) into the temp directory under
        // the same name, then FileHandler.getFilePath.
        if (!file.exists() || !file.canRead()) {
            file = null;
            try {
                // Want to use this if it's in tempdir for the running
                // user else we are getting out of sync and the C API
                // used users home dir temp
                // (/var/tmp/spectrum instead of /var/tmp)
                if (parentDir != null) {
                    path = parentDir + "/" + path;
                }
                is = FileHandler.getFileAsInputStream(homeyObject, path);
                if (is != null) {
                    file = Utils.makeTempFile(is, fname, ".tmp", fname);
                }
            } catch (Exception ex) {
                file = null;
            }

            // Now search for the file in other acceptible places
            if (file == null) {
                newPath = FileHandler.getFilePath(homeyObject, path, parentDir);
                if (newPath != null) {
                    file = new File(newPath);
                }
            }

            // Every candidate must both exist and be readable, or the result is null.
            if (file != null && (!file.exists() || !file.canRead())) {
                file = null;
            }
        }
        return file;
    }

/**
* @internal
* Will copy data into a temp file. This can be used to copy out
* a temporary file from a compressed jar archive
* @param data file to make temp file with
* @param prefix prefix of file name for temp file
* @param postfix file name append string
* @param filename file name append string.
*        if not null and file exists it it will be used
*        as the name of the destination temp file
*/
    public static File makeTempFile(InputStream data,
                                    String prefix,
                                    String postfix,
                                    String filename)
                                    throws FileNotFoundException,
                                           IOException {
        File destFile = null;
        // A temp file is always created first. It becomes the result when filename is null, and
        // otherwise it is staged and renamed.
        File tmpfile = File.createTempFile(prefix, postfix);
        String tmpdir = Utils.tmpDir;
        String dir;
        String destPath;

        if (Utils.tmpDir == null) {
            tmpdir = System.getProperty("java.io.tmpdir");
            if (tmpdir != null) {
                Utils.tmpDir = tmpdir;
            }
        }
        if (tmpdir == null || tmpdir.length() == 0) {
            tmpdir = tmpfile.getParent();
        }
        if (filename != null) {
            destPath = filename;
            if (tmpdir != null) {
                dir = System.getProperty("file.separator");
                if (dir == null) {
                    dir = "/";
                }
                // With a filename, the destination is tmpDir plus separator plus filename, so
                // repeated calls with the same name target the same file.
                destPath = tmpdir + dir + filename;
            }
            destFile = new File(destPath);
        } else {
            destFile = tmpfile;
        }
        // Skip the transcription below if an existing destination
        // cannot be replaced
        if (filename != null && destFile.exists() && !destFile.delete()) {
            if (logger != null) {
                logger.warn("Destination file: " +
                                       destFile.getAbsolutePath()
                                       + " already exists, not replaced");
            }
            // An existing destination that cannot be deleted is not used, and the staged temp
            // file is removed.
            tmpfile.delete();
            destFile = null;
        } else {
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(tmpfile);
                byte[] buf = new byte[TRANSFER_BUFSIZE];
                int len;
                while ((len = data.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                data.close();
                out.close();
                if (filename != null) {
                    // If the rename fails, the staged copy is deleted and null is returned.
                    if (!tmpfile.renameTo(destFile)) {
                        if (logger != null) {
                            logger.warn("Failed to create file: " +
                                                   destFile.getAbsolutePath());
                        }
                        tmpfile.delete();
                        destFile = null;
                    }
                }
            } catch (Exception ex) {
                if (out != null) {
                    out.close();
                }
                tmpfile.delete();
            }
        }
        return destFile;
    }

/**
* @internal
* Loads providers from the security provider
*/
    public static void loadSecurityProviderClasses(Document document)
             throws Exception {
        Class providerClass = null;
        String provider = null;
        int ctr = 0;

       while (true) {
           ctr++;
           // The index applies to the Name step inside each SecurityProvider, so the providers are
           // read as successive Name children. The loop stops at the first index with no text, and
           // a gap ends it early.
           provider = getXPathValue(document,
                            securityElementName + "[" + ctr + "]/text()");
           if (provider == null) {
               break;
           }
           logger.debug("Considering security provider class: " + provider);
           try {
               providerClass = Class.forName(provider);
           } catch (Exception ex) {
               providerClass = null;
           }
           // A class that cannot be loaded is skipped. A class that cannot be instantiated, or is
           // not a Provider, throws out of the method. Security.addProvider appends the provider
           // at the lowest preference and ignores a name that is already installed.
           if (providerClass != null) {
               logger.debug("Adding security provider class: " + provider);
            // Dynamically add the specified security provider.
               Security.addProvider((Provider) providerClass.newInstance());
           } else {
// the provider isn't available, let this get logged and continue on
               logger.debug("Skipping security provider class: " + provider);
           }
       }
    }

    private static final String securityElementName = "//SecurityProvider/Name";

    static final String JAXP_SCHEMA_LANGUAGE =
                         "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    static final String JAXP_SCHEMA_SOURCE =
                            "http://java.sun.com/xml/jaxp/properties/schemaSource";
    static final int TRANSFER_BUFSIZE = 1024;

    private static String cacertsPath = null;
    public static final int NOT_FOUND = -1;

/**
* @internal
* get the cacerts file path in lib/security/cacerts
*/
    public static String getCacertsPath() {
        File file;
        String retval = cacertsPath;

        // Resolves to java.home/lib/security/cacerts.
        if (retval == null) {
            String dir = System.getProperty("file.separator");
            String home = System.getProperty("java.home");

                if (dir == null) { dir = "/"; }
                if (home != null) {
                    retval = home + dir +
                            "lib" + dir +
                            "security" + dir +
                            "cacerts";
                }
                if (retval != null) {
                    file = new File(retval);
                    if (!file.exists()) {
                        retval = null;
                }
            }
            // A null result is stored too, so a missing file is looked up again on the next call.
            // Only a found path is effectively cached.
            cacertsPath = retval;
        }
        return retval;
    }

/**
* @internal
* Creates a unique batchname from the base
*
* @param base file name base
* @return String representing the unique file name based on the base
*/
    public static String getUniqueBatchName(String base) {
        String batchName = null;
        try {
           File file =
            new FileWrapper(
            Configurator.getInstance()).createTempFile(base, null, 2);
            if (file != null) {
                batchName = file.getName();
            }
        } catch (ConfiguratorException ex) {}
        return batchName;
    }
    
/**
* @internal
* Map Comm Type to Module
*
* @param type CommType to map to Module
* @return Module corresponding to type or UNKNOWN
*/
    public static CommIF.Module getModule( DispatcherIF.CommType type) {
        // Both HTTPS comm types collapse to HTTPS_CONNECT, and getCommType tells them apart again
        // by mode.
        switch (type) {
            case PNS_HTTPS_CONNECT:
            case SLM_HTTPS_CONNECT:
              return CommIF.Module.HTTPS_CONNECT;
            case TCP_CONNECT:
              return CommIF.Module.TCP_CONNECT;
            case PNS_CONNECT:
              return CommIF.Module.PNS_CONNECT;
            case SFTP_BATCH:
              return CommIF.Module.SFTP_BATCH;
            case TCP_BATCH:
              return CommIF.Module.TCP_BATCH;
          default:
             return CommIF.Module.UNKNOWN;
        }
    }

/**
* @internal
* Map  CommModule and mode to a comm type
*
* @param module Module to map to comm type
* @param mode NewMode to get comm type
* @return CommType corresponding to module and mode or Unknown
*/
    public static DispatcherIF.CommType getCommType(
                        CommIF.Module module, NetMode mode) {
        // The batch modules map directly and ignore the mode.
        if (module.equals(CommIF.Module.SFTP_BATCH)) {
            return DispatcherIF.CommType.SFTP_BATCH;
        }
        if (module.equals(CommIF.Module.TCP_BATCH)) {
            return DispatcherIF.CommType.TCP_BATCH;
        }
        // Under INTERNET, any module other than HTTPS_CONNECT yields SFTP_BATCH. Under INTRANET,
        // anything other than TCP_CONNECT yields TCP_BATCH.
        if (mode.equals(NetMode.INTERNET)) {
            return (module.equals(CommIF.Module.HTTPS_CONNECT) ?
                    DispatcherIF.CommType.SLM_HTTPS_CONNECT :
                    DispatcherIF.CommType.SFTP_BATCH);
        } else if (mode.equals(NetMode.PNS_INTERNET)) {
            return DispatcherIF.CommType.PNS_HTTPS_CONNECT;
        } else if (mode.equals(NetMode.PNS_INTRANET)) {
            return DispatcherIF.CommType.PNS_CONNECT;
        } else if (mode.equals(NetMode.INTRANET)) {
            return (module.equals(CommIF.Module.TCP_CONNECT) ?
                    DispatcherIF.CommType.TCP_CONNECT :
                    DispatcherIF.CommType.TCP_BATCH);
        } else { // Catchall
            return DispatcherIF.CommType.UNKNOWN;
        }
    }

/**
* @internal
* @method hasInvalidXMLChar(String d)
* @return boolean
* @throw NA
* @brief Method to check xml data for invalid chars
*/
    public static boolean hasInvalidXMLChar(String str) {
        if (str == null) {
            return false;
        }

        int len = str.length();
        // Checks each UTF-16 char unit on its own, with Xerces' XML character rules. A null string
        // counts as valid.
        for (int i = 0; i < len; i++) {
            if (XMLChar.isInvalid(str.charAt(i))) {
                return true;
            }
        }

        return false;
    }
}
