package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Converts request XML into the fixed and variable length transaction formats described by the
 * factory's templates, and parses response records back into XML. The request fields are
 * per-request state overwritten by setRequestData, so concurrent requests on one instance would
 * overwrite each other.
 */
public class Converter
{

    protected ConverterFactoryIF factory         = null;
    protected SpectrumRequest spectrumRequestNew = null;
    protected SpectrumResponse spectrumResponse  = null;
    protected ConfiguratorIF configurator        = null;
    protected ConverterArgs requestArgs          = null;
    protected Logger engineLogger;
    protected Logger ecommerceLogger;

    protected Map<String, String> requestAttrMap     = new LinkedHashMap<String, String>();

    protected Map<String, String> requestDataMap     = new LinkedHashMap<String, String>();
    protected Set<String> requestFormatSet           = new HashSet<String>();
    protected XMLUtility inputParser                 = null;
    protected BooleanMap duplicateFields             = new BooleanMap();
    /**
     * Zero-based positions of binary fields, keyed by the slash path built in
     * setBinaryFieldDataPosition.
     */
    protected Map<String, Integer> binaryFieldDataPositions = new HashMap<String, Integer>();

    /**
     * Create an instance of Converter.
     * 
     * @param requestType
     *            is converter key
     * @param factory
     *            the factory supplying configuration, templates and loggers
     * @throws ConverterException
     *             is thrown if there is an error while creating the converter instance
     */
    public Converter(String requestType, ConverterFactoryIF factory) throws ConverterException
    {
        // Template initialisation errors map to REQ_INITIALIZATION_ERROR and XML parser errors to
        // RES_XML_PARSER_ERROR, with the original exception as cause.
        try
        {
            this.factory = factory;

            configurator = factory.getConfig();

            spectrumRequestNew = factory.getSpectrumRequest(requestType);

            spectrumResponse = factory.getSpectrumResponse(requestType);

            engineLogger = factory.getEngineLogger();
            ecommerceLogger = factory.getECommerceLogger();

        }
        catch (SpectrumRequestException spectrumRequestException)
        {
            if (spectrumRequestException.getError().compareTo(SpectrumRequest.Error.INIT_ERROR) == 0)
            {
                throw new ConverterException(ConverterIF.Error.REQ_INITIALIZATION_ERROR, spectrumRequestException
                    .toString(),
                    spectrumRequestException);
            }
            else
            {
                if (spectrumRequestException.getError().compareTo(SpectrumRequest.Error.XML_PARSER_ERROR) == 0)
                {
                    throw new ConverterException(ConverterIF.Error.RES_XML_PARSER_ERROR, spectrumRequestException
                        .toString(),
                        spectrumRequestException);
                }
            }
        }
        catch (SpectrumResponseException spectrumResponseException)
        {

            if (spectrumResponseException.getError().compareTo(SpectrumRequest.Error.INIT_ERROR) == 0)
            {

                throw new ConverterException(ConverterIF.Error.REQ_INITIALIZATION_ERROR, spectrumResponseException
                    .toString(),
                    spectrumResponseException);
            }
            else
            {
                if (spectrumResponseException.getError().compareTo(SpectrumRequest.Error.XML_PARSER_ERROR) == 0)
                {

                    throw new ConverterException(ConverterIF.Error.RES_XML_PARSER_ERROR, spectrumResponseException
                        .toString(),
                        spectrumResponseException);
                }
            }
        }
        catch (ConfiguratorException confExp)
        {
            throw new ConverterException(ConverterIF.Error.REQ_INITIALIZATION_ERROR, confExp.toString(), confExp);
        }
    }

    /**
     * Resets the state of the request template.
     */
    public void reset()
    {
        spectrumRequestNew.reset();
    }

    /**
     * setRequestData parses the request document of the given arguments and stores its data, format and attribute
     * maps for further processing. Parsing errors are thrown to the caller.
     * 
     * @param request
     *            ConverterArgs, the request arguments holding the xml document
     * @throws ConverterException
     */
    protected void setRequestData(ConverterArgs request) throws ConverterException
    {

        try
        {
            // The three maps are replaced by those of the new parse. The whole-document parser
            // stays in inputParser for validateAndConvertData.
            requestArgs = request;
            inputParser = new XMLUtility();
            inputParser.parseXML(request.getRequestDoc(), null);
            requestDataMap = inputParser.getDataMap();
            requestFormatSet = inputParser.getFormatSet();
            requestAttrMap = inputParser.getAttrMap();

        }
        catch (XMLUtilityException e)
        {
            throw new ConverterException(ConverterIF.Error.REQ_XML_PARSER_ERROR, e.toString(), e);
        } 

    }

    /**
     * fillFieldData fills the field data into the format structure
     * 
     * @param field Field, the field specification to be filled
     * @param msgStructure StringBuffer, Message structure object containing spaces or 0's
     * @param data String, Actual data to be filled into the message structure
     */
    private void fillFieldData(Field field, StringBuffer msgStructure, String data)
    {
        int length = field.length;
        String justification = field.justification;
        String defaultValue = field.defValue;
        String textCase = field.caseType;
        String type = field.type;

        // With neither data nor default, the structure keeps its fill characters.
        if (data == null && defaultValue == null)
        {
            return;
        }

        // A default is used as data only when it is exactly the field length. Otherwise the whole
        // structure is overwritten with the default's first character, skipping case and
        // justification. For example, length 5 with default "0" gives "00000".
        if (data == null && defaultValue != null)
        {
            if (defaultValue.length() == length)
            {
                data = defaultValue;
            }
            else
            {
                replaceWithChar(msgStructure, (defaultValue.charAt(0)));
                return;
            }
        }

        // Case conversion applies only to type "A" fields. Lengths are compared again because
        // toUpperCase and toLowerCase can change the length of some strings. A field length of 0
        // means no limit. An overlong result is only logged and is still written.
        if (textCase != null)
        {
            String original = data;
            if (type.equals("A") && textCase.equals("U"))
            {
                data = data.toUpperCase();
                if (data.length() > length && length != 0)
                {
                    engineLogger.debug("Error while converting the data to upper case,  input data [" + field.name + "]["
                        + data + "][" + data.length() + "] data length exceeds the field length[" + length + "]");
                    engineLogger.debug("Data before conversion, [" + original + "][" + original.length() + "]");
                }
            }
            if (type.equals("A") && textCase.equals("L"))
            {
                data = data.toLowerCase();
                if (data.length() > length && length != 0)
                {
                    engineLogger.debug("Error while converting the data to lower case,  input data [" + field.name
                        + "][" + data + "][" + data.length() + "] data length exceeds the field length[" + length + "]");
                    engineLogger.debug("Data before conversion, [" + original + "][" + original.length() + "]");
                }
            }
        }
        int dataLen = data.length();
        // Data of exactly the field length needs no justification.
        if (length == dataLen)
        {
            msgStructure.replace(0, dataLen, data);
            return;
        }

        // if justification is not provided, set it to left for alphanumer and right for numeric data
        if (justification == null)
        {
            if (type.equals("A"))
            {
                justification = "L";
            }
            else
            {
                justification = "R";
            }
        }

        if (justification.equals("R"))
        {
            if (type.equals("SN"))
            {
                // For signed numerics the first character is taken as the sign. The remaining
                // digits are right aligned, and the sign is then written over position 0. For
                // example, "-123" in a length-6 structure of "000000" gives "000123" and then
                // "-00123".
                String sign = data.substring(0, 1);
                data = data.substring(1);
                dataLen = data.length();
                // Right alignment needs dataLen <= length, otherwise the start index is negative
                // and StringBuffer.replace throws. validateAndConvertData runs validateData, which
                // rejects longer values, before converting.
                msgStructure.replace(length - dataLen, length, data);
                msgStructure.replace(0, 1, sign);
            }
            else
            {
                msgStructure.replace(length - dataLen, length, data);
            }
        }

        // A justification other than "R" or "L" writes nothing, and the structure keeps its fill
        // characters.
        if (justification.equals("L"))
        {
            // Data longer than the structure replaces the whole buffer and grows it, so the field
            // comes out too long. In a static format, the total length check in
            // fillStaticFormatData then raises LENGTH_ERROR.
            msgStructure.replace(0, dataLen, data);
        }

    }

