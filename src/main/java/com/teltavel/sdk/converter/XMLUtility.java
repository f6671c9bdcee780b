/*
 * Converts between DOM documents and the flat maps the converters use. parseXML walks a request
 * document, or one subtree of it, recursively and fills maps of leaf values, format paths and
 * attributes, all keyed by dotted paths. maskNodedata overwrites field text in place.
 * initDocument, createXML, addFormatDataToXML and closeXML build a response document top-down, in
 * that order.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.ElementPath;
import com.teltavel.sdk.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helper of the converters. The request side flattens a request document into dotted-path
 * maps (data, formats, attributes); the response side builds the response document.
 */
public class XMLUtility {

	/**
	 * Built once per instance and used by every initDocument call.
	 */
	private final DocumentBuilder builder;
	private Map<String, String> dataMap = new LinkedHashMap<String, String>();
	private Set<String> formatSet = new LinkedHashSet<String>();
	private Map<String, String> attrMap = new LinkedHashMap<String, String>();
	private List<String> allFormatList = new ArrayList<String>();
	private boolean duplicateFormat = false;

	public XMLUtility() throws XMLUtilityException {
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XMLUtilityException("Cannot create an XML document builder: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the whole document (xpath null) or only the element the xpath selects, evaluated
	 * against the document node (e.g. "Request[1]/TrxnDetail[2]"). Keys are dotted element paths
	 * from the root without indices, e.g. "Request.TrxnDetail.Amount"; the root element is no
	 * format. Empty leaves and "[%...%]" placeholders are left out, so template defaults apply.
	 */
	public void parseXML(Document doc, String xpath) throws XMLUtilityException {
		// The maps are replaced with new objects rather than cleared, so a map a caller took from
		// an earlier parse keeps its content.
		dataMap = new LinkedHashMap<String, String>();
		formatSet = new LinkedHashSet<String>();
		attrMap = new LinkedHashMap<String, String>();
		allFormatList = new ArrayList<String>();
		duplicateFormat = false;
		// The reset above runs before this check, so a failed call leaves the getters returning
		// empty maps.
		if (doc == null || doc.getDocumentElement() == null) {
			throw new XMLUtilityException("No request document to parse");
		}
		Element root = doc.getDocumentElement();
		Node start = root;
		if (xpath != null) {
			// The xpath is evaluated against the document node, so it must begin with the root
			// element's name.
			NodeList nodes = Utils.getXPathNodes((Node) doc, xpath);
			if (nodes == null || nodes.item(0).getNodeType() != Node.ELEMENT_NODE) {
				throw new XMLUtilityException("No element found for [" + xpath + "]");
			}
			start = nodes.item(0);
		}
		// dotted path of the parent of the start element
		String parentPath = null;
		// Walks up until it reaches the document node. For a start at Request/TrxnDetail[2] this
		// gives "Request"; for the root the loop never runs and the path stays null.
		for (Node n = start.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			parentPath = parentPath == null ? n.getNodeName() : n.getNodeName() + "." + parentPath;
		}
		parseElement(start, parentPath, root);
	}

	private void parseElement(Node element, String parentPath, Element root) {
		String path = parentPath == null ? element.getNodeName() : parentPath + "." + element.getNodeName();
		String key = toMapKey(path, root.getNodeName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// Attributes of every element, whether format or leaf, are keyed as the element key
			// plus "." plus the attribute name.
			attrMap.put(key + "." + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		List<Node> childElements = new ArrayList<Node>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				childElements.add(children.item(i));
			}
		}
		// A leaf is an element with no element children. The text of an element that has children
		// is not recorded.
		if (childElements.isEmpty()) {
			String value = Utils.getTextContent(element);
			// An empty leaf, or one holding "[%" such as "[%Amount%]", gets no entry. A repeated
			// leaf path keeps only its last value.
			if (value.length() > 0 && value.indexOf("[%") == -1) {
				dataMap.put(key, value);
			}
			return;
		}
		if (element != root) {
			// With two TrxnDetail blocks, the set keeps one key, the list gets both, and the flag
			// turns true and stays true because of |=.
			duplicateFormat |= !formatSet.add(key);
			allFormatList.add(key);
		}
		for (Node child : childElements) {
			parseElement(child, path, root);
		}
	}

	/** PNS bit elements (/Request/BitN/...) are keyed under Request.BitMap, as Format.elementPathToMapKey. */
	private String toMapKey(String path, String rootName) {
		// For root Request, the path Request.Bit2.Pan has the rest .Bit2.Pan and becomes
		// Request.BitMap.Bit2.Pan. The root's own path gives an empty rest and is returned
		// unchanged.
		String rest = path.substring(rootName.length());
		return rest.contains(".Bit") ? rootName + ".BitMap" + rest : path;
	}

	public Map<String, String> getDataMap() {
		return dataMap;
	}

	public Set<String> getFormatSet() {
		return formatSet;
	}

	public Map<String, String> getAttrMap() {
		return attrMap;
	}

	/** Every format occurrence in document order, repeats included. */
	public List<String> getAllFormatList() {
		return allFormatList;
	}

	/** True if a format occurs more than once in the parsed document. */
	public boolean gotDuplicateFormat() {
		return duplicateFormat;
	}

	/**
	 * Overwrites the text of every element at fieldPath (a dotted template path such as
	 * "Request.A1.CardNumber") with the mask: its first characters for justification 'L', else its
	 * last ones. A missing element is left alone.
	 */
	public void maskNodedata(Document doc, String fieldPath, char justification, StringBuffer mask)
		throws XMLUtilityException {
		if (doc == null || doc.getDocumentElement() == null) {
			throw new XMLUtilityException("No document to mask");
		}
		String rootName = doc.getDocumentElement().getNodeName();
		String path = fieldPath;
		// The 7 is the length of ".BitMap", so the dot before the rest is kept.
		// Request.BitMap.Bit2.Pan becomes .Bit2.Pan and Request.A1.CardNumber becomes
		// .A1.CardNumber, which turn into /Bit2/Pan and /A1/CardNumber.
		if (path.startsWith(rootName + ".BitMap.")) {
			path = path.substring(rootName.length() + 7);
		} else if (path.startsWith(rootName + ".")) {
			path = path.substring(rootName.length());
		}
		// ElementPath paths start below the root element
		Node[] nodes = new ElementPath(path.replace('.', '/')).getNodes(doc);
		for (Node node : nodes) {
			String text = Utils.getTextContent(node);
			// Text 12345678 with mask **** gives ****5678 for 'L' and 1234**** otherwise. A mask
			// longer than the text replaces the whole text with the mask's first characters, and
			// empty text is skipped.
			int len = Math.min(text.length(), mask.length());
			if (len == 0) {
				continue;
			}
			String masked = justification == 'L' ? mask.substring(0, len) + text.substring(len)
				: text.substring(0, text.length() - len) + mask.substring(0, len);
			Utils.setTextContent(masked, node, doc);
		}
	}

	/** Creates an empty response document. */
	public Document initDocument() throws XMLUtilityException {
		return builder.newDocument();
	}

	/** Adds the root element rootName to doc and returns it. */
	public Node createXML(Document doc, String rootName) throws XMLUtilityException {
		try {
			// DOM throws a DOMException, which is a RuntimeException, for an invalid name or when
			// doc already has a root element; both cases are wrapped.
			Element root = doc.createElement(rootName);
			doc.appendChild(root);
			return root;
		} catch (RuntimeException e) {
			throw new XMLUtilityException("Cannot create the root element [" + rootName + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * Appends an element named after the last dotted segment of formatName to parent, with one
	 * child element per entry (named after the last dotted segment of the key, text = value).
	 * Returns the new format element. format is not needed to build the nodes and may be null.
	 */
	public Node addFormatDataToXML(Node parent, String formatName, Map<String, String> values, Format format) {
		Document doc = parent.getOwnerDocument();
		// For formatName Response.TrxnDetail and key Response.TrxnDetail.Amount, this builds a
		// TrxnDetail element holding Amount. A null value gives an empty element, and fields
		// follow the map's iteration order.
		Element formatNode = doc.createElement(lastSegment(formatName));
		parent.appendChild(formatNode);
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				Element field = doc.createElement(lastSegment(entry.getKey()));
				if (entry.getValue() != null) {
					field.appendChild(doc.createTextNode(entry.getValue()));
				}
				formatNode.appendChild(field);
			}
		}
		return formatNode;
	}

	/**
	 * Ends a response document with IsConvError ("1" or "0"), LeftoverData (the data that could
	 * not be converted) and ErrorDescription.
	 */
	public void closeXML(Node root, boolean isError, String unformatted, String errorDesc) {
		Document doc = root.getOwnerDocument();
		// The three elements are appended to root in this order, after whatever root already
		// holds. A null text gives an empty element.
		String[][] items = { { "IsConvError", isError ? "1" : "0" }, { "LeftoverData", unformatted },
			{ "ErrorDescription", errorDesc } };
		for (String[] item : items) {
			Element element = doc.createElement(item[0]);
			if (item[1] != null) {
				element.appendChild(doc.createTextNode(item[1]));
			}
			root.appendChild(element);
		}
	}

	private static String lastSegment(String name) {
		// A name without a dot makes lastIndexOf return -1, so the whole name is returned.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
