package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.core.Request;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * behavior of the converter is governed by the interface ConverterIF
 * All incoming and outgoing request/response to be converted is accomplished through
 * the methods: convertRequest, convertResponse
 * The converter class is chosen by the manager based on the comm type,
 * and is built with the given converterFactory.
 */
public class ConverterManager implements ConverterManagerIF{
    
    //ConverterIF specified
    private ConverterIF converter = null;

    //converter args contained in ConverterArgs
    private ConverterArgs args = null;

    //commType of the object being processed
    private DispatcherIF.CommType commType = null;

    /**
     * Same as the three-argument constructor, with no logger.
     */
    public ConverterManager(DispatcherIF.CommType commType, ConverterFactory converterFactory) throws ConverterException {
    	this(commType, null, converterFactory);
    }
    
    /**
     * Constructor for ConverterManager.
     */
    public ConverterManager(DispatcherIF.CommType commType, Logger logger,  ConverterFactory converterFactory) throws ConverterException {
        super();
        this.commType = commType;
        // Each comm type maps to one converter. TCP_CONNECT and SLM_HTTPS_CONNECT share the online
        // converter, and the two batch types share the batch converter. Both PNS types use the
        // online converter built with the "PNSOnline" name. A null commType makes this switch
        // throw NullPointerException.
        switch ( commType ) {
            case TCP_CONNECT :
            case SLM_HTTPS_CONNECT :
            		converter = new SpectrumOnlineConverter(converterFactory);
                break;
            case TCP_BATCH :
            case SFTP_BATCH :
            		converter = new SpectrumBatchConverter(converterFactory);
                break;
            case PNS_HTTPS_CONNECT :
            case PNS_CONNECT :
                    converter = new SpectrumOnlineConverter("PNSOnline", converterFactory);
                break;
        }//end switch
        
        // Any comm type not listed above leaves converter null. Failing here lets every other
        // method call converter without a null check.
        if (converter == null) {
            throw new ConverterException(ConverterIF.Error.REQ_INITIALIZATION_ERROR, "Converter not found.");
        }
    }//end constructor

    /**
     * returns the ConverterArgs of the last conversion
     *
     * @return ConverterArgs
     */
    public ConverterArgs getConverterArgs() {
        // This is null until the first conversion. Each conversion method except
        // convertResponse(ConverterArgs) replaces it, so one manager only remembers its latest
        // call.
        return args;
    }//end getConverterArgs()
    

    /**
     * returns ConverterIF object
     *
     * @return ConverterIF
     */
    public ConverterIF getConverter() {
        return converter;
    }//end getConverter()


    
    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#convertRequest(com.teltavel.sdk.framework.interfaces.RequestIF)
     */
    public ConverterArgs convertRequest(RequestIF request) throws ConverterException, RequestException {
        return convertRequest(request, false);
    }//end convertRequest(RequestIF request)



    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#convertRequest(com.teltavel.sdk.framework.interfaces.RequestIF, boolean)
     */
    public ConverterArgs convertRequest(RequestIF request, boolean isMasked) throws ConverterException, RequestException {
    	try {
            // A new args object per call keeps fields from an earlier request or response out of
            // this one.
            args = new ConverterArgs();
            //placed the RequestIF Doc into the args table
            args.setRequestDoc(request.getDocument());
            args.setMask(isMasked);
            //set the commType for use by the converter
            args.setCommType(commType);
            //set the raw requestFieldData
            args.setBinaryFieldData(((Request)request).getBinaryFieldData());
            //let the converter format the request
            converter.convertRequest(args);
        }catch (ConverterException ex){
            StringBuffer msg = new StringBuffer("Failed to convert the ");
            msg.append("request for logging.");            
            // Rethrown unchanged so the converter's own error code reaches the caller.
            throw ex;
        }catch (RequestException ex) {
            // Request errors pass through unwrapped, so callers can tell them apart from
            // conversion failures.
            throw ex;
        }catch (Exception ex) {
            StringBuffer msg = new StringBuffer("Failed to convert the ");
            msg.append("request for logging.");
            // Everything else is wrapped as UNKNOWN_ERROR with the cause kept. This covers a
            // NullPointerException from a null request, or a ClassCastException when the request
            // is not a Request.
            throw new ConverterException(ConverterIF.Error.UNKNOWN_ERROR, msg.toString(), ex);
        }
    	// This is the same object getConverterArgs returns until the next conversion.
    	return args;
    }//end convertRequest(RequestIF request, boolean isMasked)


    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#convertResponse(java.util.Map)
     */
    public Document convertResponse(Map<String,String> dataTable) throws ConverterException {
        // Only the response document is returned, but the full args stay reachable through
        // getConverterArgs.
        args = new ConverterArgs();
        args.setDataTable(dataTable);
        args.setCommType(commType);
        converter.convertResponse(args);
        return args.getRespDoc();
    }//end convertResponse(Map dataTable)

    
    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#convertResponse(java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.teltavel.sdk.comm.CommIF.Module, boolean)
     */
    public ConverterArgs convertResponse(String response, String fd, String rd, String td, CommIF.Module module, boolean isMasked) throws ConverterException{
        args = new ConverterArgs();
        args.setResponse(response);
        args.setRecordDelimiter(rd);
        args.setCommType(commType);
        args.setFieldDelimiter(td);
        args.setFormat(fd);
        // This is the length in chars of the raw response, e.g. 40 for a 40-character string. A
        // null response fails here with NullPointerException before the converter runs.
        args.setIntData(response.length());
        args.setMask(isMasked);
        converter.convertResponse(args);
        return args;
    }//end convertResponse(String response, String fd, String rd, String td, CommIF.Module module, boolean isMasked)


