/*
 * Holds string constants for field names, so callers share one spelling of keys such as
 * RequestName or ControlResponseName; each constant's value is the literal key text.
 */
package com.teltavel.sdk.framework.interfaces;

public class MimeFieldName {
    public static final String AUTH_MID = "Auth-MID";
    public static final String AUTH_TID = "Auth-TID";
    public static final String FIRST_IN_BATCH = "FirstInBatch";
    public static final String DTD_VERSION = "DTDVersion";
    public static final String REQUEST_NAME = "RequestName";
    public static final String RESPONSE_NAME = "ResponseName";
    public static final String CONTROL_REQUEST_NAME = "ControlRequestName";
    public static final String CONTROL_RESPONSE_NAME = "ControlResponseName";
}