    /**
     * fillVariableFormatData fills the data into the variable length format structure
     * 
     * @param format
     *            String, Name of the format to be filled
     * @param dataMap
     *            Map, Map object that contains the format field data
     * @param doMask
     *            Boolean, mask flag for logging
     * @param isArray
     *            boolean, true if the format contains repeated groups
     * @return String, returns filled message structure
     * @throws SpectrumRequestException
     */
    protected String fillVariableFormatData(String format, Map<String, String> dataMap, boolean doMask, boolean isArray)
        throws SpectrumRequestException
    {
        LinkedList<String> variableFieldList = new LinkedList<String>();
        String currFieldData = "";
        Format theSpecFormat = spectrumRequestNew.getFormat(format);
        if (theSpecFormat == null)
        {
            throw new SpectrumRequestException(SpectrumRequest.Error.FORMAT_NOT_FOUND_ERROR,
                "Exception while converting XML into transaction format - Missing format [ " + format + "]");
        }
        // arrayCount stays 0 unless isArray is set, and convertRequestData always passes false. A
        // format with a count size then still gets a zero count.
        int arrayCount = 0;
        if (isArray)
        {
            arrayCount = getArrayFieldCount(theSpecFormat, dataMap);
           
        }

        Iterator<Field> it = theSpecFormat.getFields().iterator();

        // Process only the fields for the current format
        while (it.hasNext())
        {
            Field currField = it.next();
            processVariableFormatField(currField, dataMap, currFieldData, variableFieldList, doMask);
        }

        // Repeated groups follow the plain fields. For group i, the group format's name in each
        // path is replaced by that name with i appended, so "Item" becomes "Item2" for the second
        // group. The data map must hold keys in that form.
        if (arrayCount > 0)
        {
            Format arrayFormat = new Format(theSpecFormat.arrayFormat);
            String baseName = arrayFormat.name;
            for (int i = 1; i <= arrayCount; i++)
            {
                String newName = String.format("%s%d", arrayFormat.name, i);

                Iterator<Field> arrayIt = arrayFormat.getFields().iterator();
                while (arrayIt.hasNext())
                {
                    // The path rewrite is applied to a new Field built from the template field,
                    // once per group.
                    Field currField = new Field(arrayIt.next());

                    // Add the group number to the attribute name
                    currField.path = Utils.replace(currField.path, baseName, newName);

                    // Process the current field of the group
                    processVariableFormatField(currField, dataMap, currFieldData, variableFieldList, doMask);

                }

            }
        }

        // assemble the variable length field format data
        StringBuilder variableFormatMsg = new StringBuilder();
        Iterator<String> vit = variableFieldList.iterator();
        while (vit.hasNext())
        {
            variableFormatMsg.append(vit.next());
        }

        if (doMask)
        {
            ecommerceLogger.debug("Variable format[" + format + "] data[" + variableFormatMsg + "]");
        }

        // Each prefix is inserted at position 0, so the final layout is prefixData, length prefix,
        // record count, then field data. The length prefix counts the record count digits but not
        // prefixData. For example, 25 characters of fields with countSize 2 and 3 groups give "03"
        // plus fields (27 characters), and prefixLength 3 then puts "027" in front.
        int intoption = theSpecFormat.countSize;
        if (intoption != -1)
        {
            // add the record count the bit map
            variableFormatMsg.insert(0, makeNumString(arrayCount, intoption));
        }

        intoption = theSpecFormat.prefixLength;
        if (intoption != -1)
        {
            int len = variableFormatMsg.length();
            variableFormatMsg.insert(0, returnPrefixData(len, intoption, format));
        }

        String strOption = theSpecFormat.prefixData;
        if (strOption != null)
        {
            variableFormatMsg.insert(0, strOption);
        }
        return variableFormatMsg.toString();
    }

    /**
     * Process the variable data field. The data field may be part of an array or it may be a standalone field.
     * 
     * @param currField
     * @param dataMap
     * @param currFieldData
     * @param variableFieldList
     * @param doMask
     * @throws SpectrumRequestException
     */
    private void processVariableFormatField(Field currField, Map<String, String> dataMap, String currFieldData,
        LinkedList<String> variableFieldList, boolean doMask) throws SpectrumRequestException
    {
        currFieldData = dataMap.get(currField.path);

        // A prefixLength of -1 means the field has no length prefix. A missing value counts as
        // empty, so its prefix is all zeros. For example, prefixLength 3 with "ABCDE" adds "005"
        // and then "ABCDE". A prefixLength of 0 writes no prefix but still adds the data. If the
        // value's length has more digits than prefixLength, replace gets a negative start and
        // throws.
        if (currField.prefixLength != -1)
        {
            if (currFieldData == null)
            {
                // For prefix data length, used to store data count
                currFieldData = "";
            }

            if (currField.prefixLength > 0)
            {
                StringBuffer fieldLengthCol = new StringBuffer(currField.prefixLength);
                fillWithChar(fieldLengthCol, '0');
                String currDataLengthVal = String.valueOf(currFieldData.length());
                fieldLengthCol.replace(currField.prefixLength - currDataLengthVal.length(), 
                                       currField.prefixLength, currDataLengthVal);
                variableFieldList.add(fieldLengthCol.toString());
            }

            if (currField.include)
            {
                variableFieldList.add(currFieldData);
            }
        }
        else if (currField.multiLength)
        {
            if (currFieldData == null)
            {
                // For prefix data length, used to store data count
                currFieldData = "";
            }
            // The length of a multi-length field comes from the entry added just before it. The
            // indicator field must therefore precede it in spec order and be included. On an empty
            // list, getLast throws NoSuchElementException. A result of -1 from getPrefixValue
            // means the indicator was not recognised.
            int currFieldLengthNew;
            String lastFieldValue = variableFieldList.getLast();
            currFieldLengthNew = currField.getPrefixValue(lastFieldValue);

            if (currFieldLengthNew == -1)
            {
                throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                    "Exception while construction multilength data [" + currField.path + "][" + currFieldData.length()
                        + "] - Invalid prefix indicator");
            }
            else if (currFieldData.length() > currFieldLengthNew)
            {
                throw new SpectrumRequestException(
                    SpectrumRequest.Error.BAD_DATA_ERROR, "Exception while construction multilength  data ["
                        + currField + "][" + currFieldData.length() + "] data length exceeds the spec field length ["
                        + currFieldLengthNew + "]");
            }
            StringBuffer currStructure = new StringBuffer(currFieldLengthNew);

            // There is no default here, unlike getFieldStructure: fillWith must be set and
            // non-empty for multi-length fields.
            String fillWith = currField.fillWith;
            // fill the structure with the default fill value as specified in the spec file

            fillWithChar(currStructure, (fillWith.charAt(0)));

            // fill the current structure with the current field value.
            fillFieldData(currField, currStructure, currFieldData);

            if (currField.include)
            {
                // add the message to the final transaction string
                variableFieldList.add(currStructure.toString());
            }
        }
        else
        {
            StringBuffer currStructure = null;
            currStructure = getFieldStructure(currField);

            // fill the current structure with the current field value.
            fillFieldData(currField, currStructure, currFieldData);

            if (currField.include)
            {
                // add the message to the final transaction string
                variableFieldList.add(currStructure.toString());
            }
        }

