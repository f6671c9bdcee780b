/*
 * Answers a get-host command by inserting the connection's last destination host before the
 * command's final byte and returning the result.
 */
package com.teltavel.sdk.proxy.translations;

import com.teltavel.sdk.proxy.ConnectionInfo;

public class GetDestinationHost extends TransUtil implements TranslationIF {

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        ConnectionInfo info = (ConnectionInfo)connInfo;
        byte[] retval = createDestinationMsg(info, msg, info.getLastDestHost());
        
        return retval;
    }
}
