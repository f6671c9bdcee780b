/*
 * Reads the host carried in a set-host command and, if the proxy configuration accepts it, stores
 * it with the message's targets as the connection's next destination host. It returns the command
 * emptied to its two leading bytes and last byte, and a rejected host throws instead.
 */
package com.teltavel.sdk.proxy.translations;

import com.teltavel.sdk.proxy.ConnectionInfo;
import com.teltavel.sdk.proxy.MessageInfo;
import com.teltavel.sdk.proxy.ProxyConfig;

public class SetDestinationHost extends TransUtil implements TranslationIF {

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        ConnectionInfo cInfo = (ConnectionInfo)connInfo;
        MessageInfo mInfo = (MessageInfo)msgInfo;
        String value = getValueFromMsg(msg);
        if ( ProxyConfig.isValidDestinationHost(value) ) {
            cInfo.setNextDestHost(value);
            cInfo.setNextDestHostTypes(mInfo.getTargets());
        } else {
            throw new Exception("Destination host: " + value + " is not valid because it is not specified in the " +
            	"<SocketInterfaces> section of the proxy configuration " + 
            	"file: proxyconfig.xml");
        }
        return emptyMsg(msg);
    }
}
