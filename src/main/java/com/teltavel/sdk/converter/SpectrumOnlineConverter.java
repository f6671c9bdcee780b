/*
 * Translates between request data and outbound message bytes, and from response bytes back into
 * XML documents, along two paths chosen by the dispatcher comm type. For the two PNS comm types,
 * requests become length-prefixed bitmap messages built by convertISORequestData and the recursive
 * fillBitMapFormatData, and responses are decoded one char per byte by convertISOResponseData.
 * That method hands bitmaps to parseBitMapFormatData, which in turn dispatches to the static,
 * variable and multi-format parsers. Other comm types use delimiter-terminated text through
 * convertRequestData and convertResponseData. Each response parser returns the number of
 * characters it consumed, and its caller adds that to its own position. The instance fields
 * savedFormats and unknownData carry state between these parsers within and across calls.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.ByteArrayBuilder;
import com.teltavel.sdk.common.SpecialBitSet;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpectrumOnlineConverter extends Converter implements ConverterIF
{
  /**
   * Maps a ".Default" format path to the token that failed lookup in parseMultiFormatData, so
   * parseVariableFormatData can name the XML node after the token actually received instead of
   * "Default"; a synchronized map because the converter instance keeps it between calls.
   */
  private Map<String, String> savedFormats = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Text of multi-format data that could not be matched, as "formatName: data" pieces joined by ",
   * "; whenever it is non-null, convertISOResponseData appends it to the unformatted data and
   * flags the document as an error.
   */
  private String unknownData = null;
  
  /**
   * Constructor for the online converter. Calls the super class with the converter type.
   * 
   * @param factory ConverterFactoryIF
   * @exception ConverterException thrown when there is a setup issue
   */
  public SpectrumOnlineConverter(ConverterFactoryIF factory) throws ConverterException
  {
    // Fixes the converter type to "Online"; the second constructor lets the caller supply the type
    // instead.
    super("Online", factory);
  }

  /**
   * SpectrumOnlineConverter constructor that simply defers to its parent.
   * @param converterType String type of converter to instantiate
   * @param factory ConverterFactory factory invoking constructor
   * @throws ConverterException propagated from the above constructor
   */
  public SpectrumOnlineConverter(String converterType, ConverterFactory factory)
      throws ConverterException
  {
    super(converterType, factory);
  }

  /**
   * Checks whether the outbound message is one of the comma separated message formats
   * registered for the inbound message.
   * @param inboundMessage String Inbound message
   * @param outboundMessage String Outbound message
   * @return boolean Whether or not the two messages match
   */
  @Override
  public boolean messageMatches(String inboundMessage, String outboundMessage)
  {
    // The template value for an inbound message is a comma separated list of outbound names; with
    // "A,B" and outbound "B" the loop returns true. Matching is exact and case sensitive with no
    // trimming, so a value written as "A, B" yields " B", which does not equal "B". An unknown
    // inbound message returns false.
    String outboundMsgFmt = spectrumRequestNew.getMessageFormat(inboundMessage);
    if (outboundMsgFmt == null)
    {
      return false;
    }
    String[] outboundMsgFmtArr = outboundMsgFmt.split(",");
    for (int ctr=0;ctr < outboundMsgFmtArr.length;ctr++)
    {
      if (outboundMsgFmtArr[ctr].equals(outboundMessage))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts the raw spectrum response in the ConverterArgs into a response XML document and places it
   * (and the masked version, if masking is requested) into the ConverterArgs.
   * @param response ConverterArgs
   * @throws ConverterException Thrown for response setup, XML creation or spectrum response errors.
   */
  @Override
  public void convertResponse(ConverterArgs response) throws ConverterException
  {
    try
    {
	    // The comm type alone selects the ISO bitmap path (PNS_HTTPS_CONNECT or PNS_CONNECT) or
	    // the delimited text path; the two paths fill different ConverterArgs fields.
	    DispatcherIF.CommType commType = response.getCommType();
	    StringBuffer responseData = null;
	    if (commType.equals(DispatcherIF.CommType.PNS_HTTPS_CONNECT) || commType.equals(DispatcherIF.CommType.PNS_CONNECT))
	    {
	    	String data = null;
	    	try
	    	{
	    		// US-ASCII and ISO-8859-1 decoding both turn each byte into exactly one char
	    		// (US-ASCII maps bytes above 0x7F to a replacement char), so character offsets in
	    		// responseData equal byte offsets in getRespByteArray, which parseBitMapFormatData
	    		// relies on when it reads binary bitmaps at the same position.
	    		data = new String(response.getRespByteArray(),"US-ASCII");
	    	}
	    	catch(UnsupportedEncodingException ex)
	    	{
	    		try
	    		{
	    			data = new String(response.getRespByteArray(), "ISO-8859-1");
	    		}
	    		catch (UnsupportedEncodingException e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    	if(data == null)
	    	{
	    		throw new ConverterException(ConverterIF.Error.RES_INITIALIZATION_ERROR, "JVM must support US-ASCII or ISO-8859-1 char set");
	    	}
	    	responseData = new StringBuffer(data);
	    	// The delimiter is appended so the parser's end-of-data check sees exactly the
	    	// delimiter as the tail and ends cleanly instead of reporting the last characters as
	    	// unformatted data.
	    	responseData.append(spectrumResponse.getMessageDelimiter());

	        if (response.getMask())
	        {
	          // The unmasked document must be built first: the masked pass rewrites masked field
	          // values inside responseData in place, via parseVariableFormatData, so afterwards
	          // the buffer holds masked text, which is what setMaskedResponse stores on the next
	          // lines.
	          response.setRespDoc(convertISOResponseData(responseData, false, "Response", response.getRespByteArray()));
	          // duplicateFields is the inherited map that is passed into the bitmap parser during
	          // the conversion above; it is copied onto the response after parsing.
	          response.setDuplicateFields(duplicateFields);
	          response.setMaskedRespDoc(convertISOResponseData(responseData, response.getMask(), "Response", response.getRespByteArray()));
	          response.setMaskedResponse(responseData.toString());
	          response.setArrayFields(spectrumResponse.getArrayFields());
	        }
	        else
	        {
	          response.setRespDoc(convertISOResponseData(responseData, false, "Response", response.getRespByteArray()));
	          response.setDuplicateFields(duplicateFields);
	          response.setArrayFields(spectrumResponse.getArrayFields());
	        }
	    }
	    else
	    {
	    	// Here the bytes are decoded with the platform default charset, unlike the ISO branch,
	    	// because no binary bitmap is read from the raw bytes on this path.
	    	responseData = new StringBuffer(new String(response.getRespByteArray()));
		    if (response.getMask())
		    {
		      // Same ordering as the ISO branch: the masked pass can overwrite fields in
		      // responseData, so the unmasked document comes first and the buffer afterwards
		      // becomes the masked response text.
		      response.setRespDoc(convertResponseData(responseData, false));
		      response.setMaskedRespDoc(convertResponseData(responseData, response.getMask()));
		      response.setMaskedResponse(responseData.toString());
		    }
		    else
		    {
		      response.setRespDoc(convertResponseData(responseData, response.getMask()));
		    }
		    // Only this delimited path derives a format from the response text; the ISO branch
		    // leaves the response format unset.
		    response.setFormat(spectrumRequestNew.getRequestFormat(responseData.toString()));
	    }
	    
    }
    catch (SpectrumResponseException e)
    {
      // Only XML creation failures keep a specific code; the response converters catch their own
      // parse errors and record them in the document, so any other SpectrumResponseException
      // reaching here becomes UNKNOWN_ERROR.
      if (e.getError().equals(SpectrumResponse.Error.XML_CREATION_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.RES_XML_CREATION_ERROR, e.toString(), e);
      }
      throw new ConverterException(ConverterIF.Error.UNKNOWN_ERROR, e.toString(), e);
    }

  }

  /**
   * Converts a request XML document in a ConverterArgs into a spectrum message and places it into the ConverterArgs request field. 
   * 
   * If the ConverterArgs is masked, clones the request document, masks it and places it in the ConverterArgs masked request document. Places the request format into the ConverterArgs request format.
   * @param request ConverterArgs
   * @throws ConverterException Thrown for XML parsing or spectrum request errors.
   */
  @Override
  public void convertRequest(ConverterArgs request) throws ConverterException
  {
    // Runs before the try block so the request state read below (requestDataMap, requestFormatSet,
    // the input parser) is prepared from this request; its own ConverterException passes straight
    // through.
    setRequestData(request);
    try
    {
      String outboundMsg = "";
	    DispatcherIF.CommType commType = request.getCommType();
	    if (commType.equals(DispatcherIF.CommType.PNS_HTTPS_CONNECT) || commType.equals(DispatcherIF.CommType.PNS_CONNECT))
	    {
	    	// Validation runs before conversion so bad or missing values surface as
	    	// SpectrumRequestException and are mapped to ConverterIF errors in the catch block
	    	// below.
	    	validateData(requestDataMap, requestFormatSet);
	    	// The ISO path stores bytes directly with no message delimiter; the format is then
	    	// recovered by reading those bytes back as text with the platform charset.
	    	request.setReqByteArray((convertISORequestData(false).getBytes()));
	    	request.setFormat(spectrumRequestNew.getRequestFormat(new String(request.getReqByteArray())));
	    	if (request.getMask())
	        {
	          // The masked request text is the same unmasked message; masking is applied only to a
	          // deep clone of the request document, so maskRequestSource cannot alter the document
	          // used for the real request.
	          request.setMaskedRequest(new String(request.getReqByteArray()));
	          request.setMaskedReqDoc((Document) request.getRequestDoc().cloneNode(true));
	          maskRequestSource(request.getMaskedReqDoc());
	        }
	    }
	    else
	    {
	    
		        // When the input contained a repeated format, validateAndConvertData validates and
		        // converts in a single step; otherwise validation and conversion are separate
		        // calls over the same map and format set.
		        if (inputParser.gotDuplicateFormat())
		        {
		            outboundMsg = validateAndConvertData(false);
		        }
		        else
		        {
		        	validateData(requestDataMap, requestFormatSet);
		        	outboundMsg = convertRequestData(requestDataMap, requestFormatSet, false);
		        }
		    
			    // setRequest must happen first because the format lookup and the byte array on the
			    // next lines both read getRequest, so both include the trailing delimiter.
			    request.setRequest(outboundMsg + spectrumRequestNew.getMessageDelimiter());
			    request.setFormat(spectrumRequestNew.getRequestFormat(request.getRequest()));
			    // getBytes uses the platform default charset, so non-ASCII request values depend
			    // on the JVM's default encoding.
			    request.setReqByteArray(request.getRequest().getBytes());
			    if (request.getMask())
			    {
			      request.setMaskedRequest(request.getRequest());
			      request.setMaskedReqDoc((Document) request.getRequestDoc().cloneNode(true));
			      maskRequestSource(request.getMaskedReqDoc());
			    }
	    }
    }
    catch (SpectrumRequestException e)
    {
      // Translates template errors into converter errors; MISSING_ATTR_ERROR and LENGTH_ERROR are
      // folded into REQ_BAD_DATA_ERROR, and any unlisted error becomes UNKNOWN_ERROR with the
      // original kept as the cause.
      if (e.getError().equals(SpectrumRequest.Error.FORMAT_NOT_FOUND_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.REQ_FORMAT_NOT_FOUND_ERROR, e.toString(), e);
      }
      else if (e.getError().equals(SpectrumRequest.Error.BAD_DATA_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, e.toString(), e);
      }
      else if (e.getError().equals(SpectrumRequest.Error.MISSING_ATTR_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, e.toString(), e);
      }
      else if (e.getError().equals(SpectrumRequest.Error.LENGTH_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, e.toString(), e);
      }
      else if (e.getError().equals(SpectrumRequest.Error.UNKNOWN_VER_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.REQ_UNKNOWN_VER_ERROR, e.toString(), e);
      }
      else if (e.getError().equals(SpectrumRequest.Error.XML_PARSER_ERROR))
      {
        throw new ConverterException(ConverterIF.Error.REQ_XML_PARSER_ERROR, e.toString(), e);
      }
      throw new ConverterException(ConverterIF.Error.UNKNOWN_ERROR, e.toString(), e);
    }
  }

  /**
   * Not used by this converter.
   * @param response ConverterArgs
   */
  @Override
  public void getResponseAttr(ConverterArgs response)
  {

  }

  /**
   * Returns the minimum number of bytes needed for this converter to extract the batch record length.
   * @return int Number of bytes
   */
  @Override
  public int getMinBytesToRead()
  {
    return 0;
  }

  /**
   * Returns the batch record length; not used by this converter.
   * @return int always 0
   */
  @Override
  public int getBatchRecordLength()
  {
    return 0;
  }

  /**
   * Returns the file terminator for this converter.
   * @return String file terminator (always null)
   */
  public String getFileTerminator()
  {
    return null;
  }

  /**
   * Parses a delimited response by reading a fixed-width format indicator at the current position,
   * looking up "Response." plus the indicator, and dispatching on the format type; each parse
   * call's return value advances the position. A parse failure does not throw: the remaining text
   * is recorded as unformatted data and the partial document is still returned.
   */
  private Document convertResponseData(StringBuffer responseData, boolean doMask) throws SpectrumResponseException
  {
    Document doc = null;
    int currPosition = 0;
    XMLUtility xmlDoc;
    Node currNode;

    // create the xml document
    try
    {
      String xmlRootName = spectrumResponse.getXMLRootElementName();
      if (xmlRootName == null)
      {
        // Templates without a root element name fall back to a root element named "xml".
        xmlRootName = "xml";
      }
      xmlDoc = new XMLUtility();
      doc = xmlDoc.initDocument();
      currNode = xmlDoc.createXML(doc, xmlRootName);
    }
    catch (XMLUtilityException e)
    {
      throw new SpectrumResponseException(
                                          SpectrumResponse.Error.XML_CREATION_ERROR,
                                          "Exception while creating response XML "
                                          + e.toString());
    }

    // Parse the message
    boolean isError = false;
    String unformattedData = "";
    int dataLength = responseData.length();
    Format format = null;
    String currFormatType = null;
    String currFormat = "";
    String firstChar = "";
    try
    {
      while (currPosition < dataLength)
      {
          // Fewer characters remain than one indicator needs. Example with indicator length 2 and
          // delimiter "\n": a single "\n" left ends parsing without error, while "X\n" left
          // becomes unformatted data and sets the error flag.
          if (currPosition + spectrumResponse.getFormatIndicatorLength() > dataLength)
          {
            // incomplete data.. assume the rest to be unprocessed data
            String data = responseData.substring(currPosition, dataLength);
            // check for the case where it is just the delimiter
            if (data.length() ==
                spectrumResponse.getMessageDelimiter().length() &&
                spectrumResponse.getMessageDelimiter().equals(data))
            {
              break;
            }
            else
            {
              // format not known, add the rest of the data to the unprocessed data and stop
              unformattedData += data;
              isError = true;
              break;
            }
          }
          currFormat = responseData.substring(currPosition,
                                              currPosition + spectrumResponse.
                                              getFormatIndicatorLength());

          // format names starting with a digit or a minus sign are prefixed with "Fmt"
          if("EB".equals(currFormat)){
        	  currFormat = "EBT";
          }
          
          if (currFormat != null)
          {
            firstChar = currFormat.substring(0, 1);
            // Indicators beginning with a digit or minus sign get a "Fmt" prefix, so "12" is
            // looked up as "Response.Fmt12" and "-1" as "Response.Fmt-1".
            if (firstChar.matches("[0-9\\-]"))
            {
              currFormat = "Fmt" + currFormat;
            }
          }
          format = spectrumResponse.getFormat("Response." +
                                              currFormat);
          // A missing format, or one with no type, falls through to the static parser in the else
          // branch below.
          currFormatType = (format == null ? null : format.formatType);
          if (currFormatType != null)
          {
            // These are separate if statements rather than else-if, but a type string can equal
            // only one of the three literals, so at most one parse runs per iteration.
            if (currFormatType.equals("Static"))
            {
              currPosition += parseStaticFormatData("Response." +
                  currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
            }
            if (currFormatType.equals("Variable"))
            {
              currPosition += parseVariableFormatData("Response." +
                  currFormat, responseData, currPosition, xmlDoc, currNode, doMask);
            }
            if (currFormatType.equals("MultiFormat"))
            {
              // identify the right format for the data and pass it to the
              // parser
              int tempPos = currPosition;
              StringBuffer positionData = new StringBuffer("");

              // For a MultiFormat indicator the concrete format is chosen by position-based data:
              // returnPositionData fills positionData from the message at tempPos, and that buffer
              // is the key into the template's position-based map.
              returnPositionData(currFormat, responseData, positionData, tempPos);
              SpectrumResponse.FormatItem item = (SpectrumResponse.FormatItem)
                  spectrumResponse.formatMaps.positionBased.get(positionData);
              if (item != null)
              {
                Format theFormat = spectrumResponse.getFormat(item.formatName);
                if (theFormat == null)
                {
                  String msg = "Failed to find format [" + item.formatName +
                      "] in the converter template.";
                  throw new SpectrumResponseException(SpectrumResponse.Error.FORMAT_NOT_FOUND_ERROR, msg);
                }
                // The matched item's own format path is parsed, not "Response." plus the
                // indicator.
                currPosition += parseStaticFormatData(theFormat.path,
                    responseData, currPosition, xmlDoc, currNode, doMask, 0);
              }
            }
          }
          else
          {
            currPosition += parseStaticFormatData("Response." +
                currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
          }
        }
    }
    catch (SpectrumResponseException e)
    {
      engineLogger.debug(e.toString());
      isError = true;
      // currPosition is only advanced after a parse call returns, so it still points at the start
      // of the format that failed and that format's text is included in the unformatted data.
      unformattedData = responseData.substring(currPosition, dataLength);
    }
    String errorDesc = null;
    if (isError)
    {
      errorDesc = "Unexpected format - Spectrum template is not in sync.";
    }
    // closeXML receives the error flag, the unparsed tail and the description, so consumers can
    // tell a partial document from a complete one.
    xmlDoc.closeXML(currNode, isError, unformattedData, errorDesc);
    return doc;
  }

  /**
   * Converts the request data into an ISO (PNS) message, filling bitmap formats and prefixing
   * lengths where the formats require them. Masked data is logged when masking is requested.
   * @param fmtDelimiter boolean not used by this conversion
   * @throws SpectrumRequestException Thrown for spectrum request based errors
   * @return ByteArrayBuilder converted message
   */
  public ByteArrayBuilder convertISORequestData(boolean fmtDelimiter)
      throws SpectrumRequestException
  {
    // Walks requestFormatSet in its iteration order, producing one entry per format name in
    // formatDataMap (a LinkedHashMap, so output order follows the set). Formats belonging to a
    // bitmap are emitted once, as a whole, through fillBitMapFormatData; all other formats are
    // filled directly and may get a length prefix; finally the entries are concatenated.
    ByteArrayBuilder outboundMsg;
    int prefixLength;
    String prefixData = "";
    boolean doMask = requestArgs.getMask();
    LinkedHashMap<String, ByteArrayBuilder> formatDataMap = new LinkedHashMap<String, ByteArrayBuilder>();
    Format theFormat;
    // Together with lastProcessedBitMap, this set ensures each bitmap is built once: a later
    // format under an already processed bitmap, or under a bitmap whose name starts with the last
    // processed bitmap plus ".", is skipped because the earlier call already emitted all of its
    // members.
    Set<String> processedBitMapSet = new LinkedHashSet<String>();
    Iterator<String> requestFormatSetItr = requestFormatSet.iterator();
    String PNSData = null;
    // PNS Bitmap
    String lastProcessedBitMap = null;
    ByteArrayBuilder bitMapFormatData = null;
    String bitMapFormatName = null;
    String currFormatType = null;
    String format = null;
    String index = "";

    try
    {

    	while (requestFormatSetItr.hasNext())
        {
          bitMapFormatData = new ByteArrayBuilder();
          PNSData = null;
          prefixData = "";
          format = requestFormatSetItr.next();
          index = format;
          theFormat = spectrumRequestNew.getFormat(format);
          currFormatType = theFormat.formatType;
          prefixLength = theFormat.prefixLength;
          bitMapFormatName = spectrumRequestNew.returnBitMapFormat(format);
          if (bitMapFormatName != null)
          {
            // Process bitmap format only for first index - it will take care
            // all others
            if (processedBitMapSet.contains(bitMapFormatName) ||
                bitMapFormatName.startsWith(lastProcessedBitMap + "."))
            {
              continue;
            }
            theFormat = spectrumRequestNew.getFormat(bitMapFormatName);
            // A prefix length of -1 means no length prefix; a missing bitmap format is treated the
            // same way.
            if (theFormat != null)
            {
              prefixLength = theFormat.prefixLength;
            }
            else
            {
              prefixLength = -1;
            }
            lastProcessedBitMap = bitMapFormatName;
            processedBitMapSet.add(bitMapFormatName);
            bitMapFormatData = fillBitMapFormatData(format, requestDataMap, doMask, bitMapFormatName);
          }
          // If no bitmap data was produced, prepare the data for this format
          if (bitMapFormatData.isEmpty())
          {
            if (currFormatType != null)
            {
              if (currFormatType.equals("Variable"))
              {
                PNSData = fillVariableFormatData(format, requestDataMap, doMask, false);
              }
              else
              {
                PNSData = fillStaticFormatData(format, requestDataMap, doMask);
              }
            }
            else
            {
              // no format type, treat as a static format
              PNSData = fillStaticFormatData(format, requestDataMap, doMask);
            }
            bitMapFormatData.append(PNSData.getBytes());
          }
          // Only directly filled formats get a prefix here, because fillBitMapFormatData prepends
          // its own length prefix. Example: PNSData of 5 chars with prefixLength 3 calls
          // returnPrefixData(5, 3, format), and that prefix is written before the data.
          if (prefixLength != -1 && PNSData != null)
          {
            int len = PNSData.length();
            prefixData = returnPrefixData(len, prefixLength, format);
          }
          // Check if the index already present - This can be the case in
          // Multiple Bitmap
          if (formatDataMap.containsKey(index))
          {
            ByteArrayBuilder byteArray = formatDataMap.get(index);
            byteArray.append(prefixData.getBytes());
            byteArray.append(bitMapFormatData);
            formatDataMap.put(index, byteArray);
          }
          else
          {
            ByteArrayBuilder byteArray = new ByteArrayBuilder(prefixData.getBytes());
            byteArray.append(bitMapFormatData);
            formatDataMap.put(index, byteArray);
          }
        }
    }
    catch (SpectrumRequestException e)
    {
      throw e;
    }
    outboundMsg = new ByteArrayBuilder();
    Iterator<Map.Entry<String, ByteArrayBuilder>> formatDataMapItr = formatDataMap.entrySet().iterator();
    while (formatDataMapItr.hasNext())
    {
      Map.Entry<String, ByteArrayBuilder> entry = formatDataMapItr.next();
      outboundMsg.append(entry.getValue());
    }
    // Append an empty Bit Map when only a single format was produced.
    if (formatDataMap.size() == 1)
    {
      SpecialBitSet  emptyBitMap = new SpecialBitSet(64);
      try
      {
           outboundMsg.append(emptyBitMap.bitSetToBytes());
      }
      catch (Exception e)
      {
        engineLogger.debug("Exception while converting  - Error in bitmap " + e.
                           toString(), e);
        throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,  "Exception while converting - Error in creating an empty bitmap");
      }
    }

    if (doMask)
    {
      ecommerceLogger.debug("Transaction data length[" + outboundMsg.getSize() + "] data[" +  outboundMsg + "]");
    }
    return outboundMsg;

  }

  /**
   * Copies the supplied binary field data into the format data at the field positions, offset by the
   * format prefix. Binary fields that are not part of the format are ignored.
   * @param format - Format
   * @param data - byte[] format data
   * @return byte[] the format data with the binary fields applied
   */
  private byte[] setBinaryFieldData(Format format, byte[] data){
    // Overlays raw binary field values onto the text bytes of a format, writing into the passed
    // array and returning it. The offset skips the format's prefix data and length prefix: with
    // prefixData "AB" and prefixLength 3 the offset is 5, so a field recorded at position 10 is
    // written from index 15. Keys whose field is not in this format are ignored.
    Iterator<String> fldList = requestArgs.getBinaryFieldData().keySet().iterator();
    Field field;
    int offset = 0;
    byte[] binData;
    //CHECK FOR  PREFIX between data and binary data
    offset += (format.prefixData != null) ? format.prefixData.length() : 0;
    offset += (format.prefixLength > -1 ) ? format.prefixLength : 0;
    
    while(fldList.hasNext()){
      String key = fldList.next();
      //CHECK IF THE FIELD IS PART OF FORMAT
      field = format.getField(key);
      if(null == field) continue;//NONE FOR THE SUPPLIED KEY      

      int position = binaryFieldDataPositions.get(key).intValue();
      binData = requestArgs.getBinaryFieldData().get(key);
      int len = binData.length;   
      position += offset;

      for(int i = 0; i < len; i++) 
        data[i + position] = binData[i];
      
    }
    return data;
  }
  
  
  /**
   * Fills the data of all formats belonging to the given bitmap format, builds the bitmap and
   * prepends it, together with the bitmap prefix length and prefix data.
   *
   * @throws SpectrumRequestException Thrown for spectrum request based errors
   * @return ByteArrayBuilder converted bitmap data
   */
  private ByteArrayBuilder fillBitMapFormatData(String format, Map<String, String> dataMap, boolean doMask, String bitMapFormatName)
      throws SpectrumRequestException
  {
    // Builds one bitmap block. Every entry of requestFormatSet at or below bitMapFormatName sets
    // its bit in a bitmap and contributes data keyed by bit number; nested bitmaps recurse. The
    // result is laid out as prefix data, then a length prefix, then the bitmap(s), then field
    // data, where the length covers the bitmaps plus field data.
    Map<String, SpecialBitSet> bitMap = new LinkedHashMap<String, SpecialBitSet>();
    SpecialBitSet thisbitMap;
    int bit = 0;
    String index = "";
    String tempFormat;

    LinkedHashMap<String, ByteArrayBuilder> formatDataMap = new LinkedHashMap<String, ByteArrayBuilder>();
    Format theFormat;
    Set<String> processedBitMapSet = new LinkedHashSet<String>();
    Iterator<String> requestFormatSetItr = requestFormatSet.iterator();
    int number = 0;
    int formatPrefixLength = 0;
    int hashInt;
    String prefixData = null;
    String PNSData = null;

    // PNS Bitmap
    String lastProcessedArrayFormat = null;
    ByteArrayBuilder bitMapFormatData = null;
    String currBitMapFormatName = null;
    String currFormatType = null;
    String hashStr;
    prefixData = "";
    while (requestFormatSetItr.hasNext())
    {
      bitMapFormatData = new ByteArrayBuilder();
      PNSData = null;
      tempFormat = requestFormatSetItr.next();
      currBitMapFormatName = spectrumRequestNew.returnBitMapFormat(tempFormat);
      // Only entries equal to the bitmap name or under it, such as "X" or "X.Y" for bitmap "X",
      // belong to this block; all others are ignored.
      if (tempFormat.startsWith(bitMapFormatName + ".") ||
          tempFormat.equals(bitMapFormatName))
      {
        // After a VariableArray format is filled, later entries starting with its name are its
        // other indices, which that single fill already covered, so they are skipped; the first
        // unrelated entry clears the marker.
        if (lastProcessedArrayFormat != null)
        {
          if (tempFormat.startsWith(lastProcessedArrayFormat))
          {
            continue;
          }
          else
          {
            lastProcessedArrayFormat = null;
          }
        }
        // Check if bit map is already processed as a part of different non Bitmap multi case format.
        if (processedBitMapSet.contains(currBitMapFormatName))
        {
          continue;
        }
        prefixData = "";
        theFormat = spectrumRequestNew.getFormat(tempFormat, true);
        currFormatType = theFormat.formatType;
        bit = 0;
        // For a member of a nested bitmap the bit belongs to its parent path, the name without its
        // last segment, so "X.Bit55.Y" takes the bit assigned to "X.Bit55".
        if (!bitMapFormatName.equals(currBitMapFormatName))
        {
          bit = spectrumRequestNew.getFormatBit(tempFormat.substring(0,
              tempFormat.lastIndexOf(".")));
        }
        else
        {
          bit = spectrumRequestNew.getFormatBit(tempFormat);
        }
        if (bit > 0)
        {
          index = Integer.toString(bit);
          thisbitMap = null;
          // number selects which bitmap and the remainder is the bit inside it. With a bitmap size
          // of 64, bit 70 gives number 1 and bit 6, and bit 10 gives number 0 and bit 10. Bitmaps
          // are keyed by number as a string.
          number = (int) bit / spectrumRequestNew.getPNSBitMapSize();
          bit = bit % spectrumRequestNew.getPNSBitMapSize();
          hashInt = number;
          hashStr = Integer.toString(hashInt);
          // bitMap is a LinkedHashMap, so bitmaps are serialized later in the order they were
          // first created here.
          if (bitMap.containsKey(hashStr))
          {
            thisbitMap = bitMap.get(hashStr);
          }
          else
          {
            thisbitMap = new SpecialBitSet(spectrumRequestNew.
                                              getPNSBitMapSize());
            if (number > 0)
            {
              for (int ctr = number - 1; ctr < number; ctr++)
              {
                SpecialBitSet tempBitMap = null;
                if (bitMap.containsKey(Integer.toString(ctr)))
                {
                  tempBitMap = bitMap.get(Integer.toString(ctr));
                }
                else
                {
                  tempBitMap = new SpecialBitSet(spectrumRequestNew.
                                                    getPNSBitMapSize());
                }
                tempBitMap.sset(1 - (1 / spectrumRequestNew.getPNSBitMapSize()) *
                                1);
                bitMap.put(hashStr, thisbitMap);
              }
            }
          }
          // bit is already below the bitmap size, so bit / size is 0 and this sets bit itself; bit
          // 70 from the example above sets bit 6 of bitmap "1".
          thisbitMap.sset(bit - (bit / spectrumRequestNew.getPNSBitMapSize()) *
                          bit);
          bitMap.put(hashStr, thisbitMap);
        }
        // Recursive for bitmap.
        if (!bitMapFormatName.equals(currBitMapFormatName))
        {
          processedBitMapSet.add(currBitMapFormatName);
          bitMapFormatData = fillBitMapFormatData(tempFormat, dataMap,
              doMask, currBitMapFormatName);
        }
        if (bitMapFormatData.isEmpty())
        {
          if (currFormatType != null)
          {
            if (currFormatType.equals("Variable"))
            {
              PNSData = fillVariableFormatData(tempFormat, dataMap, doMask, false);
            }
            else if (currFormatType.equals("VariableArray"))
            {
              // Process Array format only for first index - it will take care all others
              lastProcessedArrayFormat = tempFormat;
              PNSData = fillVariableFormatData(tempFormat, dataMap, doMask, true);
            }
            else if ((currFormatType.equals("BitMap")) ||
                     (currFormatType.equals("BitMapVariable")) ||
                     (currFormatType.equals("BitMapFixed")))
            {
              bitMapFormatData.append(fillBitMapFormatData(format, dataMap, doMask, tempFormat));
            }
            else
            {
              PNSData = fillStaticFormatData(tempFormat, dataMap, doMask);
            }
          }
          else
          {
            // no format type, treat as a static format
            PNSData = fillStaticFormatData(tempFormat, dataMap, doMask);
          }
          //append the binary field data if any before inserting the prefix data
          if (PNSData != null)
          {
            byte[] bytes = setBinaryFieldData(theFormat, PNSData.getBytes());
            bitMapFormatData.append(bytes);
          }
        }
        // Data is grouped by bit number. index keeps its previous value when bit is not positive,
        // so such a format's data joins the previous bit's entry, or the "" key if no bit has been
        // seen yet.
        if (formatDataMap.containsKey(index))
        {
          ByteArrayBuilder byteArray = formatDataMap.get(index);
          byteArray.append(prefixData.getBytes());
          byteArray.append(bitMapFormatData);
          formatDataMap.put(index, byteArray);
        }
        else
        {
          ByteArrayBuilder byteArray = new ByteArrayBuilder(prefixData.getBytes());
          byteArray.append(bitMapFormatData);
          formatDataMap.put(index, byteArray);
        }
      }
    }
    ByteArrayBuilder outboundMsg = new ByteArrayBuilder();
    Iterator<Map.Entry<String, ByteArrayBuilder>> formatDataMapItr = formatDataMap.entrySet().iterator();
    while (formatDataMapItr.hasNext())
    {
      Map.Entry<String, ByteArrayBuilder> entry = formatDataMapItr.next();
      // Each bit's data may have its own length prefix, defined by the format "<bitmap>.Bit<n>"; a
      // prefix length of -1 writes the data unprefixed.
      theFormat = spectrumRequestNew.getFormat(bitMapFormatName + ".Bit" +
                                              entry.getKey(), true);
      formatPrefixLength = theFormat.prefixLength;
      if (formatPrefixLength != -1)
      {
        int len = entry.getValue().getSize();
        outboundMsg.append(returnPrefixData(len,
            formatPrefixLength, entry.getKey()).getBytes());
        outboundMsg.append(entry.getValue());
      }
      else
      {
        outboundMsg.append(entry.getValue());
      }

    }
    // Append the Bit Map.
    ByteArrayBuilder bitMapString = new ByteArrayBuilder();
    Iterator<Map.Entry<String, SpecialBitSet>> bitMapItr = bitMap.entrySet().iterator();
    while (bitMapItr.hasNext())
    {
      Map.Entry<String, SpecialBitSet> bitEntry = bitMapItr.next();
      try
      {
        // The top-level "Request.BitMap" is written as raw bitmap bytes, while nested bitmaps are
        // written as uppercase ISO hex text.
        if(bitMapFormatName.equals("Request.BitMap"))
        {
    		bitMapString.append(bitEntry.getValue().bitSetToBytes());
        }
        else
        {
           String temp = bitEntry.getValue().bitSetToIsoHex().toUpperCase();
            bitMapString.append(temp.getBytes());
        }
      }
      catch (Exception e)
      {
        engineLogger.debug("Exception while converting  - Error in bitmap " + e.
                           toString(), e);
        throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
            "Exception while converting - Error in converting bitmap into Hex [" +
            bitEntry.getValue());
      }
    }
    // Each prepend puts its bytes in front of what is already there, so the calls run in reverse
    // of the final layout: bitmap before data, then the length of bitmap plus data, then the
    // bitmap format's prefix data in front of everything.
    theFormat = spectrumRequestNew.getFormat(bitMapFormatName, true);
    String prefix = theFormat.prefixData;
    formatPrefixLength = theFormat.prefixLength;
    outboundMsg.prepend(bitMapString);
    if (formatPrefixLength != -1)
    {
      int len = outboundMsg.getSize();
      outboundMsg.prepend(returnPrefixData(len, formatPrefixLength,
                                    bitMapFormatName).getBytes());
    }
    if (prefix != null)
    {
      outboundMsg.prepend(prefix.getBytes());
    }
    return outboundMsg;
  }

  /**
   * Converts an ISO (PNS) response message into a response XML document.
   * Data that cannot be matched to a format is captured in the 'unformattedData' field.
   * @param responseData StringBuffer response data
   * @param doMask boolean whether masked fields should be masked
   * @param responseFormat String root format name
   * @param byteResponseData byte[] raw response bytes used for the bitmap
   * @return Document converted response
   * @throws SpectrumResponseException thrown for problems with the response
   * such as data length or setup problems.
   */
  public Document convertISOResponseData(StringBuffer responseData, boolean doMask, String responseFormat, byte[] byteResponseData)
      throws SpectrumResponseException
  {
	  // Walks the response from position 0. At each position it grows a token one character at a
	  // time up to getMaxFormatLength until a format with an alias matches; at the template's
	  // bitmap position it switches to bitmap parsing instead. Parsing stops at the first failure,
	  // with the rest kept as unformatted data in the returned document.
	  boolean isItBitMap = false;
	    Document doc = null;
	    String xmlRootName = null;
	    int currPosition = 0;
	    XMLUtility xmlDoc;
	    Node currNode;

	    // create the xml document
	    try
	    {
	      xmlRootName = spectrumResponse.getXMLRootElementName();
	      xmlDoc = new XMLUtility();
	      doc = xmlDoc.initDocument();
	      currNode = xmlDoc.createXML(doc, xmlRootName);
	    }
	    catch (XMLUtilityException e)
	    {
	      throw new SpectrumResponseException(
	                                          SpectrumResponse.Error.XML_CREATION_ERROR,
	                                          "Exception while creating response XML "+ e.toString());
	    }

	    // Parse the message
	    boolean isError = false;
	    String unformattedData = "";
	    int dataLength = responseData.length();
	    Format format = null;
	    String currFormat = null;
	    String firstChar = "";
	    String token ;
	    boolean found;
	    int maxLen;
	    String leftOverData;
	    
	    while (currPosition < dataLength && !isError)
	    {
 	      // At least getMaxFormatLength characters must remain to try a format. A tail equal to
 	      // the message delimiter ends cleanly; any other tail is recorded as unformatted and
 	      // flags an error.
 	      if (currPosition + spectrumResponse.getMaxFormatLength() > dataLength)
	      {
	            leftOverData = responseData.substring(currPosition,dataLength);
	            //check for the case where it is just the delimiter
	            if (!leftOverData.equals(spectrumResponse.getMessageDelimiter()))
	            {
	              unformattedData += leftOverData;
	              isError = true;
	            }
	            break;
	      }
	    	  int ctr = 1;
	   	      found = false;
	   	      token = "";
	    	  maxLen=spectrumResponse.getMaxFormatLength();
	   	      currFormat = null;
	   	      while(ctr <= maxLen)
	              {
	               // The bitmap is recognised by its configured position, not by a token, so no
	               // lookup happens there.
	               if (currPosition == spectrumResponse.getBitmapPosition())
	               {
	                  found = true;
	                  isItBitMap=true;
	                  break;
	               }
	               // The token grows one character per pass ("A", then "AB", then "ABC"), so the
	               // shortest indicator that matches a format wins.
	               token = responseData.substring(currPosition, currPosition + ctr);
	               if (token != null)
	               {
	                 firstChar = token.substring(0, 1);
	                 if (firstChar.matches("[0-9\\-]"))
	                 {
	                   token = "Fmt" + token;
	                 }
	                 // A leading "*" is replaced, so "*AB" becomes "FmtAstrixAB"; the digit rule
	                 // above gives "Fmt12" for "12".
	                 if (firstChar.matches("\\*"))
	                 {
	                 	token = "FmtAstrix" + token.substring(1);
	                 }
	               }

	               // Tokens that once failed are cached in spectrumResponse, so later positions
	               // and later messages skip the lookup for them.
	               if(spectrumResponse.isInvalidToken(responseFormat + "." + token))
	               {
	                 ctr++;
	                 continue;
	               }

	               StringBuffer responseTypeBuf = new StringBuffer("");
	               currFormat = checkAndReturnFormatName(token, responseData, responseFormat, currPosition, responseTypeBuf);
	                if(currFormat != null)
	                {
	                  format = spectrumResponse.getFormat(responseFormat +"." + currFormat);
	                  // A format counts as matched only if it exists and has an alias; otherwise
	                  // the token is added to the invalid cache and the next longer token is
	                  // tried.
	                  if(format == null || format.alias == null)
	                   currFormat = null;
	                }
	                if (currFormat != null)
	                {
	                  currFormat = responseFormat + "." + currFormat;
	                  found = true;
	                  break;
	                }

	                spectrumResponse.addInvalidToken(responseFormat + "." + token);
	                ctr++;
	               }//end of While loop

	               if (!found)
	               {
	                 //Use the Default
	                 format = spectrumResponse.getFormat(responseFormat+".Default");
	                 if(format !=null && format.alias != null)
	                 {
	                  currFormat = responseFormat+".Default";
	                  found = true;
	               }
	           }

	          format = spectrumResponse.getFormat(currFormat);
	                try
	                {
	                	 	if(found)
	                	 	{
	                	 		if(isItBitMap)
	                	 		{
	                	 			// Bitmaps are binary, so the raw byte array is passed together
	                	 			// with the same position; that works only because each char in
	                	 			// responseData came from one byte.
	                	 			currPosition += parseBitMapFormatData(responseData, responseFormat, currPosition, xmlDoc, currNode, doMask, 0,byteResponseData,duplicateFields);
	                	 		}
	                	 		else
	                	 		{
	                	 			if (format != null && format.formatType != null)
	                	 			{
	                	 				// Only "Fixed" goes to the static parser; any other
	                	 				// non-null type is parsed as variable, and a format
	                	 				// without a type is parsed as static.
	                	 				if(format.formatType.equals("Fixed"))
	                	 				{
	                	 					currPosition += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
	                	 				}
	                	 				else
	                	 				{
	                	 					currPosition += parseVariableFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask);
	                	 				}
	                	 			}
	                	 			else
	                	 			{
	                	 				currPosition += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
	                	 			}
	                	 		}
	                	 	}
	                	 	else
	                	 	{
	                	 		engineLogger.warn("Exception while parsing the data["+token+"]");
	                	 		// With no format and no usable Default, everything from here on is
	                	 		// unformatted and the loop ends.
	                	 		unformattedData = unformattedData + responseData.substring(currPosition);
	                	 		isError = true;
	                	 	}
	                }
	                catch (SpectrumResponseException e)
	                {
	                  engineLogger.debug(e.toString());
	                  isError = true;
	                  // currPosition only advances after a successful parse, so the failing
	                  // format's own text is included in the unformatted data.
	                  if (currPosition < responseData.length()) {
	                    unformattedData = unformattedData +
	                        responseData.substring(currPosition);
	                  }
	                }
	              } // while loop
	    		if(unformattedData == null)
	    		{
	    			unformattedData = "";
	    		}
	    		// Leftover multi-format data from parseMultiFormatData is added here and marks the
	    		// document as an error even when the main loop finished cleanly.
	    		if (unknownData !=null)
	    		{
	    			unformattedData = unformattedData+unknownData;
	    			isError = true;
	    		}
	    		String errorDesc=null;
	    		if (isError)
	    		{
	    			errorDesc = "Unexpected format - Spectrum template is not in sync.";
	    		}
	    		xmlDoc.closeXML(currNode, isError, unformattedData, errorDesc);
	    		return doc;
  }

  /**
   * Parses the bitmap(s) at the given position and the formats of all bits that are set.
   *
   * @param responseData StringBuffer
   * @param responseFormat String parent format name
   * @param position int
   * @param xmlDoc XMLUtility
   * @param currNode Node
   * @param doMask boolean
   * @param length int
   * @param byteResponseData byte[] raw response bytes
   * @param duplicateFields BooleanMap
   * @throws SpectrumResponseException
   * @return int number of characters read
   */
  private int parseBitMapFormatData(StringBuffer responseData, String responseFormat, int position, XMLUtility xmlDoc, Node currNode, boolean doMask,
                                    int length, byte[] byteResponseData, BooleanMap duplicateFields) throws SpectrumResponseException
  {
    // Reads one or more bitmaps, continuing while bit 1 of the current one is set, then parses the
    // format for every set bit from 2 up to the bitmap size. Field formats are named
    // responseFormat + "." + prefix + number, where the number counts across bitmaps. The return
    // value counts the bitmap characters plus all field data read.
    int totalRead = 0;
    int currPosition = position;

    Set<SpecialBitSet> bitMap = new LinkedHashSet<SpecialBitSet>();
    String currFormat;
    String bitMapString = null;

    SpecialBitSet bitmap = null;
    do
    {
      // This text copy is only used in error messages; the bits themselves come from the raw
      // bytes.
      bitMapString = responseData.substring(currPosition, currPosition + spectrumResponse.getBitmapLength());
      bitmap=null;

      try
      {
        // Built from byteResponseData at the same offset as the char position, so any mismatch
        // between chars and bytes would misread the bits.
        bitmap = new SpecialBitSet(byteResponseData, currPosition, spectrumResponse.getBitmapLength());
        engineLogger.debug("BitMap Data in hex[" +bitmap.bitSetToIsoHex() +"]");
        totalRead += spectrumResponse.getBitmapLength();
        // the next bitmap starts right after this one
        currPosition += spectrumResponse.getBitmapLength();
      }
      catch (Exception e)
      {
        engineLogger.debug(
          "Exception while converting  - Error in converting Bitmap into Bitset [" +
          bitMapString + "]");
        throw new SpectrumResponseException(
          SpectrumResponse.Error.BAD_DATA_ERROR,
          "Exception while converting - Error in converting Bitmap into Bitset [" +
          bitMapString + "]");
      }
      // The loop condition checks bit 1 of the bitmap just read: when set, another bitmap follows
      // directly after it.
      bitMap.add(bitmap);
    }
    while (bitmap.sget(1));

    Format format = null;
    int idx = 0;
    int bitMapNo = 0;
    int ctr = 0;

    try
    {
      for (SpecialBitSet bitmap1 : bitMap)
      {
        // Offsets bit numbers by bitmap index: with size 64, bit 3 of the second bitmap (idx 1)
        // names the format with number 67.
        bitMapNo = spectrumResponse.getBitmapSize() * idx;
        // Bit 1 is skipped because it only signals that another bitmap follows.
        for (ctr = 2; ctr <= spectrumResponse.getBitmapSize(); ctr++)
        {
          // The position is recomputed from totalRead before each bit, so every field starts right
          // after the previous field's data.
          currPosition = position + totalRead;
          if (((SpecialBitSet) bitmap1).sget(ctr))
          {
            currFormat = responseFormat + "." + spectrumResponse.getFormatPrefix() +(bitMapNo + ctr);
            format = spectrumResponse.getFormat(currFormat);
            if(format != null && format.formatType != null)
            {
              if (format.formatType.equals("Static"))
              {
                totalRead += parseStaticFormatData(
                    currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
              }
              else if (format.formatType.equals("Variable"))
              {
                totalRead += parseVariableFormatData(
                    currFormat, responseData, currPosition, xmlDoc, currNode, doMask);
              }
              else if (format.formatType.equals("MultiFormat"))
              {
                totalRead += parseMultiFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, length, responseFormat, byteResponseData);
              }
              else
              {
                totalRead += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
              }
            }
            else
            {
              totalRead += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0);
            }
          }
        }
        idx = idx + 1;
      }
    }
    catch (Exception ex)
    {
      // Any exception, including an error thrown by a nested parser, is reported as BAD_DATA_ERROR
      // naming the bit number being processed when it failed.
      engineLogger.warn("Unknown Bit Map: " + spectrumResponse.getFormatPrefix() + (bitMapNo + ctr));
      throw new SpectrumResponseException(SpectrumResponse.Error.BAD_DATA_ERROR,
          "Unknown Bit Map: " + spectrumResponse.getFormatPrefix() + (bitMapNo + ctr));
    }

    return totalRead;
  }

  /**
   * Parses a multi format field: reads the optional length prefix, then identifies and parses
   * each contained format under a node named after the format alias.
   * @param formatName String format name
   * @param responseData StringBuffer
   * @param position int
   * @param xmlDoc XMLUtility
   * @param currNode Node
   * @param doMask boolean
   * @param length int
   * @param responseFormat String parent format name
   * @param byteResponseData byte[] raw response bytes
   * @throws SpectrumResponseException
   * @return int number of characters read (prefix length plus data length, or 0 without prefix)
   */
  private int parseMultiFormatData(String formatName, StringBuffer responseData,
                                   int position, XMLUtility xmlDoc,
                                   Node currNode, boolean doMask, int length,
                                   String responseFormat, byte[] byteResponseData) throws
      SpectrumResponseException
  {
    // Parses a container format. It reads the optional length prefix, creates an element named
    // after the alias (or the format name), then repeatedly identifies inner formats by growing
    // tokens under formatName and parses them into that element. Inner failures end the loop
    // without throwing.
    int totalRead = 0;
    int currPosition = position;

    String currFormat;
    String token;
    String firstChar;

    int prefixLength = 0;
    int dataLength = responseData.length();
    boolean isError = false;
    String prefixDataLength;
    String aliasName = null;

    Format format = spectrumResponse.getFormat(formatName);

    if (format != null)
    {
      prefixLength = format.prefixLength == -1 ? 0 : format.prefixLength;
      aliasName = format.alias;
    }

    //checks the prefixLength of the format field
    if (prefixLength > 0)
    {
      prefixDataLength = responseData.substring(currPosition,
                                                currPosition + prefixLength);
      try
      {
        // dataLength bounds the inner loop. Without a prefix it stays at the whole buffer length,
        // and totalRead stays 0, so the caller's position does not move past the inner data.
        dataLength = currPosition + Integer.parseInt(prefixDataLength);
      }
      catch (Exception e)
      {
        engineLogger.debug("Exception while converting response format [" +
                           formatName + "] - non numeric found for length [" +
                           prefixDataLength + "]");
        throw new SpectrumResponseException(SpectrumResponse.Error.BAD_DATA_ERROR,
                                            "Exception while converting response to XML for format[" +
                                            formatName +
                                            "] - non numeric found for length [" +
                                            prefixDataLength + "]");
      }
      currPosition += prefixLength;
      // The return value is the declared length plus the prefix digits, whatever the inner loop
      // consumed: a prefix "012" returns 15.
      totalRead = Integer.parseInt(prefixDataLength) +
                  prefixDataLength.length();
    }

    Node formatRootName = null;

    if (aliasName == null)
    {
      aliasName = formatName;
    }
    // All inner formats are appended under this new element; currNode is rebound so later parses
    // here use it as their parent.
    formatRootName = currNode.getOwnerDocument().createElement(aliasName);
    currNode.appendChild(formatRootName);
    currNode = formatRootName;

    //parsing until the end of the format is reached
    while (currPosition < dataLength && !isError)
    {
      // Fewer than getMaxFormatLength characters before the bound stop the loop through isError;
      // nothing is thrown and totalRead is still returned.
      if (currPosition + spectrumResponse.getMaxFormatLength() <= dataLength)
      {
        int ctr = 1;
        boolean found = false;
        token = "";
        currFormat = null;

        StringBuffer responseType = null;
        while (ctr <= spectrumResponse.getMaxFormatLength())
        {

          token = responseData.substring(currPosition, currPosition + ctr);

          if (token != null)
          {
            firstChar = token.substring(0, 1);
            if (firstChar.matches("[0-9\\-]"))
            {
              token = "Fmt" + token;
            }
            if (firstChar.matches("\\*"))
            {
              token = "FmtAstrix" + token.substring(1);
            }
          }

          // Uses the same invalid token cache as convertISOResponseData, keyed by the parent
          // response format rather than by formatName.
          if(spectrumResponse.isInvalidToken(responseFormat + "." + token))
          {
            ctr++;
            continue;
          }

          responseType = new StringBuffer("");
          currFormat = checkAndReturnFormatName(token, responseData,
                                                formatName, currPosition,
                                                responseType);

          if(currFormat != null)
          {
            Format theFormat = spectrumResponse.getFormat(formatName +"." + currFormat);
            if(theFormat == null || theFormat.alias == null)
              currFormat = null;
          }
          if (currFormat != null)
          {
            currFormat = formatName + "." + currFormat;
            found = true;
            break;
          }

          ctr++;
        }

        if (!found)
        {
          // Fallback order: "<responseFormat>.Default" if it has an alias, otherwise
          // "<formatName>.Default", recording the token in savedFormats so parseVariableFormatData
          // names the node after the token. Either way found becomes true.
          Format theFormat = spectrumResponse.getFormat(responseFormat+".Default");
          if(theFormat !=null && theFormat.alias != null)
          {
            currFormat = responseFormat + ".Default";
          }
          else
          {
            currFormat = formatName + ".Default";
            savedFormats.put(currFormat, token);
            engineLogger.warn("Could not find format for: " + formatName + "." + token + " using Default");
          }
          found = true;
        }

        if (found)
        {
          format = spectrumResponse.getFormat(currFormat);

          try
          {
            if (format != null && format.formatType != null)
            {
              if (format.formatType.equals("Variable"))
              {
                currPosition += parseVariableFormatData(currFormat,
                  responseData, currPosition, xmlDoc, currNode, doMask);
              }
              else if (format.formatType.equals("BitMap"))
              {
                // A nested bitmap gets its own element named after its alias, and currNode moves
                // to it, so the formats that follow in this container are appended beneath that
                // element.
                aliasName = format.alias;
                if (aliasName == null)
                {
                  aliasName = formatName;

                }

                formatRootName = null;
                Node tempNode = currNode;
                formatRootName = tempNode.getOwnerDocument().createElement(aliasName);
                tempNode.appendChild(formatRootName);
                tempNode = formatRootName;
                currNode = tempNode;

                // Skips the indicator characters, which are ctr long when the token loop matched.
                currPosition += Math.min(ctr, spectrumResponse.getMaxFormatLength()); //Length of the Indicator

                //checks the "suffixLength" of the bitMap field in order to ignore the length
              	Field field = format.getField(currFormat);
              	// A missing field definition counts as a suffix of 0 characters; any non-negative
              	// suffix length is skipped before the bitmap is read.
              	int suffixLength = (field == null) ? 0 : field.suffixLength;
                if (suffixLength != -1)
                {
                  responseData.substring(currPosition,
                       currPosition + suffixLength);
                  currPosition += suffixLength;
                }
                currPosition += parseBitMapFormatData(responseData, currFormat,
                  currPosition, xmlDoc, currNode, doMask, prefixLength, byteResponseData, duplicateFields);
              }
              else
              {
                currPosition += parseStaticFormatData(currFormat, responseData,
                  currPosition, xmlDoc, currNode, doMask, length);
              }
            }
            else
            {
              currPosition += parseStaticFormatData(currFormat,
                                                    responseData, currPosition,
                                                    xmlDoc, currNode, doMask,
                                                    length);
            }
          }
          catch (SpectrumResponseException e)
          {
            // The error is only logged; isError ends the loop, and totalRead from the prefix is
            // still returned so the caller skips the whole container.
            engineLogger.debug(e.toString());
            isError = true;
          }
        }
        else
        {
          engineLogger.warn("Exception while parsing the data["+token+"] for known format");
          if (unknownData != null)
          {
            unknownData = unknownData +", "+formatName+": " + responseData.substring(currPosition, totalRead+position);
          }
          else
          {
            unknownData = formatName+": " + responseData.substring(currPosition, totalRead+position);
          }
        }
      }
      else
      {
        isError = true;
      }
    } //end of while(currPosition < dataLength && !isError)

    return totalRead;

  }

  
  /**
   * Parses and formats response data based on the fields in the format.
   *
   * @param formatName String
   * @param responseData StringBuffer
   * @param position int
   * @param xmlDoc XMLUtility
   * @param currNode Node
   * @param doMask boolean indicates whether or not we should mask data.
   * @throws SpectrumResponseException thrown for problems with the response
   * such as field offset problems, etc.
   * @return int
   */
  protected int parseVariableFormatData(String formatName,
                                        StringBuffer responseData, int position,
                                        XMLUtility xmlDoc, Node currNode, boolean doMask) throws SpectrumResponseException
  {
    // Reads a format field by field from the current position. Each field is either
    // length-prefixed, an array count, or fixed length, and a field of length 0 takes the
    // remainder left by the last suffix length value. Values go into an ordered name-value map
    // that becomes one XML node per pass. When an array indicator is met, the first pass stops
    // there and each further pass reads the fields after it as one array element.
    int endPosition = 0;
    int fixedPart;
    int suffixLenData = 0;
    String data;
    Field currField;
    int totalColumn = 0;
    int currDataLen;

    Format format;
    Node formatNode = null;
    boolean arrayInd = false;
    boolean arrayProcessing = false;

    int suffixLenVal;
    int arraySize = 0;
    String arrayName = null;
    int fieldLength;
    int prefixDataLength;
    int currPosition = position;
    int totalRead = 0;
    String currFieldData;
    String savedName;

    // Replaced by the format's fields or an empty set; an empty set means the format is unknown or
    // has no fields and fails with FORMAT_NOT_FOUND_ERROR.
    Set<Field> currFormatElementSet = new HashSet<Field>();
    Iterator<Field> it;
    Map<String, String> currFormatNameValueMap = new LinkedHashMap<String, String>();

    format = spectrumResponse.getFormat(formatName);
    if (format == null)
    {
      currFormatElementSet = new LinkedHashSet<Field>();
    }
    else
    {
      currFormatElementSet = format.getFields();
    }
    if (currFormatElementSet.isEmpty())
    {
      engineLogger.warn("Exception while converting response - format [" +
                        formatName + "] - missing field");
      throw new SpectrumResponseException(
                              SpectrumResponse.Error.FORMAT_NOT_FOUND_ERROR,
                                          "Exception while converting response to XML for format[" + formatName + "]");
    }
    //do while
    do
    {
      it = currFormatElementSet.iterator();
      // Array passes clear the value map so each element becomes its own node; the pass ends once
      // endPosition is reached, which is how fixed-count arrays stop.
      if (arrayInd)
      {
        currFormatNameValueMap.clear();
        arrayProcessing = true;
        if (arraySize == 0)
        {
          arrayInd = false;
        }
        if (endPosition != 0 && currPosition >= endPosition)
        {
          break;
        }
      }

      // skip the columns already processed before the array
      for (int ctr = 0; ctr < totalColumn; ctr++)
      {
        it.next();
      }
      fixedPart = 0;

      while (it.hasNext())
      {
        if (!arrayInd)
        {
          totalColumn++;
        }
        currField = it.next();
        currFieldData = null;
        fieldLength = currField.length;

        // A length of 0 means "rest of the last suffix length": a suffix value of 20 with 8 fixed
        // characters read since gives 12.
        if (fieldLength == 0)
        {
          fieldLength = suffixLenData - fixedPart;
        }

        prefixDataLength = currField.prefixLength;
        if (prefixDataLength != -1)
        {
          //Process as VAR_POS
          fixedPart = 0;
          currDataLen = 0;
          data = null;
          try
          {
            data = responseData.substring(currPosition,
                 currPosition + prefixDataLength);
            // The prefix digits give the data length: prefix length 3 with "007" reads the next 7
            // characters, and fieldLength becomes 7 so masking below replaces the right span.
            currDataLen = Integer.parseInt(data);
            fixedPart = 0;
          }
          catch (Exception e)
          {
            engineLogger.debug(
              "Exception while converting response format [" + formatName +
              "] - non numeric found for length [" +
              responseData.substring(currPosition, currPosition + prefixDataLength) + "]");
            throw new SpectrumResponseException(
              SpectrumResponse.Error.BAD_DATA_ERROR,
              "Exception while converting response to XML for format[" +
              formatName + "] - non numeric found for length [" +
              responseData.substring(currPosition, currPosition + prefixDataLength) + "]");
          }

          // The raw length digits can be exposed as their own column under prefixColumnName.
          if (currField.prefixColumnName != null && !currField.hidePrefixColumnName)
          {
            currFormatNameValueMap.put(currField.prefixColumnName, data);
          }

          currPosition += prefixDataLength;
          totalRead += prefixDataLength;

          // Declared length running past the buffer is bad data rather than a short read.
          if (currPosition + currDataLen > responseData.length())
          {
            throw new SpectrumResponseException(
              SpectrumResponse.Error.BAD_DATA_ERROR,
              "Exception while converting response to XML for format[" +
              formatName + "] , insufficient data to process");
          }

          currFieldData = responseData.substring(currPosition,
                                                 currPosition + currDataLen);
          currPosition += currDataLen;
          totalRead += currDataLen;
          fieldLength = currDataLen;
        }
        else if (currField.arrayIndicator)
        {
          arrayInd = true;
          arrayName = currField.arrayNodeName;
          //set fieldlength uses calc size or hard coded size.
          if (currField.calcArraySize)
          {
            // Calculated arrays take the bytes left in the last suffix length, rounded down to
            // whole elements: suffix 23, fixed part 3 and element length 6 give 20 / 6 = 3
            // elements, so 18 characters and endPosition 18 ahead.
            arraySize = suffixLenData - fixedPart;
            arraySize = arraySize > 0 ? arraySize / currField.arrayLength : 0;
            arraySize = arraySize * currField.arrayLength;
            endPosition = currPosition + arraySize;
          }
          else
          {
            if (currPosition + fieldLength > responseData.length())
            {
              // During array passes the format node built so far is emptied and detached before
              // throwing. formatName may already have been replaced by the alias on an earlier
              // pass, so the node name is compared against that replaced name.
              if (arrayProcessing && formatNode.getNodeName().equals(formatName))
              {
                // remove the partially built array node
                NodeList list = formatNode.getChildNodes();
                for (int ctr = 0; ctr < list.getLength(); ctr++)
                {
                  formatNode.removeChild(list.item(ctr));
                }
                formatNode.getParentNode().removeChild(formatNode);
              }
              throw new SpectrumResponseException(
                SpectrumResponse.Error.BAD_DATA_ERROR,
                "Exception while converting response to XML for format[" +
                formatName + "] , " + "insufficient data to process");
            }
            currFieldData = responseData.substring(currPosition,currPosition + fieldLength);
            currPosition += fieldLength;
            totalRead += fieldLength;
            // A fixed count is multiplied by the element length to get characters: count "02" with
            // arrayLength 5 gives 10 and sets endPosition 10 characters ahead. Example with fields
            // A(2), count(2), X(5) and data "AB02XXXXXYYYYY": the first pass yields A and the
            // count, passes two and three yield "XXXXX" and "YYYYY", and the fourth stops at
            // endPosition.
            arraySize = Integer.parseInt(currFieldData);
            if(currField.arrayLength != -1)
            {
              arraySize = arraySize * currField.arrayLength;
              endPosition = currPosition + arraySize;
            }
          }
        }
        else
        {
          if (currPosition + fieldLength > responseData.length())
          {
            if (arrayProcessing && formatNode.getNodeName().equals(formatName))
            {
              // remove the partially built array node
              NodeList list = formatNode.getChildNodes();
              for (int ctr = 0; ctr < list.getLength(); ctr++)
              {
                formatNode.removeChild(list.item(ctr));
              }
              formatNode.getParentNode().removeChild(formatNode);
            }

            StringBuilder msg = new StringBuilder();
            msg.append("Exception while converting ");
            msg.append("response to XML for format[");
            msg.append(formatName);
            msg.append("] , ");
            msg.append("insufficient data to process");
 			engineLogger.debug(msg.toString());
            throw new SpectrumResponseException(
              SpectrumResponse.Error.BAD_DATA_ERROR,msg.toString());
          }

          currFieldData = responseData.substring(currPosition,
                                                 currPosition + fieldLength);
          currPosition += fieldLength;
          totalRead += fieldLength;
          fixedPart += fieldLength;
        }

        if (!currField.hide)
        {
          currFormatNameValueMap.put(currField.path, currFieldData);
        }

        // Masking updates the value map and also overwrites the same span in responseData, which
        // is why callers build the unmasked document before the masked pass.
        if(doMask && currField.hasMask)
        {
          StringBuffer maskData = new StringBuffer(currFormatNameValueMap.get(currField.path));

          currFormatNameValueMap.remove(currField.path);
          currFormatNameValueMap.put(currField.path, getResponseMasked(currField, maskData).toString());
          responseData.replace(currPosition - fieldLength, currPosition, getResponseMasked(currField, maskData).toString());
        }

        // A suffix length field follows the value; its digits become suffixLenData for later
        // zero-length fields and calculated arrays, and fixedPart restarts from 0.
        if (!(currField.suffixLength == -1))
        {
          //reads the suffix length value that follows the field
          suffixLenVal = 0;
          suffixLenVal = currField.suffixLength;
          fixedPart = 0;
          data = responseData.substring(currPosition,
                                        currPosition + suffixLenVal);
          if (currField.suffixColumnName != null && !currField.hideSuffixColumnName)
          {
            currFormatNameValueMap.put(currField.suffixColumnName, data);
          }
          currPosition += suffixLenVal;

          try
          {
            suffixLenData = Integer.parseInt(data);
            fixedPart = 0;
            totalRead += suffixLenVal;
          }
          catch (Exception e)
          {
            StringBuilder msg = new StringBuilder();
            msg.append("Error while converting response format [");
            msg.append(formatName);
            msg.append("] - non numeric found for length [");
            msg.append(data);
            msg.append("]");
            engineLogger.debug(msg.toString());
            throw new SpectrumResponseException(
              SpectrumResponse.Error.BAD_DATA_ERROR,msg.toString());
          }
        }

        // The first pass stops right after the array indicator so the header fields form the
        // format node that array elements are added to.
        if (arrayInd && !arrayProcessing)
        {
          break;
        }

      }

      // Node naming: a Default format uses the token saved by parseMultiFormatData, otherwise the
      // alias; formatName is reassigned, so later passes and the mask log use the new name.
      if (formatName.endsWith(".Default"))
      {
        savedName = savedFormats.get(formatName);
        if (savedName != null)
        {
          formatName = savedName;
        }
      }
      else if (format.alias != null)
      {
        formatName = format.alias;
      }

      // The first pass creates the format node under currNode; array passes add one arrayName
      // entry per element under that node.
      if(arrayProcessing)
        xmlDoc.addFormatDataToXML(formatNode, arrayName,
                                  currFormatNameValueMap, format);
      else
        formatNode = xmlDoc.addFormatDataToXML(currNode, formatName,
          currFormatNameValueMap, format);
    }
    while (arrayInd || arraySize != 0);

    if (doMask)
    {
      // By the time this runs, masked fields in this span have already been overwritten, so the
      // logged slice is the masked text.
      this.ecommerceLogger.debug("Static format[" + formatName + "] Data[" + responseData.substring(position, position + totalRead)+"]");

    }
    return totalRead;
  }


}
