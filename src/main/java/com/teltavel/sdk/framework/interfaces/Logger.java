/*
 * Declares a logging facade with six levels, each taking a message with or without a Throwable,
 * plus enabled checks for debug, info and trace; toLogger exposes the log4j Logger.
 */
package com.teltavel.sdk.framework.interfaces;

public interface Logger {
    void debug(Object message);
    void debug(Object message, Throwable t);
    
    void info(Object message);
    void info(Object message, Throwable t);
    
    void error(Object message);
    void error(Object message, Throwable t);

    void warn(Object message);
    void warn(Object message, Throwable t);
    
    void fatal(Object message);
    void fatal(Object message, Throwable t);
    
    void trace(Object message);
    void trace(Object message, Throwable t);
    
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    boolean isTraceEnabled();
    org.apache.log4j.Logger toLogger();    
}
