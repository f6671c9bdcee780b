/*
 * Holds per-connection state for one client: the socket channel or SSL socket, the remote host and
 * port, an owning CommIF module, a worker thread, an extra byte buffer, and flags for busy,
 * encryption and first access. Most setters return the value they replace, so callers can swap a
 * value and restore it later. The local port is read lazily from the open channel and cached. The
 * local host address is cached once in a static field shared by every instance. connStr combines
 * both ends into a readable description.
 */
package com.teltavel.sdk.comm;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

public class ClientInfo
{
    private Thread thread;
    private CommIF objectPtr;
    private java.nio.ByteBuffer extraData;
    private java.nio.channels.SocketChannel channel;
    private String host;
    private int port;
    private long lastAccessTime = 0;
    private boolean firstAccess = true;
    /**
     * Number of firstAccessFalse calls absorbed before firstAccess turns false; starting at 10,
     * the eleventh call flips it.
     */
    private int accessCounter = 10;
    private boolean busy = false;
    private int localPort = 0;
    /**
     * Static, so the address lookup happens once for the class rather than once per connection.
     */
    private static String localHost = null;
    private boolean encrypt = false;
    private SSLSocket sslSocket = null;

    public boolean isBusy() {
        return busy;
    }

    public void setBusy( boolean busy ) {
        this.busy = busy;
    }

    public void setLastAccessTime( long lastAccessTime ) {
        this.lastAccessTime = lastAccessTime;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public boolean firstAccess() {
        return firstAccess;
    }

    // Counts down the remaining accesses before firstAccess turns false
    public void firstAccessFalse() {

        // With the counter at 0 the flag clears; otherwise one access is used up, so after ten
        // decrements the next call ends the first-access phase.
        if ( accessCounter == 0 ) {
            firstAccess = false;
        } else {
            accessCounter--;
        }
    }

    public ClientInfo( java.nio.ByteBuffer extraData, java.nio.channels.SocketChannel channel )
    {
        this.extraData = extraData;
        this.channel   = channel;
    }

    public ClientInfo()
    {
        this( null, null );
    }

    public ClientInfo( java.nio.ByteBuffer extraData )
    {
        this( extraData, null );
    }

    public ClientInfo( java.nio.channels.SocketChannel channel )
    {
        this( null, channel );
    }

    /**
     * Returns false when no thread has been attached, instead of failing on null.
     */
    public boolean isAlive()
    {
        boolean retval = false;
        if( thread != null )
            retval = thread.isAlive();

        return( retval );
    }

    public Thread getThread()
    {
        return( thread );
    }

    public java.nio.ByteBuffer getExtraData()
    {
        return( extraData );
    }

    public java.nio.channels.SocketChannel getChannel()
    {
        return( channel );
    }

    /**
     * Returns the thread it replaces, or null if none was set.
     */
    public Thread setThread( Thread thread )
    {
        Thread prev = this.thread;
        this.thread = thread;
        return( prev );
    }

    public java.nio.ByteBuffer setExtraData( java.nio.ByteBuffer extraData )
    {
        java.nio.ByteBuffer prev = this.extraData;
        this.extraData = extraData;
        return( prev );
    }

    public java.nio.channels.SocketChannel setChannel(
        java.nio.channels.SocketChannel channel )
    {
        java.nio.channels.SocketChannel prev = this.channel;
        this.channel = channel;
        return( prev );
    }

    public String getHost()
    {
        return( host );
    }

    public int getPort()
    {
        return( port );
    }

    // Caches the local port once the channel is open
    public int getLocalPort()
    {
        // Reads the port only while it is unset and the channel is open; a closed or missing
        // channel returns 0, and the read is retried on the next call.
        if(    localPort == 0
            && ( channel != null )
            && ( channel.socket() != null ) 
            && channel.isOpen() )
            localPort = channel.socket().getLocalPort();

        return( localPort );
    }

    public static String getLocalHost()
    {
        // Falls back to "localhost" when the lookup fails; localHost then stays null, so the next
        // call tries the lookup again.
        String retval = "localhost";
        if( localHost == null )
        {
            try {
                localHost = InetAddress.getLocalHost().getHostAddress();
                retval = localHost;
            }
            catch( UnknownHostException e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            retval = localHost;
        }
        return( retval );
    }

    public String setHost( String host )
    {
        String prev = this.host;
        this.host = host;
        return( prev );
    }

    public int setPort( int port )
    {
        int prev = this.port;
        this.port = port;
        return( prev );
    }

    public CommIF getObjectPtr()
    {
        return( objectPtr );
    }

    public CommIF setObjectPtr( CommIF objectPtr )
    {
        CommIF prev = this.objectPtr;
        this.objectPtr = objectPtr;
        return( prev );
    }
    
    public void setEncrypt( boolean value )
    {
    	encrypt = value;
    }

    public void setSSLSocket( SSLSocket value )
    {
    	sslSocket = value;
    }

    public SSLSocket getSSLSocket()
    {
    	return( sslSocket );
    }


    public boolean getEncrypt()
    {
    	return( encrypt );
    }

    public boolean doEncrypt()
    {
        return( getEncrypt() );
    }

    public String connStr()
    {
        String retval = getHost() + ":" + getPort();
        // Produces localAddress:localPort <--> host:port from the cached local values.
        retval = getLocalHost() + ":" + getLocalPort() + " <--> " + retval;
        return( retval );
    }
}
