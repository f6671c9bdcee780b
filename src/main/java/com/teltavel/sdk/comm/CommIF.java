/*
 * Root type of the communication modules, holding two type-safe constant classes and a
 * message-type enum. Error names the failure categories carried by CommException. Module names the
 * module kinds that CommManager builds and caches. Each constant takes an ordinal from a static
 * counter in declaration order, and compareTo subtracts ordinals, so equal constants compare as 0.
 */
package com.teltavel.sdk.comm;

public interface CommIF
{
    class Error implements Comparable<Object>
    {
        private final String name;

        public String toString()
        {
            return( name );
        }

        /**
         * Casts its argument, so comparing with anything other than an Error throws
         * ClassCastException; for example, READ_FAILURE (ordinal 3) against WRITE_FAILURE (ordinal
         * 2) returns 1.
         */
        public int compareTo( Object o ){ return( ordinal - ((Error)o).ordinal ); }

        /**
         * Declared before the constants, so the counter is already 0 when their static
         * initializers run, which gives NO_ERROR ordinal 0.
         */
        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;

        /**
         * Private, so the constants below are the only instances and comparing by identity works.
         */
        private Error( String name )
        {
            this.name = name;
        }

        public static final Error NO_ERROR            = new Error( "NoError" );
        public static final Error CONNECT_FAILURE     = new Error( "ConnectFailure" );
        public static final Error WRITE_FAILURE       = new Error( "WriteFailure" );
        public static final Error READ_FAILURE        = new Error( "ReadFailure" );
        public static final Error MODULE_UNAVAILABLE  = new Error( "ModuleUnavailable" );
        public static final Error INITIALIZATION_FAILURE = new Error( "InitializationFailure" );
        public static final Error SELECT_FAILURE      = new Error( "SelectFailure" );
        public static final Error CLOSE_FAILURE       = new Error( "CloseFailure" );
        public static final Error READ_TIMEOUT        = new Error( "ReadTimeout" );
        public static final Error WRITE_TIMEOUT       = new Error( "WriteTimeout" );
        public static final Error CONNECT_TIMEOUT     = new Error( "ConnectTimeout" );
        public static final Error ARGUMENT_MISMATCH   = new Error( "ArgumentMismatch" );
        public static final Error MAX_THREADS_EXCEEDED = new Error( "MaxThreadsExceeded" );
        public static final Error RESPONSE_FAILURE    = new Error( "ResponseFailure" );
        public static final Error DELETE_FAILURE      = new Error( "DeleteFailure" );
        public static final Error UNKNOWN_FAILURE     =  new Error( "UnknownFailure" );
        public static final Error GATEWAY_FAILURE     = new Error( "GatewayFailure" );
        public static final Error HTTPS_FAILURE       = new Error( "HTTPSFailure" );
        public static final Error TRUST_FAILURE       = new Error( "TrustFailure" );
        public static final Error UNKNOWN_SFTP_DIRECTROY = new Error( "UnknownSFTPDirectroy" );
        public static final Error UNKNOWN_SFTP_FILENAME = new Error( "UnknownSFTPFileName" );
        public static final Error SFTP_MISSING_ATTR    = new Error ( "SFTPMissingAttr" );
    }

    /**
     * Does not implement Comparable, but CommManager uses its compareTo to choose which module to
     * construct; for example, TCP_BATCH (4) against TCP_CONNECT (1) gives 3, so only the identical
     * constant yields 0.
     */
    class Module
    {
        private final String name;

        public String toString()
        {
            return( name );
        }

        public int compareTo( Object o ){ return( ordinal - ((Module)o).ordinal ); }

        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;

        private Module( String name )
        {
            this.name = name;
        }

        public static final Module UNKNOWN = new Module( "Unknown" );
        public static final Module TCP_CONNECT = new Module( "TCPConnect" );
        public static final Module HTTPS_CONNECT = new Module( "HTTPSConnect" );
        public static final Module PNS_CONNECT = new Module( "PNSConnect" );
        public static final Module TCP_BATCH = new Module( "TCPBatch" );
        public static final Module SFTP_BATCH = new Module( "SFTPBatch" );
    }
    
    enum MessageType
    {
        PNS, SLM
    }
}
