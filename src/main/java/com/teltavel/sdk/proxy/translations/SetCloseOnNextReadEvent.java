/*
 * Marks the connection to close on its next read event and returns only the command's first two
 * bytes and last byte.
 */
package com.teltavel.sdk.proxy.translations;

import com.teltavel.sdk.proxy.ConnectionInfo;

public class SetCloseOnNextReadEvent extends TransUtil implements TranslationIF {

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        ConnectionInfo cInfo = (ConnectionInfo)connInfo;
        cInfo.setCloseOnNextReadEvent(true);
        return emptyMsg(msg);
    }
}
