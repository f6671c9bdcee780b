/*
 * Converts Spectrum batch traffic in both directions. convertRequest turns parsed request data
 * into a batch request string and, when it holds an order record, works out the order amount and
 * whether it counts as a refund or a sale. getResponseAttr inspects raw response text to choose a
 * template format, its delimiters and its record length, and stores them on the ConverterArgs that
 * convertResponse later reads to build an XML document. Fixed-width responses are cut by matching
 * growing prefixes of each record against template format names, while delimited responses are
 * split into columns mapped onto template fields. Values of fields marked for caching are kept
 * between calls so later messages can test 'where' conditions against them.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains methods for converting spectrum batch request and response
 * into a xml format for further processing
 */
public class SpectrumBatchConverter extends Converter implements ConverterIF
{
	/**
	 * Field values cached across messages
	 */
	private Map<String, String> cachedFields = null;
	
	/**
	 * Creates new SpectrumBatchConverter
	 */
	
	public SpectrumBatchConverter(ConverterFactoryIF converterFactory) throws ConverterException
	{
		super("Batch", converterFactory);
	}
	
	/**
	 * This method checks whether the particular request/response belongs to the converter
	 * This converter accepts every message
	 * @param req request
	 * @param resp response
	 * @return boolean
	 */
	@Override
	public boolean messageMatches(String req, String resp)
	{
		// Both arguments are ignored, so this converter reports a match even for null or empty
		// messages.
		return true;
	}
	
