package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class exposes quick methods to determine information about the
 * available templates and their include files: which template fields
 * exist, where they are located and which includes may occur multiple times.
 */
public class TemplateInfo 
{
	/**
	 * The loader used to obtain the template Documents.
	 */
	private DocumentLoaderIF loader = null;
	
	/**
	 * Names of the included templates that may occur more than once
	 * (their "max" attribute is not "1").
	 */
	private ArrayList<String> allowsMultiples = new ArrayList<String>();
	
	/*
	 * This is a map of all fields (field name = tagname) -> full path 
	 * name(s) of instances of said fields, scanned from the root template
	 * PNSNewTransaction.xml and its includes.
	 */
	private Map<String, ArrayList<String>> fields = new HashMap<String, ArrayList<String>>();
	
	/*
	 * This member provides a location to scan for template files
	 */
	private String templatePath = null;
	
	/*
	 * This member holds the singleton instance
	 */
	private static TemplateInfo instance = null;
	
	/**
	 * 
	 * Returns the singleton instance of the template info data store
	 * 
	 * @return TemplateInfo
	 * 
	 */
	public static synchronized TemplateInfo getInstance() throws RequestException
	{	
		// Synchronized so that only one instance is created and scanned, on the first call.
		if (instance != null)
		{
			return instance; 
		}
		else
		{
			instance = new TemplateInfo();
			instance.scanTemplates();
		}

		return instance;
	}
	
	/**
	 * Constructs a new TemplateInfo with the default loader.
	 */
	public TemplateInfo()
	{
		//Obtains default loader.
		loader = new DocumentLoader();
	}
	
	/**
	 * Constructs a new TemplateInfo, and prepares the loader
	 */
	public TemplateInfo(DocumentLoaderIF docLoader) throws RequestException
	{
		// This constructor does not scan. Callers must run scanTemplates or scanFile before any
		// lookup returns data.
		this.loader = docLoader;
	}
	
	/**
	 * Returns a boolean indicating if the named template include is
	 * allowed to occur multiple times.
	 * 
	 * @param name String - the name of the template to check for being multiple
	 * 
	 * @return boolean
	 */
	public boolean allowsMultiples(String name)
	{
		return allowsMultiples.contains(name);
	}
	
	/**
	 * For a given field, return a string collection containing the full path
	 * name(s) of the occurances for the field. If the field does not exist,
	 * an empty collection is returned
	 * 
	 * @param name String - the name of the field to GET full path names
	 * 
	 * @return String[]
	 */
	public String [] getFieldPaths(String name)
	{
		if (!fields.containsKey(name))
		{
			// An unknown field yields an empty array, never null.
			return new String[0];
		}
		
		ArrayList<String> fps = fields.get(name);
		return fps.toArray(new String[fps.size()]); 
	}
	
	/**
	 * This method will scan the template(s) under the SDK home, starting at
	 * PNSNewTransaction.xml, and record field locations (full path names) and
	 * which template includes may occur multiple times.
	 */
	public void scanTemplates() throws RequestException
	{
		// For the SDK home /opt/s, the root is /opt/s/templates/PNSNewTransaction.xml and
		// includes load from /opt/s/templates/pnsinclude/.
		String baseDir = FileHandler.getSDKHomePath();
		this.templatePath = baseDir + "/templates/pnsinclude/";
		
		Document doc = this.loadDocument(baseDir + "/templates/PNSNewTransaction.xml", this.loader);
		// The root path is empty, so a top-level field Amount is recorded as "/Amount".
		this.scanFile(doc, "");
	}
	
