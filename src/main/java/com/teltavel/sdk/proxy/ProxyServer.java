/*
 * Runs a single-threaded, selector-driven relay between connections it accepts on listening ports
 * (server side) and connections it opens to configured endpoints (client side), forwarding
 * length-framed messages between the two. Each pass of processLoop reconnects missing client-side
 * links, waits on a freshly recycled selector, reads complete frames, picks a destination by
 * matching type bytes against message definitions, and writes the frame with a header in the
 * destination's own framing. A request written to a client-side connection is parked in that
 * connection's wait queue under its ID, so the matching response can be sent back to the
 * requester, and checkTimeouts expires entries that wait too long. All routing state is held in
 * static maps and lists touched only by the loop thread, except the virtual request list, which
 * other threads fill through addVirtualRequest. minRemainingTime is shared by many methods, and
 * each lowers it so the next select wakes in time for its nearest deadline.
 */
package com.teltavel.sdk.proxy;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommUtils;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.proxy.translations.TranslationIF;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.WriteAbortedException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
* Class Used to Run the Proxy Communicator
*/
public class ProxyServer
{
    /**
     * Name of both the system property and the environment variable that main uses to locate the
     * installation home; main copies the command-line or environment value into the system
     * property of this name.
     */
    public static final String SPECTRUM_HOME = "SPECTRUM_HOME";

public static final String ENABLE_LISTENER_PROPERTY = "com.teltavel.sdk.proxy.listener.enable";

  /**
   * Boolean.getBoolean is true only when the named system property equals "true", ignoring case;
   * without it startupComm opens no listening sockets.
   */
  public static final boolean ENABLE_LISTENERS = Boolean.getBoolean(ENABLE_LISTENER_PROPERTY);

  //Keep clientSide as a hash to ensure we have only one connection to each server
  private static Map<AbstractSelectableChannel, ConnectionInfo> clientSide = new HashMap<AbstractSelectableChannel, ConnectionInfo>();

  //Keep a list of clients to use as well
  // (all non-pending connections from clientSide and some pending connections)
  // Not thread-safe.
  private static List<ConnectionInfo> clientList = new ArrayList<ConnectionInfo>();

  /**
   * Client-side connections whose ConnectThread has not finished; finishClients promotes or drops
   * them, and closeConnection uses removal from this list to decide when a reconnect may be tried
   * again.
   */
  private static List<ConnectionInfo> pendingConnectList = new ArrayList<ConnectionInfo>();

  /**
   * Accepted connections keyed by their channel; acceptConnection refuses new ones once its size
   * reaches the configured maximum.
   */
  private static Map<AbstractSelectableChannel, ConnectionInfo> serverSide = new HashMap<AbstractSelectableChannel, ConnectionInfo>();

  /**
   * Listening definitions keyed by their ServerSocketChannel, registered for OP_ACCEPT on every
   * pass of the loop.
   */
  private static Map<AbstractSelectableChannel, ConnectionInfo> acceptors = new HashMap<AbstractSelectableChannel, ConnectionInfo>();

  /**
   * Every opened listening channel, kept so doShutdown can close them; access is synchronized
   * because doShutdown can run on the shutdown-hook thread.
   */
  private static final List<ServerSocketChannel> listeners = new LinkedList<ServerSocketChannel>();

  /**
   * For each client-side channel, the requests still waiting for a response: request ID maps to
   * the accepted connection that sent it. addWaitQ fills it, getDestConn drains it as responses
   * arrive, and checkTimeouts and closeConnection expire or discard entries.
   */
  private static Map<SocketChannel, Map<String, ConnectionInfo>> waitingMess = new HashMap<SocketChannel, Map<String, ConnectionInfo>>();

  /**
   * Messages injected by other threads; every access is synchronized on the list itself.
   */
  private static List<ConnectionInfo> virtualRequestMess = new LinkedList<ConnectionInfo>();

  /**
   * Volatile copy of the virtual list size, so processLoop can check for queued work without
   * taking the lock.
   */
  private static volatile int virtualRequestCount = 0;

  private static Logger proxyLog = null;

  private static ProxyConfig cfg = null;
  /**
   * Select timeout in milliseconds for the next waitForActivity. It starts at 2000, the
   * constructor sets it to the response timeout, and startClients, checkTimeouts, addWaitQ and
   * readMinimum lower it toward their nearest deadline.
   */
  private static long minRemainingTime = (long)2*(long)1000;

  /**
   * Main selector; waitForActivity and processLoop recycle it (cancel every key) and re-register
   * every channel on each pass instead of keeping long-lived keys.
   */
  private static Selector selector = null;
  /**
   * Separate selector used only by isReadData, so polling one channel never disturbs the main
   * selector's keys.
   */
  private static Selector tmpselector = null;

  /**
   * Set by wakeupSelector and cleared by waitForActivity, which skips its select for that pass.
   */
  private static boolean wakeupCondition = false;

  /**
   * Once doShutdown sets this, waitForActivity, createClients and registerSocks return early and
   * processLoop exits after its current wait.
   */
  private boolean doingShutdown = false;

  private boolean started;

  /**
   * One retry thread per JVM, created and torn down under the class lock and only when retry
   * attempts are configured above zero.
   */
  private static RetryThread _retryThread;

  /**
   * Equivalent to ProxyServer(true), so a JVM shutdown hook closes everything on exit.
   */
  public ProxyServer() throws java.io.FileNotFoundException,java.io.IOException,java.lang.Exception
  {
    this(true);
  }

  /**
   * Configuration loads only once per JVM because cfg is static; later instances reuse it. If
   * loading throws, the log is still fetched before rethrowing so main can report the failure
   * through it. The select timeout is then seeded from the response timeout, for example 30
   * seconds becomes 30000 ms.
   */
  public ProxyServer(boolean addShutdownHook) throws java.io.FileNotFoundException,java.io.IOException,java.lang.Exception
  {
    try
    {
       if (cfg == null)
       {
          cfg = new ProxyConfig();
       }
    }
    catch (Exception ex)
    {
        if (proxyLog == null)
        {
            proxyLog = ProxyConfig.getProxyLog();
        }
        throw ex;
     }

     if (proxyLog == null)
     {
         proxyLog = ProxyConfig.getProxyLog();
     }

     setMinRemainingTime(ProxyConfig.getResponseTimeOutSecs()*1000);

     if (ProxyConfig.isDebugOn())
     {
	  ProxyConfig.dumpProperties(System.out);
     }

    if (addShutdownHook)
    {
      // The hook runs doShutdown on its own thread, which is why listeners and the retry thread
      // are guarded by locks.
      Runtime.getRuntime().addShutdownHook(new Thread()
                                           {
                                              public void run()
                                              {
                                                 doShutdown();
                                              }
                                           }
                                          );
    }

    // The retry thread is a shared singleton; the null check under the class lock keeps a second
    // ProxyServer from starting another one.
    if (ProxyConfig.getRetryAttempts() > 0)
      {
        synchronized (ProxyServer.class)
          {
            if (_retryThread == null)
              {
                _retryThread = new RetryThread(proxyLog);
                _retryThread.start();
              }
          }
      }

  }

   /**
    * Other threads queue a connection whose virtual request handleVirtuals will forward at the
    * start of the next loop pass. Calling wakeupSelector afterwards makes that pass run without
    * waiting out the select timeout.
    */
   public static void addVirtualRequest(com.teltavel.sdk.proxy.ConnectionInfo connx)
   {
       synchronized(virtualRequestMess)
       {
           virtualRequestMess.add(connx);
           virtualRequestCount = virtualRequestMess.size();
       }
       return;
   }
  /**
   * Selector.wakeup only interrupts or pre-empts one select, and the selectNow in recycleSelector
   * clears a pending wakeup, so wakeupCondition carries the request past recycling and makes the
   * next waitForActivity skip its select.
   */
  public static void wakeupSelector()
  {
    if (selector != null)
    {
       selector.wakeup();
     }

   wakeupCondition = true;
  }

