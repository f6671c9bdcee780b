/*
 * Carries one transaction's payload bytes, the protocol manager whose module
 * CommManager.completeTransaction dispatches on, and a PNS batch flag.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.framework.ProtocolManager;

public class CommArgs
{
    private byte[] bytes = null;
    private ProtocolManager protocolMan = null;
    private boolean isPNSBatch        = false; 

    public ProtocolManager getProtocolMan()
    {
        return( protocolMan );
    }

    public void setProtocolMan( ProtocolManager pman )
    {
        protocolMan = pman;
    }

    public byte[] getData()
    {
        return( bytes );
    }

    public void setData( String data ) 
    {
        // Encodes with the platform default charset; a null string throws NullPointerException.
        bytes = data.getBytes(); 
    }

    public void setData( byte[] data ) 
    {
        bytes = data;
    }

    public int getDataLength()
    {
        int retval = 0;

        // Reports 0 when no data has been set.
        if( bytes != null )
            retval = bytes.length;

        return( retval );
    }
    
    /**
     * Overloaded: this form sets the flag, and the no-argument form reads it.
     */
    public void isPNSBatch(boolean value)
    {
    	isPNSBatch = value;        
    }
    
    public boolean isPNSBatch()
    {
    	return(isPNSBatch);
    }
}
