/*
 * A mutable holder that one conversion fills step by step. The caller sets the request document
 * and the options, convertRequest writes the request string and bytes, and convertResponse writes
 * the response document. print then dumps the scalar state. Setters store the given references
 * without copying and check nothing, so any field may be null until it is set.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Carries the input and the results of one conversion between the ConverterManager, its callers
 * and a converter.
 */
public class ConverterArgs {

	/** Kind of amount of a batch order. */
	public enum AmtType { None, Sales, Refund }

	/**
	 * Read by ConverterIF.convertRequest, and null until the caller sets it.
	 */
	private Document requestDoc;
	/**
	 * Written by ConverterIF.convertResponse.
	 */
	private Document respDoc;
	/**
	 * The masked documents have no default, and nothing in this class links them to the unmasked
	 * ones.
	 */
	private Document maskedRespDoc;
	private Document maskedReqDoc;
	/**
	 * False by default. print logs this flag, but nothing in this class acts on it.
	 */
	private boolean mask;
	private DispatcherIF.CommType commType;
	private Map<String, byte[]> binaryFieldData;
	private Map<String, String> dataTable;
	/**
	 * Starts as an empty map rather than null, so callers can add entries without a check, unless
	 * setCachedFields has replaced it with null.
	 */
	private Map<String, String> cachedFields = new HashMap<String, String>();
	private String response;
	private String maskedResponse;
	/**
	 * Set by convertRequest together with reqByteArray.
	 */
	private String request;
	private String maskedRequest;
	private byte[] reqByteArray;
	private byte[] respByteArray;
	private String recordDelimiter;
	private String fieldDelimiter;
	private String format;
	private String strData;
	private String fileTerminator;
	private int intData;
	private long longData;
	/**
	 * Stays None until a batch caller sets the kind of amount.
	 */
	private AmtType orderType = AmtType.None;
	/**
	 * Also starts non-null, as a new BooleanMap.
	 */
	private BooleanMap duplicateFields = new BooleanMap();
	/**
	 * Null by default; print writes null for it rather than failing.
	 */
	private String[] arrayFields;
	/**
	 * Both flags start false.
	 */
	private boolean valid;
	private boolean skipWrite;

	public ConverterArgs() {
	}

	public Document getRequestDoc() { return requestDoc; }
	public void setRequestDoc(Document requestDoc) { this.requestDoc = requestDoc; }
	public Document getRespDoc() { return respDoc; }
	public void setRespDoc(Document respDoc) { this.respDoc = respDoc; }
	public Document getMaskedRespDoc() { return maskedRespDoc; }
	public void setMaskedRespDoc(Document maskedRespDoc) { this.maskedRespDoc = maskedRespDoc; }
	public Document getMaskedReqDoc() { return maskedReqDoc; }
	public void setMaskedReqDoc(Document maskedReqDoc) { this.maskedReqDoc = maskedReqDoc; }
	public boolean getMask() { return mask; }
	public void setMask(boolean mask) { this.mask = mask; }
	public DispatcherIF.CommType getCommType() { return commType; }
	public void setCommType(DispatcherIF.CommType commType) { this.commType = commType; }
	public Map<String, byte[]> getBinaryFieldData() { return binaryFieldData; }
	/**
	 * The caller's map itself is kept, so later changes made by either side are seen by both.
	 */
	public void setBinaryFieldData(Map<String, byte[]> binaryFieldData) { this.binaryFieldData = binaryFieldData; }
	public Map<String, String> getDataTable() { return dataTable; }
	public void setDataTable(Map<String, String> dataTable) { this.dataTable = dataTable; }
	public Map<String, String> getCachedFields() { return cachedFields; }
	public void setCachedFields(Map<String, String> cachedFields) { this.cachedFields = cachedFields; }
	public String getResponse() { return response; }
	public void setResponse(String response) { this.response = response; }
	public String getMaskedResponse() { return maskedResponse; }
	public void setMaskedResponse(String maskedResponse) { this.maskedResponse = maskedResponse; }
	public String getRequest() { return request; }
	public void setRequest(String request) { this.request = request; }
	public String getMaskedRequest() { return maskedRequest; }
	public void setMaskedRequest(String maskedRequest) { this.maskedRequest = maskedRequest; }
	public byte[] getReqByteArray() { return reqByteArray; }
	public void setReqByteArray(byte[] reqByteArray) { this.reqByteArray = reqByteArray; }
	public byte[] getRespByteArray() { return respByteArray; }
	public void setRespByteArray(byte[] respByteArray) { this.respByteArray = respByteArray; }
	public String getRecordDelimiter() { return recordDelimiter; }
	public void setRecordDelimiter(String recordDelimiter) { this.recordDelimiter = recordDelimiter; }
	public String getFieldDelimiter() { return fieldDelimiter; }
	public void setFieldDelimiter(String fieldDelimiter) { this.fieldDelimiter = fieldDelimiter; }
	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }
	public String getStrData() { return strData; }
	public void setStrData(String strData) { this.strData = strData; }
	public String getFileTerminator() { return fileTerminator; }
	public void setFileTerminator(String fileTerminator) { this.fileTerminator = fileTerminator; }
	/** Record or line length. */
	public int getIntData() { return intData; }
	public void setIntData(int intData) { this.intData = intData; }
	/** Order amount. */
	public long getLongData() { return longData; }
	public void setLongData(long longData) { this.longData = longData; }
	public AmtType getOrderType() { return orderType; }
	public void setOrderType(AmtType orderType) { this.orderType = orderType; }
	public BooleanMap getDuplicateFields() { return duplicateFields; }
	public void setDuplicateFields(BooleanMap duplicateFields) { this.duplicateFields = duplicateFields; }
	public String[] getArrayFields() { return arrayFields; }
	public void setArrayFields(String[] arrayFields) { this.arrayFields = arrayFields; }
	public boolean isValid() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }
	/**
	 * Named without the is prefix, unlike isValid.
	 */
	public boolean skipWrite() { return skipWrite; }
	public void setSkipWrite(boolean skipWrite) { this.skipWrite = skipWrite; }

	/**
	 * Logs the scalar values at debug level (documents and binary data are left out).
	 */
	public void print(Logger logger) {
		// The message is built on every call, even when debug is disabled. arrayFields is wrapped
		// with Arrays.asList so its elements are printed instead of the array's identity, and
		// cachedFields is printed through the map's toString.
		logger.debug("ConverterArgs: commType[" + commType + "] mask[" + mask + "] format[" + format + "] strData["
			+ strData + "] intData[" + intData + "] longData[" + longData + "] orderType[" + orderType + "] valid["
			+ valid + "] skipWrite[" + skipWrite + "] recordDelimiter[" + recordDelimiter + "] fieldDelimiter["
			+ fieldDelimiter + "] fileTerminator[" + fileTerminator + "] arrayFields["
			+ (arrayFields == null ? null : Arrays.asList(arrayFields)) + "] cachedFields[" + cachedFields + "]");
	}
}