  /**
   * Uses the one-argument closeConnection, which only closes sockets and never modifies clientSide
   * or serverSide, so both maps can be iterated directly here. Waking both selectors lets a
   * blocked loop notice doingShutdown and return.
   */
  public void doShutdown()
    {
      doingShutdown = true;

      proxyLog.info("Proxy Shutting Down . . .");

    if (selector != null)
    {
        selector.wakeup();
     }
    if (tmpselector != null)
    {
        tmpselector.wakeup();
     }

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> conn : clientSide.entrySet())
      {
        closeConnection(conn.getValue());
      }

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> conn : serverSide.entrySet())
      {
        closeConnection(conn.getValue());
      }

     synchronized (listeners)
     {
        for (ServerSocketChannel channel : listeners)
          {
            if (channel.isOpen())
              {
                 try
                   {
                     channel.close();
                   }
                 catch (java.io.IOException ex)
                   {
                   }
              }
          }

        listeners.clear();
     }

    if (ProxyConfig.getRetryAttempts() > 0)
      {
          synchronized (ProxyServer.class)
            {
              if (_retryThread != null)
                {
                   _retryThread.doShutdown();
                   _retryThread = null;
                }
            }
      }

    started = false;
  }

  /**
   * Bare socket teardown used only during shutdown: no map updates, no error messages and no state
   * reset. Listening entries just close their channel; connected ones cancel their key, shut down
   * both directions, then close socket and channel, logging only the later failures.
   */
  private static void closeConnection(ConnectionInfo curr)
  {
    SocketChannel channel = curr.getChannel();
    if (channel == null)
    {
       return;
    }

    if (curr.isAcceptor())
    {
      if (channel.isOpen())
      {
        try
        {
          channel.close();
        }
        catch (java.io.IOException ex)
        {
        }
      }
    }
    else if (channel.isConnected())
    {
       proxyLog.info("Closing TCP connection: " + curr.connStr());

      try
      {
         SelectionKey key = channel.keyFor(selector);
         if (key != null)
         {
           key.cancel();
         }
      }
      catch (Exception ex)
       {
       }

      Socket rawsock = channel.socket();
      try
      {
        rawsock.shutdownInput();
        rawsock.shutdownOutput();
      }
      catch (Exception ex)
      {
      }

      try
      {
         rawsock.close();
      }
      catch (Exception ex)
      {
         proxyLog.info("While closing raw socket, got exception: " + ex.getClass().getName() +
                      " with message: " + ex.getMessage());
      }

      try
      {
          channel.close();
      }
      catch (Exception ex)
      {
           proxyLog.info("While closing socket, got exception: " + ex.getClass().getName() +
                         " with message: " + ex.getMessage());
      }
  }

  }

  /**
   * Returns true when at least one entry has a connected, open channel; with quit true the scan
   * stops at the first such entry, which is how completeTransfer asks whether any client-side link
   * is alive. Dead entries are closed only after the loop because closeConnection removes them
   * from this same map, and entries with no channel are neither counted nor closed.
   */
  private static boolean validateConnections(Map<AbstractSelectableChannel, ConnectionInfo> connections, boolean quit)
  {
    boolean retval = false;

    List<ConnectionInfo> badones = new ArrayList<ConnectionInfo>();

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> entry : connections.entrySet())
      {
        ConnectionInfo curr = entry.getValue();
        SocketChannel channel = curr.getChannel();

        if (channel == null)
        {
          continue;
        }
        if (!channel.isConnected() || !channel.isOpen())
        {
          badones.add(curr);
          continue;
        }
        retval = true;
        if (quit)
        {
           break;
        }
     }

    for (ConnectionInfo victim : badones)
    {
       closeConnection(victim,null);
    }
    return retval;
  }

   /**
    * Builds the interest set from scratch each pass: recycle the selector, register every client
    * and server channel for reads and every listener for accepts, plus other when given. Returns
    * the selected keys, or null on shutdown, no activity, nothing to watch, or a select failure;
    * processLoop always passes null for other.
    */
   private Set<SelectionKey> waitForActivity(SocketChannel other) throws Exception
   {
     Set<SelectionKey> retval = null;
     boolean restoreBlocking = false;
     SelectionKey key = null;

     if (doingShutdown)
     {
        return null;
     }

     // With no channels and no extra channel there is nothing to select on, so the pass returns at
     // once.
     if (clientSide.size() + serverSide.size() + acceptors.size() == 0 &&
          other == null)
     {
          return null;
     }

     selector = recycleSelector(selector);

     registerSocks(selector, clientSide, SelectionKey.OP_READ);
     registerSocks(selector, serverSide, SelectionKey.OP_READ);
     registerSocks(selector, acceptors, SelectionKey.OP_ACCEPT);
     if (other != null)
     {
        if (other.isBlocking())
        {
          // A channel must be non-blocking to register with a selector, so other is switched and
          // the original mode restored in finally.
          other.configureBlocking(false);
          restoreBlocking = true;
        }
        key = other.register(selector, SelectionKey.OP_READ);
     }

     try
     {
        if (!wakeupCondition)
        {
           proxyLog.debug("Waiting " + minRemainingTime +
                          " millisecs for activity");
           // The wait is bounded by minRemainingTime; for example after startClients sets 3000,
           // the pass returns within three seconds even with no traffic. A value of 0 makes select
           // block until activity or a wakeup.
           if (selector.select(minRemainingTime) > 0)
           {
             retval = selector.selectedKeys();
             proxyLog.debug("Found activity on " + retval.size() + " sockets");
           }
           else
           {
             proxyLog.debug("Found no activity ");
           }
        }
        else
        {
          wakeupCondition = false;
        }
     }
     catch (Exception ex)
     {
         proxyLog.info("While in select",ex);
     }
     finally
     {
          // The extra channel's key is cancelled even when select throws, so the channel can go
          // back to blocking mode.
          if (other != null)
          {
            key.cancel();
            if (restoreBlocking)
            {
              other.configureBlocking(true);
            }
          }
     }
     return retval;
  }

   /**
    * Collects the outcome of finished connect threads first, then starts new ones only while fewer
    * client-side connections are live than there are client-side definitions.
    */
   private void createClients()
   {
     if (doingShutdown)
     {
       return;
     }

      finishClients();
      //Assume the clientList list size is the same as the number of
      //entries in the clientSide map.  This is the shortcut way but if something goes
      // wrong these lists could be unsynchronized
      if(ProxyConfig.getClientSideDefs().size() > clientSide.size())
      {
          startClients();
      }
   }

   /**
    * Sorts pending connections into three buckets. Connected ones are added to clientSide and
    * clientList so traffic can be routed while they are still pending; established ones leave the
    * pending list; a connection can land in both buckets in the same pass. Bad ones (no thread,
    * invalid thread or no longer pending) are closed unless already disabled and timestamped, so
    * startClients waits a full retry interval before trying them again.
    */
   private static void finishClients()
   {
     List<ConnectionInfo> connectedOnes = new ArrayList<ConnectionInfo>();
     List<ConnectionInfo> establishedOnes = new ArrayList<ConnectionInfo>();
     List<ConnectionInfo> badOnes = new ArrayList<ConnectionInfo>();

     ConnectionInfo each = null;
     ConnectThread th = null;

     for (ConnectionInfo info : pendingConnectList)
     {
       each = info;
       th = each.getConnectThread();
       if (th == null)
       {
         badOnes.add(each);
         continue;
       }

       if (!th.isValid() || !each.isConnectPending())
       {
         badOnes.add(each);
         continue;
       }

       if (th.isConnected()) {
         connectedOnes.add(each);
       }
       if (th.isEstablished()) {
         establishedOnes.add(each);
       }
     }

     if (connectedOnes.size() > 0) {
       for (ConnectionInfo info : connectedOnes)
       {
          each = info;
          SocketChannel key = each.getChannel();
          //keep it in the hash too
          clientSide.remove(key);
          // Removing before putting replaces any earlier entry for the same channel key with this
          // connection object.
          clientSide.put(key, each);

          //we make sure there are NO duplicates in the list
          //that is CRITICAL to closeConnection()
          removeInfoFromList(clientList,each);
          clientList.add(each);
       }
     }

     if (establishedOnes.size() > 0) {
       for (ConnectionInfo info : establishedOnes)
       {
          each = info;
          pendingConnectList.remove(each);
          each.setConnectPending(false);
       }
     }

     if (badOnes.size() > 0) {
       for (ConnectionInfo info : badOnes)
       {
          each = info;

          if (!each.isDisabled()) {
            closeConnection(each, null);
          }
          each.setRequestSentTime(System.currentTimeMillis());
          pendingConnectList.remove(each);
          each.setConnectPending(false);
       }
     }
   }

   /**
    * Visits each client-side definition that is neither pending nor live. Example: retry wait
    * 10000 ms and last attempt 7000 ms ago leaves 3000 ms, which becomes the select timeout if
    * smaller, so the loop wakes just when this definition may retry. Definitions whose thread
    * fails to start are closed, timestamped and stripped of their thread.
    */
   private void startClients()
   {
     List<ConnectionInfo> badOnes = new ArrayList<ConnectionInfo>();

     ConnectionInfo each = null;

     long retryWait = ProxyConfig.getConnectRetryWaitSecs() * 1000;

     for (ConnectionInfo info : ProxyConfig.getClientSideDefs())
     {
       each = info;

       if (each.isConnectPending() ||
           clientSide.get(each.getChannel()) != null)
       {
           continue;
       }

       long currTime = System.currentTimeMillis();

       long lastSentTime = each.getRequestSentTime();

       long timeSinceLastTry = currTime - lastSentTime;

       if (timeSinceLastTry >= retryWait)
       {
          if (!createClient(each))
          {
            badOnes.add(each);
          }
      }

      else {
        long timeLeft = retryWait - timeSinceLastTry;
        if (timeLeft < minRemainingTime)
        {
           setMinRemainingTime(timeLeft);
        }
      }
     }
     if (badOnes.size() > 0) {
        for (ConnectionInfo curr : badOnes)
        {
            closeConnection(curr, null);
            curr.setRequestSentTime(System.currentTimeMillis());
            curr.setConnectThread(null);
        }
     }

     // While any definition is still unconnected, the select timeout never exceeds one retry
     // interval.
     if (retryWait < minRemainingTime &&
           ProxyConfig.getClientSideDefs().size() > clientSide.size())
     {
        setMinRemainingTime(retryWait);
     }
   }

   public static void setMinRemainingTime(long remaining)
   {
      minRemainingTime = remaining;
   }

   /**
    * Only a definition that is disabled (the state closeConnection leaves behind) and not already
    * pending gets a new ConnectThread. Its channel is cleared first so the stale channel cannot
    * match clientSide in startClients. The definition joins pendingConnectList before the thread
    * starts, so finishClients sees it on the next pass.
    */
   private boolean startConnectThread(ConnectionInfo info) throws Exception
   {
       doingShutdown = false;

       boolean success = false;

       if (info.isDisabled() && !info.isConnectPending())
       {
         info.setChannel(null);
         ConnectThread th = new ConnectThread(info,proxyLog);

         info.setConnectThread(th);
         info.setConnectPending(true);
         pendingConnectList.add(info);

         th.start();
         success = true;
       }
       return success;
   }

   /**
    * Returns false either when startConnectThread throws or when the definition is not eligible;
    * in both cases any connect thread reference is dropped.
    */
   public boolean createClient(ConnectionInfo info)
   {
     boolean success = false;
     try
     {
         success = startConnectThread(info);
     }
     catch (Exception ex)
     {
        proxyLog.debug("Got exception while starting connection thread: " + ex.getMessage());
     }
     finally
     {
       if (!success)
       {
         info.setConnectThread(null);
       }
   }
     return success;
  }

  /**
   * Repeats single removals until no entry shares the channel, leaving no duplicates for
   * closeConnection and getBestClient to trip over.
   */
  private static void removeInfoFromList(List<ConnectionInfo> list, ConnectionInfo info)
  {
      while(removeOneInfoFromList(list,info)){}
  }

  /**
   * Removes the first element whose channel is the same object as info's channel and returns true
   * if a second match was seen, so the caller loops again. Example: for [A, B, A2] where A and A2
   * share a channel, the first call removes A and returns true, the second removes A2 and returns
   * false. Elements with a null channel never match.
   */
  private static boolean removeOneInfoFromList(List<ConnectionInfo> list, ConnectionInfo info)
  {
       int victim = -1;
        int counter = 0;
        boolean incomplete = false;
      if(list != null && info != null)
      {
            for (ConnectionInfo item : list)
            {
                if(item.getChannel() != null && item.getChannel() == info.getChannel())
                {
                    if(victim == -1)
                    {
                        victim = counter;
                    }
                    else
                    {
                        incomplete = true;
                    }
                }
                counter++;
            }
      }
        if(victim != -1)
        {
            // victim is an int, so this removes by index, not by object.
            list.remove(victim);
        }
        return incomplete;
    }

  /**
   *  This function contains the main loop for the proxy communicator.
   *  It only returns once a shutdown has begun, so it should not be called
   *  from within the last line of the main method of any application.
   */
  public void processLoop() throws Exception
  {
    // Each iteration handles one select cycle; the loop ends only by the return on shutdown or by
    // an exception propagating to main.
    Set<SelectionKey> keys = null;

    while (true)
      {

	// Reconnecting before the wait lets channels that just finished connecting be registered in
	// this pass's select.
	createClients();
        keys = waitForActivity(null);
       if (doingShutdown)
       {
	   return;
       }
	// A second round catches connect threads that finished during the select wait.
	createClients();
        if (virtualRequestCount > 0)
        {
           handleVirtuals();
        }
        if (keys != null)
        {
          handleKeys(keys);
          proxyLog.debug("The number of connections is: " + serverSide.size());
	}

 	// Cancelling all keys after dispatch detaches every channel from the main selector before
 	// leftovers are flushed, so writeStream and readStream can put channels into blocking mode.
 	selector = recycleSelector(selector);

        //check for each connection's left over buffers
        doLeftovers(serverSide);
        doLeftovers(clientSide);

        // A response timeout of 0 turns off both request expiry and idle-connection closing, since
        // checkIdleTimeout is only reached through checkTimeouts.
        if (ProxyConfig.getResponseTimeOutSecs() != 0)
          {
            checkTimeouts();
          }
       // Only accepted connections are validated here; dropped client-side links are noticed by
       // finishClients, reads or getBestClient.
       validateConnections(serverSide, false);
      }
  }

  /**
   * Sends every queued virtual message through handleTransfer, the same path as socket traffic,
   * then empties the queue; entries with a null request are dropped. The lock stays held during
   * the transfers, so addVirtualRequest callers wait until the batch is done.
   */
  private static void handleVirtuals()
  {

      synchronized (virtualRequestMess)
      {
         if (virtualRequestCount > 0)
         {
            for( ConnectionInfo info : virtualRequestMess )
            {
                byte[] message = info.getVirtualRequest();
                if( message != null)
                {
                    handleTransfer(info,ByteBuffer.wrap(message));
                }
            }
            virtualRequestMess.clear();
            virtualRequestCount = 0;
        }
      }
      return;
   }
  /**
   * Resumes work that an earlier pass could not finish: partly read frames are continued with
   * recvMessage and forwarded once complete, and partly written buffers are flushed. Connections
   * are collected first because closeConnection on a failure removes them from the map being
   * iterated; disabled connections and those marked to close on the next read are skipped.
   */
  private static void doLeftovers(Map<AbstractSelectableChannel, ConnectionInfo> connections)
  {
    List<ConnectionInfo> leftBehindReads = new ArrayList<ConnectionInfo>();
    List<ConnectionInfo> leftBehindWrites = new ArrayList<ConnectionInfo>();

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> each : connections.entrySet())
      {
        ConnectionInfo info = each.getValue();
          if (info.isDisabled() || info.getCloseOnNextReadEvent())
          {
            continue;
          }

        if (info.getLeftOverRead() != null ||
            info.getLeftOverHdr() != null)
        {
          leftBehindReads.add(info);
        }
        if (info.getLeftOverWrite() != null)
        {
          leftBehindWrites.add(info);
        }
      }

    for (ConnectionInfo info : leftBehindReads)
      {
        try
          {
            sendLeftOverRead(info);
          }
        catch (Exception ex)
          {
	    closeConnection(info, ex);
          }
      }

    for (ConnectionInfo info : leftBehindWrites)
      {
        try
          {
            sendLeftOverWrite(info);
          }
        catch (Exception ex)
         {
            closeConnection(info, ex);
         }
      }
  }

  /**
   * Works in two phases. First it copies each key's readiness and channel and cancels the key,
   * because handling one channel can close others, cancel keys or recycle selectors, after which
   * reading key state would throw CancelledKeyException. Then it finds the connection in
   * serverSide, clientSide or acceptors, in that order, checks that its role flag matches the map,
   * and accepts, reads or closes it.
   */
  private static void handleKeys(Set<SelectionKey> keys)
  {
    SelectionKey key = null;
    SelectableChannel chankey = null;

     class keyinfo
     {
         boolean isAcceptable;
         boolean isReadable;
         boolean isValid;
         SelectableChannel channel;
     }

    List<keyinfo> selectionList = new ArrayList<keyinfo>();

    for (SelectionKey skey : keys)
    {
       key = skey;

        keyinfo kinfo = new keyinfo();
        if (!key.isValid())
        {
          continue;
      }

         try
         {
          kinfo.isAcceptable = key.isAcceptable();
          kinfo.isReadable = key.isReadable();
          kinfo.isValid = key.isValid();
          kinfo.channel = key.channel();

	  //Setting to cancel now prevents multiple registrations of
	  //the same key
            key.cancel();
	  }
	catch (CancelledKeyException ex)
	  {
              proxyLog.debug("Key was cancelled after being selected");
           continue;
        }
         catch (Exception ex)
         {
                proxyLog.debug("Exception: " + ex.getClass().getName() +
                    " with message: " + ex.getMessage() +
                    " was thrown while accessing a selected key");

           continue;
        }
        selectionList.add(kinfo);
     }

    for (keyinfo kinfo : selectionList)
    {
       boolean isAcceptable = kinfo.isAcceptable;
       boolean isReadable = kinfo.isReadable;
       boolean isValid = kinfo.isValid;
       chankey = kinfo.channel;

       ConnectionInfo info = serverSide.get(chankey);
       if (info == null)
       {
        info = clientSide.get(chankey);
        if (info == null)
           {
          info = acceptors.get(chankey);
          if (info == null)
          {
            proxyLog.warn("Socket for read event not found, usually a socket has "
                          + "closed, and has already been dealt with.");
              continue;
	   }
	  else
            {
            proxyLog.debug("socket is an acceptor");
            if (!info.isAcceptor())
              {
                proxyLog.error(" Socket type does not match interface it is found on");
                continue;
            }
          }
        }
        else
        {
           if (!info.isClientSide())
          {
             proxyLog.warn(" Socket type does not match interface it is found on");
                continue;
          }

         proxyLog.debug("socket is on client side: " + info.connStr());
        }
       }
      else
      {
        if (!info.isServerSide())
        {
             proxyLog.warn(" Socket type does not match interface it is found on");
             continue;
        }

         proxyLog.debug("socket is on server side: " + info.connStr());
      }

      // A connection flagged to close on its next read event is closed instead of read.
      if (info.getCloseOnNextReadEvent())
      {
         proxyLog.debug("Close on Read Event for: " + info.connStr());
         closeConnection(info, null);
         continue;
      }

      if (isValid)
      {
        SocketChannel channel = info.getChannel();

        if (isAcceptable)
          {
            if (!info.isAcceptor())
              {
                proxyLog.warn("Got an accept event on a read/write socket!");
                continue;
              }
            acceptConnection(info);
          }
        else if (isReadable)
          {
            if (!info.isClientSide() && !info.isServerSide())
              {
                proxyLog.warn("got a read/write event on a \"listener\" socket");
                continue;
              }

                   boolean oneMoreTime = false;
                  try
                    {
                      if (channel.isConnected() && channel.isOpen())
                      {
                        // Keeps reading while handleConnection reports another frame already
                        // buffered and closeConnection has not disabled the connection; otherwise
                        // the next frame would wait for new bytes to trigger the selector.
                        while (!info.isDisabled())
                          {
                             //check for multiple messages,
                             //otherwise will only get them on notification
                             //of the next arrival
                              oneMoreTime = handleConnection(info);
        		      if (oneMoreTime == true)
                              {
          			  proxyLog.debug("Handling multiple messages.");
                              }
        		      else
                              {
          			  break;
                              }
                         }
                       }
                        // A connection that is still enabled and writable but whose channel has
                        // disconnected is closed here.
                        if (!info.isDisabled() &&
                            !info.isWriteDisabled() &&
                            !channel.isConnected())
                         {
                            closeConnection(info,null);
                         }
                        }
                   catch (Exception ex)
                        {
                          if (info.isClientSide())
                          {
                          proxyLog.warn("Got exception: " +
                                         ex.getClass().toString() +
                                         " with message: " +
                                         ex.getMessage() + " for: " +
                                         info.connStr());
                          }
                          // Clearing the last destination before closing leaves the host and port
                          // fields empty in any error sendError writes.
                          info.setLastDestHost(null);
                          info.setLastDestPort(null);
                          closeConnection(info, ex);
                        }
             }
             else
             {
               proxyLog.debug("socket not readable or acceptable: " +
                              info.connStr());

	       // A valid key that is neither acceptable nor readable means the channel is in an
	       // unusable state, so it is closed.
	       closeConnection(info, null);
             }
          }
         else
          {
           proxyLog.debug("key is not valid!!");
          }
       }
  }

  /**
   * Cancels the key, then calls selectNow, which deregisters cancelled keys, looping with short
   * sleeps while the key is still in the selected set. A channel registered with any selector
   * cannot be put into blocking mode, so readStream and writeStream call this first. A null or
   * already invalid key does nothing, and every exception is swallowed.
   */
  private static void unregisterKey(SelectionKey key, Selector sel)
  {
    if (key == null || !key.isValid())
      {
        return;
      }

    try
      {
        if (sel == null)
          {
            sel = key.selector();
          }

        key.cancel();

        if (sel != null)
          {
            // wait until the cancelled key has left the selected set
            sel.selectNow();

            Set<SelectionKey> selectedKeys = sel.selectedKeys();

	    while ((selectedKeys != null) && selectedKeys.contains(key))
	    {
		sel.selectNow();
		Thread.sleep(ProxyConfig.getSelectKeyClearWaitMSecs());
                selectedKeys = sel.selectedKeys();
	    }
          }
      }
    catch (Exception ex)
      {
      }
  }

  /**
   * SSL writes go through the SSLSocket's output stream, which needs a blocking channel, so the
   * key is unregistered and the channel made blocking, the whole remaining region written from the
   * backing array, then non-blocking restored. On success the buffer advances to its limit and the
   * byte count is returned; a SocketTimeoutException returns 0 with the buffer unchanged. A closed
   * or shut-down SSL socket throws before anything is touched.
   */
  private static int writeStream(ConnectionInfo info, ByteBuffer outbuf) throws java.io.IOException, java.lang.Exception
  {
     //to do a blocking write that doesn't get interrupted by NIO,
     //the selector must not be waiting.
     int pos = outbuf.position();
     int retval = 0;
     boolean success = false;
     SSLSocket sslSocket = info.getSSLSocket();

     SocketChannel channel = info.getChannel();

     if (sslSocket == null || sslSocket.isClosed() ||
        sslSocket.isOutputShutdown() || !sslSocket.isConnected())
       {
         throw new Exception("SSL Connection Closed");
       }

     try
       {
         unregisterKey(info.getSelectionKey(), selector);
         if (!channel.isBlocking())
           {
             channel.configureBlocking(true);
           }

         OutputStream str = null;

         str = sslSocket.getOutputStream();
         if (str != null)
           {
             str.write(outbuf.array(),
                       outbuf.position(),
                       outbuf.remaining());

             success = true;
             sslSocket.getOutputStream().flush();
           }
       }
     catch (SocketTimeoutException ex)
       {
         success = false;
       }
     finally
       {
         if (channel != null)
           {
             try
               {
                 channel.configureBlocking(false);
               }
             catch (Exception ex)
               {
               }
           }
       }

     if (success)
       {
         retval = outbuf.remaining();
         outbuf.position(pos + retval);
       }

     return retval;
  }

  /**
   * Mirror of writeStream for reads: blocking read into the backing array from its position, then
   * back to non-blocking. Because fillInfo sets a 1 ms socket timeout on accepted SSL sockets, a
   * read with no data ready ends quickly and is reported as 0. A stream read returns -1 at end of
   * stream, which readMinimum treats as EOF; the buffer position moves only for positive counts.
   */
  private static int readStream(ConnectionInfo info, ByteBuffer buff) throws java.io.IOException, java.lang.Exception
  {
    int len = 0;
    SSLSocket sslSocket = info.getSSLSocket();

    SocketChannel channel = info.getChannel();

    if (sslSocket == null || sslSocket.isClosed() ||
        sslSocket.isInputShutdown() || !sslSocket.isConnected())
      {
        throw new Exception("SSL Connection Closed");
      }

    try
      {
        // The SSL socket's own channel, when present, is the one whose blocking mode matters.
        if (sslSocket.getChannel() != null)
          {
            channel = sslSocket.getChannel();
          }
        //to do a blocking read that doesn't get interrupted by NIO,
        //the selector must not be waiting.
        unregisterKey(info.getSelectionKey(), selector);

        if (!channel.isBlocking())
          {
            channel.configureBlocking(true);
          }
        InputStream str = sslSocket.getInputStream();

        if (str != null)
          {
            len = str.read(buff.array(),
                           buff.position(), buff.remaining());
          }
      }
    catch (SocketTimeoutException ex)
      {
        len = 0;
      }
    finally
      {
        if (channel != null)
          {
            try
              {
                channel.configureBlocking(false);
              }
            catch (Exception ex)
             {
                if (len > 0)
               {
                 proxyLog.warn("Could not switch channel to non-blocking");
               }
	     }
	}
      }

    if (len > 0)
      {
        buff.position(buff.position() + len);
      }
    return len;
  }

   /**
    * Stops new requests from being routed to the client-side connection and releases one
    * outstanding slot; returns false without changes for null or when nothing is outstanding.
    */
   private static boolean disableClient(ConnectionInfo clientSideConn)
   {
     boolean retval = false;

     if (clientSideConn != null && clientSideConn.getOutstanding() > 0)
     {
       clientSideConn.setIsWriteDisabled(true);
       clientSideConn.setOutstanding(clientSideConn.getOutstanding()-1);
       proxyLog.debug("There are currently " + clientSideConn.getOutstanding() +
                     " requests for: " + clientSideConn.connStr());
       retval = true;
     }

     return retval;
   }

   /**
    * For each client-side wait queue, remaining time is timeout minus (now minus requestSentTime).
    * Example: timeout 30000 and request sent 31000 ms ago gives -1000, so it expires; sent 25000
    * ms ago gives 5000, which lowers the select timeout. Each expiry write-disables the client
    * connection and releases a slot; the queue entry is removed only once that connection's
    * outstanding count reaches 0, and the requester is closed with "Request Timeout". Removal and
    * closing wait until after iteration because both change maps being walked.
    */
   private static void checkTimeouts()
  {
    long timeout = ProxyConfig.getResponseTimeOutSecs()*1000;
    long elapsedTime = 0;
    long remainingTime = 0;

    boolean haveWaiters = false;

    List<String> removeList = new ArrayList<String>();
    List<ConnectionInfo> disabledList = new ArrayList<ConnectionInfo>();
    for (Map.Entry<SocketChannel, Map<String, ConnectionInfo>> each : waitingMess.entrySet())
      {

        // Null when the channel has already left clientSide; the queue is still scanned but no
        // client connection is disabled or closed.
        ConnectionInfo clientSideConn = clientSide.get(each.getKey());

        Map<String, ConnectionInfo> waitQ = each.getValue();

        long systime = System.currentTimeMillis();

        for (Map.Entry<String, ConnectionInfo> one : waitQ.entrySet())
         {
          ConnectionInfo info = one.getValue();
          if (info.isDisabled())
          {
             continue;
          }

         elapsedTime = 0;
         remainingTime = 0;

         //process messages
         elapsedTime = systime - info.getRequestSentTime();

          remainingTime = timeout - elapsedTime;
          if (remainingTime <= 0)
         {
            removeList.add(one.getKey());

             if (clientSideConn != null)
               {
                proxyLog.warn("Request with id: " + one.getKey() + " on connection: " +
                              clientSideConn.connStr() + " has timed out. " +
                              "Disabling this connection and creating a new one");

	      }
	   disableClient(clientSideConn);
        }
         else
         {
          if (remainingTime < minRemainingTime)
          {
            setMinRemainingTime(remainingTime);
          }
	   haveWaiters = true;
          }
        }

      //do the timeouts here so that the calls to disable the connection
      //will not interfere accessing the connection above
         for (String idstr : removeList)
         {
            ConnectionInfo cinfo = null;

            cinfo = waitQ.get(idstr);
            //clear only one element at a time so we don't clear the whole map
            //because the out and in lists share a common waitQ and when we flush
            //the waitQmap it will remove all requests from the waitQ.
            if (clientSideConn != null)
            {
              if(clientSideConn.getOutstanding() == 0)
              {
                  waitQ.remove(idstr);

                  proxyLog.debug("On wait queue for: " +
                              clientSideConn.connStr() + ", removing wait queue id: " +
                              idstr + " that came from connection: " + cinfo.connStr() +
                              " total is now: " + waitQ.size());
              }
            }

              if (cinfo != null &&
                !cinfo.isDisabled())
             {
               closeConnection(cinfo,
                              new Exception("Request Timeout"));
            }
          }
          removeList.clear();

        // A write-disabled client connection is closed once it owes nothing or only dead
        // requesters are still waiting; closing is deferred to the end of the method.
        if (clientSideConn != null &&
              clientSideConn.isWriteDisabled() &&
              (clientSideConn.getOutstanding() <= 0 || allBadInQueue(waitQ)))
         {
          disabledList.add(clientSideConn);
        }
     }

    if (ProxyConfig.getCloseIdleClientConnectionSecs() > 0)
    {
      checkIdleTimeout();
    }

    // With no waiters, or a timeout that fell to 0, the select timeout goes back to the full
    // response timeout so select does not spin.
    if (minRemainingTime == 0 || !haveWaiters)
    {
        setMinRemainingTime(timeout);
     }

    for (ConnectionInfo dinfo : disabledList)
    {
       if (dinfo != null &&
           !dinfo.isDisabled())
       {
          closeConnection(dinfo, null);
       }
    }
  }

  /**
   * Closes client-side connections that have nothing outstanding and are not pending once the idle
   * limit has passed since requestSentTime. Example: limit 300 s and last request 301000 ms ago
   * gives remaining -1000, so the connection is closed; closing is deferred because it removes
   * entries from clientSide.
   */
  private static void checkIdleTimeout()
  {
    List<ConnectionInfo> badones = new ArrayList<ConnectionInfo>();

    long elapsedTime = 0;
    long remainingTime = 0;

    long timeout = ProxyConfig.getCloseIdleClientConnectionSecs() * 1000;

    long systime = System.currentTimeMillis();

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> conn : clientSide.entrySet())
     {
       ConnectionInfo curr = conn.getValue();
       if (curr == null)
       {
         continue;
       }

      elapsedTime = 0;
      remainingTime = 0;

      if (!curr.isConnectPending() && curr.getOutstanding() == 0)
       {
        elapsedTime = systime - curr.getRequestSentTime();
        remainingTime = timeout - elapsedTime;
        if (remainingTime <= 0)
         {
            badones.add(curr);
       }
     }
     }

    for (ConnectionInfo victim : badones)
    {
      proxyLog.debug("Connection: " +
                     victim.connStr() + " has exceeded the maximum idle time of " +
                     ProxyConfig.getCloseIdleClientConnectionSecs() + " seconds. " +
                     "Now closing it.");

      closeConnection(victim,null);
    }
  }

  /**
   * Opens a listening channel and adds it to listeners before binding, so doShutdown can close it
   * even when the bind fails. A null host binds all local addresses with the configured backlog; a
   * given host binds only that address. Non-blocking mode is required before registration with the
   * selector. On success the definition is marked as an acceptor and holds the channel; any
   * failure returns false and logs only the port.
   */
  private static boolean startListener(ConnectionInfo info)
  {
    boolean completed = false;

    ServerSocketChannel serverChannel = null;
    ServerSocket sock = null;

     try
      {
	serverChannel = ServerSocketChannel.open();

        synchronized (listeners)
        {
         listeners.add(serverChannel);
        }
       sock = serverChannel.socket();

	if (info.getHost() == null)
         {
	    sock.bind(new InetSocketAddress(info.getPort()), ProxyConfig.getConnectBacklog());
         }
         else
	{
          sock.bind(new InetSocketAddress(info.getHost(), info.getPort()));
         }

	serverChannel.configureBlocking(false);

	completed = true;
      }
	catch (Exception ex)
	  {
         proxyLog.info("Failed to bind to port: " + info.getPort());
          proxyLog.debug("bind()", ex);
	}

      if (completed)
      {
       //only the server channel can be registered, creating the server channel
       //is just the same as creating a socket
      info.setServerChannel(serverChannel);

       info.setIsAcceptor(true);

	String str = "Listening for ";

      if (info.getEncrypt())
	  {
          str += "SSL ";
      }

       str += "connections on port: " + info.getPort();

      try
      {
        str += " and local IP address is: " + ConnectionInfo.getLocalHost();
      }
      catch (Exception ex)
      {
      }

       proxyLog.info(str);
      }

      return completed;
  }

  /**
   * Starts a connect thread for every client-side definition; those that fail are closed and
   * timestamped so startClients retries them after the retry wait. It then opens listeners when
   * enabled, hands destinations to the retry thread, and marks the server started; main calls it
   * before processLoop.
   */
  public void startupComm() throws java.lang.Exception
  {
      List<ConnectionInfo> badOnes = new ArrayList<ConnectionInfo>();
      boolean success;

      for (ConnectionInfo cInfo : ProxyConfig.getClientSideDefs())
      {
         success = false;
         try
         {
             success = createClient(cInfo);
         }
         catch (Exception ex)
         {
             proxyLog.debug("Got exception: " + ex.getMessage() +
                         "\nwhile starting connection thread for: " + cInfo.getHost() +
                         ":" + cInfo.getPort());
         }
         finally
         {
           if (!success)
           {
             badOnes.add(cInfo);
           }
         }
      }
      if (badOnes.size() > 0) {
         for (ConnectionInfo curr : badOnes)
         {
             closeConnection(curr, null);
             curr.setRequestSentTime(System.currentTimeMillis());
             curr.setConnectThread(null);
         }
      }
      if (ENABLE_LISTENERS)
      {
         startListeners();
      }

      if (ProxyConfig.getRetryAttempts() > 0)
      {
         RetryThread.addDestinations();
      }

      started = true;
  }

  /**
   * Tolerates partial failure: each listener that binds is added to acceptors, and the method
   * throws only when the failure count equals the number of server-side definitions. With no
   * definitions that count is 0 = 0, which also throws.
   */
  private void startListeners() throws java.lang.Exception
  {
      int failCount = 0;
      for (ConnectionInfo cInfo : ProxyConfig.getServerSideDefs())
      {
         if (startListener(cInfo))
         {
            acceptors.put(cInfo.getServerChannel(), cInfo);
         }
         else
         {
            ++failCount;
         }
      }
      if (failCount == ProxyConfig.getServerSideDefs().size())
      {
          proxyLog.error("All attempts to create listening sockets have failed.");
          throw new Exception("Could not bind listeners");
     }

     started = true;
   }

  /**
   * Registers every connection in the map with the given interest and closes those that cannot be
   * registered; closing is deferred because it removes entries from this map.
   */
  private void registerSocks(Selector sel,
                             Map<AbstractSelectableChannel, ConnectionInfo> map,
                             int option)
  {
    if (doingShutdown)
    {
       return;
    }

    List<ConnectionInfo> badConnections = new ArrayList<ConnectionInfo>();

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> each : map.entrySet())
      {
        ConnectionInfo info = each.getValue();
        if (!registerSock(sel, info, option))
          {
            badConnections.add(info);
          }
      }

    for (ConnectionInfo info : badConnections)
      {
        closeConnection(info,null);
      }
  }

  /**
   * Listening entries register their ServerSocketChannel and others their SocketChannel. The new
   * key is stored on the connection so readStream and writeStream can unregister it later. A null
   * or closed channel returns false.
   */
  private static boolean registerSock(Selector sel, ConnectionInfo info, int option)
  {
    boolean retval = true;

    AbstractSelectableChannel channel = info.getChannel();

    if (info.isAcceptor())
      {
        channel = info.getServerChannel();
      }

    if (channel != null && channel.isOpen())
      {
        try
          {
            SelectionKey key = channel.register(sel, option);
            info.setSelectionKey(key);
          }
        catch (Exception ex)
          {
            proxyLog.info("Failed to register select key", ex);
            retval = false;
          }
      }
    else
      {
        retval = false;
      }

    return retval;
  }

  /**
   * Under the limit, accepts, builds a server-side connection with fillInfo and adds it to
   * serverSide, returning true only then; accept on a non-blocking channel yields null when
   * nothing is pending. At the limit, for example maximum 100 with 100 entries, the connection is
   * still accepted, sent a MaxConnectionsReached error, given closeWait milliseconds, then closed,
   * which clears it so the listener does not report the same accept on every select.
   */
  private static boolean acceptConnection(ConnectionInfo cInfo)
  {
    boolean retval = false;

    ServerSocketChannel channel = cInfo.getServerChannel();

    if (channel != null && serverSide.size() < ProxyConfig.getMaxConnections())
      {
        SocketChannel newChannel = null;

        try
          {
            newChannel = channel.accept();
          }
        catch (Exception ex)
          {
            proxyLog.info("accept() Failed ", ex);
            proxyLog.debug("Number of connections is: " + serverSide.size());
          }

        if (newChannel != null)
          {
            ConnectionInfo newInfo = fillInfo(newChannel, cInfo);
            if (newInfo != null)
              {
                proxyLog.debug("Successfully accepted connection from host: " +
                               newInfo.getHost() + ":" + newInfo.getPort());

                serverSide.put(newChannel, newInfo);
                retval = true;

                newInfo.setIsServerSide(true);
              }
            else
              {
                if (newChannel != null && newChannel.isOpen())
                  {
                    try
                      {
                        newChannel.close();
                      }
                    catch (Exception ex)
                      {
                        proxyLog.info("Failed to close newly accepted connection", ex);
                      }
                  }
                newChannel = null;
              }
          }
      }
    else if (serverSide.size() < ProxyConfig.getMaxConnections())
      {
        proxyLog.warn("Accept event on a non-listener socket!");
      }
    else
      {
        String message = "Reached maximum number of connections allowed: " +
                          ProxyConfig.getMaxConnections();

        proxyLog.warn(message);
        SocketChannel newChannel = null;
        try
          {
            newChannel = channel.accept();
          }
        catch (Exception ex)
          {
            proxyLog.warn("Got exception: " + ex.getClass().getName() +
                         " with message: " + ex.getMessage() +
                         " while accepting \"over limit\" connection");
          }
        ConnectionInfo overInfo = (newChannel == null) ? null : fillInfo(newChannel, cInfo);
        if (overInfo != null)
          {
            sendError(overInfo, "MaxConnectionsReached", message);
          }

        try {
            Thread.sleep(ProxyConfig.getCloseWaitMSecs());
        }
        catch (InterruptedException e) {};

        if (newChannel != null)
          {
            CommUtils.closeConnection(newChannel, true);
          }
      }

    return retval;
  }

  /**
   * Builds the connection for an accepted socket from its remote address and port and copies the
   * framing and security settings of the listening definition (magic, length position, size and
   * endian, message start, header type, socket factory). For encrypted listeners it runs the
   * handshake through CommUtils.doSSL; on failure the socket is closed and null returned. On
   * success the channel is made non-blocking and the connection marked enabled and writable.
   */
  private static ConnectionInfo fillInfo(SocketChannel newChannel, ConnectionInfo info)
  {
    ConnectionInfo retval = null;

    InetAddress address = newChannel.socket().getInetAddress();

    String host = address.getHostAddress();

    Socket sock = newChannel.socket();

    int port = sock.getPort();

    retval = new ConnectionInfo(host, port);

    retval.setLocalPort(sock.getLocalPort());

    retval.setEncrypt(info.getEncrypt());
    retval.setServerCN(info.getServerCN());
    retval.setCloseLingerSecs(info.getCloseLingerSecs());
    retval.setTcpNoDelay(info.getTcpNoDelay());
    retval.setVerifyMagic(info.getVerifyMagic());
    retval.setMagicValue(info.getMagicValue());
    retval.setMagicPosition(info.getMagicPosition());
    retval.setMessageStartPosition(info.getMessageStartPosition());
    retval.setLengthEndian(info.getLengthEndian());
    retval.setLengthPosition(info.getLengthPosition());
    retval.setLengthSize(info.getLengthSize());
    retval.setHeaderType(info.getHeaderType());
    retval.setSocketFactory(info.getSocketFactory());

    //set it to definition default
    try
      {
        sock.setSoLinger(true, info.getCloseLingerSecs());
      }
    catch (Exception ex)
      {
        proxyLog.info("While calling setSoLinger(), got exception: " +
                      ex.getClass().getName() +
                      " with message: " + ex.getMessage());
      }
    if (info.doEncrypt())
      {
        SSLSocket sslSocket = null;
        try
          {
			sslSocket = CommUtils.doSSL(newChannel, host, port, null,
												info.getSocketFactory(),
                                        ProxyConfig.getReadTimeOutSecs(),
		                                false, info.getCiphers());
          }
        catch (Exception ex)
          {
            if (newChannel != null && newChannel.isOpen())
              {
                try
                  {
                    newChannel.close();
                  }
                catch (Exception e)
                  {
                    proxyLog.info("Failed to close newly accepted connection", ex);
                  }
              }
            newChannel = null;
            retval = null;
          }

       if (retval != null && sslSocket != null)
         {
           try
             {
               // A 1 ms read timeout keeps readStream's blocking read from holding up the single
               // loop thread when no data is ready.
               sslSocket.setSoTimeout(1);
             }
         catch (SocketException ex)
           {
            proxyLog.warn("Unable to set SSL Socket timeout value");
           }
      if (sslSocket.getChannel() != null)
        {
            newChannel = sslSocket.getChannel();
        }
          retval.setSSLSocket(sslSocket);
          retval.setEncrypt(true);
      }

     // this runs after doSSL has disabled nagle if encrypt so if the user
     //asks for it to be on set it back on again
         if (!info.getTcpNoDelay())
         {
           try
         {
             sock.setTcpNoDelay(false);
         }
           catch (Exception ex)
         {
                proxyLog.info("While calling setTcpNoDelay(), got exception: " +
                         ex.getClass().getName() +
                         " with message: " + ex.getMessage());
         }
     }
      }
    else
      {

        try
          {
            sock.setTcpNoDelay(info.getTcpNoDelay());
          }
        catch (Exception ex)
          {
            proxyLog.info("While calling setTcpNoDelay(), got exception: " +
                          ex.getClass().getName() +
                          " with message: " + ex.getMessage());
          }
      }

    if (retval != null)
      {
        // Repeats until the channel is non-blocking, sleeping between attempts; registration with
        // the selector requires it.
        while (newChannel.isBlocking())
          {
            try
              {
                newChannel.configureBlocking(false);
                if (!newChannel.isBlocking()) {
                  break;
                }
              }
            catch (Exception ex)
              {
                proxyLog.info("configureBlocking() failed ", ex);
                break;
              }

            try {
                 Thread.sleep(ProxyConfig.getFinishSSLHandshakeWaitMSecs());
            }
            catch (InterruptedException e) {};
          }

        retval.setChannel(newChannel);
        retval.setIsDisabled(false);
        retval.setIsWriteDisabled(false);
      }

    return retval;
  }

  /**
   * Returns the first definition whose type ID bytes appear at its 1-based position in the
   * message's backing array. Example: type position 9 with a 2-byte ID compares array indexes 8
   * and 9. An ID that runs past the array end does not match, and the winner among several matches
   * depends on the map's iteration order.
   */
  private static MessageInfo searchMsgDefs(Map<byte[], MessageInfo> defs, ByteBuffer msg)
  {
    MessageInfo retval = null;

    boolean matches = false;

    for (Map.Entry<byte[], MessageInfo> entry : defs.entrySet())
      {
        MessageInfo mess = entry.getValue();
        int pos = mess.getTypeIDPos() - 1;
        int len = mess.getTypeID().length;
        byte[] buf = msg.array();
        byte[] typebuf = mess.getTypeID();
        int i;

        matches = true;


        for (i = 0; i < len; i++)
          {
            if (i + pos >= buf.length ||
                (typebuf[i] != buf[i + pos]))
              {
                matches = false;
                break;
              }
          }
        if (matches)
          {
            retval = mess;
            break;
          }
      }
    return retval;
  }

  /**
   * Server-side definitions are tried before client-side ones.
   */
  private static MessageInfo findMsgInfo(ByteBuffer msg)
  {
    MessageInfo retval = null;

    retval = searchMsgDefs(ProxyConfig.getServerMsgDefs(), msg);

    if (retval == null)
      {
        retval = searchMsgDefs(ProxyConfig.getClientMsgDefs(), msg);
      }

    return retval;
  }

  /**
   * Chooses where a message goes. A response arriving on a client-side connection is returned to
   * the requester stored under its ID; otherwise a sticky next-destination, the sender itself for
   * same-interface messages, or the best client-side connection is used. Throws
   * FileNotFoundException when nothing can be chosen, except that a missed best-client lookup
   * returns null while the sender still has retries left.
   */
  private static ConnectionInfo getDestConn(ByteBuffer msg, ConnectionInfo info,
                                     MessageInfo msgInfo)
    throws java.io.FileNotFoundException
  {
    ConnectionInfo destConn = null;
    String idstr = null;
    Map<String, ConnectionInfo> waitQ = null;
    SocketChannel channel = info.getChannel();

    if (msgInfo == null)
      {
        throw new FileNotFoundException("MessageInfo object is null");
      }

    try
      {
        idstr = msgInfo.getIDString(msg);
      }
    catch (Exception ex)
      {
          proxyLog.info("Could not find message id for message: " +
                    msgInfo.getTypeName() +
                    " from connection: " + info.connStr());
      }

    // A message on a client-side connection whose definition routes it to a different interface is
    // treated as a response to an earlier request.
    if (info.isClientSide() &&
        !msgInfo.getDestinationInterface().
           equalsIgnoreCase(msgInfo.getOriginationInterface()))
      {
        if (idstr == null)
          {
            throw new FileNotFoundException("No ID string in message");
          }

       waitQ = waitingMess.get(channel);
        if (waitQ != null)
          {
            destConn = waitQ.get(idstr);
            if (destConn != null)
              {
                if(info.getOutstanding() > 0)
                {
                    info.setOutstanding(info.getOutstanding() - 1);
                }

               waitQ.remove(idstr);
               proxyLog.debug("Removing wait queue id: " + idstr +
                             " from connection: " +
                             destConn.connStr() +  " in waitQ for connection: " +
                             info.connStr() + ", total is now: " + waitQ.size());
              }
            else
              {
                proxyLog.warn("Failed to find request ID: " +
                              idstr + " in waitQ for connection: " + info.connStr());
              }
          }
        else {
          proxyLog.debug("Failed to find waitQ for connection: " + info.connStr());
        }

       if (destConn == null)
          {
             proxyLog.warn("No request waiting for this response that came " +
                           "in on: " + info.connStr());
             // An unmatched response write-disables the client connection so no further requests
             // are routed to it.
             info.setIsWriteDisabled(true);
          }
      }
    else if (info.getNextDestConnection() != null)
      {
        //if it's set once keep it
        destConn = info.getNextDestConnection();
      }
    else if (msgInfo.getDestinationInterface().
                equalsIgnoreCase(msgInfo.getOriginationInterface()))
      {
        // A definition whose destination and origin interfaces match sends the message back on the
        // connection it came from.
        destConn = info;
      }
    else if (msgInfo.isClientDestination() && idstr != null)
      {
        String requiredHost = null;
        String requiredPort = null;

        // A requested host or port applies only when this message's type name is in the
        // corresponding types list.
        if (Utils.inStringList(info.getNextDestPortTypes(), msgInfo.getTypeName()))
          {
            requiredPort = info.getNextDestPort();
          }

        if (Utils.inStringList(info.getNextDestHostTypes(), msgInfo.getTypeName()))
          {
            requiredHost = info.getNextDestHost();
          }

        try
          {
                destConn = getBestClient(idstr, requiredHost, requiredPort, info.isDoingVerify(),
                                         info.getHeaderType());
          }
        catch (FileNotFoundException ex)
          {
            //if the server tasks have been given up on,
            //throw FNFE
              if (info.getRetryCount() == 0)
              {
                throw ex;
              }

            //otherwise returns a null destConn
          }
      }
    else
      {
          proxyLog.info("I got a message from: " +
                        info.connStr() +
                        " with an unknown destination, discarding");
        throw new FileNotFoundException("Unknown Destination for message");
      }
    return destConn;
  }

  /**
   * Chooses among clientList the live connection with the lowest priority value, breaking ties by
   * fewest outstanding requests. Example: A (priority 1, 3 outstanding) and B (priority 1, 1
   * outstanding) gives B, but adding C (priority 0, 5 outstanding) gives C. Disabled connections
   * with nothing owed or only dead waiters, closed connections and malformed entries are closed
   * after the scan.
   */
  private static ConnectionInfo getBestClient(String idstr,
                                                String requiredHost,
                                                String requiredPort,
                                                boolean doingVerify,
                                                ConnectionInfo.HeaderType headerType)
    throws java.io.FileNotFoundException
  {
    Map<String, ConnectionInfo> waitQ = null;
    ConnectionInfo destConn = null;

    boolean foundValidOne = false;

     proxyLog.debug("Looking for the client connection with the least activity");
    ConnectionInfo lowest = null;

    ConnectionInfo curr;
    SocketChannel dchannel;

    List<ConnectionInfo> badConnections = new ArrayList<ConnectionInfo>();

    for (ConnectionInfo each : clientList)
     {
       curr = each;
       if (curr == null || curr.getHost() == null || curr.getPort() == 0)
       {
         proxyLog.debug("Badly formed connection object");
         badConnections.add(curr);
         continue;
       }

     proxyLog.debug("Looking at connection: " + curr.connStr() + " with " +
                  curr.getOutstanding() + " outstanding requests");

     dchannel = curr.getChannel();

       if (curr.isWriteDisabled() || curr.isDisabled())
     {
          proxyLog.debug("This socket is disabled");

         if(dchannel != null)
          {
                waitQ = waitingMess.get(dchannel);
      }
          // A disabled connection with requests still outstanding is kept so the pending responses
          // can arrive, unless all its waiters are already dead.
          if ((curr.getOutstanding() <= 0))
      {
          badConnections.add(curr);
          continue;
      }
      if((waitQ != null) && (allBadInQueue(waitQ)))
      {
          badConnections.add(curr);
      }
          continue;
      }

       if (!dchannel.isConnected() || !dchannel.isOpen())
      {
         proxyLog.debug("Bad connection, skipping");
         badConnections.add(curr);
         continue;
      }

       // A connection still pending is offered only when the requester itself is doing
       // verification.
       if (curr.isConnectPending() && !doingVerify)
      {
        proxyLog.debug("Connection " + curr.connStr() +
                      " is still verifying, skipping");
        continue;
       }

       // A connection with unsent bytes already queued is skipped so frames are not interleaved.
       if (curr.getLeftOverWrite() != null)
     {
          proxyLog.debug("Leftover write, skipping");
          continue;
     }

       if (!(headerType.equals(curr.getHeaderType())))
       {
         proxyLog.debug("wrong header type, skipping");
         continue;
     }

       if (requiredHost != null &&
           !(curr.getHost().equalsIgnoreCase(requiredHost)))
     {
          proxyLog.debug("Required host is: " + requiredHost +
                        " and this host is: " + curr.getHost() +
                        ", skipping");
          continue;
     }

       if (requiredPort != null)
     {
          String portStr = Integer.toString(curr.getPort());
          if (!portStr.equals(requiredPort))
          {
            proxyLog.debug("Required port is: " + requiredPort +
                          " and this port is: " + portStr + ", skipping");
            continue;
          }
     }

       // Set once any connection passes every filter, even if it is then skipped for a duplicate
       // ID; it decides whether to pause below.
       foundValidOne = true;
       waitQ = waitingMess.get(dchannel);
      if (waitQ != null)
      {
        ConnectionInfo waiter = waitQ.get(idstr);
          if (waiter != null)
          {
            proxyLog.debug("identical ID: " + idstr + " in Q, skipping");
            if(allBadInQueue(waitQ))
              {
                badConnections.add(curr);
              }
            continue;
        }
      }

       if (lowest == null)
      {
          lowest = curr;
          continue;
      }

      if (lowest.getPriority() == curr.getPriority())
      {
          if (lowest.getOutstanding() > curr.getOutstanding())
          {
            lowest = curr;
          }
      }
       else if (lowest.getPriority() > curr.getPriority())
      {
          lowest = curr;
      }
     }

    destConn = lowest;

    for (ConnectionInfo dinfo : badConnections)
     {
            closeConnection(dinfo,null);
    }

    if (destConn != null)
    {
        proxyLog.debug("Using client connection: " + destConn.connStr());
    }
    else
      {
        proxyLog.debug("No Destination Found");
        //throw the error only in the case of server-initiated routing
        //of this kind.  Server-set is the only way the host and port could
        //be set
        if(requiredHost != null || requiredPort != null)
        {
            String host = requiredHost;
            String port = requiredPort;

            if(host == null)
            {
                host = "<any host>";
            }

            if(port == null)
           {
                port = "<any port>";
           }

          throw new FileNotFoundException(
                            "No current connection available to requested " +
                            "destination host: " + host + " and port: " + port);
        }

        long pauseMSecs = ProxyConfig.getNoClientPauseMSecs();

        // The pause applies only when no connection qualified at all, slowing repeated lookups
        // while every link is down.
        if (!foundValidOne && pauseMSecs > 0)
          {
            try
              {
                Thread.sleep(pauseMSecs);
              }
            catch (Exception ex)
              {
              }
          }
     }

    return destConn;
  }

  /**
   * True when every waiter is disabled or has a closed or disconnected channel; an empty queue is
   * also true.
   */
  private static boolean allBadInQueue(Map<String, ConnectionInfo> queue)
  {
    boolean retval = true;

    for (Map.Entry<String, ConnectionInfo> each : queue.entrySet())
      {
        ConnectionInfo currInfo = each.getValue();
        SocketChannel channel = currInfo.getChannel();

        if (!currInfo.isDisabled() && channel.isConnected() && channel.isOpen())
          {
            retval = false;
            break;
          }
      }

    return retval;
  }

  /**
   * First overwrites bytes at the 1-based translation position with the configured value, writing
   * through the backing array so the original buffer changes. Then, if a class name is set,
   * instantiates it by reflection and, when it declares TranslationIF, replaces the message with
   * whatever translate returns; load failures are logged and the message passes on unchanged.
   */
  private static ByteBuffer translateMessage(ConnectionInfo srcConn, MessageInfo msgInfo,
					ByteBuffer msg) throws Exception
  {
    byte[] buf = msg.array();
    byte[] trans = msgInfo.getTranslationValue();

    String className = msgInfo.getTranslationClass();
    int pos = msgInfo.getTranslationPos() - 1;

    ByteBuffer retval = msg;

    if (trans != null)
      {
	int len = trans.length;

	proxyLog.debug("For message from: " + srcConn.connStr() +
		       ", overwriting position " + pos +
		       " with string: " + new String(trans));
        //buf is a reference to the data buffer so this
        //actually changes the contents of the underlying buffer
	for (int i = 0; i < len && i < msg.limit(); i++)
	  {
	    buf[i + pos] = trans[i];
	  }
      }
    if (className != null)
    {
      Object obj = null;
      Class<?> classObj = null;
      TranslationIF tran = null;

      try
        {
          classObj = Class.forName(className);
          if (classObj != null)
            {
              obj = classObj.newInstance();
            }
        }
      catch(Exception ex)
        {
	  proxyLog.info("While getting the translation class: " +
			className + " Got exception: " +
			ex.getClass().toString() + " with message: " +
			ex.getMessage());
        }

      if (obj != null)
        {
          // getInterfaces lists only interfaces the class declares itself, so one inherited
          // through a superclass is not found.
          Class<?>[] ifs = classObj.getInterfaces();
          boolean hasIF = false;

          for (int i = 0; i < ifs.length; i++)
            {
              if (ifs[i].getName().
                  equals("com.teltavel.sdk.proxy.translations.TranslationIF"))
                {
                  hasIF = true;
                }
            }

          if (hasIF)
            {
              tran = (TranslationIF)obj;
              byte[] out = null;
              out = tran.translate(srcConn, msgInfo, buf);
              retval = ByteBuffer.wrap(out);
            }
          else
            {
              proxyLog.info("Defined Translation class: " + className +
                            " does not implement the " +
                            "TranslationIF interface");
            }
        }
    }
    return retval;
  }

  /**
   * Logs what is expected from the connection's role, then delegates to recvMessage; failures on
   * client-side connections are logged before being rethrown.
   */
  private static ByteBuffer getNewMessage(ConnectionInfo info, boolean firstTime)
    throws Exception
  {
    ByteBuffer retval = null;

    if (info.isClientSide() && firstTime)
      {
        proxyLog.debug("Trying to receive a message from the client side connection: " +
                       info.connStr() + " (usually getting a response)");
      }
    else if (info.isServerSide())
      {
        proxyLog.debug("Trying to receive a message from the server side connection: " +
                       info.connStr() + " (usually getting a request)");
      }
    else if (firstTime)
      {
        proxyLog.warn("Trying to receive a message from an acceptor socket " +
                      "(attempt to connect to proxy)");
      }

    try
      {
        retval = recvMessage(info);
      }
    catch (Exception ex)
      {
        if (info.isClientSide())
          {
            proxyLog.info(info.connStr() + " Got exception: " +
                          ex.getClass().toString() + " with message: " + ex.getMessage());
          }
        throw ex;
      }
    return retval;
  }

  /**
   * Continues a partly received frame and forwards it once complete; a frame still incomplete
   * stays buffered for a later pass.
   */
  private static void sendLeftOverRead(ConnectionInfo info) throws Exception
  {
    ByteBuffer leftOverRead = null;

    if (info.getLeftOverRead() != null || info.getLeftOverHdr() != null)
      {
        leftOverRead = recvMessage(info);
      }

    if (leftOverRead != null)
      {
        proxyLog.debug("Doing leftover request from: " + info.connStr());
        handleTransfer(info, leftOverRead);
      }
  }

   /**
    * Reads one frame, forwards it, closes a drained write-disabled client connection, then flushes
    * any leftover write. Returns true when a multi-buffered read already holds the first byte of
    * the next header (leftover header at position 1), telling handleKeys to read again.
    */
   private static boolean handleConnection(ConnectionInfo info) throws Exception
  {

    ByteBuffer newbuf = null;
    boolean anotherOne = false;

    try
      {
        newbuf = getNewMessage(info, true);
        if(info.isMultiBuffered() && newbuf != null && info.getLeftOverHdr() != null
            && info.getLeftOverHdr().position() == 1){
            anotherOne = true;
        }
     }
    catch (Exception e)
      {
        Exception ex = e;

        if (info.isClientSide())
          {
            proxyLog.warn("Failed to read new message from: " + info.connStr());
          }
        else
          {
            // Server-side read failures are replaced by this fixed text, which sendError
            // recognizes and writes nothing for.
            ex = new Exception("Server Side Exception");
          }
        throw ex;
      }

      if (newbuf != null) {
    handleTransfer(info, newbuf);
      }


    if(info.isClientSide() && (info.getOutstanding() == 0)
        && info.isWriteDisabled() && !info.isDisabled())
    {
            closeConnection(info,null);
    }

    try
      {
        sendLeftOverWrite(info);
      }
    catch (Exception ex)
      {
        proxyLog.info("Failed to send leftover writes for connectin: " + info.connStr(),
                      ex);
        closeConnection(info, null);
      }

      return anotherOne;
  }

  /**
   * Backdates the last-attempt time so startClients retries after the short pause rather than a
   * full retry wait. Example: retry 30000 ms, pause 500 ms, now T gives T minus 29500; the elapsed
   * time then reaches 30000 after 500 ms.
   */
  private static long soonestNewConnectionMSecs()
  {
    long retval = System.currentTimeMillis();

    long retry = ProxyConfig.getConnectRetryWaitSecs()*1000;
    long minimum = ProxyConfig.getClearConnectionPauseMSecs();

    retval -= retry;
    retval += minimum;

    return retval;
  }

  /**
   * Entry point for both socket traffic and virtual requests; any failure closes the source
   * connection after clearing its last destination port.
   */
  public static void handleTransfer(ConnectionInfo info, ByteBuffer newbuf)
  {
    try
      {
        transferMessage(info, newbuf);
      }
    catch (Exception ex)
      {
        proxyLog.info("Got exception: " + ex.getMessage() +
                      ", closing connection with " + info.connStr());


        info.setLastDestPort(null);
         closeConnection(info, ex);
      }
  }

  /**
   * Finds the definition, picks a destination, translates once, and writes. The loop runs more
   * than once only when a write to a client-side destination is aborted, which re-runs destination
   * selection. A missing destination sends a server-side request with retries left to the retry
   * thread, unless its requested host and port match no client definition, in which case it is
   * closed.
   */
  private static boolean transferMessage(ConnectionInfo info, ByteBuffer onemsg)
    throws Exception
  {
    ConnectionInfo destConn = null;

    boolean retval = false;

    if (onemsg == null)
      {
        return retval;
      }

    MessageInfo msgInfo = findMsgInfo(onemsg);

    while (msgInfo != null)
      {

        try
          {
            destConn = getDestConn(onemsg, info, msgInfo);
          }
        catch (Exception ex)
          {
		    proxyLog.info("While getting a destination connection for a message from: " +
			      info.connStr() + ", got exception: " +
			      ex.getClass().toString() + " with message: " + ex.getMessage());
            throw ex;
          }

        if (destConn == null)
          {
            proxyLog.debug("Failed to get a destination for message from: " +
                           info.connStr());

            // If the requester's own socket has closed there is nobody to answer, so throwing
            // makes handleTransfer close it.
            if (info.isServerSide() && !info.getChannel().isConnected())
              {
                throw new Exception("Request connection has closed");
              }

          //a message from the server side with retries left is queued for
          //a retry, unless its requested destination is not configured at all.
          //Any other message without a destination is rejected.

          if (info.isServerSide() && (info.getRetryCount() > 0))
            {
                if (badDestination(info))
                    {
                          closeConnection(info, new Exception("Requested Host and Port: " +
                                          info.getNextDestHost() + ":" +
                                          info.getNextDestPort() +
                                          " is not a configured Destination " +
                                          "in the proxy config file: proxyconfig.xml"));
                    }
                else
                    {
                       // The whole backing array is handed to the retry thread.
                       RetryThread.addRetry(info,onemsg.array());
                    }
            }
         else
            {
                       closeConnection(info,new Exception("No destination available"));
            }
        break;
      }

      // A non-virtual destination that is disabled or closed gets nothing; the message is dropped,
      // and a write-disabled client-side sender whose waiters are all dead is closed too.
      if (destConn.getSourceThread() == null &&
              (destConn.isDisabled() || !destConn.getChannel().isOpen() ||
              !destConn.getChannel().isConnected()))
      {
        if(destConn.getSourceThread() == null)
        {
            if (info.isClientSide() && info.isWriteDisabled())
              {
                //if the destination connection has closed
                //and the sender is a client-init client
                //then the message should be junked
                Map<String, ConnectionInfo> waitQ = waitingMess.get(info.getChannel());
                if (waitQ != null)
                  {
                    if (allBadInQueue(waitQ))
                      {
                        closeConnection(info,null);
                      }
                  }
              }
            if (!destConn.isDisabled())
              {
                 closeConnection(destConn,null);
              }
         proxyLog.warn("Throwing out response for closed request connection");
     }
        break;
      }

      // Translation runs once per received frame; recvMessage resets the flag for the next frame.
      if (!info.isTranslated() &&
          (msgInfo.getTranslationValue() != null ||
           msgInfo.getTranslationClass() != null))
        {

          onemsg = translateMessage(info, msgInfo, onemsg);
          info.setTranslated(true);
      }

      try
        {
           retval = completeTransfer(info, destConn, msgInfo, onemsg);
       }
      catch (WriteAbortedException ex)
        {
          //retry
          onemsg.position(0);
          // sendMessage has already closed or write-disabled the failed client connection, so
          // rewinding and continuing makes getBestClient choose another one.
          if (destConn.isClientSide())
            {
                proxyLog.debug("Failed to transfer message from: " +
                            info.connStr() + ", " +
                            "attempting with a different server connection");
                continue;
            }

          proxyLog.warn("Throwing out response for closed request connection: " +
                        destConn.connStr());
         if (!destConn.isDisabled())
            {
                 closeConnection(destConn,null);
            }
     }

      // A client connection that was write-disabled and has just delivered its last outstanding
      // message is closed now.
      if (destConn.isClientSide() && destConn.isWriteDisabled() &&
          destConn.getOutstanding() == 0 && !destConn.isDisabled())
      {
         closeConnection(destConn,null);
     }

      break;
    }

    // No definition matched: a client-side source stops taking requests, and a server-side source
    // is closed with an error.
    if (msgInfo == null)
      {
        if (info.isClientSide())
          {
            info.setIsWriteDisabled(true);
          }
        else if(info.isServerSide())
            {
              info.setLastDestHost(null);
              info.setLastDestPort(null);
              closeConnection(info, new Exception("Unknown Message Type"));
            }
      }

    if (retval && info.isServerSide() &&
        info.getRetryCount() < ProxyConfig.getRetryAttempts() &&
        info.getSourceThread() == null)
      {
        proxyLog.info("Successful retry, port is: " + info.getPort());
    }

    return retval;
  }

  /**
   * True when a requested host or port names no configured client-side definition. Example: port
   * "7000" with no host is valid if any definition uses port 7000 on any host; a null requested
   * field matches every definition.
   */
  private static boolean badDestination(ConnectionInfo info)
    {
        boolean retval = false;
        if( info.getNextDestHost() != null || info.getNextDestPort() != null)
        {
            retval = true;
            String nextDestHost = info.getNextDestHost();
            int nextDestPort = 0;
            if(info.getNextDestPort() != null)
            {
                nextDestPort = Integer.parseInt(info.getNextDestPort());
            }
            for( ConnectionInfo next : ProxyConfig.getClientSideDefs())
            {
                int port = next.getPort();
                String host = next.getHost();
                if((info.getNextDestPort() == null || nextDestPort == port) &&
                   (nextDestHost == null || nextDestHost.equals(host)))
                {
                    /* match! */
                    retval = false;
                    break;
                }
            }
        }
        return retval;
    }

   //called by external clients
  public static boolean noClients(String host, String port)
  {
    // Returns false when at least one client-side connection matches host and port; pending
    // connections count even before they are verified, and a null host or port matches any.
    boolean retval = true;

    for (Map.Entry<AbstractSelectableChannel, ConnectionInfo> conn : clientSide.entrySet())
      {
	ConnectionInfo curr = conn.getValue();
	if (curr == null)
	  {
	    continue;
	  }


	if(!curr.isConnectPending())
	  {
	    SocketChannel channel = curr.getChannel();

            if(channel == null || channel.socket() == null ||
               !channel.isConnected() || curr.isWriteDisabled() ||
               curr.isDisabled())
	      {
		continue;
	      }
	  }

        if (host != null && !curr.getHost().equals(host))
          {
	    continue;
          }

        if (port != null)
          {
	    int i = Integer.parseInt(port);

            if (curr.getPort() != i)
              {
                continue;
              }
          }

	retval = false;
	break;
      }

    return retval;
  }

  /**
   * Delivers the message: when the destination has a waiting source thread, the bytes are handed
   * over as its virtual response and the thread notified; otherwise they are written to the
   * socket. After a successful send, one-shot host and port routing for this message type is
   * cleared. WriteAbortedException is rethrown so transferMessage can try another connection, and
   * other failures only log.
   */
  private static boolean completeTransfer(ConnectionInfo srcConn,
                                          ConnectionInfo destConn, MessageInfo msgInfo,
                                          ByteBuffer onemsg) throws WriteAbortedException
  {
    boolean sendSuccess = false;

    if (destConn != null && onemsg != null && onemsg.remaining() > 0)
      {
        if (destConn.isClientSide())
          {
            proxyLog.debug("Sending to server application at: " +
                          destConn.connStr());
          }
        else
          {
            proxyLog.debug("Sending response to client at: " + destConn.connStr());
          }
        try
          {
            //onemsg now has only the message, no header left
            Thread sourceThread = destConn.getSourceThread();
            if (sourceThread != null)
            {
                destConn.setVirtualResponse(onemsg.array());
                synchronized( sourceThread )
                {
                   sourceThread.notifyAll();
                }
            }
            else
            {
                sendMessage(srcConn, destConn, onemsg, true);
            }
            sendSuccess = true;
          }
        catch (WriteAbortedException ex)
          {
            //A retry by the caller is reasonable
            throw ex;
          }
        catch (Exception ex)
          {
            proxyLog.warn(ex.getMessage());
          }

        if (sendSuccess)
          {
            if (Utils.inStringList(srcConn.getNextDestHostTypes(), msgInfo.getTypeName()))
              {
                srcConn.setNextDestHost(null);
                srcConn.setNextDestHostTypes(null);
              }
            if (Utils.inStringList(srcConn.getNextDestPortTypes(), msgInfo.getTypeName()))
              {
                srcConn.setNextDestPort(null);
                srcConn.setNextDestPortTypes(null);
              }
          }
      }
    else
      {
        proxyLog.debug("message empty or no destination ");
      }

    if (!sendSuccess && srcConn != null &&
        srcConn.isServerSide() &&
        destConn == null)
      {
        // A server-side request with no destination is dropped with an error only when no
        // client-side connection is alive at all.
        if (!validateConnections(clientSide, true))
          {
             proxyLog.error("The proxy is not connected to a server application, " +
                            "current request from: " + srcConn.connStr() +
                           " is being dropped");
             srcConn.setLastDestHost(null);
             srcConn.setLastDestPort(null);
             closeConnection(srcConn, new Exception("Proxy is not connected to any server"));
             srcConn = null;
         }
      }

    return sendSuccess;
  }

  /**
   * Both inputs must be unread at position 0; the result holds first followed by second, ready to
   * read, and both inputs are flipped back to readable. If either input has been read from, it
   * logs and returns null, which sendMessage treats as nothing to write.
   */
  private static ByteBuffer concatByteBuffer(ByteBuffer first, ByteBuffer second)
  {
    ByteBuffer retval = null;

    if (first == null)
      {
        first = ByteBuffer.allocate(0);
      }
    if (second == null)
      {
        second = ByteBuffer.allocate(0);
      }

    if (first.position() == 0 && second.position() == 0)
      {
        retval = ByteBuffer.allocate(first.remaining() + second.remaining());
        retval.put(first);
        retval.put(second);

        first.flip();
        second.flip();
        retval.flip();
      }
    else
      {
        proxyLog.info("Concatenating byte buffers that have not been flipped");
      }

    return retval;
  }

  /**
   * Copies the unread remainder into a new buffer positioned at 0, so a stored leftover write
   * holds only the unsent bytes.
   */
  private static ByteBuffer cleanByteBuffer(ByteBuffer source)
  {
    ByteBuffer retval = ByteBuffer.allocate(source.remaining());
    retval.put(source);
    retval.flip();
    return retval;
  }

  /**
   * A connection with a leftover write is never written again until it drains: a server-side
   * destination raises WriteAbortedException and a client-side one a plain exception. Otherwise
   * the header is built in the destination's framing, joined with the body and written. A partial
   * write stores the rest as the leftover, and a server-to-client request is recorded in the wait
   * queue with the requester's last destination.
   */
  private static void sendMessage(ConnectionInfo fromInfo, ConnectionInfo toInfo,
                                  ByteBuffer outbuf,
                                  boolean doClose)
    throws Exception, WriteAbortedException
  {
    SocketChannel channel = toInfo.getChannel();

    int len = 0;

    if (toInfo.getLeftOverWrite() != null)
      {
        if (toInfo.isServerSide())
          {
            throw new WriteAbortedException("Left over write buffer exists", null);
          }
        throw new Exception("Client Side socket is jammed, discarding response");
      }

      ByteBuffer hdr = createMessageHeader( toInfo, outbuf.remaining());

      ByteBuffer newbuf = concatByteBuffer(hdr,outbuf);
      if(toInfo.isClientSide())
      {
          proxyLog.debug("Trying to send a message on the client side to: " + toInfo.connStr());
      }
      else if (toInfo.isServerSide())
      {
          proxyLog.debug("Trying to send a message on the server side to: " + toInfo.connStr());
      }
      else
      {
          proxyLog.warn("Trying to send a message on an acceptor socket");
      }

    if (channel != null && channel.isConnected() && newbuf != null)
      {
        try
          {
	    if (toInfo.doEncrypt())
	    {
	       len = writeStream(toInfo,newbuf);
	    }
	    else
	    {
               len = channel.write(newbuf);
	    }
          proxyLog.debug("wrote " + len + " bytes to: " + toInfo.connStr());
          }
        catch (Exception ex)
          {
	    proxyLog.debug("While writing to: " +
			   toInfo.connStr() + ", Got exception: " +
			   ex.getClass().toString() + " with message: " +
			   ex.getMessage());

            // On write failure, a connection with nothing outstanding is closed (when doClose
            // allows) and one still owed responses is only write-disabled; an incomplete
            // client-side write throws WriteAbortedException so the caller can retry elsewhere.
            if(toInfo.getOutstanding() == 0)
            {
	     if(doClose)
	     {
		closeConnection(toInfo, ex);
	     }
            }
	  else
	  {
	     toInfo.setIsWriteDisabled(true);
	  }
            if (newbuf.remaining() == 0)
              {
                newbuf = null;
              }
            else
              {
                if (toInfo.isClientSide())
                  {
                    throw new WriteAbortedException("Incomplete write to server " +
                                                    "socket", ex);
                  }
                else
                  {
                    throw new Exception("partially wrote response");
                  }
              }
          }
        if (newbuf != null)
          {
            if (newbuf.remaining() != 0)
              {
                  toInfo.setLeftOverWrite(cleanByteBuffer(newbuf));
              }

            if (fromInfo != null && toInfo != null)
              {
                if (fromInfo.isServerSide() && toInfo.isClientSide())
                  {
                    //save a reference to the origin of the message, and
                    //limit the connection to the correct number of
                    //outstanding messages
                    addWaitQ(fromInfo, toInfo, outbuf);

                    fromInfo.setLastDestHost(toInfo.getHost());
                    fromInfo.setLastDestPort(Integer.toString(toInfo.getPort()));
                }
              }
          }
      }
  }

    /**
     * Builds a zeroed header of messageStartPosition minus 1 bytes, writes the length at its
     * 1-based position in the configured byte order, then writes the magic value. Example: message
     * start 9, length at 5, size 4, big-endian, length 300 gives header bytes 5 to 8 as 00 00 01
     * 2C. Both fields must fit inside the header or CommException is thrown.
     */
    private static ByteBuffer createMessageHeader(ConnectionInfo info, int msgLen) throws CommException
    {

        int messagepos = info.getMessageStartPosition() - 1;
        byte[] buf = new byte[messagepos];
        int lenpos = info.getLengthPosition() - 1;
        int magicpos = info.getMagicPosition() - 1;
        int lensize = info.getLengthSize();
        byte[] magicval = info.getMagicValue();

        int magicsize = 0;
        if(magicval != null)
        {
            magicsize = magicval.length;
        }
        if(magicpos + magicsize <= messagepos && lenpos + lensize <= messagepos)
        {
            int i = 0;
            for( i = 0;i < buf.length; i++)
            {
                buf[i] = 0;
            }

            if (info.getLengthEndian() == ConnectionInfo.EndianType.little)
            {
                for (i = 0; i < lensize; i++)
                {
                    buf[lenpos + i] = (byte)(0xff & msgLen);
                    msgLen >>>= 8;
                }
            }
            else if(info.getLengthEndian() == ConnectionInfo.EndianType.big)
            {
                for (i = lensize-1; i >= 0; i--)
                {
                    buf[lenpos + i] = (byte)(0xff & msgLen);
                    msgLen >>>= 8;
                }
            }
            else
            {
                throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                  "message length endian-ness must be specified");
            }

            //must be self-checking for good API coding practice
            for(i = 0; i < magicsize; i++)
            {
                int pos = magicpos + i;
                buf[pos] = magicval[i];
                if( pos > lenpos  && pos < lenpos + lensize)
                {
                    throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                        "magic number overwrites message length in message header");
                }
            }
        }
        else
        {
              throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                  "length and magic must be in message header, not in message itself");
        }


        return ByteBuffer.wrap(buf);
  }

    /**
     * Writes as much of the stored leftover as the socket takes and clears it only when fully
     * drained; failures are logged and rethrown for the caller to close the connection.
     */
    private static void sendLeftOverWrite(ConnectionInfo cInfo) throws Exception
  {
    SocketChannel channel = cInfo.getChannel();
    ByteBuffer leftover = cInfo.getLeftOverWrite();

    if (leftover != null)
      {
        try
          {
	      if ( cInfo.doEncrypt() )
	      {
		  writeStream(cInfo, leftover);
	      }
	      else
	      {
		  channel.write(leftover);
	      }
          }
        catch (Exception ex)
          {
            proxyLog.info("While writing to: " + cInfo.connStr() + ", " +
                          "Got exception: " + ex.getClass().toString() +
                          " with message: " + ex.getMessage());

            throw ex;
          }

        if (leftover.remaining() == 0)
          {
            cInfo.setLeftOverWrite(null);
          }
      }
  }

  /**
   * Records the requester under the request ID in the client channel's wait queue, sets its send
   * time as the base for the response timeout and adds an outstanding slot to the client
   * connection. A duplicate ID throws instead of overwriting. When the buffer still has bytes
   * remaining, the select timeout is capped at the write timeout.
   */
  private static void addWaitQ(ConnectionInfo fromInfo, ConnectionInfo toInfo,
                               ByteBuffer msg) throws Exception
  {
    if (toInfo.isClientSide() && fromInfo.isServerSide())
      {
        MessageInfo msgInfo = findMsgInfo(msg);
        if (msgInfo != null)
          {
            String idString = msgInfo.getIDString(msg);
            if (idString != null)
              {
                Map<String, ConnectionInfo> waitQ =
                  waitingMess.get(toInfo.getChannel());

                if (waitQ == null)
                  {
                    waitQ = new HashMap<String, ConnectionInfo>();
                    waitingMess.put(toInfo.getChannel(), waitQ);
                  }
                else if (waitQ.get(idString) != null)
                  {
                     proxyLog.warn(idString + " is already in the waitQ for " +
                                   toInfo.connStr());
                     throw new Exception("Add Wait Q failure");
                  }
                waitQ.put(idString, fromInfo);
                proxyLog.debug("Adding wait queue id: " + idString +
                               " to wait Q for: " + toInfo.connStr() +
                               " total is now: " + waitQ.size());
                fromInfo.setRequestSentTime(System.currentTimeMillis());
                toInfo.setOutstanding(toInfo.getOutstanding() + 1);
                if (msg.remaining() != 0 &&
                    minRemainingTime > ProxyConfig.getWriteTimeOutSecs() * 1000)
                  {
                    setMinRemainingTime(ProxyConfig.getWriteTimeOutSecs() * 1000);
                  }
              }
            else
              {
                proxyLog.warn("addWaitQ() no idString found for msg from: " +
                              fromInfo.connStr());
              }
          }
        else
          {
            proxyLog.warn("addWaitQ() no message type found for msg from: " +
                          fromInfo.connStr());
          }
      }
    else
      {
        proxyLog.warn("addWaitQ() tried to add a non-server msg from: " +
                      fromInfo.connStr() + " to " +
                      "wait queue for: " + toInfo.connStr());
      }
  }

  /**
   * Full close: removes the connection from the routing maps and lists, informs an accepted peer
   * of the reason, fails every request waiting on a client-side connection and schedules its
   * reconnect, closes the socket, then resets the object to a disabled state. Already-disabled
   * connections fall through to a debug message, so repeated calls are harmless.
   */
  private static void closeConnection(ConnectionInfo info, Exception reason)
  {
    if (ProxyConfig.isDebugOn())
    {
       proxyLog.debug("Closing connection close for " + info.connStr());
    }

    if (info != null && !info.isDisabled())
      {
        SocketChannel channel = info.getChannel();
        if (channel != null)
          {
            clientSide.remove(channel);

            removeInfoFromList(clientList,info);

            // An error is written only to a still-connected accepted connection closed for a
            // reason; a "Request Timeout" reason is sent under the name ProxyRequestTimeout.
            if (serverSide.remove(channel) != null &&
                channel.isOpen() && channel.isConnected() && reason != null)
              {
                String name = reason.getClass().getName();
                String message = reason.getMessage();

                if(message != null && message.equals("Request Timeout"))
                {
                    name = "ProxyRequestTimeout";
                }
                sendError(info, name, message);
              }

              // For a client-side connection, threads waiting for virtual responses are woken,
              // every still-active requester is closed by cleanQ, and the queue is dropped. A
              // connection still pending waits a full retry interval before reconnecting;
              // otherwise soonestNewConnectionMSecs allows a quick retry.
              if (info.isClientSide())
              {
                Map<String, ConnectionInfo> waitQ = waitingMess.get(channel);
                if (waitQ != null)
                { 
              	  Collection<ConnectionInfo> infos = waitQ.values();
              	  for (ConnectionInfo curr : infos)
              	  {
              		  Thread it = curr.getSourceThread();
              		  if (it != null)
              		  {
          				synchronized(it){

	  	                it.notifyAll();
                		  }
              		  }
              	  }                	
                  cleanQ(waitQ, info.getHost(), info.getPort());
                }
                waitingMess.remove(channel);

                if (pendingConnectList.remove(info))
                  {
                    info.setRequestSentTime(System.currentTimeMillis());
                  }
                else
                  {
                    info.setRequestSentTime(soonestNewConnectionMSecs());
                  }
              }
            if (info.doEncrypt())
              {
                try
                  {
                    if (!channel.isBlocking())
                      {
                        channel.configureBlocking(true);
                      }
                  }
                catch (Exception ex)
                 {
                 }
             }

            // Client-side sockets are closed after a closeWait pause and always with the linger
            // flag; accepted sockets linger only when closeLingerSecs is above zero.
            if (info.isClientSide())
             {
              proxyLog.info("Closing TCP connection with: " + info.connStr());

              //close client-side connections only after a wait
              try {
                  Thread.sleep(ProxyConfig.getCloseWaitMSecs());
            }
              catch (InterruptedException e) {};

              CommUtils.closeConnection(channel, true);
          }
        else
          {
             proxyLog.debug("closing TCP connection with: " + info.connStr());

              CommUtils.closeConnection(channel,
                                       info.getCloseLingerSecs() > 0);
         }
       }

        if (info.getServerChannel() != null)
          {
            acceptors.remove(info.getServerChannel());
          }

        // The reset leaves the object disabled with nothing outstanding, the state
        // startConnectThread needs before it will reconnect a client definition.
        info.setServerChannel(null);
        info.setLeftOverHdr(null);
        info.setLeftOverRead(null);
        info.setLeftOverWrite(null);
        info.setOutstanding(0);
        info.setPriority(0);
        info.setIsWriteDisabled(true);
        info.setIsDisabled(true);
        info.setSSLSocket(null);
        info.setLocalPort(0);

        // Wakes a connect thread that may be waiting on its own monitor.
        Thread it = info.getConnectThread();
        if (it != null)
        {
            synchronized( it )
            {
                it.notifyAll();
            }
        }
        info.setConnectPending(false);
      }

     else if (info != null && (ENABLE_LISTENERS || !info.isServerSide()))
      {
       proxyLog.debug("Re-closing TCP connection with: " + info.connStr());
     }
  }

  /**
   * Writes an error frame of name, message, last destination host and port, each followed by a
   * carriage return, after "!e". Example: name ProxyRequestTimeout, message "Request Timeout", no
   * last destination gives "!eProxyRequestTimeout\rRequest Timeout\r\r\r". An empty message
   * becomes "Unknown Error".
   */
  private static void sendError(ConnectionInfo info, String name, String message)
  {
    if (!info.getChannel().isConnected() ||
        !info.getChannel().isOpen())
    {
        return;
    }

    String cmdbuf = "!e";

    cmdbuf += name;
    cmdbuf += "\r";
    if (message == null || message.length() == 0)
      {
        cmdbuf += "Unknown Error";
      }
    else
      {
        cmdbuf += message;
      }
    cmdbuf += "\r";
    if (info != null)
      {
        String hostname = info.getLastDestHost();
        if (hostname != null && hostname.length() > 0)
          {
            cmdbuf += hostname;
          }
      }
    cmdbuf += "\r";
    if (info != null)
      {
        String portnum = info.getLastDestPort();
        if (portnum != null && portnum.length() > 0)
          {
            cmdbuf += portnum;
          }
      }
    cmdbuf += "\r";

    ByteBuffer outbuf = ByteBuffer.wrap(cmdbuf.getBytes());

    // Writing is skipped for the fixed server-side read failure text, and doClose false keeps a
    // failed write from re-entering closeConnection; any exception is swallowed.
    if (!"Server Side Exception".equals(message))
    {
    	    try
    	    {
    	      sendMessage(null, info, outbuf, false);
    	    }
    	    catch (Exception ex)
    	    {
      }
    }
  }

  /**
   * Closes every still-active requester in the queue with "Request Timeout" and logs their IDs in
   * one warning; an empty or null queue does nothing.
   */
  private static void cleanQ(Map<String, ConnectionInfo> waitQ, String host, int port)
  {
    if (waitQ != null && waitQ.size() != 0)
      {
        StringBuffer outstr = new StringBuffer();
        outstr.append("Request Q for " + host + ":" + port + " is not empty." +
                      "  The following requests (IDs) are being discarded:");
        int count = 0;

        for (Map.Entry<String, ConnectionInfo> one : waitQ.entrySet())
          {
        ConnectionInfo info = one.getValue();

            if (!info.isDisabled())
            {
            outstr.append("\n" + one.getKey());
            closeConnection(info,new Exception("Request Timeout"));
            count++;
            }
          }

        if (count > 0)
          {
            proxyLog.warn(outstr.toString());
          }
      }
  }

  /**
   * Resumes a partial body if one is stored; otherwise reads the header to learn the body size and
   * allocates for it. Returns the complete body, or null while still incomplete with the partial
   * buffer stored for later. A negative read count closes the connection.
   */
  private static ByteBuffer recvMessage(ConnectionInfo info) throws Exception
  {
    ByteBuffer inbuf = info.getLeftOverRead();
    info.setLeftOverRead(null);

    ByteBuffer retval = null;
    if (inbuf == null)
      {
        int msgSize = getMessageSize(info);
        if (msgSize > 0)
          {
            // Multi-buffered connections read one extra byte, which becomes the first byte of the
            // next header.
            if(info.isMultiBuffered()){
                inbuf = ByteBuffer.allocate(msgSize +1);
                }
            else {
              inbuf = ByteBuffer.allocate(msgSize);
             }
          }
      }

    if (inbuf != null)
      {

        int numRead = readMinimum(info, inbuf);
        if (numRead < 0)
          {
            closeConnection(info, null);
          }
        else
          {
            // Full buffer: the extra byte seeds a new leftover header at position 1 and the body
            // is copied out. One byte short: exactly the body arrived. More missing: stored for
            // later.
            if(info.isMultiBuffered()){
                ByteBuffer newbuf = ByteBuffer.allocate(inbuf.limit() - 1);
                if(inbuf.remaining() == 0)
                {
                    info.setLeftOverHdr(ByteBuffer.allocate(info.getMessageStartPosition() - 1));
                    info.getLeftOverHdr().put(inbuf.array()[inbuf.limit()-1]);
                    newbuf.put(inbuf.array(),0,inbuf.limit()-1);
                    newbuf.flip();
                    retval = newbuf;

                }
                else if(inbuf.remaining() == 1)
                {
                    inbuf.flip();
                    newbuf.put(inbuf);
                    newbuf.flip();
                    retval = newbuf;
                }
                else if(inbuf.remaining() > 1)
                {
                    info.setLeftOverRead(inbuf);
              }
            }
            else
            {
                if (inbuf.remaining() > 0)
                {
                   info.setLeftOverRead(inbuf);
                }
                else
                {
                  inbuf.flip();
                  retval = inbuf;
                 }
           }

            // Reset the virtual request and response message buffers
            info.setVirtualRequest(null);
            info.setVirtualResponse(null);
            info.setSourceThread(null);

            // Each read also resets per-frame state: the translation flag and a full retry budget.
            info.setTranslated(false);
            info.setRetryCount(ProxyConfig.getRetryAttempts());
          }
      }

    return retval;
  }

  /**
   * Reads the header into a buffer of messageStartPosition minus 1 bytes, keeping a partial header
   * in leftOverHdr between calls, and returns the body length once the header is complete, or 0
   * before that. With magic checking on, a header whose bytes differ from the magic value makes
   * reportMessageProblem throw.
   */
  private static int getMessageSize(ConnectionInfo info) throws Exception
  {
    int retval = 0;
    ByteBuffer buff = info.getLeftOverHdr();

    //calculate how much we want to read
    if (buff == null)
      {
        // Example: length at 5 with size 4 ends at 9, which fits a message start of 9; with a
        // message start of 8 the length would overlap the body, so it is rejected.
        if (info.getLengthPosition() + info.getLengthSize() >
            info.getMessageStartPosition())
          {
            throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                                    "Currently do not support message length " +
                                    "inside of message");
          }
        buff = ByteBuffer.allocate(info.getMessageStartPosition() - 1);
      }

    int numRead = 0;

    if (buff.remaining() > 0)
      {
        numRead = readMinimum(info, buff);
      }

    if (numRead > 0)
      {
        if (buff.remaining() > 0)
          {
            proxyLog.debug("Partial read of message header " + info.connStr());
            info.setLeftOverHdr(buff);
          }
        else
          {
            info.setLeftOverHdr(null);
          }
      }
    if (buff.remaining() == 0)
      {
        buff.flip();
        retval = (int)extractLength(info, buff);
      }

     if (info.getVerifyMagic() && !verifyMagic(info, buff))
     {
       reportMessageProblem(info,buff);
     }

    return retval;
  }

  /**
   * Compares the magic value against the header bytes at its 1-based position.
   */
  private static boolean verifyMagic(ConnectionInfo info, ByteBuffer buff)
    throws Exception
  {
    boolean success = true;

    byte[] bytes = buff.array();
    byte[] magic = info.getMagicValue();
    int magicPos = info.getMagicPosition() - 1;

    int magicLen = magic.length;

    for (int i = 0; i < magicLen; i++) {
        if (bytes[i + magicPos] != magic[i]) {
            success = false;
            break;
        }
    }

    return success;
  }

  /**
   * Logs a role-specific hint about mismatched encryption or header configuration, dumping the
   * header bytes for client-side connections with the SLM header type, then always throws so the
   * caller closes the connection.
   */
  private static void reportMessageProblem(ConnectionInfo info, ByteBuffer buff)
    throws Exception
  {


    String sslmsg = "SSL";

    if (info.isServerSide())
    {
	    if (info.doEncrypt())
	    {
		sslmsg = "non-" + sslmsg;
	    }

	    if (info.getHeaderType() == ConnectionInfo.HeaderType.SLM)
    {
	      proxyLog.warn("Either a non-SDK client or a " + sslmsg +
			    " configured or a PNS header SDK from " +
			    info.connStr() + " has tried to connect");
    }
	    else if (info.getHeaderType() == ConnectionInfo.HeaderType.PNS)
	    {
	      proxyLog.warn("Either a non-SDK client or a " + sslmsg +
			    " configured or a SLM header SDK from " +
			    info.connStr() + " has tried to connect");
	    }
	    else
	    {
	      proxyLog.warn("Either a non-SDK client or a " + sslmsg +
			    " configured SDK from " +
			    info.connStr() + " has tried to connect");
    }
    } else
      if (info.isClientSide())
      {
	      if (!(info.doEncrypt()))
	      {
		  sslmsg = "non-" + sslmsg;
	      }

         if (info.getHeaderType() == ConnectionInfo.HeaderType.SLM)
        {
           proxyLog.warn("Four length bytes at start of message are wrong " +
                  "(bad magic number) for server: " + info.connStr() + " Make sure server is configured as " + sslmsg + " with big-endian 4 byte message length (config \"L\")");
	   proxyLog.warn(Utils.printByteBuffer("bad message header, read header as: ",buff, 0,info.getMessageStartPosition() - 1));
        }
        else
        {
          proxyLog.warn("Invalid Message Header from: " + info.connStr());
        }
      }

    throw new Exception("badly formed message size");
  }

  /**
   * Copies the length bytes into big-endian order and decodes them with DataInputStream. Example:
   * little-endian 4-byte field 10 00 00 00 is reversed to 00 00 00 10 and read as 16. Only 2, 4 or
   * 8 bytes are supported; anything else throws CommException.
   */
  private static long extractLength(ConnectionInfo info, ByteBuffer buff)
    throws Exception
  {
    long retval = 0;
    byte[] bytes = buff.array();

    int numbytes = info.getLengthSize();
    byte[] lengthBuf = new byte[numbytes];
    int i;
    int j;

    int lengthPos = info.getLengthPosition() - 1;

    if (info.getLengthEndian() == ConnectionInfo.EndianType.little)
      {
        j = numbytes - 1;
        for (i = 0; i < numbytes; )
          {
            lengthBuf[i++] = bytes[j-- + lengthPos];
          }
      }
    else if (info.getLengthEndian() == ConnectionInfo.EndianType.big)
      {
         for (i = 0; i < numbytes; )
          {
            lengthBuf[i] = bytes[i + lengthPos];
        	i++;
          }
      }
    else
      {
     throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                  "Message length endian: " + info.getLengthEndian() +
                  " not supported.");
      }

    ByteArrayInputStream bstream = new ByteArrayInputStream(lengthBuf);

    DataInputStream istream = new DataInputStream(bstream);

    try
      {
        switch (numbytes)
	{
	case 2:
	    retval = istream.readShort();
	    // readShort is signed, so masking restores the unsigned value: FF FE reads as -2 and
	    // becomes 65534.
	    if(retval < 0)
	    {
		long mask = 0xffff;
		retval &= mask;
	    }
	    break;
	case 4:
	    retval = istream.readInt();
	    break;
	case 8:
	    retval = istream.readLong();
	    break;
	default:
	    throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
				    "Size of message length: " +
				    numbytes +
				    " in header is not supported.");
	}
    }
    catch (java.io.IOException ex)
    {
      throw new Exception("could not read length");
    }

    return retval;
  }

  /**
   * Reads until the buffer is full (or one byte short for multi-buffered connections), the socket
   * gives 0 bytes, or a plain channel has nothing more pending according to isReadData. EOF
   * throws, as does a failure after some bytes arrived, reported as data lost. Returns the total
   * bytes read in this call.
   */
  private static int readMinimum(ConnectionInfo info, ByteBuffer inbuf) throws Exception
  {
       boolean partialMessage = true;
       int bytesRead = 0;
       int totalRead = 0;

       SocketChannel channel = info.getChannel();
	while (partialMessage)
	{
	    if (channel.isConnected())
	    {
		try
		{
			   if (info.doEncrypt())
		       	   {
		      	      bytesRead = readStream(info,inbuf);
		       	   }
		       	   else
		       	   {
		      bytesRead = channel.read(inbuf);
		       	   }

		    if (bytesRead > 0)
		    {
			totalRead += bytesRead;
			info.setLastSuccessfulReadTime(System.currentTimeMillis());
		    }
		}
		catch (Exception ex)
		{
		    //check to see if we lost any bytes
			    if (inbuf.position() > 0)
		    {
			proxyLog.warn(info.connStr() + " got exception during read(): " +
				      ex.getClass().toString() + " with message: " +
				      ex.getMessage());
			proxyLog.warn(ex.getMessage() + " length is: " +
				      inbuf.position() +
				      " only part of message " +
				      "read. ");
			if (ProxyConfig.isDebugOn())
			{
			  proxyLog.debug("it was: " +
					 new String(inbuf.array(), 0, inbuf.position()));
		    }
			throw new Exception("\"data lost\" read failure for " + info.connStr(),
					    ex);
		    }
			    else
		    {
			throw ex;
		    }
		}

		// leave if all read
			if (inbuf.remaining() == 0 || ( info.isMultiBuffered() && inbuf.remaining() == 1))
		{
		    partialMessage = false;
		    break;
		}

		if (bytesRead < 0)
		  {
		    throw new Exception("EOF read failure.");
		}
		else if (bytesRead == 0)
		{
				   if (!info.doEncrypt())
			       {
				       proxyLog.debug("got zero bytes from " + info.connStr());
				   }

		    break;
		}
		else if (!info.doEncrypt() && !isReadData(channel))
		{
		    proxyLog.debug("Read " + bytesRead +
				   " bytes. Nothing more to read now from " + info.connStr());
			break;
		}
	    }
	    else
	    {
		throw new Exception("no longer connected.");
	    }
	}

	//Optimization when doing SSL
	if (partialMessage && info.doEncrypt())
	{
	    setMinRemainingTime(ProxyConfig.getFinishReadWaitMSecs());
	}
	return totalRead;
    }

    /**
     * Cancels every key and calls selectNow so the cancelled keys are deregistered; channels can
     * then register again without CancelledKeyException. A null selector is opened fresh. On
     * failure the selector is closed and null returned.
     */
    private static Selector recycleSelector(Selector sel)
    {
       Selector retval = null;

       try
        {
	  if (sel == null)
	  {
	     sel = Selector.open();
	  }
	  else
	  {
             SelectionKey key = null;
             for (SelectionKey theKey : sel.keys())
	     {
		key = theKey;
	   key.cancel();
            }

         sel.selectNow();
          }
	  retval = sel;
       }

	catch (Exception ex)
	  {
            proxyLog.info("Got exception during selector recycling: " +
                          ex.getClass().toString() + " with message: " + ex.getMessage());
           try
          {
                sel.close();
             }
            catch (java.io.IOException e)
             {
	    proxyLog.info("While closing a selector, got exception: " +
                         e.getClass().getName() + " with message: " + e.getMessage());  }
	}

    return retval;
  }

  /**
   * Polls the channel on the secondary selector, opening or recycling it first so no stale key is
   * still registered.
   */
  private static boolean isReadData(SocketChannel channel) throws Exception
  {
     if (tmpselector == null)
     {
         tmpselector = Selector.open();
     }
     else
     {
        tmpselector = recycleSelector(tmpselector);
     }

     boolean retval = false;

     if (tmpselector != null)
     {
       retval = isReadData(channel, tmpselector);
     }

     return retval;
  }
  //Tests, without waiting, whether data is ready to be read on the channel
  private static boolean isReadData(SocketChannel channel, Selector sel)
    throws Exception
  {
    // Registers for reads, checks once with selectNow, and reports true only if this channel's key
    // was selected. The key is unregistered afterwards so the channel can later switch to blocking
    // mode; a failed registration or select yields false.
    Set<SelectionKey> keys = null;
    SelectionKey key = null;

    boolean isSuccess = false;
    boolean inputPresent = false;

    try
      {
        key = channel.register(sel, SelectionKey.OP_READ);
      }
    catch (Exception ex)
      {
        proxyLog.info("While registering a select key, Got exception: " +
                      ex.getClass().toString() + " with message: " + ex.getMessage());
      }

    try
      {
        //sometimes there won't be a key if the socket is closing
        if (key != null)
          {
             if (sel.selectNow() != 0)
             {
		inputPresent = true;
               keys = sel.selectedKeys();
                 }
          }
      }
    catch (Exception ex)
      {
          proxyLog.info("While in select, Got exception: " +
                    ex.getClass().toString() + " with message: " + ex.getMessage());
      }

    if (inputPresent)
      {
        if (keys != null && keys.contains(key))
          {
            isSuccess = true;
          }

      else
      {
           proxyLog.info("select() returned invalid SelectKey");
         }
     }

    try
      {
        if (key != null)
        {
             unregisterKey(key, sel);
          }
    }
    catch (Exception ex)
      {
        proxyLog.info("Got exception during SelectionKey.cancel(): " +
                      ex.getClass().toString() + " with message: " +
                      ex.getMessage());
      }

    return isSuccess;
  }

  /**
   * Set by startupComm and startListeners and cleared by doShutdown.
   */
  public boolean isStarted()
  {
    return started;
  }

  /**
   * Resolves the home directory from the first argument (a leading SPECTRUM_HOME= prefix is
   * stripped) or the environment and stores it as a system property before the configuration
   * loads. Construction failures are diagnosed and exit with status 1; failures in startupComm or
   * processLoop exit with status 2.
   */
  public static void main(String[] args)
  {
    String commandLineSpectrumHome = null;

    if (args.length > 0)
    {
       commandLineSpectrumHome = args[0];

        // this is hack to protect against starting the main with
		// SPECTRUM_HOME=<dir>
	if (commandLineSpectrumHome.startsWith("SPECTRUM_HOME="))
      {
		commandLineSpectrumHome = commandLineSpectrumHome.replaceFirst("SPECTRUM_HOME=", "");
      }
    }

    if (commandLineSpectrumHome == null) {
      commandLineSpectrumHome = Utils.getenv(ProxyServer.SPECTRUM_HOME);
    }

    if (commandLineSpectrumHome != null)
    {
      System.setProperty(ProxyServer.SPECTRUM_HOME, commandLineSpectrumHome);
    }

    ProxyServer proxyServer = null;
    try
    {
      proxyServer = new ProxyServer();
    }
    catch (Exception ex)
    {
      String home = null;
      home = System.getProperty(ProxyServer.SPECTRUM_HOME);

      // check to see java version
      String javaVersion = System.getProperty("java.version");
      // The environment is consulted as a fallback only when the version string does not start
      // with "1.4".
      boolean not_14 = false;
      if (javaVersion != null) {
        if (javaVersion.startsWith("1.4")) {
          not_14 = false;
        } else {
          not_14 = true;
        }
      }

      if (home == null)
      {
        if (not_14) {
          home = Utils.getenv(ProxyServer.SPECTRUM_HOME);
    }
      }

      // A logger with no appenders would print nothing, so it is dropped and messages go to
      // standard error.
      if (proxyLog != null && proxyLog.getAllAppenders().hasMoreElements() == false)
      {
      	   proxyLog = null;
      }

      if (home == null)
      {
         String msg = SPECTRUM_HOME + " must be specified in the " +
                (not_14?"system environment, in the ":"") +
                "VM environment or on the command line.";
          if (proxyLog != null)
        {
            proxyLog.warn(msg);
          }
          else
          {
          	System.err.println(msg);
          }
       }
      else
      {
            File fobj = new File(home);
            if (!fobj.exists())
              {
                System.err.println("File/Directory: " + home + " does not exist");
           }
      }

	if (proxyLog != null)
	{
           proxyLog.error("EXITING.", ex);
	}
	else
	{
		System.err.println("Fatal Error, Exiting");
		ex.printStackTrace(System.err);
	}

      System.exit(1);
    }

    if (proxyServer != null)
    {
    try
      {
        proxyServer.startupComm();

        proxyServer.processLoop();
      }
    catch (Exception ex)
      {
	  if (proxyLog == null)
	  {
	      proxyLog = ProxyConfig.getProxyLog();
	  }
	  if (proxyLog != null)
	  {
	      proxyLog.error("Fatal Error, EXITING.", ex);
	  }

        System.exit(2);
      }
  }
  }
}
