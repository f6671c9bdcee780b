package com.teltavel.sdk.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Daemon thread that periodically closes client TCP connections which have been idle
 * for the configured number of seconds
 */
public class TCPConnectMonitor extends Thread{
   private Logger logger;
   private Map <Thread, ClientInfo> clientList;
   private int closeIdleConnectionSecs;

   /**
    * TCP connect monitor constructor
    *
    * @param closeIdleConnectionSecsVal time in seconds before a connection is considered idle
    * @param clientListVal this map object contains all of the active Client TCPs connections
    * @param loggerVal Logger object to use for logging
    */
   TCPConnectMonitor(int closeIdleConnectionSecsVal, Map <Thread,ClientInfo > clientListVal,Logger loggerVal){
      closeIdleConnectionSecs = closeIdleConnectionSecsVal;
      clientList = clientListVal;
      logger = loggerVal;
      // Daemon so that a still-running monitor does not keep the JVM from exiting.
      setDaemon(true);
      return;
   }
   
   /**
    * Closes every non-busy entry within a second of the idle limit and returns the largest elapsed
    * idle time among the non-busy entries it kept, or 0 if none remain.
    */
   private long removeIdle(long closeIdleMSecs) {
      long largestElapsedMSecs;

      // The map lock is held for the whole scan and removal. Keys are collected first because
      // removing from the map while iterating its entrySet would throw
      // ConcurrentModificationException.
      synchronized(clientList){
         // collect idle connections first, then remove and close them
         List <Thread>markForRemoval = new ArrayList< Thread>();
         largestElapsedMSecs = 0;
         for ( Map.Entry< Thread, ClientInfo> e : clientList.entrySet() ){
            ClientInfo cInfo =(ClientInfo) e.getValue();
            if( cInfo.isBusy() ){
               // if a connection is currently in use, move on
               continue;
            }
            long itemAccessMSecs = cInfo.getLastAccessTime();
            long elapsedMSecs = System.currentTimeMillis()-itemAccessMSecs;
            long remaining = closeIdleMSecs - elapsedMSecs; 
            // Entries within a second of the limit close now rather than a full sleep later. With
            // a 30000 ms limit and 29500 ms elapsed, remaining is 500, so it is closed.
            if( remaining < 1000l ){
               // less than a second left before the idle limit, mark it for removal
               markForRemoval.add( e.getKey() );
            } else if( elapsedMSecs > largestElapsedMSecs ){
               largestElapsedMSecs = elapsedMSecs;
            }
         }
         // get rid of any marked entries (still holding the lock on the clientList map)
         for( Thread key : markForRemoval ){
            try{
               ClientInfo entry = clientList.get(key);
               // remove the item from the map prior to closing the connection
               clientList.remove( key );
               logger.debug("TCPConnectMonitor closing connection with "+entry.getHost() );
               CommUtils.closeConnection(entry);
            }catch(Exception e){
               // log the notice
               logger.warn("While closing an idle socket got exception: "+e.getClass().getName()+" with message: "+e.getMessage());
            }
         }
      }
      return largestElapsedMSecs;
   }

   /**
    * This method determines if a tcp connection has been idle for the configured length of time.
    * If this happens to be the case the connection is closed. The thread ends once no clients remain.
    *
    */
   public void run(){
      // The long multiplier keeps large second values from overflowing int.
      long closeIdleMSecs = closeIdleConnectionSecs * 1000L;

      logger.debug("TCPConnectMonitor() starting");
      // The thread ends once the map is empty.
      while( clientList.size() > 0 ){
         long largestElapsedMSecs = removeIdle( closeIdleMSecs );
         try{
            // Sleeps until the longest-idle surviving entry would reach the limit. With a 30000 ms
            // limit and 12000 ms elapsed, it sleeps 18000 ms; with no survivors it sleeps the full
            // 30000.
            long shortestWait = (closeIdleMSecs - largestElapsedMSecs);
            if( shortestWait <= 0 ) shortestWait = closeIdleMSecs;
            Thread.sleep( shortestWait );
         }catch(InterruptedException e){
            logger.warn("While sleeping got exception: "+e.getClass().getName()+" with message: "+e.getMessage());
         }
      }
      logger.debug("TCPConnectMonitor thread is ending");
      return;
   }
}
