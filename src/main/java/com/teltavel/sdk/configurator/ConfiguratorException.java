package com.teltavel.sdk.configurator;

/**
 * Exception for configurator.
 *
 */
public class ConfiguratorException extends Exception
{
    static final long serialVersionUID = 6541661348705326017L;
    /**
     * Null when built with the no-argument constructor.
     */
    private ConfiguratorIF.ConfigEnum error;

    /**
     * default constructor.
     *
     */
    public ConfiguratorException()
    {
        super();
    }
    
    /**
     * the real constructor.
     * @param type error
     * @param message String
     */
    public ConfiguratorException(ConfiguratorIF.ConfigEnum type, String message )
    {
      super(message);
      error = type;  
    }

    /**
     * cause constructor.
     * @param type error
     * @param message String
     * @param cause Throwable
     */
    public ConfiguratorException(ConfiguratorIF.ConfigEnum type, String message, Throwable cause )
    {
      super(message, cause);
      error = type;
    }
    
    /**
     * get the error.
     * @return error
     */
    public ConfiguratorIF.ConfigEnum getError()
    {
      return error;  
    }
    
    /**
     * set the error.
     * @param type next error
     * @return previous error
     */
    public ConfiguratorIF.ConfigEnum setError(ConfiguratorIF.ConfigEnum type)
    {
        // Returns the replaced category. For example, setting FATAL_ERROR on an INIT_ERROR
        // exception returns INIT_ERROR.
        ConfiguratorIF.ConfigEnum priorError=error;
        error=type;
        return priorError;  
    }    
}
