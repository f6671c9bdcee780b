/*
 * Loads a response-conversion template from an XML file chosen by trace ID ("Online", "Batch" or
 * "PNSOnline") and caches one instance per ID in static fields. getInstance creates and
 * initializes an instance on first request. initialize gets the configurator and logger from the
 * dispatcher factory, resolves the file path and calls loadTemplate. loadTemplate reads scalar
 * settings, bitmap values, format mappings and array-field paths into fields. Callers then read
 * those settings through getters, and getRecordDelimiter and getFieldDelimiter pick delimiters for
 * the transport in use. reset and resetObject clear the static caches, so the next getInstance
 * reloads the template.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpectrumResponse extends ConverterTemplate
{
	/**
	 * Lazily created per-ID instances; nulling one makes the next getInstance for that ID build
	 * and load a fresh instance.
	 */
	private static SpectrumResponse spectrumOnlineInstance=null;
  	private static SpectrumResponse spectrumBatchInstance=null;
  	
  	private static String onlineResponseXML = "SpectrumOnlineResponse.xml";
  	private static String batchResponseXML = "SpectrumBatchResponse.xml";
  	
  	/**
  	 * Wrapped so concurrent add and contains calls on a shared cached instance need no extra
  	 * locking.
  	 */
  	private Set<String> invalidTokens = Collections.synchronizedSet(new HashSet<String>());
	//Error
	public static class Error
	{
		private final String name;
		private Error(String n){name = n;}
		public String toString(){ return name;}
		private static int nextOrdinal=0;
		private final int ordinal = nextOrdinal++; 
		/**
		 * Negative, zero or positive by declaration order; a non-Error argument throws
		 * ClassCastException, which is why equals checks the type first.
		 */
		public int compareTo(Object o){return ordinal - ((Error)o).ordinal;}
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Error)) return false;
			if (this.compareTo(obj) == 0) return true;
			else return false;
		}
		
		final static public Error FORMAT_NOT_FOUND_ERROR = new Error("FormatNotFoundError");
		final static public Error BAD_DATA_ERROR = new Error("BadDataError");
		final static public Error MISSING_ATTR_ERROR = new Error("MissingAttrError");
	    final static public Error INIT_ERROR = new Error ("InitError");
	    final static public Error XML_PARSER_ERROR = new Error("XMLParserError");
	    final static public Error XML_CREATION_ERROR = new Error("XMLCreationError");
	    final static public Error LENGTH_ERROR = new Error("LengthError");
	}
	
	/**
	 * Set from XMLRootElementName, with "xml" used when that element is absent.
	 */
	private String rootXMLElementName = null;
	
	private static SpectrumResponse spectrumOnlinePNSInstance=null;
	private static String onlinePNSResponseXML = "SpectrumOnlinePNSResponse.xml";
	
	/**
	 * Stays null until buildArrayList runs, so getArrayFields needs a completed loadTemplate.
	 */
	private ArrayList<String> arrayFields = null;
	private String formatPrefix = null;

	private String tcpRecordDelimiter = null;
	private String sftpRecordDelimiter = null;
	private int maxFormatLength = 6;
	private String dfrDelimiter = null;
	private int minBytesToRead = 121;
	private String dfrStrToRemove = null;
	private String dfrRegExpression = null;
	/**
	 * These 121 defaults hold unless the template's PrimaryBitMap supplies Size, Position or
	 * Length.
	 */
	private int bitMapSize = 121;
	private int bitMapPosition = 121;
	private int bitMapLength = 121;

	/**
	 * Node of a format-mapping tree built by parseFormatMap; a node with formatName set is a leaf,
	 * and the others hold children keyed by name.
	 */
	public class FormatItem
	{
		String name = null;
		int position = -1;
		int length = -1;
		String prefixFormatName = null;
		String formatName = null;
		String responseType = null;
		String data = null;
		Map<String, FormatItem> items = new HashMap<String, FormatItem>();
		public FormatItem(String formatName)
		{
			this.name = formatName;			
		}
		/**
		 * Walks a dotted path one level at a time: for "A.B" it looks up "A" in this node, then
		 * "B" in that result. It returns null as soon as a level is missing. Because split drops
		 * trailing empty strings, "A." yields one segment, and the whole key "A." is then looked
		 * up unchanged.
		 */
		public FormatItem get(String key)
		{
			if( !key.contains(".") )			// if no . it could return the object here.
				return items.get(key);
			
			String[] arr = key.split("\\.");			
			if( arr.length == 1 )
				return items.get(key);
			
			FormatItem tmp = this;			
			for( int i = 0; i < arr.length; i++ )		// Search through all levels;
			{
				if( tmp == null )
					return null;
				tmp = tmp.get( arr[i] );
			}
			return tmp;
		}
		public FormatItem get(StringBuffer key)
		{
			return get(key.toString());
		}
	}
	
	/**
	 * One root item per mapping kind, each filled by parseFormatMapping from the matching child
	 * element.
	 */
	public class FormatMapping
	{
		FormatItem positionBased = new FormatItem("positionBased");
		FormatItem mopBased = new FormatItem("mopBased");
		FormatItem exactMatch = new FormatItem("exactMatch");
		FormatItem redirect = new FormatItem("redirect");
		FormatItem additionalFormat = new FormatItem("additionalFormat");
	}
	
	public FormatMapping formatMaps = new FormatMapping();
	
	/**
	 * A null factory falls back to DispatcherFactory; getInstance always passes null.
	 */
	public SpectrumResponse(DispatcherFactoryIF dispatcherFactory)
	{
		factory = dispatcherFactory;
		if(factory == null){factory = new DispatcherFactory();}
	}
	
	/**
	 * Clears all three static caches whichever instance calls it. Logging is guarded because
	 * engineLogger is set only inside initialize.
	 */
	public void reset()
	{
		if (spectrumOnlineInstance != null)
		{
			if(engineLogger != null)
				engineLogger.info("Initiated a Spectrum Online request reset");
			spectrumOnlineInstance = null;
		}
		if (spectrumBatchInstance != null)
		{
			if(engineLogger != null)
				engineLogger.info("Initiated a Spectrum Batch request reset");
			spectrumBatchInstance = null;
		}
		if ( spectrumOnlinePNSInstance != null )
		{
			if ( engineLogger != null )
				engineLogger.info("Initiated a Spectrum Online PNS request reset");
			spectrumOnlinePNSInstance = null;
		}
	}

	/**
	 * Synchronized so each ID is created and loaded once. An unknown ID returns null, and a null
	 * ID throws NullPointerException. When initialize fails it has already cleared the cached
	 * field through resetObject, so a later call retries the load.
	 */
	public static synchronized SpectrumResponse getInstance(String traceID) throws SpectrumResponseException
	{
		try
		{
			if (traceID.equals("Online"))
			{
				if (spectrumOnlineInstance == null)
				{
					spectrumOnlineInstance = new SpectrumResponse(null);
					spectrumOnlineInstance.initialize("Online");
				}
				return spectrumOnlineInstance;
			}
			else if(traceID.equals("Batch"))
			{
				if (spectrumBatchInstance == null)
				{
					spectrumBatchInstance = new SpectrumResponse(null);
					spectrumBatchInstance.initialize("Batch");
				}
				return spectrumBatchInstance;
			}

			else if (traceID.equals("PNSOnline"))
			{
				if ( spectrumOnlinePNSInstance == null)
				{
					spectrumOnlinePNSInstance = new SpectrumResponse(null);
					spectrumOnlinePNSInstance.initialize("PNSOnline");
				}
				return spectrumOnlinePNSInstance;
			}
		}
		catch(SpectrumRequestException ex)
		{
			throw new SpectrumResponseException(Error.INIT_ERROR,ex.getMessage(),ex);
		}
			
		return null;		
	}	
	
	/**
	 * Drops the static reference for this ID and clears initialized so the object can be loaded
	 * again.
	 */
	private void resetObject(String traceID)
	{
		if (traceID.equals("Online"))
		{
			spectrumOnlineInstance=null;
		}
		else if (traceID.equals("Batch"))
		{
			spectrumBatchInstance=null;
		}
		if (traceID.equals("PNSOnline"))
		{
			spectrumOnlinePNSInstance = null;
		}		
		initialized=false;
	}	
	
	/**
	 * Does nothing once initialized. The default format length is 120 for "batch" (any case) and
	 * 1000 otherwise, and loadTemplate keeps it unless the template sets DefaultFormatLength.
	 */
	public void initialize(String traceID) throws SpectrumRequestException
	{
	  if(!initialized){
		  defaultFormatLength = traceID.equalsIgnoreCase("batch")?120:1000;
		  /**	Load template from a xml file	*/
		  
		  String spectrumSrcFilename = null;

		  try
		  {
			  configurator = factory.getConfigurator();
			  engineLogger = configurator.getCommonEngineLogger();		  
			  if(traceID.equals("Online"))
			  {
				  spectrumSrcFilename = factory.getFilePath (onlineResponseXML,  "converter");										
			  }			  
			  else if(traceID.equals("Batch"))
			  {
				  spectrumSrcFilename = factory.getFilePath (batchResponseXML,  "converter");
			  }

			  else if( traceID.equals("PNSOnline") )
			  {
				  spectrumSrcFilename = factory.getFilePath ( onlinePNSResponseXML, "converter" );
			  }

			  if(spectrumSrcFilename != null)
			  {
				  loadTemplate(spectrumSrcFilename);
				  // The exceptions thrown in this block are also caught below and rethrown as
				  // XML_PARSER_ERROR, with the original as the cause.
				  if(!ValidateTemplateVersion())
				  {	
					  resetObject(traceID);
					  throw new SpectrumRequestException(SpectrumRequest.Error.INIT_ERROR, "Exception while loading the Spectrum request source, the current template version is not compatible with the core SDK version");
				  }
				  engineLogger.info("Successfully loaded the Spectrum request source["+spectrumSrcFilename+"]");
				  engineLogger.info("Spectrum request template Version  ["+templateVersion+"]");
				  initialized=true;
			  }
			  else
			  {
				  resetObject(traceID);
				  throw new SpectrumRequestException(SpectrumRequest.Error.INIT_ERROR, "Exception while loading the Spectrum request source, could't locate the XML file");
			  } 	  
		  }
		  catch(Exception ex)
		  {
			  engineLogger.info("Failed to load the Spectrum request template ["+spectrumSrcFilename+"]");
			  resetObject(traceID);
			  throw new SpectrumRequestException(SpectrumRequest.Error.XML_PARSER_ERROR, "Exception while loading the Spectrum request source ["+spectrumSrcFilename+"]"+ex.toString(),ex);
		  }
	  }	  
	}
	
	/**
	 * The scalar settings are read before the structure parsers run. A missing numeric setting
	 * keeps the default passed to Utils.stringToInt, so the value from initialize survives for
	 * DefaultFormatLength.
	 */
	public synchronized void loadTemplate(String fileName) throws Exception
	{
		try
		{			
			//Object initialization
			DocumentLoaderIF docLoader = factory.makeDocumentLoader();
			Document doc = docLoader.loadFromStreamOrFile(fileName);
				
			formatIndicatorLength = Utils.stringToInt(findNodeValue("FormatIndicatorLength",doc),0);
			minSDKVersion = Utils.stringToInt(findNodeValue("MinSDKVersion",doc),0);
			messageDelimiter = findNodeAttribute("MessageDelimiter", "Value",Utils.hexToString("0D"),doc);
			formatDelimiter =findNodeAttribute("FormatDelimiter", "Value",doc);
			rootXMLElementName = findNodeValue("XMLRootElementName", "xml", doc);
			templateVersion = findNodeValue("Version",doc);
			defaultFormatLength = Utils.stringToInt(findNodeValue("DefaultFormatLength",doc),defaultFormatLength);
			defaultBitMapSize = Utils.stringToInt(findNodeValue("DefaultBitMapSize",doc),defaultBitMapSize);
			
			fileTerminator = findNodeAttribute("TCPFileTerminator", "Value",Utils.hexToString("0D0D"),doc);
			tcpRecordDelimiter =  findNodeAttribute("TCPRecordDelimiter", "Value",Utils.hexToString("0D"),doc);
			sftpRecordDelimiter = findNodeAttribute("SFTPRecordDelimiter", "Value",Utils.hexToString("0A"),doc);
			maxFormatLength = Utils.stringToInt(findNodeValue("MaxFormatLength", doc), 6);
			dfrDelimiter = findNodeValue("DFRDelimiter",doc);
			minBytesToRead = Utils.stringToInt(findNodeValue("MinDataForAnalysis",doc), 121);
			dfrStrToRemove = findNodeValue("DFRStrToRemove",doc);		
			dfrRegExpression = findNodeValue("DFRRegExpression",doc);
			formatPrefix = findNodeValue("FormatPrefix", doc);
			parseMessageFormats(doc);			
			parsePrimaryBitMap(doc);
			parseOrder(doc);
			
			// Requires at least one Response element; the first one's children are parsed as the
			// top-level formats.
			parseFormats(doc.getElementsByTagName("Response").item(0).getChildNodes(),"Response", null, null);
			parseFormatMapping(doc);
			buildArrayList(doc);
						
			return;
		}
		catch (Exception e)
		{
			  throw e;
		}
	}	
	
	/**
	 * Only the first FormatMapping element is read, and children with other names are ignored.
	 * Without the element, every mapping root stays empty.
	 */
	private void parseFormatMapping(Document doc) throws SpectrumResponseException
	{
		NodeList nodes = doc.getElementsByTagName("FormatMapping");	
		if( nodes == null || nodes.getLength() == 0 )
			return;
		
		nodes = nodes.item(0).getChildNodes();		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			Node n = nodes.item(i);
			if( n.getNodeName().equals("AdditionalFormat"))
				parseFormatMap(n.getChildNodes(), formatMaps.additionalFormat);
			else if( n.getNodeName().equals("ExactMatch"))
				parseFormatMap(n.getChildNodes(), formatMaps.exactMatch);
			else if( n.getNodeName().equals("MOPBased"))
				parseFormatMap(n.getChildNodes(), formatMaps.mopBased);
			else if( n.getNodeName().equals("PositionBased"))
				parseFormatMap(n.getChildNodes(), formatMaps.positionBased);
			else if( n.getNodeName().equals("Redirect"))
				parseFormatMap(n.getChildNodes(), formatMaps.redirect);			
		}
		return;
	}
	/**
	 * Recursively builds the mapping tree from FormatMap elements, ignoring other nodes. Missing
	 * Position or Length becomes -1, and other missing attributes become null. A repeated name
	 * replaces the earlier entry in the parent. Recursion stops at a map that has FormatName.
	 */
	private void parseFormatMap(NodeList list, FormatItem item) throws SpectrumResponseException
	{
		for(int i=0; i < list.getLength(); i++)
		{
			Node n = list.item(i);			
			if(! n.getNodeName().equals("FormatMap"))
				continue;
			FormatItem ni = new FormatItem( Utils.getAttributeValue("name", null, n));
			
			if( ni.name == null)
				throw new SpectrumResponseException(Error.MISSING_ATTR_ERROR, "The name attribute is missing from a [FormatMap] element.");
			
			item.items.put(ni.name, ni);
			ni.position = this.getIntNodeAttribute("Position", -1, n);
			ni.length = this.getIntNodeAttribute("Length",-1,  n);
			ni.prefixFormatName = Utils.getAttributeValue("PrefixFormatName", null, n);
			ni.formatName = Utils.getAttributeValue("FormatName", null, n);
			ni.responseType = Utils.getAttributeValue("ResponseType", null, n);
			ni.data = Utils.getAttributeValue("Data", null, n);
			//If ni has formatName; this is the leaf; then won't query the subItems
			if( ni.formatName == null )
				parseFormatMap(n.getChildNodes(), ni);
			
		}

	}
	
	
	/**
	 * Reads Size, Position and Length from the first PrimaryBitMap, skipping text and comment
	 * nodes; each value uses 121 as the stringToInt default.
	 */
	private void parsePrimaryBitMap(Document doc)			
  	{
  		NodeList nl = doc.getElementsByTagName("PrimaryBitMap");
  		if( nl == null || nl.getLength() == 0 )
  			return;
  		nl = nl.item(0).getChildNodes();
  		for( int i = 0; i < nl.getLength(); i++ )
  		{
  			Node n = nl.item(i);	
  			if( n.getNodeType() != Node.ELEMENT_NODE)
  				continue;
  			
  			if( n.getNodeName().equals("Size") )
  				bitMapSize = Utils.stringToInt(Utils.getTextContent(n), 121);
  			else if( n.getNodeName().equals("Position"))
  				bitMapPosition = Utils.stringToInt(Utils.getTextContent(n),121 );
  			else if( n.getNodeName().equals("Length"))
  				bitMapLength = Utils.stringToInt(Utils.getTextContent(n),121 );
  		}
  		return;
  	}

  	public int getFormatIndicatorLength()
  	{
  		return formatIndicatorLength;
  	}
  	public int getBitmapPosition()
  	{
  		return bitMapPosition;
  	}
  	public int getBitmapLength()
  	{
  		return bitMapLength;
  	}
  	public int getBitmapSize()
  	{
  		return bitMapSize;
  	}
  	
  	public void setDFRDelimiter(String delimiter)
  	{
  		dfrDelimiter = delimiter;
  	}
  	
  	public String getDFRDelimiter()
	{
		return dfrDelimiter;
	}
  	
  	public String getFormatPrefix()
  	{
  		return formatPrefix;
  	}

  	public String getXMLRootElementName()
  	{
  		return rootXMLElementName;
  	}
  	
  	public int getMaxFormatLength()
  	{
  		return maxFormatLength;
  	}
  	
  	public boolean isInvalidToken(String tokenName)
  	{
  		return invalidTokens.contains(tokenName);
  	}	
  	
  	public void addInvalidToken(String token)
  	{
  		invalidTokens.add(token);
  	}
  	
  	public String getDFRRegularExpression()
  	{
  		return dfrRegExpression;
  	}
  	
  	public String getDFRStrToRemove()
  	{
  		return dfrStrToRemove;
  	}
  	
  	public int getMinBytesToRead()
  	{
  		return minBytesToRead;
  	}
  	
  	/**
  	 * A per-format delimiter wins over the template-wide one. For example, TCP_BATCH with
  	 * format.tcpRecordDelimiter null returns TCPRecordDelimiter from the template. Any other comm
  	 * type yields null.
  	 */
  	public String getRecordDelimiter(Format format, DispatcherIF.CommType module)
	{
		String rcdTerminator = null;
		switch (module)
		{
	           case TCP_BATCH:         			
	        	     rcdTerminator = format.tcpRecordDelimiter != null ? format.tcpRecordDelimiter : tcpRecordDelimiter;
	           break;	           

	           case SFTP_BATCH:         	        	     
	        	     rcdTerminator = format.sftpRecordDelimiter != null ? format.sftpRecordDelimiter : sftpRecordDelimiter;
	           break;
	        
	           default: 
	        	     rcdTerminator = null;
	         break;
	     }       	 
	     return rcdTerminator;		
	}

  	/**
  	 * A sub-format's own delimiter for the matching transport is returned first. Otherwise a DFR
  	 * delimiter from the SFTP batch configuration overwrites the stored one, and a missing
  	 * delimiter throws. The result is the first configured character that occurs anywhere in the
  	 * data, tried in configuration order: with "|," and data "a,b|c" it returns "|". It returns
  	 * null if none occurs.
  	 */
  	public String getFieldDelimiter(String strData, Format subFormat, DispatcherIF.CommType module) throws ConverterException
	{
     	String fieldDelimiter = null;
     	
     	if(( module == DispatcherIF.CommType.TCP_BATCH && subFormat.tcpRecordDelimiter != null ))
     		return subFormat.tcpRecordDelimiter;
     	
     	if(( module == DispatcherIF.CommType.SFTP_BATCH && subFormat.sftpRecordDelimiter != null ))
     		return subFormat.sftpRecordDelimiter;            		
	          
          try
          {
		          if(configurator.getSFTPBatch().getDFRDelimiter() != null)
		          {		        	  
		        	  dfrDelimiter = configurator.getSFTPBatch().getDFRDelimiter();
		          }
          }
          catch(ConfiguratorException ex)
          {
                 throw  new ConverterException(ConverterIF.Error.RES_INITIALIZATION_ERROR,ex.getMessage(),ex);
          }
          
          if (dfrDelimiter == null) 
          {
                 String msg = "DFRDelimiter is not specified in SFTPBatchConfig.xml";
                 throw new ConverterException(ConverterIF.Error.RES_INITIALIZATION_ERROR,msg);                             
          }     

          // Use the first configured delimiter character that occurs in the data
          char[] delim = dfrDelimiter.toCharArray();
          for (int ctr = 0;ctr<delim.length;ctr++)
          {
                 if(strData.indexOf(delim[ctr]) >=0)
                 {        
                	 fieldDelimiter=Character.toString(delim[ctr]);
                     return fieldDelimiter;
                 }
          }
          return fieldDelimiter;
	}
  	
  	public String[] getArrayFields()
  	{
  		// Returns a new array, so callers cannot change the stored list through it.
  		return arrayFields.toArray(new String[arrayFields.size()]);
  	}
  	
  	/**
  	 * Flattens the formats map: each top-level format is followed by the formats its getFormats
  	 * returns, in map iteration order.
  	 */
  	public List<Format> getAllFormats()
  	{
  		List<Format> list = new ArrayList<Format>();
  		Iterator<Map.Entry<String, Format>> it = formats.entrySet().iterator();
  		while(it.hasNext())
  		{
  			Format f = it.next().getValue();  			
  			list.add(f);
  			list.addAll(f.getFormats());
  		}
  		return list;
  	}
  	/**
  	 * Turns each non-empty ArrayNodeName text into a slash path. The element's own parent is
  	 * skipped, and the path is prefixed with ancestors from the grandparent up to, but not
  	 * including, Response or xml. For Response/Order/Items/ArrayNodeName with text "Item", the
  	 * path is "/Order/Item".
  	 */
  	private void buildArrayList(Document doc)
  	{  		  		
  		arrayFields = new ArrayList<String>();
  		NodeList nl = doc.getElementsByTagName("ArrayNodeName");		
  		for(int i = 0; i < nl.getLength(); i++)
  		{
  			Node n = nl.item(i);
  			String tmp = Utils.getTextContent(n); 
  			if( tmp == null || tmp.length() == 0 )
  				continue;
  			tmp ="/"+tmp;
  			// Prefix the path with the ancestor element names up to Response/xml
  			n = n.getParentNode().getParentNode();
  			while( n != null && !n.getNodeName().equals("Response") && !n.getNodeName().equals("xml"))
  			{
  				tmp = "/"+n.getNodeName()+tmp;
  				n = n.getParentNode();
  			}
  			arrayFields.add(tmp);
  		}
  		return;
  	}

}
