/*
 * Loads and caches converter request templates for the Spectrum message formats, one shared
 * instance per request type: "Online", "Batch" or "PNSOnline". getInstance creates an instance
 * lazily and calls initialize, which picks the type's XML file through the dispatcher factory,
 * loads it with loadTemplate and checks the template version. On failure the cached slot is
 * cleared so the next call retries. The other methods answer lookups against the parsed state:
 * request format prefix, record count, bitmap ancestor and bit number of a format path.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;

public class SpectrumRequest extends ConverterTemplate {
	private static SpectrumRequest spectrumOnlineInstance = null;
	private static SpectrumRequest spectrumBatchInstance = null;
	private static String onlineRequestXML="SpectrumOnlineRequest.xml";
	private static String batchRequestXML="SpectrumBatchRequest.xml";
	private static SpectrumRequest spectrumOnlinePNSInstance = null;
	private static String onlinePNSRequestXML = "SpectrumOnlinePNSRequest.xml";
	
	 /**
	  * Error codes in the typesafe-enum style: each constant takes an ordinal from a static
	  * counter in declaration order, FORMAT_NOT_FOUND_ERROR 0 up to UNKNOWN_VER_ERROR 6, and
	  * equality compares ordinals.
	  */
	 public static class Error {
	        
	        // List of all errors that can be thrown in the SpectrumRequest class
	            
	        private final String name;
	        /**
	         * Must stay above the constants: static initializers run in textual order, so it is 0
	         * when the first constant is built.
	         */
	        private static int nextOrdinal = 0;
	        private final int ordinal = nextOrdinal++;
	        
	        private Error(String name) {
	            this.name = name;
	        }
	        public String toString() {
	            return name;
	        }
	        public int compareTo(Object rhs) {
	            return ordinal - ((Error)rhs).ordinal;
	        }
	        public boolean equals(Object rhs) {
	            if(!(rhs instanceof Error))
	                return false;
	            if(this.compareTo(rhs)==0)
	                return true;
	            return false;
	        }
	        
	        public static final Error FORMAT_NOT_FOUND_ERROR = new Error("FormatNotFoundError");
	        public static final Error BAD_DATA_ERROR = new Error("BadDataError");
	        public static final Error MISSING_ATTR_ERROR = new Error("MissingAttrError");
	        public static final Error INIT_ERROR = new Error("InitError");
	        public static final Error XML_PARSER_ERROR = new Error("XMLParserError");
	        public static final Error LENGTH_ERROR = new Error("LengthError");
	        public static final Error UNKNOWN_VER_ERROR = new Error("UnknownVerError");
	    }

	/**
	 * getInstance passes null here, so its instances use a new DispatcherFactory.
	 */
	public SpectrumRequest(DispatcherFactoryIF factory) {
		this.factory = factory;
		if(factory==null){
			this.factory = new DispatcherFactory();
		}
	}
	
	/**
	 * Clears the three instances shared by all callers so the next getInstance reloads; this
	 * object's initialized flag is left unchanged.
	 */
	public void reset(){
		if(spectrumOnlineInstance!=null){
			if(engineLogger != null) {
				engineLogger.info("Initiated a Spectrum Online request reset");
			}
			spectrumOnlineInstance=null;
		}
		if(spectrumBatchInstance!=null){
			if(engineLogger != null) {
				engineLogger.info("Initiated a Spectrum Batch request reset");
			}
			spectrumBatchInstance=null;
		}
		if(spectrumOnlinePNSInstance!=null){
			if(engineLogger != null) {
				engineLogger.info("Initiated a Spectrum Online PNS request reset");
			}
			spectrumOnlinePNSInstance=null;
		}
	}
	
	/**
	 * Class-level synchronization means one instance per type is built and initialized even under
	 * concurrent calls. The slot is filled before initialize, which clears it again on failure. An
	 * unknown type returns null and a null type throws NullPointerException.
	 */
	synchronized static public SpectrumRequest getInstance(String requestType) throws SpectrumRequestException{
		try{
			if(requestType.equals("Online")) {
				if(spectrumOnlineInstance == null) {
					spectrumOnlineInstance = new SpectrumRequest( (DispatcherFactoryIF)null);
					spectrumOnlineInstance.initialize(requestType);
				}
				return spectrumOnlineInstance;
			}	
			else if(requestType.equals("Batch")) {
				if(spectrumBatchInstance == null) {
					spectrumBatchInstance = new SpectrumRequest((DispatcherFactoryIF)null);
					spectrumBatchInstance.initialize(requestType);
				}
				return spectrumBatchInstance;
			}
			else if(requestType.equals("PNSOnline")) {
				if(spectrumOnlinePNSInstance == null) {
					spectrumOnlinePNSInstance = new SpectrumRequest((DispatcherFactoryIF)null);
					spectrumOnlinePNSInstance.initialize(requestType);
				}
				return spectrumOnlinePNSInstance;
			}
		}catch(SpectrumRequestException e){
			throw e;
		}
		return null;
	}
	
	/**
	 * Also clears initialized, so a failed load is retried from scratch.
	 */
	private void resetObject(String requestType){
		if(requestType.equals("Online")) 
			spectrumOnlineInstance=null;
		else if(requestType.equals("Batch")) 
			spectrumBatchInstance=null;
		if(requestType.equals("PNSOnline"))
			spectrumOnlinePNSInstance=null;
		
		initialized=false;
	}
	
	public void initialize(String requestType) throws SpectrumRequestException {
		if(initialized==false){
      
        // 120 for "batch" in any case, 1000 otherwise; file selection below matches case exactly,
        // so "BATCH" gets 120 but no file. The template's DefaultFormatLength can override this.
        defaultFormatLength = requestType.equalsIgnoreCase("batch")?120:1000;
        String spectrumSrcFilename = null;
		try {
			configurator = factory.getConfigurator();
			engineLogger = configurator.getCommonEngineLogger();
		
            if(requestType.equals("Online")){
                spectrumSrcFilename= factory.getFilePath(onlineRequestXML, "converter");
                }
			else if(requestType.equals("Batch")) {
                spectrumSrcFilename= factory.getFilePath(batchRequestXML, "converter");
			} 
			else if(requestType.equals("PNSOnline")) {
                spectrumSrcFilename= factory.getFilePath(onlinePNSRequestXML, "converter");
			}
			// Also reached for an unknown type. This INIT_ERROR, like the version one below, is
			// caught by the catch clause and rethrown as XML_PARSER_ERROR with it as the cause.
			if (spectrumSrcFilename == null) {
				this.resetObject(requestType);
				throw new SpectrumRequestException(Error.INIT_ERROR,
						"Exception while loading the Spectrum request source, could't locate the XML file");
			}
			loadTemplate(spectrumSrcFilename);
			if (ValidateTemplateVersion() == false) {
			this.resetObject(requestType);
				throw new SpectrumRequestException( Error.INIT_ERROR,
						"Exception while loading the Spectrum request source, the current template version is not compatible with the core SDK version");
			}
			engineLogger.info("Successfully loaded the Spectrum request source[" + spectrumSrcFilename+"]");
			engineLogger.info("Spectrum request template Version  [" + templateVersion+"]");
			initialized = true;
		} catch (Exception e) {
			engineLogger.info("Failed to load the Spectrum request template ["+spectrumSrcFilename+"]");
			this.resetObject(requestType);
			throw new SpectrumRequestException(Error.XML_PARSER_ERROR,
					"Exception while loading the Spectrum request source ["+spectrumSrcFilename+"]" + e.toString(), e);
		}
		}
	}
    
	/**
	 * Header values are read before parsing; parseFormats on the first Request element's children
	 * runs last with "Request" as root path.
	 */
	public synchronized void loadTemplate(String filename) throws Exception {
		Document document;
		DocumentLoaderIF loader;        
        try {
        	loader = factory.makeDocumentLoader();
            document = loader.loadFromStreamOrFile(filename);
            formatIndicatorLength = Utils.stringToInt(findNodeValue("FormatIndicatorLength", document), 0);
        	minSDKVersion = Utils.stringToInt(findNodeValue("MinSDKVersion", document), 0);
            messageDelimiter = findNodeAttribute("MessageDelimiter", "Value", document);
            formatDelimiter = findNodeAttribute("FormatDelimiter", "Value", document);
            templateVersion = findNodeValue("Version", document);
            // The current value is passed as the fallback, so the per-type length from initialize
            // applies when the template gives none.
            defaultFormatLength = Utils.stringToInt(findNodeValue("DefaultFormatLength", document), defaultFormatLength);
            defaultBitMapSize = Utils.stringToInt(findNodeValue("DefaultBitMapSize", document), defaultBitMapSize);
            /* recording tcp batch terminator */
            fileTerminator = findNodeAttribute("TCPFileTerminator", "Value", document);
            // With no TCPFileTerminator in the template, a built-in marker plus the decoded hex
            // constant is used.
            if(fileTerminator==null)
            	fileTerminator = "EOFEOFEOF" + Utils.hexToString("0D0D");
            parseMessageFormats(document);
            parseOrder(document);
            parseFormats(document.getElementsByTagName("Request").item(0).getChildNodes(), "Request", null, null);
        } catch(Exception e) {
            throw e;
        }
    }
	
	public String getFormatDelimiter() {
		return formatDelimiter;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}
	
	public String getMessageFormat(String key) {
        return messageFormats.get(key);
    }
	
	public String getRequestFormat(String requestStr) { 
		if(requestStr==null)return null;
		// With length 4, "ABCDxyz" gives "ABCD" and "ABCD" gives null.
		if(requestStr.length()<=formatIndicatorLength)return null;
		else return requestStr.substring(0, formatIndicatorLength);
	}
	
	/**
     * Return all the formats
     */
    public Set<Format> getFormats() {
        Set<Format> formatSet = new LinkedHashSet<Format>();
        formatSet.addAll(formats.values()) ;
        return formatSet;
    }
    
    public int getTotalRecord(String strRequest) {
    	// Integer division drops a partial record: with length 120, 250 characters count as 2.
    	return strRequest.length()/(defaultFormatLength+1); //each record takes defaultFormatLength plus one character
    }
    
    /**
     * Tries an exact match in bitmapFormats, then drops the last dotted segment and retries:
     * "Request.BitMap.A.B", then "Request.BitMap.A", and so on, giving null once no dot remains
     * after the first character.
     */
    public String returnBitMapFormat(String path){
    	String strBitMap = null;
    	for(int i=0;i<bitmapFormats.size();i++){
    		String data = bitmapFormats.get(i);
    		if(path.equals(data)){
    			return data;
    		}
    	}
    	if(path.indexOf(".") > 0){
    		strBitMap = returnBitMapFormat(path.substring(0,path.lastIndexOf(".")));
    	}
    	return strBitMap;
    }
    
    /**
     * Climbs parent paths while bit is -1; a missing format at any step gives 0. For "R.A.B" where
     * B has -1 and A has 5, the result is 5.
     */
    public int getFormatBit(String path){
    	int bit = 0;
    	Format formatObj = getFormat(path);
    	if(formatObj==null) return 0;
		if(formatObj.bit!=-1)
			bit = formatObj.bit;
		else if(path.indexOf(".") > 0){
			bit = getFormatBit(path.substring(0,path.lastIndexOf(".")));
		}
    	return bit;
    }

    public int getPNSBitMapSize(){
    	// Set from the template's DefaultBitMapSize, or kept when that is absent.
    	return defaultBitMapSize;
    }
}
