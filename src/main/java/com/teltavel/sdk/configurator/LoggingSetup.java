/*
 * Static helpers that configure log4j from properties, a DOM element, a URL or a file path, using
 * basic console configuration whenever no source is given. A separate check reports whether a
 * named logger already has appenders.
 */
package com.teltavel.sdk.configurator;

import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.NullEnumeration;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

/**
 * Props loader.
 *
 */
public class LoggingSetup
{

	public static void configureLogging(Properties props)
	{
		configureLogging(props, true);
	}

	/**
	 * With forceReload false nothing is configured. Empty properties are passed to the property
	 * configurator and then basic configuration is applied as well.
	 */
	public static void configureLogging(Properties props, boolean forceReload)
	{
		if(forceReload)
		{
			if(props != null)
				PropertyConfigurator.configure(props);

			if(props == null || props.size() == 0)
				BasicConfigurator.configure();
		}
	}

	public static void configureLogging(Element element)
	{
		if(element != null)
			DOMConfigurator.configure(element);
		else
			BasicConfigurator.configure();
	}

	public static void configureLogging(URL configURL)
	{
		if(configURL != null)
			DOMConfigurator.configure(configURL);
		else
			BasicConfigurator.configure();
	}

	public static void configureLogging(String configURL, boolean monitor)
	{
		if(configURL != null)
		{
			// With monitor set, configureAndWatch keeps rereading the file when it changes.
			if(monitor)
				DOMConfigurator.configureAndWatch(configURL);
			else
				DOMConfigurator.configure(configURL);
		}
		else
		{
			BasicConfigurator.configure();
		}
	}
	
	/**
	 * Scans the current loggers until one with exactly this name has at least one appender. If the
	 * loggers run out, or any exception is thrown, the result is false.
	 */
	public static boolean isConfigured(String name)
	{
		try
		{
			Enumeration<?> loggers = LogManager.getCurrentLoggers();
		    Category c;
		    do
	     	{
	     		if(!loggers.hasMoreElements())
	     			return false;
	     		
	     		c = (Category )loggers.nextElement();
		     }
	     	while(!c.getName().equals( name )  ||  c.getAllAppenders() instanceof NullEnumeration);
		    
	     	return true;
		}
		catch(Exception e)
		{}
		
		return false;
	}
}
