package com.teltavel.sdk.proxy.translations;

/**
 * The TransUtil class acts as a utility library that contains methods 
 * common to every class of type TranslationIF. One of the methods takes a (command) 
 * message and another String value — makes one message and returns it as byte[] msg.
 */
public class TransUtil {
    
    String getValueFromMsg(byte[] msg) {
        // the first 2 bytes are assumed to be command definers and the last byte
        // a terminator, so they are ignored here.
        StringBuffer retval = new StringBuffer();
        // Each byte is cast straight to a char. A message shorter than 3 bytes gives an empty
        // string. For example, [c0, c1, 'h', 'o', 's', 't', t] gives "host".
        for (int i=2; i < (msg.length - 1); i++) {
            retval.append((char)msg[i]);
        }
        return retval.toString();
    }
    
    /**
     * For a command [c0, c1, t] and value "abc", the result is [c0, c1, 'a', 'b', 'c', t]. A null
     * msg returns null, and a null value returns a copy of msg. An empty msg throws at the
     * terminator copy.
     */
    public byte[] createDestinationMsg(Object conn, byte[] msg, String value) {
        byte[] retval = null;
        int cmdSize = 0;
        int valSize = 0;
        byte[] strBytes = null;
            
        if ( msg == null) return retval;
        cmdSize = msg.length;

        if ( value != null ) {
            strBytes = value.getBytes();
            valSize = strBytes.length;
        } 
        retval = new byte[cmdSize + valSize];
        int i;
        for (i=0; i < cmdSize; i++)
        retval[i] = msg[i];
        // insert the value before the command's last byte
        for (i=0; i < valSize; i++)
        retval[i + (cmdSize - 1)] = strBytes[i];
        retval[retval.length - 1] = msg[msg.length - 1];

        return retval;
    }

    public  byte[] emptyMsg(byte[] msg) {
        // Keeps the two command bytes and the terminator. msg needs at least 2 bytes; with exactly
        // 2, the last byte is used both as a command byte and as the terminator.
        byte[] retval = new byte[3];
        retval[0] = msg[0];
        retval[1] = msg[1];
        retval[2] = msg[msg.length - 1];
        
        return retval;
    }

}
