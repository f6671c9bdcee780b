/*
 * Contract for turning one request into its response, with every failure reported as a
 * DispatcherException.
 */
package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

public interface OnlineProcessorIF {

    ResponseIF processRequest(RequestIF request)
    throws DispatcherException;

}
