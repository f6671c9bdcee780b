/*
 * Answers a get-port command by inserting the connection's last destination port before the
 * command's final byte and returning the result.
 */
package com.teltavel.sdk.proxy.translations;

import com.teltavel.sdk.proxy.ConnectionInfo;

public class GetDestinationPort extends TransUtil implements TranslationIF {

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        ConnectionInfo info = (ConnectionInfo)connInfo;
        byte[] retval = createDestinationMsg(info, msg, info.getLastDestPort());
        
        return retval;
    }
}
