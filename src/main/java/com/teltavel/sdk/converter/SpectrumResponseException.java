/*
 * Checked exception for template-loading failures that carries a SpectrumResponse.Error code
 * alongside the message and optional cause; setError swaps the code and returns the previous one.
 */
package com.teltavel.sdk.converter;

public class SpectrumResponseException extends Exception
{
  static final long serialVersionUID = 1180719422558445014L;
  
  SpectrumResponse.Error error = null;
  public SpectrumResponseException(SpectrumResponse.Error err, String msg, Throwable cause)
  {
    super( msg, cause);
    error = err;
  }
  public SpectrumResponseException(SpectrumResponse.Error err, String msg)
  {
    super( msg);
    error = err;
  }  
  public SpectrumResponse.Error getError()
  {
    return error;
  }
  
  public SpectrumResponse.Error setError(SpectrumResponse.Error err)
  {
  	SpectrumResponse.Error tmp = error;
  	error = err;
    return tmp;
  }	
  
  /**
   * Gives the bare message without the class name.
   */
  public String toString()
  {
    return getMessage();
  }
}
