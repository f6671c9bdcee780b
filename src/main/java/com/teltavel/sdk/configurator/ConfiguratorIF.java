package com.teltavel.sdk.configurator;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.SystemType;

import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * API for all configurator's.
 *
 */
public interface ConfiguratorIF
{

     /**
      * Type-safe enum.
      *
      */
     static class ConfigEnum implements Comparable<Object>
     {
         private final String name;
         /**
          * A private constructor keeps the constants below as the only instances, so == is enough
          * to compare them.
          */
         private ConfigEnum(String name) { this.name = name; }
         /**
          * handle type-safe enums.
          * @return String
          */
         public String toString()               { return name;    }
         /**
          * Must stay declared before the constants. Static initializers run in textual order,
          * giving INIT_ERROR ordinal 0 and FATAL_ERROR ordinal 1.
          */
         private static int nextOrdinal = 0;
         /**
          * Assigned once per instance from the shared counter, so declaration order fixes the sort
          * order.
          */
         private final int ordinal = nextOrdinal++;
         /**
          * handle type-safe enum, ordinal.
          * @param other type-safe enum
          * @return result
          */
		public int compareTo(Object other)          { return ordinal - ((ConfigEnum)other).ordinal; }
         /**
          * initialization of type-safe enum error.
          */
         public static final ConfigEnum INIT_ERROR               = new ConfigEnum("InitError");         
         /**
          * initialization of type-safe enum fatal error.
          */
         public static final ConfigEnum FATAL_ERROR               = new ConfigEnum("FatalError");         
     }
     
     
     /**
      * get the engine logger.
      * @return Logger
      */
     public Logger getCommonEngineLogger();

     /**
     * get the ecommerce logger.
     * @return Logger
     */
     public Logger getCommonEcommerceLogger();
     
     /**
      * get value with name.
      * @param name String
      * @return String value
      */
     public String getValue(String name);
     
     /**
      * get the DOM for configuration
      * @return dom
      */
     public Document getDOM();
 
     /**
      * get the DOM for configuration
      * @param name configuring file name
      * @return dom
      * @exception ConfiguratorException
      */
     public Document getDOM(String name) throws ConfiguratorException;
     
     /**
      * get the version
      * @return version String
      */
     public String getVersion();
     
     /**
      * get the OS version
      * @return OS version integer
      */
     public int getOSValue();
     /**
      * get the container version
      * @return contaner version integer
      */
     
     public int getContainerValue();
     /**
      * get the framework version
      * @return framework version integer
      */
     public int getFrameworkValue();
     /**
      * get the version value
      * @return version integer
      */
     public int getVersionValue();
     
     /**
      * get the Version
      * @return Version
      */
     public Version getVersionInstance();

     /**
      * set the logging level from configuration
      * @param level string
      */
     public void setEngineLoggerLogLevel(String level);
     /**
      * set the logging level from configuration
      * @param level string
      */
     public void setEcommerceLoggerLogLevel(String level);
     /**
      * get the exception map
      * @return map of exception
      */
     public Map<String, String> getExceptionMap();
     /**
      * get the TCP connection configuration data
      * @return configuration
      * @param module module
      * @exception ConfiguratorException
      */
	public TCPConnectConfig getTCPConnect(CommIF.Module module) throws ConfiguratorException; 
     /**
      * get the TCP connection configuration data
      * @return configuration data
      * @exception ConfiguratorException
      */
     public TCPConnectConfig getTCPConnect() throws ConfiguratorException;
     /**
      * get the TCP connection configuration data for the PNS connection
      * @return configuration data
      * @exception ConfiguratorException
      */
     public TCPConnectConfig getPNSConnect() throws ConfiguratorException;
     /**
      * get the TCP batch connection configuration data
      * @return configuration data
      * @exception ConfiguratorException
      */
     public TCPBatchConfig getTCPBatch() throws ConfiguratorException;
     /**
      * get the SFTP batch configuration data
      * @return configuration data
      * @exception ConfiguratorException
      */
     public SFTPBatchConfig getSFTPBatch() throws ConfiguratorException;
     /**
      * get the protocol configuration data
      * @param module module
      * @return configuration data
      * @exception ConfiguratorException
      */
     public ConfigurationData getProtocolConfig(CommIF.Module module) throws ConfiguratorException;
     /**
      * get the HTTPS connection configuration data
      * @return configuration data
      * @exception ConfiguratorException
      */
     public HTTPSConnectConfig getHTTPSConnect() throws ConfiguratorException;
     /**
      * get the default values
      * @param systemType system type
      * @return array of default values
      */
     public DefaultValue[] getDefaultValues(SystemType systemType);
     /**
      * get the header data
      * @param merchantId merchant identifier
      * @param channel channel identifier
      * @return header data
      * @exception ConfiguratorException
      */
     public HeaderInfo getHeaderInfo(String merchantId, CommIF.Module channel) throws ConfiguratorException;
     /**
      * get the special template names
      * @return special template names
      */
     public SpecialTemplateNames getSpecialTemplateNames();
     /**
      * get the batch directories.
      * @return batch directories
      */
     public BatchDirectories getBatchDirectories();
     /**
      * get the general data.
      * @return general data
      */
     public GeneralData getGeneralData();
     /**
      * get the protocol manager
      * @param module module
      * @return protocol manager
     * @exception ConfiguratorException
      */
    public ProtocolManager getProtocolManager(CommIF.Module module) throws ConfiguratorException;

    public boolean getBooleanField(String field, CommIF.Module channel);
}
