package com.teltavel.sdk.configurator;

/**
 * API for the version values of the SDK.
 *
 */
public interface VersionIF
{
     /**
      * get the value of a communication mode for the version string.
      * @param mode "Internet", "Intranet" or "IntranetSSL"
      * @return mode value, 0 to 3
      */
     public int getModeValue(String mode);
}
