/*
 * Drops the first indicator-length-plus-8 bytes that PNSAddMessageID prepends, without checking
 * that they hold an ID; a shorter message throws NegativeArraySizeException.
 */
package com.teltavel.sdk.proxy.translations;

public class PNSRemoveMessageID implements TranslationIF {

    public PNSRemoveMessageID() {
    }

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        // strip the message ID prefix added by PNSAddMessageID
        int messageIDLen = PNSAddMessageID.idIndicator.length() + PNSAddMessageID.IDCounterStringSize;
        byte[] newmsg = new byte[ msg.length - messageIDLen ];
        for (int i=0, j=messageIDLen; i < newmsg.length; i++, j++) {
            newmsg[i] = msg[j];
        }
        return newmsg;
    }
}
