package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * interface for converter object.
 * used to convert requests to and responses from a teltavel
 * host.
 */

public interface ConverterManagerIF {


	/**
	 * These are plain int constants rather than an enum, so nothing stops another int from being
	 * passed where one of them is expected.
	 */
	class MaskedFields {
        /**
         * REQUEST, RESPONSE and SOURCE are numbered 0, 1 and 2 in that order. Keep the three
         * values distinct, or two of them can no longer be told apart.
         */
        public static final int REQUEST = 0;
        public static final int RESPONSE = 1;
        public static final int SOURCE = 2;
    }

    
    /**
     * This returns the args left by the most recent conversion. In ConverterManager it is null
     * before any call and is not changed by convertResponse(ConverterArgs). getResponseAttr
     * replaces it even when it then throws.
     */
    ConverterArgs getConverterArgs();

    
    /**
     * get the instance of the converter contained in ConverterManager
     * @return ConverterIF
     */
    ConverterIF getConverter();

    
    /**
     * call the converter to get a request ready to be written to a paymnetech host
     * @param request RequestIF object
     * @return ConverterArgs holding the converted request
     * @throws ConverterException
     * @throws RequestException
     */
    ConverterArgs convertRequest(RequestIF request) throws ConverterException, RequestException;

    
    /**
     * call the converter to get a request ready to be written to a paymnetech host
     * @param requestIF RequestIF object
     * @param isMasked whether fields are masked
     * @return ConverterArgs holding the converted request
     * @throws ConverterException
     * @throws RequestException
     */
    ConverterArgs convertRequest(RequestIF requestIF, boolean isMasked) throws ConverterException, RequestException;

    
    /**
     * call the converter to get an object containing the transaction response
     * @return ConverterArgs holding the converted response
     * @throws ConverterException
     */
    ConverterArgs convertResponse(String response, String fd, String rd, String td,  CommIF.Module module, boolean isMasked) throws ConverterException;


    
    /**
     * triggers the converter's convertResponse for byte array type responses
     * 
     * @param byteArr byte array response
     * @return response converter args
     * @throws ConverterException
     */
    ConverterArgs convertResponse(byte[] byteArr) throws ConverterException;
    
    
    /**
     * triggers the converter's convertResponse for byte array type
     * responses with the specified mask
     * 
     * @param byteArr
     * @param mask
     * @return responseArgs response converter args
     * @throws ConverterException
     */
    ConverterArgs convertResponse(byte[] byteArr, boolean mask) throws ConverterException;
    
    
    /**
     * call the converter to get an object containing the transaction response
     * @return ConverterArgs holding the converted response
     * @throws ConverterException
     */
    ConverterArgs convertResponse(ConverterArgs converterArgs) throws ConverterException;

    
    /**
     * call the converter to get an object containing the transaction response
     * @param resFields Map
     * @return Document
     * @throws ConverterException
     */
    Document convertResponse(Map<String,String> resFields) throws ConverterException;    

    
    /**
     * get the record length
     * @return record length
     */
    int getRecordLength();

    
    /**
     * get minimum number of bytes to be read by a transport
     * @return minumum number of bytes to be read
     */
    int getMinBytesToRead();

    
    /**
     * true if messages match
     * @param inBound
     * @param outBound
     * @return true if inBound and outBound match
     */
    boolean messageMatches(String inBound, String outBound);

    
    /**
     * triggers the converter's getResponseAttr
     * @param data String
     * @param module Module
     * @param isResponseType boolean
     * @return ConverterArgs
     */
    ConverterArgs getResponseAttr(String data, CommIF.Module module, boolean isResponseType) throws ConverterException;

    
    /**
     * triggers the converter's getResponseAttr
     * @param data String
     * @param module Module
     * @return ConverterArgs
     */
    ConverterArgs getResponseAttr(String data, CommIF.Module module) throws ConverterException;
}//end interface