    /**
     * @see com.teltavel.sdk.converter.ConverterManagerIF#convertResponse(com.teltavel.sdk.converter.ConverterArgs)
     */
    public ConverterArgs convertResponse(ConverterArgs converterArgs) throws ConverterException {
        // The caller's args are used as given, so commType and the response data must already be
        // set. The stored args field is left untouched.
        converter.convertResponse(converterArgs);
        return converterArgs;
    }


    /**
     * convertResponse for byte array responses 
     * 
     * @param byteArr
     * @return ConverterArgs
     * @throws ConverterException
     */
    public ConverterArgs convertResponse(byte[] byteArr) throws ConverterException {
        //Masking not turned on by default
        return convertResponse(byteArr, false);
    }//end convertResponse(byte[] byteArr)
    

    /**
     * convertResponse for byte array responses
     * 
     * @param byteArr
     * @param isMasked
     * @return ConverterArgs
     * @throws ConverterException
     */
    public ConverterArgs convertResponse(byte[] byteArr, boolean isMasked) 
        throws ConverterException 
    {
        args = new ConverterArgs();
        args.setRespByteArray(byteArr);
        args.setMask(isMasked);
        //set the commType for use by the converter
        args.setCommType(commType);
        converter.convertResponse(args);
        return args;
    }//end convertResponse(byte[] byteArr, boolean isMasked)
    

    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#messageMatches(java.lang.String, java.lang.String)
     */
    public boolean messageMatches(String inBound, String outBound) {
        return converter.messageMatches(inBound, outBound);
    }//end messageMatches(String inBound, String outBound)


    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#getRecordLength()
     */
    public int getRecordLength() {
        // This is the fallback when the converter reports no positive batch length. A reported 0
        // or -1 gives 121, while 96 is returned as is.
        int recLen = 121;//Default record length
    	int adapterRecLen = converter.getBatchRecordLength();
        return ((adapterRecLen <= 0)? recLen : adapterRecLen);
    }//end getRecordLength()


    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#getMinBytesToRead()
     */
    public int getMinBytesToRead() {
        return converter.getMinBytesToRead();
    }//end getMinBytesToRead()


    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#getResponseAttr(java.lang.String, com.teltavel.sdk.comm.CommIF.Module, boolean)
     */
    public ConverterArgs getResponseAttr(String data, CommIF.Module module, boolean isResponseType) throws ConverterException {
        // The commType here comes from the module, not from the commType this manager was built
        // with, so the two can differ.
        args = new ConverterArgs();
        //set the commType derived from the module
        args.setCommType(Utils.getCommType(module,null));
        // isResponseType decides which field of the args carries the data to the converter.
        if (isResponseType) {
            args.setResponse(data);
        }else {
            args.setStrData(data);
        }

        converter.getResponseAttr(args);
        
        // Validity is decided by the converter, and an invalid result becomes RES_BAD_DATA_ERROR.
        // Even then, getConverterArgs returns the rejected args, since the field was already
        // replaced.
        if (args.isValid()) {
            return args;
        }else {
            throw new ConverterException(ConverterIF.Error.RES_BAD_DATA_ERROR, "GetResponseAttr failed.");
        }
    }//end getResponseAttr(String data, Module module, boolean isResponseType)


    /* (non-Javadoc)
     * @see com.teltavel.sdk.converter.ConverterManagerIF#getResponseAttr(java.lang.String, com.teltavel.sdk.comm.CommIF.Module)
     */
    public ConverterArgs getResponseAttr(String data, CommIF.Module module) throws ConverterException {
        // By default the data is treated as plain string data rather than as a response.
        return getResponseAttr(data, module, false);
    }//end getResponseAttr(String data, Module module)
}//end class