        // here we need to mask the data
        if (doMask && currField.hasMask && !currField.hide)
        {
            // Masking rewrites the last list entry in place of the unmasked text.
            StringBuffer maskData = new StringBuffer(variableFieldList.getLast());
            variableFieldList.removeLast();
            variableFieldList.add(getRequestMasked(currField, maskData).toString());
        }

    }

    /**
     * fillStaticFormatData fills the static format structure
     * 
     * @param format
     *            String, Name of the format to be filled
     * @param dataMap
     *            Map, Map object that contains the format field data
     * @param doMask
     *            Boolean, mask flag for logging
     * @return msgBuffer string, returns filled message structure
     * @throws SpectrumRequestException
     */
    protected String fillStaticFormatData(String format, Map<String, String> dataMap, boolean doMask)
        throws SpectrumRequestException
    {
        Format theFormat = spectrumRequestNew.getFormat(format);
        int formatLength = theFormat.length;
        StringBuffer msgBuffer = new StringBuffer();
        Iterator<Field> it = theFormat.getFields().iterator();
        while (it.hasNext())
        {
            Field currField = it.next();

            StringBuffer currStructure = getFieldStructure(currField);
            // A binary field of the wrong size fails here, before this field's structure is
            // filled.
            setBinaryFieldDataPosition(currField);
            fillFieldData(currField, currStructure, dataMap.get(currField.path));
            if (doMask)
            {
                // With doMask set, static masking depends on maskLength rather than hasMask. The
                // masked text is what goes into msgBuffer and the returned message.
                if (currField.maskLength != -1 && !currField.hide)
                {
                    msgBuffer.append(getRequestMasked(currField, currStructure));
                }
                else
                {
                    msgBuffer.append(currStructure);
                }
            }
            else
            {
                msgBuffer.append(currStructure);
            }
        }

        // The field structures together must equal the format length. A field whose data outgrew
        // its structure, or a multi-character fill, breaks this and raises LENGTH_ERROR.
        if (formatLength != msgBuffer.length())
        {
            if (doMask)
            {
                ecommerceLogger.debug("Static format [" + format + "] data [" + msgBuffer.toString() + "]");
            }
            engineLogger.debug("Exception while converting  - Mismatch in format length [" + format + "] Length ["
                + msgBuffer.length() + "] does not match the spec format length [" + formatLength + "]");
            throw new SpectrumRequestException(
                SpectrumRequest.Error.LENGTH_ERROR,
                "Exception while converting  - Mismatch in format length [" + format + "] Length ["
                    + msgBuffer.length() + "] does not match the spec format length [" + formatLength + "]");
        }

        if (doMask)
        {
            ecommerceLogger.debug("Static format [" + format + "] data [" + msgBuffer.toString() + "]");
        }
        // The length prefix counts only the field data. prefixData is put in front afterwards and
        // is not counted.
        int intOption = theFormat.prefixLength;
        if (intOption != -1)
        {

            int len = msgBuffer.length();
            msgBuffer.insert(0, returnPrefixData(len, intOption, format));
        }
        String formatPrefixData = theFormat.prefixData;
        if (formatPrefixData != null)
        {
            msgBuffer.insert(0, formatPrefixData);
        }

        return msgBuffer.toString();
    }

    private void setBinaryFieldDataPosition(Field field) throws SpectrumRequestException
    {
        if (requestArgs.getBinaryFieldData() == null)
        {
            return;
        }

        String path = field.path;

        // Reduces the spec path to the key form of the binary field map. "Request.BitMap.Foo"
        // loses its first 7 characters to give ".BitMap.Foo", then ".BitMap" to give ".Foo", and
        // dots become slashes to give "/Foo". "Request.Order.Amt" becomes "/Order/Amt".
        if (path.startsWith("Request."))
        {
            path = path.substring(7);
        }
        if (path.startsWith(".BitMap."))
        {
            path = path.substring(7);
        }
        path = path.replace('.', '/');

        if (!requestArgs.getBinaryFieldData().containsKey(path))
        {
            return;
        }

        byte[] data = (byte[]) requestArgs.getBinaryFieldData().get(path);
        // Binary data must match the spec length exactly. Any other size is a BAD_DATA_ERROR; the
        // data is not padded or cut.
        if (data.length != field.length)
        {
            String msg = String.format("The field [%s] is %d bytes long, when it must be %d bytes long.", field.name,
                data.length, field.length);
            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, msg);
        }

        // Store the zero-based position of the field data
        binaryFieldDataPositions.put(path, field.position - 1);
    }

    /**
     * returnPrefixData formats and returns the prefix data for the format length
     * 
     * @param len
     *            int, length of the format data
     * @param formatPrefixLength
     *            int, prefix length of the format
     * @param formatName
     *            String, name of the format
     * @return String, formatted prefix data
     * @throws SpectrumRequestException
     */
    protected String returnPrefixData(int len, int formatPrefixLength, String formatName) throws SpectrumRequestException
    {
        StringBuffer strBuffer = null;
        try
        {
            // The capacity is the number of leading zeros, so prefix 4 and len 27 give capacity 2
            // and "0027". When len has more digits than allowed, such as 12345 in 4, the capacity
            // is negative. The constructor then throws NegativeArraySizeException, which becomes
            // BAD_DATA_ERROR.
            strBuffer = new StringBuffer(formatPrefixLength - (Integer.toString(len)).length());
        }
        catch (NegativeArraySizeException e)
        {
            String msg = "Exception while converting  - The number of digits in the data length (" 
                                    + len + ") for bit " 
                                    + formatName + " is more than the allowed " 
                                    + formatPrefixLength 
                                    + " digits. Reduce the amount of data you are adding for bit " + formatName;
            engineLogger.debug(msg);
            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, msg);
        }
        fillWithChar(strBuffer, '0');
        strBuffer.append(Integer.toString(len));
        return strBuffer.toString();
    }

    /**
     * returnPrefixData formats and returns the prefix data for the format length
     * 
     * @param len
     *            int, length of the format data
     * @param formatPrefixLength
     *            String, prefix length of the format
     * @param formatName
     *            String, name of the format
     * @return String, formatted prefix data
     * @throws SpectrumRequestException
     */
    protected String returnPrefixData(int len, String formatPrefixLength, String formatName) throws SpectrumRequestException
    {
        StringBuffer strBuffer = null;
        
        try
        {
            // Works like the int overload. A prefix length that is not a number throws
            // NumberFormatException, which is not caught here.
            strBuffer = new StringBuffer(Integer.parseInt(formatPrefixLength) - (Integer.toString(len)).length());
        }
        catch (NegativeArraySizeException e)
        {
            
            String msg = "Exception while converting  - The number of digits in the data length (" 
                                                    + len + ") for bit " 
                                                    + formatName + " is more than the allowed " 
                                                    + formatPrefixLength 
                                                    + " digits. Reduce the amount of data you are adding for bit " + formatName;
            engineLogger.debug(msg);
            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR, msg);
        }
        
        fillWithChar(strBuffer, '0');
        strBuffer.append(Integer.toString(len));
        return strBuffer.toString();
    }

    /**
     * convertRequestData fills the fields data to the output Format
     * 
     * @param dataMap
     *            Map
     * @param formatSet
     *            Set
     * @return msgBuffer String
     * @throws SpectrumRequestException
     */
    protected String convertRequestData(Map<String, String> dataMap, Set<String> formatSet, boolean fmtDelimiter)
        throws SpectrumRequestException
    {
        // doMask is true if the mask flag of the request is set
        boolean doMask = requestArgs.getMask();
        String outboundMsg = "";
        // result array to store all formats data
        List<String> formatDataSet = new LinkedList<String>();

        Iterator<String> it = formatSet.iterator();
        while (it.hasNext())
        {
            String format = it.next();
            try
            {
                // Only formatType "Variable" takes the variable path, with repeated groups off.
                // Any other or missing type is filled as a static format.
                String currFormatType = spectrumRequestNew.getFormat(format).formatType;
                if (currFormatType != null)
                {
                    if (currFormatType.equals("Variable"))
                    {
                        formatDataSet.add(fillVariableFormatData(format, dataMap, doMask, false));
                    }
                    else
                    {
                        formatDataSet.add(fillStaticFormatData(format, dataMap, doMask));
                    }
                }
                else
                {
                    formatDataSet.add(fillStaticFormatData(format, dataMap, doMask));
                }

            }
            catch (SpectrumRequestException specExp)
            {
                throw specExp;
            }
        }

        it = formatDataSet.iterator();
        while (it.hasNext())
        {
            outboundMsg += it.next();

            // The delimiter follows every format, including the last one.
            if (fmtDelimiter)
            {
                outboundMsg += spectrumRequestNew.getFormatDelimiter();
            }
        }

        if (doMask)
        {
            ecommerceLogger.debug("Transaction data length [" + outboundMsg.length() + "] data [" + outboundMsg + "]");
        }

        return outboundMsg;
    }

    /**
     * validateAndConvertData validates the input data based on the field specifications in the spec file
     * 
     * @return
     * @throws SpectrumRequestException
     */
    protected String validateAndConvertData(boolean fmtDelimiter) throws SpectrumRequestException
    {
        List<String> formatList = inputParser.getAllFormatList();
        String formatName = null;
        Document requestDoc = requestArgs.getRequestDoc();
        String reqVersion = requestAttrMap.get("Request.Version");
        String requestData = "";
        if (!spectrumRequestNew.getTemplateVersion().equals(reqVersion))
        {
            throw new SpectrumRequestException(SpectrumRequest.Error.UNKNOWN_VER_ERROR,
                " Exception while validating input data, request version [" + reqVersion
                    + "] is not matching with the request template version ["
                    + spectrumRequestNew.getTemplateVersion() + "]");
        }
        // Formats are processed in the order of request xml to the spec file.
        // A counter is maintained to track the record instances.. for example: Store is one format element which occurs 
        // multiple times for a txn, in order to map each format occurrence with the input data, this counter is maintained
        //  at each level and forms a key in the form of [FormatEleName][FormatCtr].[FormatEleName][FormatCtr]..[FieldName] 
        // where FormatCtr starts with 1, Example : TrxnDetail[1].Store[1].UPC 
        // This key can be replaced with the xpath format key in the request file.. ie.. //Request/TrxnDetail[1]/Store[1]... 

        Map<String, Integer> formatCtr = new HashMap<String, Integer>();
        // Each entry of formatList bumps its own counter, and the key is built from the counters
        // of every ancestor prefix. For the list TrxnDetail, TrxnDetail.Store, TrxnDetail.Store,
        // TrxnDetail the keys are TrxnDetail[1], TrxnDetail[1].Store[1], TrxnDetail[1].Store[2]
        // and TrxnDetail[2].
        for (Iterator<String> formatIterator = formatList.iterator(); formatIterator.hasNext();)
        {
            formatName = formatIterator.next();

            if (formatCtr.containsKey(formatName))
            {
                Integer currVal = formatCtr.get(formatName);
                currVal = new Integer(currVal.intValue() + 1);
                formatCtr.put(formatName, currVal);
            }
            else
            {
                formatCtr.put(formatName, new Integer(1));
            }
            String temp = null;
            String xpath = null; // An xpath expression to get to the current format node

            String[] nodes = formatName.split("\\."); // the format name is split into tokens
            for (int i = 0; i < nodes.length; i++)
            {
                if (temp == null)
                {
                    temp = nodes[i];
                }
                else
                {
                    temp = temp + "." + nodes[i];
                }
                if (formatCtr.containsKey(temp))
                {
                    // If an appropriate counter exist in the Map then use it else use the default value which is "1"
                    xpath = (xpath == null ? "" : xpath + ".") + nodes[i] + "[" + formatCtr.get(temp) + "]";
                }
                else
                {
                    xpath = (xpath == null ? "" : xpath + ".") + nodes[i] + "[1]";
                }
            }
            // Every counter with more segments than the current format is set to 0, so child
            // counters restart under each parent. A TrxnDetail.Store that follows TrxnDetail[2]
            // therefore gets Store[1], not Store[3].
            Iterator<String> setIt = formatCtr.keySet().iterator();
            while (setIt.hasNext())
            {
                String key = setIt.next();
                String[] word = key.split("\\.");
                if (word.length > nodes.length)
                {
                    formatCtr.put(key, new Integer(0));
                }
            }

            try
            {
                // A fresh parser scoped to the current element. The field inputParser keeps the
                // whole-document parse that supplied formatList.
                XMLUtility inputParser = new XMLUtility();
                inputParser.parseXML(requestDoc, xpath.replace('.', '/')); // inputParser parses the current element
                                                                           // data and stores the value in the dataMap
                // Get all the Format Names.. While parsing the complete root element, all the format names are inserted
                // in the formatSet.. Since we are parsing it one by one
                // the formatSet object will have only 1 entry which is the root.
                String[] array = null; // 1 entry here
                // Parsing one element leaves one entry in its format set, and only that first
                // entry is validated and converted. An empty set makes array[0] throw, which the
                // catch below reports as INIT_ERROR.
                array = (String[]) (String[]) inputParser.getFormatSet().toArray(
                    new String[inputParser.getFormatSet().size()]);
                Set<String> tempFormatSet = new LinkedHashSet<String>();
                tempFormatSet.add(array[0]);
                validateData(inputParser.getDataMap(), tempFormatSet);
                requestData += convertRequestData(inputParser.getDataMap(), tempFormatSet, fmtDelimiter);

            }
            catch (XMLUtilityException e)
            {
                throw new SpectrumRequestException(SpectrumRequest.Error.INIT_ERROR, e.toString(), e);
            }
            catch (Exception e)
            {
                // Every other exception reaches the caller as INIT_ERROR with the original as its
                // cause. This includes a SpectrumRequestException raised by validateData or
                // convertRequestData.
                throw new SpectrumRequestException(SpectrumRequest.Error.INIT_ERROR, e.toString(), e);
            }
        }
        return requestData;
    }

    /**
     * Masks the request XML source.
     * 
     * @param doc
     *            Document, the request XML DOM
     * @throws SpectrumRequestException
     */
    protected void maskRequestSource(Document doc) throws SpectrumRequestException
    {
        try
        {
            XMLUtility requestXML = new XMLUtility();
            Set<Format> formats = spectrumRequestNew.getFormats();
            Iterator<Format> it = formats.iterator();
            while (it.hasNext())
            {
                maskFormat(it.next(), doc, requestXML);
            }
        }
        catch (XMLUtilityException e)
        {
            throw new SpectrumRequestException(SpectrumRequest.Error.XML_PARSER_ERROR,
                "Exception while masking the request source " + e.toString(), e);
        }
    }

    /**
     * Masks the request XML source for a given format. This is a recursive method.
     * 
     * @param format
     *            Format, the format to be masked
     * @param doc
     *            Document, the request XML DOM
     * @param requestXML
     *            XMLUtility, the utility object to be used for masking
     * @throws SpectrumRequestException
     */
    protected void maskFormat(Format format, Document doc, XMLUtility requestXML) throws SpectrumRequestException
    {
        Iterator<Field> fit = format.getFields().iterator();
        while (fit.hasNext())
        {
            Field field = fit.next();
            if (field.hasMask)
            {
                String maskWith = field.maskWith == null ? "X" : field.maskWith;
                int maskLength = field.maskLength;
                String maskJustification = field.maskJustification == null ? "L" : field.maskJustification;

                int fieldLength = field.length;
                int currmaskLength;

                // The node gets field.length mask characters, unless maskLength is between 0 and
                // field.length-1. For example, length 16 with maskLength 12 gives 12 characters.
                currmaskLength = fieldLength;

                // if maskLength is specified in the spec.
                if (maskLength > -1 && maskLength < fieldLength)
                {
                    currmaskLength = maskLength;
                }

                StringBuffer maskbuff = new StringBuffer(currmaskLength);
                fillWithChar(maskbuff, (maskWith.charAt(0)));

                try
                {
                    requestXML.maskNodedata(doc, field.path, maskJustification.charAt(0), maskbuff);
                }
                catch (XMLUtilityException e)
                {
                    throw new SpectrumRequestException(SpectrumRequest.Error.XML_PARSER_ERROR,
                        "Exception while masking the format " + format.name + ": " + e.toString(), e);
                }
            }
        }

        // Recurses into child formats so nested fields are masked too.
        Iterator<Format> cit = format.getFormats().iterator();       
        while (cit.hasNext())
        {
            Format child = cit.next();
            maskFormat(child, doc, requestXML);
        }
    }

    /**
     * validateData validates the input data based on the field specifications in the spec file
     * 
     * @param dataMap
     *            Map, input data for the format
     * @param formatSet
     *            Set, Format name
     * @throws SpectrumRequestException
     *             thrown if the input data doesn't conform to the specifications
     */

    protected void validateData(Map<String, String> dataMap, Set<String> formatSet) throws SpectrumRequestException
    {
        String reqVersion = requestAttrMap.get("Request.Version");
        // The request's Version attribute must equal the template version exactly, and a missing
        // attribute also fails.
        if (!spectrumRequestNew.getTemplateVersion().equals(reqVersion))
        {
            throw new SpectrumRequestException(SpectrumRequest.Error.UNKNOWN_VER_ERROR,
                " Exception while validating input data, request version [" + reqVersion
                    + "] is not matching with the request template version ["
                    + spectrumRequestNew.getTemplateVersion() + "]");
        }

        Set<Map.Entry<String, String>> entrySet = dataMap.entrySet();

        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();

            String currField = entry.getKey();

            String currFieldData = entry.getValue();
            Format theFormat = spectrumRequestNew.getFormat(currField);
            if (theFormat == null)
            {
                theFormat = null;
            }
            Field field = theFormat.getField(currField);

            int length = field.length;
            // Only values present in the map are checked, and a null value skips validation. A
            // field with a value needs a type and a length other than -1, or MISSING_ATTR_ERROR is
            // raised.
            if (currFieldData != null)
            {
                if (field.type != null && length != -1)
                {
                    // "N" allows only digits and dots, and an empty value matches. "SN" needs a
                    // leading space, plus or minus followed by digits and dots, so an empty SN
                    // value fails.
                    if (field.type.equals("N") && !currFieldData.matches("[0-9\\.]*"))
                    {
                        // For masked fields the message gives only the length, so the value stays
                        // out of the exception text.
                        if (!field.hasMask)
                        {
                            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                                "Exception while validating input data [" + currField + "][" + currFieldData + "]["
                                    + currFieldData.length() + "] data should be numeric");
                        }
                        else
                        {
                            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                                "Exception while validating input data [" + currField + "]length["
                                    + currFieldData.length() + "] data should be numeric");
                        }
                    }
                    else if (field.type.equals("SN") && !currFieldData.matches("[ +-][0-9\\.]*"))
                    {
                        if (!field.hasMask)
                        {
                            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                                "Exception while validating input data [" + currField + "][" + currFieldData + "]["
                                    + currFieldData.length() + "] data should be signed numeric");
                        }
                        else
                        {
                            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                                "Exception while validating input data [" + currField + "]length["
                                    + currFieldData.length() + "] data should be signed numeric");
                        }
                    }

                    // A spec length of 0 means unbounded. The value's own length is used, so the
                    // length check always passes.
                    if (length == 0)
                    {
                        length = currFieldData.length();
                    }
                    if (currFieldData.length() > length)
                    {
                        if (!field.hasMask)
                        {
                            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                                "Exception while validating input data [" + currField + "][" + currFieldData + "]["
                                    + currFieldData.length() + "] data length exceeds the field length["
                                    + Integer.toString(length) + "]");
                        }
                        else
                        {
                            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                                "Exception while validating input data [" + currField + "] length["
                                    + currFieldData.length() + "] data length exceeds the field length["
                                    + Integer.toString(length) + "]");
                        }

                    }
                }
                else
                {
                    throw new SpectrumRequestException(SpectrumRequest.Error.MISSING_ATTR_ERROR,
                        " Exception while validating input data [" + currField
                            + "] is missing Type or Length attribute");
                }
            }
        }
    }

    /**
     * Returns a masked version of the input string after taking into consideration the associated mask attributes of
     * the input field specification
     * 
     * @param field
     *            Field, the field specification holding the mask attributes
     * @param formatData
     *            StringBuffer, string to mask
     * @return StringBuffer, masked version of the input string
     */
    protected StringBuffer getRequestMasked(Field field, StringBuffer formatData)
    {
        String maskWith = field.maskWith == null ? "X" : field.maskWith;
        String maskJustification = field.justification == null ? "L" : field.justification;

        // A mask length of -1 masks the whole buffer, and a longer mask is clamped to the data
        // length. For example, 10 characters with mask length 6 and "L" mask positions 0 to 5; any
        // other justification masks the last 6. The buffer is changed in place and also returned.
        int currmaskLength = field.maskLength;

        if (currmaskLength == -1)
        {
            currmaskLength = formatData.length();
        }
        else if (currmaskLength > formatData.length())
        {
            currmaskLength = formatData.length();
        }

        StringBuffer maskbuff = new StringBuffer(currmaskLength);
        fillWithChar(maskbuff, (maskWith.charAt(0)));

        if (maskJustification.equals("L"))
        {
            return formatData.replace(0, currmaskLength, maskbuff.toString());
        }
        else
        {
            return formatData.replace(0 + (formatData.length() - currmaskLength), formatData.length(), maskbuff
                .toString());
        }

    }

    /**
     * Iterates through the specified format in order to find which field indicates the total number of instances to be
     * processed by encountering the arrayName attribute. Once it has found that field, it returns the integer value
     * stored in it.
     * 
     * @param format
     *            Format - format which is to be scanned
     * @param dataMap
     *            Map - dataMap
     * @return Instance count of the provided format
     * @throws SpectrumRequestException
     */
    private int getArrayFieldCount(Format format, Map<String, String> dataMap) throws SpectrumRequestException
    {
        try
        {

            Iterator<Field> it = format.getFields().iterator();
            while (it.hasNext())
            {
                Field field = it.next();
                // The count comes from the first field with an arrayName whose path has a non-null
                // value, and it is 0 when there is none. A non-numeric value makes parseInt throw,
                // which is reported as BAD_DATA_ERROR.
                if (field.arrayName != null && dataMap.containsKey(field.path))
                {
                    String arrCnt = dataMap.get(field.path);
                    if (arrCnt != null)
                    {
                        return Integer.parseInt(arrCnt);
                    }
                }
            }
            return 0;
        }
        catch (Exception npExp)
        {
            throw new SpectrumRequestException(SpectrumRequest.Error.BAD_DATA_ERROR,
                "Exception while converting the request - ConcurrentModificationException in getAllArrayField()");
        }

    }

    /**
     * Returns the StringBuffer for a given field after filling it with the appropriate fillWith field value of the
     * field specified in the spec file. If none is specified, it puts a blank space by default.
     * 
     * @param field
     *            Field, the field object to read the fillWith attribute from
     * @returns Buffers structure of the given field filled with fillWith value.
     */
    private StringBuffer getFieldStructure(Field field)
    {
        int len = field.length;
        String fillWith = field.fillWith;
        fillWith = fillWith == null ? " " : fillWith;

        StringBuffer msg = new StringBuffer(len);

        // Appends the fillWith string capacity() times, so the structure is field.length
        // characters long only when fillWith is a single character. A missing fillWith gives that
        // many spaces.
        for (int ctr = 0; ctr < msg.capacity(); ctr++)
        {
            msg.append(fillWith);
        }
        return msg;
    }

    /**
     * This method overwrites the buffer with the specified character
     * 
     * @param buffer
     *            StringBuffer, String to be filled
     * @param fillValue
     *            char, character to be filled
     */
    private void replaceWithChar(StringBuffer buffer, char fillValue)
    {
        // Overwrites positions 0 to capacity()-1 in place, so the buffer's length must already be
        // at least its capacity. A structure built by getFieldStructure with a one-character fill
        // meets this.
        for (int ctr = 0; ctr < buffer.capacity(); ctr++)
        {
            buffer.setCharAt(ctr, fillValue);
        }

    }

    /**
     * This method fills the buffer with the specified character
     * 
     * @param buffer
     *            StringBuffer, String to be filled
     * @param fillValue
     *            char, character to be filled
     */
    protected void fillWithChar(StringBuffer buffer, char fillValue)
    {
        // Appends capacity() characters, so it yields exactly n fill characters only on an empty
        // buffer created with new StringBuffer(n). For example, new StringBuffer(3) filled with
        // '0' becomes "000". On a buffer that already holds data it appends more characters
        // instead of overwriting.
        for (int ctr = 0; ctr < buffer.capacity(); ctr++)
        {
            buffer.append(fillValue);
        }

    }

    /**
     * returns a number string
     * 
     * @param value
     *            int, custom number value
     * @param totalDigits
     *            int, length of the number used to generate the number string
     * @return returns a custom number string
     */
    private String makeNumString(int value, int totalDigits)
    {
        // One zero is added for each power of ten from 10^(totalDigits-1) down to 10 that exceeds
        // value. Value 3 with 3 digits gives "003". Value 123 with 2 digits gives "123", so longer
        // numbers are never cut.
        StringBuffer retval = new StringBuffer();
        for (int i = totalDigits - 1; i > 0; i--)
        {
            if (value < Math.pow(10, i))
            {
                retval.append("0");
            }
        }
        return (retval.toString() + value);
    }

    /****************************************** Response processing ****************************************************/
    /**
     * Parses a fixed length response format field and writes it to the xml document
     * 
     * @param formatName
     *            String, the format name for which the field data needs to be parsed.
     * @param responseData
     *            StringBuffer, Array containing host data to be parsed
     * @param position
     *            int, the current position of the responseData string
     * @param xmlDoc
     *            XMLUtility, XML Utility object to write response formats to a response document
     * @param currNode
     *            Node, current node
     * @param doMask
     *            boolean, a flag to indicate if masking is to be done
     * @param length
     *            int, format length to use when neither the field nor the format specifies one
     * @return int, the length of the parsed format data
     * @throws SpectrumResponseException
     *             thrown if missing length attribute or if the data if erroneous
     */
    protected int parseStaticFormatData(String formatName, StringBuffer responseData, int position, XMLUtility xmlDoc,
        Node currNode, boolean doMask, int length) throws SpectrumResponseException
    {
        String formatData = "";
        Map<String, String> currFormatNameValueMap = new LinkedHashMap<String, String>();
        Format format = spectrumResponse.getFormat(formatName);
        Set<Field> currFormatElementSet = null;

        // A missing format is treated as one with no fields and reported as
        // FORMAT_NOT_FOUND_ERROR.
        currFormatElementSet = format == null ? new LinkedHashSet<Field>() : format.getFields();

        if (currFormatElementSet.isEmpty())
        {
            engineLogger.warn("Exception while converting response format [" + formatName + "] - missing field");
            throw new SpectrumResponseException(SpectrumResponse.Error.FORMAT_NOT_FOUND_ERROR,
                "Exception while converting response to XML for format[" + formatName + "]");
        }

        // A format without its own length needs a non-zero default length from the response
        // template.
        if (format.length == -1)
        {
            if (spectrumResponse.getDefaultFormatLength() == 0)
            {

                engineLogger.warn("Exception while converting response format [" + formatName + "] - missing length");
                throw new SpectrumResponseException(SpectrumResponse.Error.MISSING_ATTR_ERROR,
                    "Exception while converting response to XML for format[" + formatName
                        + "] , length attribute is missing");
            }
        }

        Field field = format.getField(formatName);

        if (field == null)
        {
            format = spectrumResponse.getFormat(formatName);
        }

        int formatlength;
        String formatAliasName = format.alias;

        // The length is chosen in this order: a nested field named like the format, then the
        // format's length, the caller's length, and the template default. A nested field also
        // supplies the fields and the alias.
        if ((field != null) && (field.length != -1))
        {
            formatlength = field.length;
            currFormatElementSet = field.getFields();
            formatAliasName = field.alias;
        }
        else if (format.length != -1)
        {
            formatlength = format.length;
        }
        else if (length > 0)
        {
            formatlength = length;
        }
        else
        {
            formatlength = spectrumResponse.getDefaultFormatLength();
        }

        // The test uses >=, so at least one character must remain after the format's data. A
        // format ending exactly at the end of responseData is rejected.
        if ((position + formatlength) >= responseData.length())
        {
            engineLogger.warn("Exception while converting response - format [" + formatName
                + "] not sufficient data , format length [" + formatlength + "], available data length ["
                + (responseData.length() - position) + "]");
            throw new SpectrumResponseException(SpectrumResponse.Error.BAD_DATA_ERROR,
                "Exception while converting response to XML for format[" + formatName
                    + "] , insufficient data to process");
        }
        formatData = responseData.substring(position, position + formatlength);

        for (Field currField : currFormatElementSet)
        {
            if (currField.position != -1 && currField.length != -1)
            {
                // Spec positions are 1-based, and every field must lie wholly inside this format's
                // data.
                int currFieldPosition = currField.position - 1;

                if ((currFieldPosition + currField.length) > formatData.length())
                {
                    engineLogger.warn("Exception while converting response - format [" + formatName + "] field ["
                        + currField.name + "] position [" + currFieldPosition + "] length [" + currField.length
                        + "] format data length [" + formatData.length() + "]");
                    throw new SpectrumResponseException(SpectrumResponse.Error.BAD_DATA_ERROR,
                        "Exception while converting response to XML for format[" + formatName + "] field ["
                            + currField + "], incorrect length or position attribute or insufficient data");
                }
                String currData = formatData.substring(currFieldPosition, currFieldPosition + currField.length);

                // Aliases are only checked and logged, so an unknown alias does not stop parsing.
                if (currField.alias != null)
                {
                    String[] aliases = currField.alias.split(",");

                    for (int i = 0; i < aliases.length; i++)
                    {
                        if (format.getField(aliases[i]) == null)
                        {
                            String msg = "Exception while converting response to XML for format[" + formatName
                                + "] field [" + currField.name + "]. The Alias [" + aliases[i] + "] is invalid.";
                            engineLogger.error(msg);
                        }
                    }
                }

                if (doMask && currField.hasMask && !currField.hide)
                {
                    StringBuffer msgBuffer = new StringBuffer(currData);
                    getResponseMasked(currField, msgBuffer);
                    currData = msgBuffer.toString();
                    // Masked text is also written back into responseData at the absolute offset.
                    // The caller's buffer and the debug log below therefore show only masked
                    // values.
                    responseData.replace(position + currFieldPosition, position + currFieldPosition + currField.length,
                        currData);
                }

                // Hidden fields are left out of the XML. The key is the alias when set, otherwise
                // the path.
                if (!currField.hide)
                {
                    if (currField.alias != null)
                    {
                        currFormatNameValueMap.put(currField.alias, currData);
                    }
                    else
                    {
                        currFormatNameValueMap.put(currField.path, currData);
                    }
                }
            }
            else
            {
                engineLogger.warn("Exception while converting response - format[" + formatName + "field [ "
                    + currField + "] position [" + currField.position + "] length [" + currField.length + "]");
                throw new SpectrumResponseException(SpectrumResponse.Error.BAD_DATA_ERROR,
                    "Exception while converting response to XML for format[" + formatName + "], field[" + currField
                        + "] , missing length or position attribute");
            }
        }

        if (format.alias != null)
        {
            formatName = formatAliasName;
        }

        xmlDoc.addFormatDataToXML(currNode, formatName, currFormatNameValueMap, format);
        if (doMask)
        {
            ecommerceLogger.debug("Static format[" + formatName + "] Data["
                + responseData.substring(position, position + formatlength) + "]");
        }

        // Returns the consumed length so the caller can advance its position.
        return formatlength;
    }

    /**
     * checkAndReturnFormatName checks for the given format-name against the format-name map loaded at engine container
     * initialization time, if an entry exists translates it appropriately
     * 
     * @param formatToken
     *            String, the given format name
     * @param responseStr
     *            StringBuffer, the response string
     * @param formatName
     *            String, the given format name
     * @param currPosition
     *            int, current position of the response string
     * @param responseType
     *            StringBuffer, receives the response type of the matched format
     * @return returns the formatted string
     * @throws SpectrumResponseException
     * 
     */
    protected String checkAndReturnFormatName(String formatToken, StringBuffer responseStr, String formatName,
        int currPosition, StringBuffer responseType) throws SpectrumResponseException
    {
        try
        {

            // Just check the custom formats first
            String data = null;

            // Lookup order is redirect, aliased format, exact match, format with trailing dot,
            // MOP-based map, then position-based map, and the first hit wins. A redirect entry
            // without a format name returns null at once.
            if (spectrumResponse.formatMaps.redirect.get(formatToken) != null)
            {
                data = spectrumResponse.formatMaps.redirect.get(formatToken).formatName;
                if (data == null)
                {
                    return data;
                }
                formatToken = data;
            }

            Format format = spectrumResponse.getFormat(formatName + "." + formatToken);
            if (format != null && format.alias != null)
            {
                return formatToken;
            }

            Set<String> keys = spectrumResponse.formatMaps.exactMatch.items.keySet();
            Iterator keyIterator = keys.iterator();
            SpectrumResponse.FormatItem item;

            while (keyIterator.hasNext())
            {
                String key = (String) keyIterator.next();

                // get the value for data.
                item = spectrumResponse.formatMaps.exactMatch.get(key);

                // Exact matches test the start of the whole response, not the current position.
                // The first match in the map's key order wins.
                if (responseStr.toString().startsWith(item.data))
                {
                    return item.formatName;
                }
            }

            format = spectrumResponse.getFormat(formatName + "." + formatToken + ".");
            if (format != null)
            {
                return format.name;
            }
            else
            {
                SpectrumResponse.FormatItem item1 = spectrumResponse.formatMaps.mopBased.get(formatToken);
                // The MOP comes from the first order record found in the response.
                String currMOP = returnMOPFromOrderRecord(responseStr);
                if (item1 != null && currMOP != null)
                {
                    item1 = item1.get(currMOP);
                    if (item1 != null && item1.formatName != null && item1.responseType != null)
                    {
                        // responseType is an out parameter, and the matched item's response type
                        // is appended to it.
                        responseType.append(item1.responseType);
                        return item1.formatName;
                    }

                    SpectrumResponse.FormatItem defItem = spectrumResponse.formatMaps.mopBased.get(formatToken)
                        .get("Default");
                    if (defItem != null && defItem.responseType != null)
                    {
                        responseType.append(defItem.responseType);
                        return defItem.formatName;
                    }
                    else if (defItem != null)
                    {
                        return defItem.formatName;
                    }
                    else if (item1 != null && item1.formatName != null)
                    {
                        responseType.append(item1.formatName);
                        return item1.formatName;
                    }
                }
                item1 = spectrumResponse.formatMaps.positionBased.get(formatToken);
                if (item1 == null)
                {
                    return null;
                }
                else if (item1.prefixFormatName == null || item1.prefixFormatName.equals(formatName))
                {
                    return getPositionBasedFormatName(item1, responseStr.toString(), currPosition, responseType);
                }
                else
                {
                    return null;
                }

            }

        }
        catch (Exception e)
        {
            // Every exception, including runtime errors during lookup, is reported as
            // FORMAT_NOT_FOUND_ERROR.
            throw new SpectrumResponseException(SpectrumResponse.Error.FORMAT_NOT_FOUND_ERROR, e.getMessage(), e);
        }
    }

    private String getPositionBasedFormatName(final SpectrumResponse.FormatItem item, final String responseStr,
        final int currPosition, StringBuffer responseType)
    {
        if (item.position < responseStr.length() && (item.position + item.length) <= responseStr.length())
        {
            // item.position is 1-based and counted from currPosition.
            int pos = item.position - 1;
            int len = item.length;
            String text = responseStr.substring(currPosition);

            text = text.substring(pos, pos + len);

            for (SpectrumResponse.FormatItem subItem : item.items.values())
            {
                // start with a number
                String text2 = text;
                // Map keys that start with a digit carry a "Fmt" prefix, so "01" is also tried as
                // "Fmt01".
                if (Character.isDigit(text.charAt(0)))
                {
                    text2 = "Fmt" + text;
                }

                if (text.equals(subItem.name) || text2.equals(subItem.name))
                {
                    if (subItem.responseType != null)
                    {
                        responseType.append(subItem.responseType);
                        return subItem.formatName;
                    }
                    else if (subItem.formatName != null)
                    {
                        return subItem.formatName;
                    }
                    else
                    {
                        // A sub-item with neither response type nor format name is another level,
                        // and the search continues with its own position and length.
                        return getPositionBasedFormatName(subItem, responseStr, currPosition, responseType);
                    }
                }
            }
        }
        return null; // Assume failure
    }

    /**
     * This method returns the MOP of the order record in the response
     * 
     * @param responseSrc
     *            StringBuffer, the response data
     * @return MOP String, MOP of the orderRecord
     * @throws SpectrumResponseException
     */
    private String returnMOPFromOrderRecord(StringBuffer responseSrc) throws SpectrumResponseException
    {
        // Records are read as blocks of the default format length, each followed by one separator
        // character. With a default length of 120, records start at 0, 121 and 242. The first
        // character of a record is its type.
        String orderRecord = null;

        // Loop through all the OrderRecord formats to get the MOP
        for (int position = 0; (position + spectrumResponse.getDefaultFormatLength()) < responseSrc.length(); position += spectrumResponse
            .getDefaultFormatLength() + 1)
        {
            String formatName = responseSrc.substring(position, position + 1);

            ConverterTemplate.Order order = spectrumResponse.getOrder();
            if (formatName.equals(order.formatName))
            {
                Format format = spectrumResponse.getFormat(order.formatName);
                if (format == null)
                {
                    return null;
                }
                Field field = format.getField(order.mopFieldName);
                orderRecord = responseSrc.substring(position, position + spectrumResponse.getDefaultFormatLength());

                // The MOP field position is 1-based. A field running past the record yields null.
                int mopPosition = field.position - 1;

                if ((mopPosition + field.length) > orderRecord.length())
                {
                    return null;
                }
                else
                {
                    orderRecord = orderRecord.substring(mopPosition, mopPosition + field.length);
                    return orderRecord;
                }
            }
        }
        return null;
    }

    /**
     * returnPositionData recursively tries to look for the format name for the given parameter position in the position
     * based map.
     * 
     * @param formatToken
     *            String, format-name key to search for
     * @param responseSrc
     *            StringBuffer, response string
     * @param positionData
     *            StringBuffer, data buffer to return
     * @param currPosition
     *            int, current position of the responseSrc buffer
     */
    protected void returnPositionData(String formatToken, StringBuffer responseSrc, StringBuffer positionData,
        int currPosition)
    {
        SpectrumResponse.FormatItem item = spectrumResponse.formatMaps.positionBased.get(formatToken);

        if (item == null)
        {
            return;
        }

        // A position of -1 marks a leaf. If it has a format name, the token itself becomes the
        // result; otherwise positionData is left unchanged.
        if (item.position == -1)
        {
            if (item.formatName == null)
            {
                return;
            }
            else
            {
                positionData.replace(0, positionData.length(), formatToken);
                return;
            }
        }

        // Make it index 0 based
        int position = item.position - 1;

        // Data running past the response end stops the descent, keeping the last token written.
        if (currPosition + position + item.length > responseSrc.length())
        {
            return;
        }
        else
        {
            String data = responseSrc.substring(currPosition + position, currPosition + position + item.length);

            // If the key starts with a number, then the key has "Fmt" prefix appended to it during initialization.
            // prepend the same for search to succeed

            if (data != null)
            {
                String firstChar = data.substring(0, 1);
                if (firstChar.matches("[0-9\\-]"))
                {
                    data = "Fmt" + data;
                }

                // positionData holds the deepest token matched so far. The next key is the token,
                // a dot, and the data read at this item's position, so "A" with "05" continues
                // with "A.Fmt05". Here a leading '-' also gets the "Fmt" prefix.
                positionData.replace(0, positionData.length(), formatToken);
                returnPositionData(formatToken + '.' + data, responseSrc, positionData, currPosition);
            }
        }
    }

    /**
     * Returns a masked version of a sub string of the response data.
     */
    protected StringBuffer getResponseMasked(Field field, StringBuffer formatData)
    {
        String maskWith = field.maskWith == null ? "X" : field.maskWith;
        String maskJustification = field.maskJustification == null ? "L" : field.maskJustification;

        // Clamps like getRequestMasked, but the side comes from maskJustification, which defaults
        // to "L". The buffer is changed in place.
        int currmaskLength = field.maskLength;

        if (currmaskLength == -1 || currmaskLength > formatData.length())
        {
            currmaskLength = formatData.length();
        }

        StringBuffer maskbuff = new StringBuffer(currmaskLength);
        fillWithChar(maskbuff, (maskWith.charAt(0)));

        if (maskJustification.equals("L"))
        {
            return formatData.replace(0, currmaskLength, maskbuff.toString());
        }
        else
        {
            return formatData.replace(0 + (formatData.length() - currmaskLength), formatData.length(), maskbuff
                .toString());
        }
    }

}