	/**
	 * Load template XML and return the XML Document representing the
	 * template data. Load failures are wrapped in a RequestException.
	 * 
	 * @param filename String
	 * @param loader DocumentLoaderIF
	 * 
	 * @return Document XML
	 * 
	 * @throws RequestException
	 */
	private Document loadDocument(String filename, DocumentLoaderIF loader) throws RequestException
	{
		try
		{
			return loader.loadFromFile(filename);
		}
		catch (Exception e)
		{
			throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * This method scans a template document for fields and then processes
	 * its TemplateInclude tags, which are scanned recursively. Fields
	 * encountered are mapped back to their full path names.
	 * 
	 * @param doc Document
	 * @param path String
	 */
	public void scanFile(Document doc, String path) throws RequestException
	{
		if (doc == null)
		{
			return;
		}
		
		// Only children of the document element are tested as fields, never the root element
		// itself.
		NodeList nl = doc.getDocumentElement().getChildNodes();
		
		for (int i = 0; i < nl.getLength(); i++)
		{
			scanFields(nl.item(i), path);
		}
		
		// Fields are recorded first, then the includes are scanned recursively.
		this.processTemplateIncludes(doc, path);
	}
	
	/**
	 * Loads the named include template from the template path (assuming an
	 * XML extension) and scans it.
	 * 
	 * @param templateName String
	 * @param path String
	 */
	private void processTemplate(String templateName, String path) throws RequestException
	{
		Document doc = this.loadDocument(templatePath + templateName + ".xml", this.loader);
		this.scanFile(doc, path);
	}
	
	/**
	 * Finds fields recursively starting at a particular node, i.e. elements
	 * whose text content has the form [%...%].
	 * 
	 * @param node Node
	 * @param path String
	 */
	private void scanFields(Node node, String path)
	{	
		//Bail if no node
		if (node == null)
		{
			return;
		}
		
		//Check to see if its a field... marked by presence and formatting of '%' characters.
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			String txt = Utils.getTextContent(node);
			
			if (txt.length() > 0)
			{
				txt = txt.trim();
				// A field is an element whose trimmed text starts with "[%" and ends with "%]".
				// Once matched, its children are not scanned.
				if (txt.startsWith("[%") && txt.endsWith("%]"))
				{
					String fieldName = node.getNodeName();
					this.addField(fieldName, path);
					
					return;
				}
			}
		}
		
		NodeList childrenArray = node.getChildNodes();
		
		//Scan children with indeterminant depth.
		for (int i = 0; i <= childrenArray.getLength(); i++)
		{
			scanFields(childrenArray.item(i), path);
		}
	}
	
	/**
	 * This function registers a fieldName -> fullPathName mapping.
	 * The full path name is the path followed by "/" and the field name.
	 * 
	 * @param fieldName String
	 * @param path String
	 */
	private void addField(String fieldName, String path)
	{
		//If a field with this name already exists, we need to append
		//the current name (which may be a seperate instance of the
		//field we saw before.
		if (fields.containsKey(fieldName))
		{
			// Paths accumulate in a list, so the same name seen in several includes gives several
			// paths. An identical path can appear twice.
			fields.get(fieldName).add(path + "/" + fieldName);
		}
		else
		{
			//Never seen before...
			ArrayList<String> al = new ArrayList<String>();
			al.add(path + "/" + fieldName);
			fields.put(fieldName, al);
		}
	}
	
	/**
	 * This function scan for template includes, and records information
	 * about multiplicity.
	 * 
	 * @param doc Document
	 * @param path String
	 */
	private void processTemplateIncludes(Document doc, String path) throws RequestException
	{
		//Add includes...
		NodeList iNodes = doc.getElementsByTagName("TemplateInclude");
		for (int i = 0; i < iNodes.getLength(); i++)
		{
			// A missing max defaults to "0". Anything other than exactly "1" counts as allowing
			// multiples.
			String max = Utils.getAttributeValue("max", "0", iNodes.item(i));
			String tname = Utils.getTextContent(iNodes.item(i));
			// For example, "[#Address#]" becomes "Address".
			tname = Utils.replace(Utils.replace(tname, "[#", ""), "#]", "").trim();
						
			String pref = Utils.getAttributeValue("filePrefix", null, iNodes.item(i));
			
			if (pref != null)
			{
				// With filePrefix "Bill", the file loaded and the name kept in allowsMultiples are
				// "BillAddress". The path segment below still uses "Address".
				pref = pref + tname;
			}
			else
			{
				pref = tname;
			}
			
			if (!max.equals("1"))
			{
				this.allowsMultiples.add(pref);
			}
			
			// Nested paths build up. An include Address holding field Zip gives "/Address/Zip".
			this.processTemplate(pref, path + "/" + tname);
		}
	}
	
	/**
	 * Prints out the template information.
	 */
	public void dumpTemplateInfo()
	{
		String lsep = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer("TemplateInfo Dump Begins");

		sb.append("Templates that allow multiples:");
		sb.append(lsep);
		
		for (int i = 0; i < allowsMultiples.size(); i++)
		{
			sb.append("  "); sb.append(allowsMultiples.get(i)); sb.append(lsep);
		}
		
		sb.append(lsep);
		
		sb.append("Fields:");
		sb.append(lsep);
		
		for (Map.Entry<String, ArrayList<String>> ent : fields.entrySet())
		{
			sb.append("  "); sb.append(ent.getKey()); sb.append(" = ");
			
			ArrayList<String> paths = ent.getValue();
			
			// A single path prints on the field's own line. Multiple paths each print on an
			// indented line of their own.
			if (paths.size() == 1)
			{ 
				sb.append(paths.get(0)); 
				sb.append(lsep);
			}
			else
			{
				for (int i = 0; i < paths.size(); i++)
				{ 
					sb.append(lsep); sb.append("    "); sb.append(paths.get(i)); 
				}
				
				sb.append(lsep);
			}
		}
		
		System.out.println(sb.toString());
	}
}
