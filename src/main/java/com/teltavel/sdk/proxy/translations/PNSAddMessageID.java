/*
 * Prepends a message ID to every message: the fixed indicator string followed by a running counter
 * written as 8 zero-padded hex digits. The counter is static, so all instances share one sequence.
 */
package com.teltavel.sdk.proxy.translations;

import com.teltavel.sdk.common.Utils;

public class PNSAddMessageID implements TranslationIF {
    
    public static final String idIndicator = "$$UPTD008";
    static int IDCounter = 1;
    public static final int IDCounterStringSize = 8;

    public PNSAddMessageID() {
    }

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        // prefix the message with the indicator and a zero-padded hex counter
        byte[] newmsg = new byte[idIndicator.length() + IDCounterStringSize + msg.length];
        
        // advance the counter, wrapping back to 1 on overflow
        IDCounter++;
        // The counter starts at 1 and is incremented before use, so the first ID ends in 00000002;
        // once it passes Integer.MAX_VALUE it wraps negative and restarts at 1.
        if ( IDCounter <= 0 ) IDCounter = 1;
        String hexCounter = Integer.toHexString(IDCounter);
        if ( hexCounter.length() < IDCounterStringSize )
            hexCounter = Utils.padLeft(hexCounter, '0', IDCounterStringSize);
        String IDString = idIndicator + hexCounter;
        byte[] IDBytes = IDString.getBytes();
        
        int i;
        for ( i=0; i < IDBytes.length; i++ ) {
            newmsg[i] = IDBytes[i];
        }
        int j;
        for ( i=IDBytes.length, j=0; i < newmsg.length; i++, j++ ) {
            newmsg[i] = msg[j];
        }
        return newmsg;
    }
}