	/**
	 * Converts the spectrum response to xml document
	 * @param response Object
	 * @throws ConverterException
	 */
	@Override
	public void convertResponse(ConverterArgs response)
		throws ConverterException	
	{
		try
		{
			// Values cached by earlier messages are put on the arguments first, so 'where'
			// conditions in the delimited path can see them; the finally block copies them back
			// even when conversion fails.
			if (this.cachedFields != null)
				response.setCachedFields(this.cachedFields);
			
			BooleanMap duplicateFields = new BooleanMap();  
			//If the DataTable object is null the data comes as raw response text
			if(response.getDataTable() == null)
			{
				StringBuilder maskedResponseValue = new StringBuilder();
				
				// Format names in the template are looked up under the Response branch, so a bare
				// name such as Sale becomes Response.Sale, while an already prefixed name is left
				// alone.
				if(response.getFormat().startsWith("Response") == false)
					response.setFormat("Response." + response.getFormat());
				StringBuffer responseData = new StringBuffer(response.getResponse());
				// With masking on, the document goes to the masked slot. Only the delimited path
				// writes masked raw text; the fixed-width path leaves maskedResponseValue empty,
				// so the masked response is then an empty string.
				if (response.getMask())
				{
					//Mask response logic..
					if(response.getFieldDelimiter() == null)
						response.setMaskedRespDoc(convertBatchResponseData(responseData,response.getMask(),response.getFormat(),response.getIntData(),response.getRecordDelimiter(),null));
					else
						response.setMaskedRespDoc(convertDelimResponseData(responseData.toString(), response, null, maskedResponseValue));
					response.setMaskedResponse(maskedResponseValue.toString());
				}
				else
				{
					// A null field delimiter means getResponseAttr chose a fixed-width format, and
					// the record length it stored in intData drives the cutting.
					if(response.getFieldDelimiter() == null)
						response.setRespDoc(convertBatchResponseData(responseData,response.getMask(),response.getFormat(),response.getIntData(),response.getRecordDelimiter(), duplicateFields));
					else
						response.setRespDoc(convertDelimResponseData(responseData.toString(), response, duplicateFields, maskedResponseValue));
				}
			}
			else
			{
				// When the data already arrives as a table of name/value pairs, it is written
				// under an Error element instead of being parsed.
				response.setRespDoc(convertResponseData(response.getDataTable()));
			}			
		}
		catch (SpectrumResponseException e)
		{
			// Only XML creation and missing-attribute errors keep their own codes; the
			// missing-attribute case passes just the message, the others the full exception text.
			if(e.getError().equals(SpectrumResponse.Error.XML_CREATION_ERROR))
				throw new ConverterException(ConverterIF.Error.RES_XML_CREATION_ERROR, e.toString(), e);
			else if(e.getError().equals(SpectrumResponse.Error.MISSING_ATTR_ERROR))
				throw new ConverterException(ConverterIF.Error.MISSING_ATTR_ERROR, e.getMessage(), e);
			else
				throw new ConverterException(ConverterIF.Error.UNKNOWN_ERROR, e.toString(), e);
		}
		finally
		{
			// An empty map does not overwrite the cache, so values captured earlier survive
			// messages that capture nothing.
			if(response.getCachedFields().size() != 0)
				this.cachedFields = response.getCachedFields(); 
		}
	}
	
	
	/**
	 * This method converts the ecommerce request into the spectrum batch request
	 * @param request request arguments
	 * @throws ConverterException
	 */
	@Override
	public void convertRequest(ConverterArgs request)
		throws ConverterException	
	{		
		// Must run first: the parser and the request map and set read below belong to the base
		// class and are read right after this call.
		setRequestData(request);
		
		try
		{
			// When the input repeats a format, validation and conversion happen in one inherited
			// step; otherwise the data is validated separately before being converted.
			if (this.inputParser.gotDuplicateFormat())
			{
				request.setRequest(validateAndConvertData(true));
			}
			else
			{
				validateData(requestDataMap, requestFormatSet);
				request.setRequest(convertRequestData(requestDataMap, requestFormatSet, true));
			}
			
			// intData carries the number of records in the generated request back to the caller.
			request.setIntData(this.spectrumRequestNew.getTotalRecord(request.getRequest()));
			if(request.getMask())
			{
				// The masked request text starts as the unmasked text, and the request document is
				// deep-cloned so masking the clone leaves the original document untouched.
				request.setMaskedRequest(request.getRequest());
				request.setMaskedReqDoc((Document) request.getRequestDoc().cloneNode(true));
				maskRequestSource(request.getMaskedReqDoc());
			}
			else
			{
				// Unmasked requests start with no order type and an amount of 0, so a request
				// without an order record reports None and 0.
				request.setOrderType(ConverterArgs.AmtType.None);
				
				request.setLongData(0);
				
				if(isOrderRecord(request.getRequest()))
				{
					request.setLongData(getAmount(request.getRequest()));
					if(request.getLongData() > 0)
					{
						// Refund is checked before Sales. getAmountByActionCode returns the order
						// amount only when the order's action code fits that type, so a code valid
						// for both is classed as Refund. For example, an order of 1500 with a
						// refund code gives refund 1500 and type Refund, while a code in neither
						// list leaves the type None even though longData stays 1500.
						long refund = getAmountByActionCode(request.getRequest(), "Refund");
						if(refund == 0)
						{
							long sales = getAmountByActionCode(request.getRequest(), "Sales");
							if(sales == 0)
								request.setOrderType(ConverterArgs.AmtType.None);
							else
								request.setOrderType(ConverterArgs.AmtType.Sales);
						}
						else
						{
							request.setOrderType(ConverterArgs.AmtType.Refund);
						}
					}
				}
			}
			// The file terminator is copied from the request template whether or not masking
			// applied.
			request.setFileTerminator(this.spectrumRequestNew.getFileTerminator());
		}
		catch (SpectrumRequestException e)
		{
			// Missing attributes and length errors are folded into REQ_BAD_DATA_ERROR; only
			// format-not-found and unknown-version keep their own codes.
			if(e.getError().equals(SpectrumRequest.Error.FORMAT_NOT_FOUND_ERROR))
				throw new ConverterException(ConverterIF.Error.REQ_FORMAT_NOT_FOUND_ERROR, e.toString(), e);
			else if(e.getError().equals(SpectrumRequest.Error.BAD_DATA_ERROR))
				throw new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, e.toString(), e);
			else if(e.getError().equals(SpectrumRequest.Error.MISSING_ATTR_ERROR))
				throw new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, e.toString(), e);
			else if(e.getError().equals(SpectrumRequest.Error.LENGTH_ERROR))
				throw new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, e.toString(), e);
			else if(e.getError().equals(SpectrumRequest.Error.UNKNOWN_VER_ERROR))
				throw new ConverterException(ConverterIF.Error.REQ_UNKNOWN_VER_ERROR, e.toString(), e);
			else
				throw new ConverterException(ConverterIF.Error.UNKNOWN_ERROR, e.toString(), e);
		}
	}
	
	
	/**
	 * Returns record's length
	 * @return int, record length
	 */
	@Override
	public int getBatchRecordLength()
	{
		// A batch record is the template's default format length plus its format delimiter, e.g.
		// 120 characters plus a 2-character delimiter gives 122.
		return(this.spectrumRequestNew.getDefaultFormatLength() + this.spectrumRequestNew.getFormatDelimiter().length()) ;
	}

	/**
	 * Based on the response data, sets the response format attributes on the arguments
	 * @param response response arguments
	 * @throws ConverterException
	 */
	@Override
	public void getResponseAttr(ConverterArgs response) throws ConverterException
	{	
		try
		{
			StringBuffer responseType = new StringBuffer("");
			String formatName;
			// valid stays false unless a template format is found, and the other attributes are
			// only set on that path.
			response.setValid(false);
			// Raw response text is matched by its leading characters; without it, strData is
			// treated as a response type name and looked up by type or alias.
			if(response.getResponse() != null)
				formatName=returnResponseType(response.getResponse(),null,responseType);
			else
				formatName=getResponseFormatName(response.getStrData());
			// Fixed-width matching found nothing, so the match is retried after the configured
			// delimiter characters are stripped from the text.
			if(formatName == null && response.getResponse() != null)
				formatName=returnDelimResponseType(response.getResponse(),null,responseType,response.getCommType());
			if(formatName != null)
			{
				Format format=spectrumResponse.getFormat(formatName);
				if(format == null)
				{
					String msg = "Failed to find format [" + formatName + "] in the converter template.";
					// This exception is thrown inside the try, so the outer catch rewraps it and
					// callers see RES_BAD_DATA_ERROR with this message.
					throw new ConverterException(ConverterIF.Error.RES_FORMAT_NOT_FOUND_ERROR, msg);
				}
				response.setValid(true);
				response.setFileTerminator(format.getFileTerminator(response.getCommType(),this.spectrumResponse.fileTerminator));
				// A field delimiter is only resolved from real response text; with strData alone
				// it keeps whatever value it had.
				if(response.getResponse() != null)
					response.setFieldDelimiter(spectrumResponse.getFieldDelimiter(response.getResponse(),format,response.getCommType())) ;
				response.setRecordDelimiter(spectrumResponse.getRecordDelimiter(format,response.getCommType()));
				if(response.getStrData() == null && responseType.length() > 0)
					response.setStrData(responseType.toString());
				
				// For fixed-width data intData becomes the record length including the record
				// delimiter, e.g. a 100-character format with a 2-character delimiter gives 102,
				// and convertBatchResponseData subtracts the delimiter again. Delimited responses
				// have no fixed length, so they get 0.
				if(response.getFieldDelimiter() == null)
				{
					response.setIntData(format.length + response.getRecordDelimiter().length());
					if(response.getStrData() == null)
						response.setStrData(format.getResponseType(false));
				}
				else
				{
					response.setIntData(0);
					if(response.getStrData() == null)
						response.setStrData(format.getResponseType(true));
				}
				response.setFormat(format.getResponseFormat());
				response.setSkipWrite(format.skipWrite);
			}
		
			// Errors while logging are swallowed, so debug output cannot make attribute detection
			// fail.
			try
			{
				response.print(engineLogger);
			}
			catch (Exception e)
			{
				//this is debug information no a big deal
			}
		}
		catch(Exception e)
		{
			// Every failure, including the format-not-found exception above, is reported as bad
			// response data.
			engineLogger.debug(e.getMessage(),e);
			throw new ConverterException(ConverterIF.Error.RES_BAD_DATA_ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * This method returns minimum number of bytes to be read
	 @return int, minimum bytes to be read
	 */
	@Override
	public int getMinBytesToRead()
	{
		return this.spectrumResponse.getMinBytesToRead();
	}
	
	/**
	 * This method creates xml document based on the fixed format data passed.
	 * If new xml creation fails a XML_CREATION_ERROR SpectrumResponseException is thrown
	 * 
	 * @param responseData, data in string format.
	 * @param length - record length
	 * @return Document, resulting xml document 
	 * @throws SpectrumResponseException
	 */
	private Document convertBatchResponseData(StringBuffer responseData, boolean doMask, String responseFormat, int length, String recDelim, BooleanMap duplicateFields) throws SpectrumResponseException
	{
		// One XML document is built for the whole buffer; if the document or its root cannot be
		// created, nothing is parsed and XML_CREATION_ERROR is raised.
		Document   doc = null;
		XMLUtility xmlDoc;
		
		Node currNode;
		try
		{
			xmlDoc = new XMLUtility();
			doc = xmlDoc.initDocument();
			currNode = xmlDoc.createXML(doc,this.spectrumResponse.getXMLRootElementName());
		}
		catch(XMLUtilityException e)
		{
			throw new SpectrumResponseException(SpectrumResponse.Error.XML_CREATION_ERROR, "Exception while creating response XML " + e.toString());
		}
		// isError and unformattedData collect every stretch that could not be matched, and they
		// are written into the document once at the end instead of stopping the parse.
		int    currPosition   = 0;
		boolean isError	  	  = false;
		String unformattedData= "";
		Format prevFormat     = new Format();
		
		int dataLength = responseData.length();
		// formatLength is how far to skip over an unrecognised record: the length from the
		// arguments, or the template default when that is 0.
		int formatLength = (length == 0)? this.spectrumResponse.getDefaultFormatLength() : length;
		
		while (currPosition < dataLength)
		{
			// Matching needs at least the longest format name's worth of data left; a shorter tail
			// is handled as leftover below.
			if(currPosition + spectrumResponse.getMaxFormatLength() <= dataLength)
			{
				int     ctr             = 1;
				boolean isFound    = false;
				String  token           = "" ;
				String  currFormat  = null;
				Format  format = null;
				
				// Prefixes are tried at growing lengths, from 1 up to the longest format name, so
				// the shortest prefix that names an aliased format wins.
				while(ctr <= spectrumResponse.getMaxFormatLength())
				{
					token = responseData.substring(currPosition,currPosition + ctr);
					if(token != null)
					{
						// Prefixes starting with a digit or '-' get Fmt in front, and a leading
						// '*' is replaced by FmtAstrix, e.g. 7A becomes Fmt7A and *B becomes
						// FmtAstrixB, so the lookup key is a valid XML element name.
						String firstChar = token.substring(0, 1);
						
						//if the token begins numeric characters prefix with 'Fmt to make valid element name
						if (firstChar.matches("[0-9\\-]"))
							token = "Fmt"+token;
						
						//if the token begins with * prefix with 'FmtAstrix to make valid element name
						if (firstChar.matches("\\*"))
							token = "FmtAstrix"+token.substring(1);
					}
					// Tokens known not to match are cached on the shared response template, so
					// later records and later calls on this converter skip them without another
					// lookup.
					if (spectrumResponse.isInvalidToken(responseFormat+"."+token)){
						ctr++;
						continue;
					}
					StringBuffer responseType = new StringBuffer("");
					// The inherited checkAndReturnFormatName may look at the data at the current
					// position; the responseType buffer it fills is not used here.
					currFormat	= checkAndReturnFormatName(token,responseData,responseFormat,currPosition,responseType);
					format   = spectrumResponse.getFormat(responseFormat+"."+currFormat);
					// only formats with an alias count as a match
					if (format != null && format.alias == null)
						format = null;
					
					if(format != null)
					{
						prevFormat  = format;
						isFound 	= true;
						break;
					}
					else if (isValidAdditionalFormat(prevFormat.path,token))
					{
						//handle the additional format data
						isFound = true;
						// A token listed as an additional format of the previous record's format
						// reuses that previous format's layout.
						format = prevFormat;
						break;
					}
					else
					{
						format = spectrumResponse.getFormat(responseFormat);
						spectrumResponse.addInvalidToken(responseFormat+"."+token);
						ctr++;
						continue;
					}		
				}
				// If no prefix matched, the Default child of the response format is used, but only
				// when it has an alias.
				if (!isFound) {
						Format theFormat = spectrumResponse.getFormat(responseFormat+".Default"); //$NON-NLS-1$ 
						if (theFormat != null && theFormat.alias != null) {
							format = theFormat;
							isFound = true;
						}
				}
				if(isFound == true)
				{
					try
					{															
						// parseStaticFormatData returns how many characters it consumed, and the
						// record delimiter is then skipped separately. The length passed excludes
						// the delimiter, e.g. an intData of 102 with a 2-character delimiter
						// passes 100.
						currPosition += parseStaticFormatData(format.path,responseData,currPosition,xmlDoc,currNode,doMask,length - recDelim.length());
						currPosition += recDelim.length();
					}
					catch(SpectrumResponseException e)
					{
						// A record that matches a format but fails to parse is kept as raw
						// unformatted text and skipped by formatLength, so one bad record does not
						// stop the rest.
						engineLogger.debug(e.toString());
						isError	= true;	
						// If a default-length record would run past the end of the data, the
						// remainder is taken instead and parsing stops.
						if(currPosition + this.spectrumResponse.getDefaultFormatLength() > responseData.length())
						{
							unformattedData += responseData.substring(currPosition, responseData.length());
							break;
						}
						unformattedData += responseData.substring(currPosition, currPosition + formatLength);
						currPosition	+= formatLength;
					}
				}				
				else
				{
					// Unrecognised data is skipped in steps of formatLength, or as the rest of the
					// buffer when less than that remains.
					engineLogger.warn("Exception while parsing the data["+ token+"] for known format");
					isError	= true;	
					if(currPosition + formatLength > responseData.length())
					{
						unformattedData += responseData.substring(currPosition, responseData.length());
						break;
					}
					unformattedData += responseData.substring(currPosition, currPosition + formatLength);
					currPosition	+= formatLength;
				}
			}
			else
			{
				String leftOverData = null;
				leftOverData = responseData.substring(currPosition, dataLength);
					
				// A tail shorter than the longest format name is kept as error data, unless the
				// text gathered so far has the record delimiter's length and the tail equals the
				// record delimiter.
				if(unformattedData.length() != recDelim.length() || !recDelim.equals(leftOverData))
				{
					unformattedData	+= leftOverData;
					isError = true;
				}
				break;
			}
		}
		String errorDesc = null;
		// Any skipped or leftover data marks the whole document as out of sync with the template.
		errorDesc = ((isError == true) ? "Unexpected format - Spectrum template is not in sync." : null);
		xmlDoc.closeXML(currNode, isError, unformattedData,errorDesc);
		return doc;
	}
	
	/**
	 * This method creates xml document based on the delimited data passed.
	 * If new xml creation fails a XML_CREATION_ERROR SpectrumResponseException is thrown
	 * 
	 * @param responseData, data in string format.
	 * @param args - converter arguments
	 * @return Document, resulting xml document 
	 * @throws SpectrumResponseException
	 */
	private Document convertDelimResponseData(String responseData, ConverterArgs args, BooleanMap duplicateFields, StringBuilder maskedResponseData) throws SpectrumResponseException
	{
		// Only the first character of the field delimiter is used for splitting; the full
		// delimiter is used later when masking the raw text.
		String delim = args.getFieldDelimiter();
		boolean doMask = args.getMask();
		String format = args.getFormat();		
		String recordDelimiter = args.getRecordDelimiter();
		
		String errorDesc = null;
		boolean error = false;
		String unformattedData = null;
		
		String maskedResponseValue = responseData; //stays as is when no field gets masked
		
		Document  doc		 = null;
		Document tempDoc = null;
		Node tempCurrNode = null;
		String formatAliasName = null;
		
		// Falls back to an element named xml when the template gives no root name.
		String xmlRootName = this.spectrumResponse.getXMLRootElementName();
		if(xmlRootName == null)
			xmlRootName = "xml";
		
		Node currNode;
		XMLUtility xmlDoc;
		try
		{
			xmlDoc 	 = new XMLUtility();
			doc 	 = xmlDoc.initDocument();
			currNode = xmlDoc.createXML(doc,xmlRootName);
		}
		catch(XMLUtilityException e)
		{
			throw new SpectrumResponseException(SpectrumResponse.Error.XML_CREATION_ERROR, "Exception while creating response XML " + e.toString());
		}
		String[] data = null;
		
		// Without a configured pattern, the text is split on the delimiter character only where an
		// even number of double quotes follows, so delimiters inside quoted values stay in the
		// value: a,"b,c",d gives three columns. A configured pattern has each '#' replaced by the
		// delimiter character and a backslash put in front.
		if(this.spectrumResponse.getDFRRegularExpression() == null)
			data = responseData.split(Pattern.quote(delim.substring(0,1)) + "(?=(?:[^\"]*\"[^\"]*\")*(?![^\"]*\"))");
		else
			data = responseData.split("\\" + this.spectrumResponse.getDFRRegularExpression().replace('#',delim.substring(0,1).charAt(0)));
				
		// The record delimiter is removed from the last column; replaceAll treats it as a regular
		// expression.
		if(data.length > 0 && recordDelimiter != null)
			data[data.length - 1] = data[data.length - 1].replaceAll(recordDelimiter, "");
		
		Format theFormat = null;
		String formatName;
		// If the first column itself names an aliased format it is used directly; otherwise the
		// format is detected from the text's leading characters, as in getResponseAttr.
		theFormat = spectrumResponse.getFormat(format+"."+data[0]);
		
		if(theFormat != null && theFormat.alias != null)
			formatName = data[0];
		else
		{
			StringBuffer responseType = new StringBuffer(""); //The StringBuffer is needed by this method, but we don't do anything with it.
			formatName = returnDelimResponseType(responseData,format,responseType,args.getCommType());
		}
			
		if(formatName != null)
		{
			// The detected name is relative, so the response format is put in front, e.g. Response
			// and Sale give Response.Sale; the XML element later uses the alias when there is one.
			formatName = format +"."+formatName;
			theFormat = spectrumResponse.getFormat(formatName);
			if(theFormat == null)
			{
				String msg = "Failed to find format [" + formatName + "] in the converter template.";
				throw new SpectrumResponseException(SpectrumResponse.Error.FORMAT_NOT_FOUND_ERROR, msg);
			}
			formatAliasName = theFormat.alias;

			Map<String, String> formatData = new LinkedHashMap<String, String>(); //linked hashmap since order matters	
			Set<Field> fieldList = theFormat.getFields();
		
			// Each comma-separated entry of DFRStrToRemove is removed from every column, as a
			// regular expression.
			if(this.spectrumResponse.getDFRStrToRemove() != null)
			{
				String[] removeList = this.spectrumResponse.getDFRStrToRemove().split(",");
				for(int idx = 0; idx < removeList.length; idx++)
				{
					for(int ctr = 0; ctr < data.length; ctr++)
						data[ctr] = data[ctr].replaceAll(removeList[idx], "");
				}
			}

			//Count the suppressed, default and conditional fields
			int suppressCnt = 0;
			int conditionCnt = 0;
			int regularCnt = 0;
			int defaultCnt = 0;

			// The counts cover the full template field list before conditional and suppressed
			// fields are filtered out, and they are reused in the column check below.
			List<String> names = new ArrayList<String>();
			for(Field field : fieldList)
			{
				names.add(field.name);
				if (field.suppress)
					suppressCnt += 1;
				
				if(field.defValue != null || field.where != null)
					defaultCnt += 1;
					
				if (field.conditionID != -1)
					conditionCnt += 1;
			}

			// regularCnt starts as the number of fields that are neither suppressed nor
			// conditional; unindexed fields are numbered on from this value below.
			regularCnt = fieldList.size() -suppressCnt - conditionCnt; //adjust regularCnt
			
			// Conditional reports keep only the fields whose condition ID is switched on by the
			// configured DFR conditions.
			if (theFormat.condition == true)
			{
				fieldList = returnValidDFRFldList(theFormat.name, data, fieldList);
			}
			
			// Suppressed fields are dropped only when that makes the field count equal the column
			// count, e.g. 6 fields with 1 suppressed against 5 columns.
			if(suppressCnt > 0 && (fieldList.size()-suppressCnt) == data.length)
			{
				Set<Field> temp = new LinkedHashSet<Field>(fieldList);
				//Remove each field that has a matching 'suppress'
				for(Field field : fieldList)
				{
					if(field.suppress)
						temp.remove(field);
				}
				fieldList = temp;
			}

			// The record is accepted when it has as many columns as fields, or as many as the
			// fields without default or where values; e.g. 5 fields with 1 default accept 4 or 5
			// columns. An empty field list always fails, and a failed check still lets the fields
			// below be mapped.
			if(fieldList.size() == 0 || ((fieldList.size()-defaultCnt) != data.length) && fieldList.size() != data.length)
			{
				engineLogger.debug("Exception while converting the delimiter record, there are total [" + data.length + "] report columns and only [" + fieldList.size()  + "] template column definition for [" + formatName + "] format");
				error = true;
				
				if(data.length < fieldList.size())
				{
					errorDesc = "Delimited record is missing data(s) ";
				}
				else
				{
					// Columns beyond the field count are joined back with the delimiter character
					// and reported as unformatted data.
					for(int ctr = fieldList.size(); ctr < data.length; ctr++)
					{
						if(unformattedData == null)
							unformattedData = data[ctr];
						else
							unformattedData += delim.substring(0,1) + data[ctr];		
					}
					errorDesc = "Delimited record has more data than expected";
				}
			}

			// itemCnt is the smaller of the column and field counts. It is not raised when default
			// values are appended below, so later positions are still compared with the original
			// count.
			int itemCnt = data.length;
			if(data.length > fieldList.size()) //cap at the number of defined fields
				itemCnt = fieldList.size();

			for (Field field : fieldList)
			{
				String cachedValue = null;
				// A field with a where attribute depends on a value cached under that name, from
				// this message or an earlier one.
				if(field.where != null)
				{
					if(field.equals == null)
		            	throw new SpectrumResponseException(SpectrumResponse.Error.MISSING_ATTR_ERROR, String.format("The field %s is missing the \"equals\" attribute.", field.name));

					cachedValue = args.getCachedFields().get(field.where);
					
					// The field is processed when it captures values itself, when nothing is
					// cached yet, or when the cached value equals its equals attribute; otherwise
					// it is left out entirely.
					if(field.cacheValue || cachedValue == null || cachedValue.equals(field.equals)) //Either set the value or it's a match
					{
						//Fall through
					}
					else //Not a match -- and the value isn't being captured, skip
						continue;
				}	

				int fieldPosition = 0;
				
				// Unindexed fields take consecutive positions starting at the initial regularCnt,
				// e.g. with 4 regular fields the first unindexed field reads position 4 (the fifth
				// column) and the next one position 5. Indexed fields are 1-based.
				if(field.index == -1)
				{
					regularCnt++;
					fieldPosition = regularCnt-1;
				}
				else
					fieldPosition = field.index-1;

				// A field with no column of its own is dropped unless it has a default; if it has
				// one, a cached value, or else the default, is appended to the end of the column
				// array.
				if (fieldPosition >= itemCnt)
				{
					if(field.defValue == null)
						continue;
				
					List<String> tempData = new ArrayList<String>(Arrays.asList(data));
				
					if(cachedValue != null) //Allow cached values to override default values
						tempData.add(cachedValue);
					else
						tempData.add(field.defValue);
				
					data = tempData.toArray(new String[tempData.size()]);
				}

				// A multi-column field holds a fixed-width sub-record inside one column. It is
				// parsed into a separate document, which is merged into the main one after
				// closeXML.
				if(field.isMultiColumn)
				{
					if(tempDoc == null)
					{
						try
						{
			    			tempDoc = xmlDoc.initDocument(); //this is a temp document
							tempCurrNode = xmlDoc.createXML(tempDoc,xmlRootName); //only its child fields get merged into the main document
						}
						catch(XMLUtilityException e)
						{
							throw new SpectrumResponseException(SpectrumResponse.Error.XML_CREATION_ERROR, "Exception while creating temp response XML " + e.toString());
						}
					}
					
					try
					{
					    String currData = data[fieldPosition];

					    int fieldLength = field.length;
					    // The buffer is at least the field length, and longer if the value is
					    // longer, so the whole value fits.
					    if(fieldLength < currData.length())
					    	fieldLength = currData.length();
					    
					    //Place the line (delimited data) into a buffer so it is fixed data to use with the multicolumn
					    StringBuffer buf = new StringBuffer(fieldLength + 1);
					    // After the inherited fillWithChar call, the value is written over the
					    // start of the buffer so the sub-record reads as fixed-width data.
					    this.fillWithChar(buf, ' ');
					    buf.replace(0, currData.length(), currData); //place the delimted data into the field as fixed format

					    parseStaticFormatData(field.path, buf, 0,xmlDoc,tempCurrNode,doMask,0);
					    // On success the field skips masking and the flat field map; its content
					    // exists only in the merged sub-elements.
					    continue;
					}
					catch(Exception e)
					{
						// On failure the raw column is reported as unformatted data, and the field
						// falls through to be stored as a plain value.
						error = true;
						engineLogger.info("Error while parsing fixed format data within the delimted report");
						engineLogger.info(e.toString());
						if (unformattedData == null)
							unformattedData = data[fieldPosition];
						else
							unformattedData += " " + data[fieldPosition];
						errorDesc = (errorDesc == null) ? "Error while splitting the data" : errorDesc + " Error while splitting the data";
					}
				}
				
				// Masking changes both the parsed column value and the raw response text; each
				// masked field updates responseData, so masks from earlier fields are kept.
				if(doMask && field.hasMask)
				{
					//Mask the data
					StringBuffer msgBuffer = new StringBuffer(data[fieldPosition]);
					getResponseMasked(field, msgBuffer);
					data[fieldPosition] = msgBuffer.toString();
					
					// field.index is written back on the template Field when it had none, so
					// MaskResponseDataField knows which column to blank; the change stays on that
					// Field object for later messages.
					if(field.index < 1)
						field.index = fieldPosition+1;
					
					maskedResponseValue = MaskResponseDataField(responseData, field, args);
					responseData = maskedResponseValue;
				}				
				
				String currFieldAlias = field.alias;

				if (currFieldAlias == null)
					currFieldAlias = field.name;
				
				// Hidden fields are neither written to the XML nor cached, even when marked
				// cacheValue.
				if(!field.hide)
				{
					formatData.put(currFieldAlias, data[fieldPosition]);
					// Cached values are stored under the field name, which is the key that where
					// attributes look up.
					if(field.cacheValue)
						args.getCachedFields().put(field.name, data[fieldPosition]);
				}
			}

			// All collected fields are written as one element named by the format alias, or by the
			// full format name when there is no alias.
			if(formatAliasName != null)
				xmlDoc.addFormatDataToXML(currNode,formatAliasName,formatData,theFormat);
			else
				xmlDoc.addFormatDataToXML(currNode,formatName,formatData,theFormat);
			
			if(doMask)
			{
				//replace the original responseData with the newly masked version
				responseData = "";
				for (int ctr = 0; ctr < data.length; ctr++)
					responseData += data[ctr];
			}
		}
		else 
		{
			// No format could be found, so the whole text becomes unformatted data with the
			// out-of-sync message.
			error = true;
			unformattedData = unformattedData == null ? responseData : unformattedData + responseData;
			errorDesc = (errorDesc == null) ? "Unexpected format - Spectrum template is not in sync." : errorDesc + "Unexpected format - Spectrum template is not in sync.";
		}

		xmlDoc.closeXML(currNode, error, unformattedData, errorDesc);
		
		// Sub-records from multi-column fields are copied under the first element named by the
		// format alias.
		if(tempDoc != null)
		{
			mergeXML(tempDoc, doc, formatAliasName, xmlRootName);
		}
		
		// Without masking, the appended text is the original response unchanged.
		maskedResponseData.append(maskedResponseValue);
		return currNode.getOwnerDocument();
	}
	
	private String MaskResponseDataField(String responseData, Field field, ConverterArgs args)
	{
		// Splits on the full delimiter taken literally, unlike the quote-aware split used for
		// parsing, and rebuilds the text with the column at field.index (1-based) replaced by '#'
		// padding of the same length.
		String[] fields = responseData.split(Pattern.quote(args.getFieldDelimiter()));
		String value = null;
		
		value = Utils.padLeft("", '#', fields[field.index-1].length());
	
		StringBuilder response = new StringBuilder();
		for(int i = 0; i < fields.length; i++)
		{
			if(i == field.index-1)
				response.append(value);
			else
				response.append(fields[i]);

			// When a piece opens with a quote, the index jumps ahead to the piece that ends with a
			// quote before the delimiter is written.
			if(fields[i].startsWith("\"")) //handles regex embedding quotes around data with special characters
			{
				while(fields[i].endsWith("\"") == false)
					i++;
			}
			
			if(i < fields.length-1)
				response.append(args.getFieldDelimiter());
		}
	
		return response.toString();		
	}
	
	private Set<Field> returnValidDFRFldList(String formatName, String[] data, Set<Field> fieldList)
	{
		String dfrCondition;
		String[] conditionArray = new String[0];
		Set<Integer> validCondition = new LinkedHashSet<Integer>();
				
		// Walks every DFRCondition/Condition in the configuration. Each XPath is limited by
		// position and by a ReportType equal to this format's name, so conditions for other
		// reports return null and are skipped.
		int totalCnt = Utils.getXPathNodes(this.configurator.getDOM(),"//DFRCondition/Condition").getLength();
		
		for (int ctr = 1;ctr <= totalCnt; ctr++)
		{
			dfrCondition = Utils.getXPathValue(this.configurator.getDOM(),"//DFRCondition/Condition[" + ctr + "][ReportType='" + formatName +"']/ConditionID/text()");
						
			if(dfrCondition != null)
			{
				// A condition with a FieldPosition applies only when the column at that 1-based
				// position equals one of its comma-separated FieldValues; without a FieldPosition
				// it always applies. A position that is not a number, or lies outside the columns,
				// is ignored.
				String fieldPos = Utils.getXPathValue(this.configurator.getDOM(),"//DFRCondition/Condition[" + ctr + "][ReportType='" + formatName +"']/FieldPosition/text()");
				if(fieldPos != null)
				{
					int pos;
					try
					{
						pos = Integer.parseInt(fieldPos) - 1;
					}
					catch(NumberFormatException e)
					{
						pos = -1;
					}
					if(pos >= 0 && pos < data.length)
					{
						String fieldVal = Utils.getXPathValue(this.configurator.getDOM(),"//DFRCondition/Condition[" + ctr + "][ReportType='" + formatName +"']/FieldValues/text()");
						String[] fieldValArr = fieldVal.split(",");
						String tempData;
						for(int idx = 0; idx < fieldValArr.length; idx++)
						{
							tempData = fieldValArr[idx];
							if(tempData.equals(data[pos]))
								conditionArray = dfrCondition.split(",");
						}	
					}	
				}
				else
					conditionArray = dfrCondition.split(",");
				
				// The comma-separated ConditionID values are parsed as integers into the set of
				// enabled conditions.
				for(int idx = 0; idx < conditionArray.length; idx++)
				{
					String val = conditionArray[idx];
					
					if (!validCondition.contains(val))
						validCondition.add(Integer.parseInt(val));	
				}								
			}
		}
		// When some IDs are enabled, a field stays if it is unconditional or its conditionID is
		// enabled; e.g. enabled IDs {2} keep fields with -1 and 2 and drop 3. The flag named
		// remove actually marks a field to keep.
		if(validCondition.size() > 0)
		{
			Set<Field> temp = new LinkedHashSet<Field>(fieldList);
			for(Field field : fieldList)
			{
				boolean remove = false;
				for(int val : validCondition){
				{
					if(field.conditionID == -1 || (field.conditionID == val))
						remove = true;
				}}
				if(remove == false)
					temp.remove(field);
			}
			fieldList = temp;
		}
		else
		{
			// With no enabled condition, only unconditional fields remain.
			Set<Field> temp = new LinkedHashSet<Field>(fieldList);
			for(Field field : fieldList)
			{
				if (field.conditionID != -1)
					temp.remove(field);
			}
			fieldList = temp;
		}
		return fieldList;
	}
	
	/**
	 * This method appends the data from one document to another
	 * @param Document from
	 * @param Document to
	 * @param String toNodeName
	 * @param String fromNodeName
	 */
	private void mergeXML(Document from, Document to, String toNodeName, String fromNodeName)
	{
		// Copies each child of the source root, imported deeply, to the end of the first node with
		// the target name in the destination; nothing happens if either lookup returns null.
		NodeList nodes = Utils.getXPathNodes(from, "//" + fromNodeName + "/*");
		
		NodeList tempNodeList = Utils.getXPathNodes(to, "//" + toNodeName);
		if(nodes == null || tempNodeList == null)
			return;
		
		Node node = tempNodeList.item(0);
		Node t;
		for(int ctr = 0; ctr < nodes.getLength(); ctr++)
		{
			t = to.importNode(nodes.item(ctr),true);
			node.appendChild(t);
		}
	}
	
	/**
	* This method is used to return the node in the xml with error message information with the fields in Map
	* associated with the names and values in it.
	* @param Map object that needs to be added in xml 
	* @return Document , updated xml object
	* @throws SpectrumResponseException
	*/
		
	protected Document convertResponseData(Map<String, String> nameValue) throws SpectrumResponseException
	{	
		Document  doc		 = null;
		
		String xmlRootName = this.spectrumResponse.getXMLRootElementName();
		if(xmlRootName == null)
			xmlRootName = "xml";
		
		Node currNode;
		XMLUtility xmlDoc;
		try
		{
		 	xmlDoc 	 = new XMLUtility();
		  	doc 	 = xmlDoc.initDocument();
		  	currNode = xmlDoc.createXML(doc,xmlRootName);
		}
		catch(XMLUtilityException e)
		{
			throw new SpectrumResponseException(SpectrumResponse.Error.XML_CREATION_ERROR, "Exception while creating response XML " + e.toString());
		}
		// The name/value pairs are written as one Error element with no template format, and the
		// document is closed without an error flag.
		xmlDoc.addFormatDataToXML(currNode,"Error",nameValue, null);
		xmlDoc.closeXML(currNode, false, null, null);
		return doc;
	}
	
	/**
	 * get the amount from the order record if its action code is valid for the required type
	 * @param requestSrc
	 * @param requiredActionCode
	 * @return amount, 0 when the action code does not match
	 * @throws SpectrumRequestException
	 */
	public long getAmountByActionCode(String requestSrc, String requiredActionCode) throws SpectrumRequestException
	{
		// The order record is found by its format name, and its action code is read at the
		// template field's 1-based position.
		ConverterTemplate.Order order = this.spectrumRequestNew.getOrder();
		String orderRecord = returnSingleRecord(requestSrc, order.formatName);
		if(orderRecord == null)
				throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, "Exception while extracting order record from order");

		Field field = this.spectrumRequestNew.getFormat(order.formatName).getField(order.actionCodeFieldName);
		
		int actionCodePosition = field.position-1;
		String actionCode = orderRecord.substring(actionCodePosition,actionCodePosition + field.length);

		if(actionCode == null)
			return 0;
		
		// The order amount is returned only when the action code belongs to the requested type
		// (Refund or Sales, from convertRequest); otherwise the result is 0.
		boolean isValidCode = isItValidActionCode(requestSrc, actionCode,requiredActionCode);
		
		if(isValidCode == true)
		{
				String amount = getAmountFromOrder(orderRecord);
		
				// A null amount means the record was too short for the amount field, and it is
				// reported as bad data.
				if(amount != null && amount.matches("[0-9\\.]*"))
					return Long.parseLong(amount);
				else
				{
					ecommerceLogger.debug("Non numeric data for amount field[" + amount + "]");		
					throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, "Exception - Non numeric data in amound field");	
				}
		}
		else
			return 0;
	}
	
	private boolean isItValidActionCode(String orderRecord, String actionCode, String type)
	{
		// A code is valid when it is in defaults, in actionCodeIn, or when actionCodeNotIn is
		// non-empty and does not contain it; e.g. an actionCodeNotIn of {X} accepts every code
		// except X.
		boolean status = false;
		ConverterTemplate.Order order = this.spectrumRequestNew.getOrder();
		ConverterTemplate.OrderLists lists = order.getList(type);
		
		if(lists.defaults != null && lists.defaults.contains(actionCode))
			return true;
		if(lists.actionCodeIn != null && lists.actionCodeIn.contains(actionCode)) 
			status = true;
		if(lists.actionCodeNotIn != null && lists.actionCodeNotIn.size() > 0 && lists.actionCodeNotIn.contains(actionCode) == false)
			status = true;

		return status;
	}

	/**
	 * get the amount from the order record 
	 * @param requestSrc
	 * @return amount
	 * @throws SpectrumRequestException
	 */
	private long getAmount(String requestSrc) throws SpectrumRequestException
	{
		// Unlike getAmountByActionCode, this ignores the action code and reads the amount of the
		// first order record.
		String orderRecord = returnSingleRecord(requestSrc, this.spectrumRequestNew.getOrder().formatName);
		if(orderRecord == null)
				throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, "Exception while extracting order record from order");

		String amount = getAmountFromOrder(orderRecord);
		if(amount.matches("[0-9\\.]*"))
			return Long.parseLong(amount);
		else
		{
			ecommerceLogger.debug("Non numeric data for amount field[" + amount + "]");		
			throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, "Exception - Non numeric data in amound field");						
		}
	}
	
	/**
	 * extract amount from the order record
	 * @param orderRecord
	 * @return String amount
	 */
	private String getAmountFromOrder(String orderRecord)
	{
		String amountFieldName = this.spectrumRequestNew.getOrder().amountFieldName;
		String orderRecordName = this.spectrumRequestNew.getOrder().formatName;
		
		Field field = this.spectrumRequestNew.getFormat(orderRecordName).getField(amountFieldName);
		
		// Template positions are 1-based, e.g. position 10 with length 8 reads 0-based characters
		// 9 to 16 of the record. A record too short for the field gives null, and a blank amount
		// becomes 0.
		int amountPosition = field.position-1;
		int amountLength = field.length;
		if(amountPosition + amountLength > orderRecord.length())
		{
			ecommerceLogger.debug("Insufficient data for order record[" + orderRecord + "]");		
			return null;
		}
		
		String amount = orderRecord.substring(amountPosition,amountPosition + amountLength);
			
		if(amount != null)
		{
			amount = amount.trim();
			if(amount.length() == 0)
				amount = "0";
		}
		return amount;
	}

	/**
	 * check whether the request contains an order record
	 * @param request
	 * @return true when an order record is found
	 */
	private boolean isOrderRecord(String request)
	{
		String orderRecord = returnSingleRecord(request, this.spectrumRequestNew.getOrder().formatName);
		if(orderRecord == null)
		{
			return false;
		}
		return true;
	}

	private String returnSingleRecord(String requestSrc, String formatName)
	{
		// Record starts are scanned in steps of the default record length plus one separator
		// character, comparing their leading characters with formatName; e.g. 80-character records
		// are checked at offsets 0, 81 and 162. The first match is returned as a full record, or
		// as null if it is cut short; no match also gives null.
		int orderRecFormatLen = formatName.length();
		int position = 0;

		while(position + orderRecFormatLen < requestSrc.length())
		{
			String formatTokenName = requestSrc.substring(position,position + orderRecFormatLen);
			if(formatTokenName.equals(formatName))
			{
				if(position + this.spectrumRequestNew.getDefaultFormatLength() > requestSrc.length())
				{
					return null;
				}
				return requestSrc.substring(position,position + this.spectrumRequestNew.getDefaultFormatLength());
			}
			else
			{
				position += this.spectrumRequestNew.getDefaultFormatLength() + 1;
			}
		}
		return null;
	}
	
	/**
	 * Based on the response type, return the response format name for it
	 * @param String, response type 
	 * @return  String, format name
	 */
	private String getResponseFormatName(String formatType)
	{	
		// Three passes in priority order: delimited response type, then fixed response type, then
		// any entry of the comma-separated alias. Within a pass, the first format in template
		// order wins.
		String currFormat	= null;
		List<Format> formats = spectrumResponse.getAllFormats();

		for(Format format : formats)
		{
			if(format.delimitedResponseType != null && format.delimitedResponseType.equals(formatType))
			{
				currFormat = format.name;
				break;
			}
		}
		
		if(currFormat == null)
		{
			for(Format format : formats)
			{
				if(format.responseType != null && format.responseType.equals(formatType))
				{
					currFormat = format.name;
					break;	
				}
			}
		}

		if(currFormat == null)
		{
			for(Format format : formats)
			{
				String[] aliases;
				if(format.alias == null)
					continue;

				aliases = format.alias.split(",");
			
				for(int ctr = 0; ctr < aliases.length; ctr++)
				{
					if(aliases[ctr].equals(formatType))
					{
						currFormat = format.name;
						break;
					}
				}

				if(currFormat != null)
					break;
			}
		}
		return currFormat;
	}
	
	/**
	 * Returns response type
	 * @param responseData
	 * @param format
	 * @param responseType
	 * @return format name
	 */
	private String returnDelimResponseType(String responseData, String format, StringBuffer responseType, DispatcherIF.CommType module) throws SpectrumResponseException
	{
		// When the module's protocol configuration has a DFRDelimiter, it is stored on the shared
		// response template and stays set for later calls; configuration errors become INIT_ERROR.
		try {
			if(configurator.getProtocolConfig(Utils.getModule(module)).getField("DFRDelimiter") != null) {	
				spectrumResponse.setDFRDelimiter(configurator.getProtocolConfig(Utils.getModule(module)).getField("DFRDelimiter"));
			}
		} catch (ConfiguratorException ex) {
			throw new SpectrumResponseException(SpectrumResponse.Error.INIT_ERROR, ex.getMessage(), ex);
		}
			
		// Without a configured delimiter, delimited detection cannot run, so null is returned.
		if(this.spectrumResponse.getDFRDelimiter() == null)
			return null;
		
		char[] delim = this.spectrumResponse.getDFRDelimiter().toCharArray(); //DFRDelimiter
		
		// Only the first configured delimiter character found in the text is used. All its
		// occurrences are removed and the joined text is matched, e.g. with ',' the text AB,12
		// becomes AB12.
		for(int ctr =0; ctr < delim.length; ctr++)
		{
			if(responseData.indexOf(delim[ctr]) >= 0)
			{
				String[] dataArray = responseData.split(Pattern.quote(Character.toString(delim[ctr]))); //strips the delimiter characters
				String respData = "";
				for(int idx = 0; idx < dataArray.length; idx++)
					respData+=dataArray[idx];
				return returnResponseType(respData, format, responseType);
			}
		}
		
		//If no delimiter was found
		return returnResponseType(responseData, format, responseType);
	}
	
	/**
	 * This method finds the format name for the responseData by matching growing prefixes of the data
	 * against the formats under the given format, falling back to the Default format.
	 */
    private String returnResponseType(String responseData, String format, StringBuffer responseType) throws SpectrumResponseException
    {
   	
    	// Without a parent format name, lookups run under Response.
    	if(format == null)
    		format = "Response"; 
    	
    	String  currFormat  = null;
    	String  token		= "";
    	
		// Prefixes grow from 1 up to the longest format name or the data length, whichever is
		// smaller, so empty data skips the loop.
		for (int ctr = 1; ctr <= this.spectrumResponse.getMaxFormatLength() && ctr <= responseData.length();ctr++)
		{				
			token   = responseData.substring(0,ctr);
			
			if(token != null)
			{
				String firstChar = token.substring(0, 1);
				
				//if the token begins numeric characters prefix with 'Fmt to make valid element name
				if (firstChar.matches("[0-9\\-]"))
					token = "Fmt"+token;
				
				//if the token begins with * prefix with 'FmtAstrix to make valid element name
				if (firstChar.matches("\\*"))
					token = "FmtAstrix"+token.substring(1);
			}
			
			currFormat = checkAndReturnFormatName(token,new StringBuffer(responseData), format, 0,responseType);

			if(currFormat != null)
				break;
		}
		
		// With no match, a missing parent format still yields Default, a parent without a Default
		// child yields null, and a Default child counts only when it has an alias.
		if(currFormat == null)
		{
			Format theFormat = spectrumResponse.getFormat(format);
			if(theFormat == null)
				return "Default";
			theFormat = theFormat.formats.get("Default");
			if(theFormat == null)
				return null;
			if(theFormat.alias != null)
				currFormat = "Default";
		}
		
		return currFormat;
    }
    
    private boolean isValidAdditionalFormat(String prevFormat , String formatName)
    {
    	// Only the last segment of the previous format's dotted path is used as the key, e.g.
    	// Response.Sale gives Sale, and that entry's comma-separated additional format names are
    	// compared with the token.
    	String[] parts = prevFormat.split("\\.");
    	SpectrumResponse.FormatItem item = this.spectrumResponse.formatMaps.additionalFormat.get(parts[parts.length-1]);

    	if ((item != null) && (item.formatName != null ))
    	{
    		String [] additionalFormat = item.formatName.split(",");
    		for (int ctr = 0; ctr < additionalFormat.length; ctr++)
    		{
    			if(additionalFormat[ctr].equals(formatName))
    			{
    				return true;
    			}
    		}
    	}
		return false;
    }
}
