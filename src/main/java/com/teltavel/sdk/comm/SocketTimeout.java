/*
 * A timer task that, when run, closes the socket channel it holds and then clears it, so later
 * runs do nothing until setChannel supplies another channel.
 */
package com.teltavel.sdk.comm;

import java.nio.channels.SocketChannel;
import java.util.TimerTask;

public class SocketTimeout extends TimerTask
{
    SocketChannel channel = null;
    
    public SocketTimeout(SocketChannel chan)
    {
        channel = chan;
    }
    
    public void setChannel(SocketChannel chan)
    {
        channel = chan;
    }

    public void run()
    {
        if (channel != null)
            CommUtils.closeConnection(channel, false);
        channel = null;
    }
    
}
