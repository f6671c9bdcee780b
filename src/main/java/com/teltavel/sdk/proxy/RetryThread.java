package com.teltavel.sdk.proxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * RetryThread re-submits transactions that have been placed on the retry list
 * once their retry interval has expired.
 * <p/>
   When adding a transaction to the retry list, the ConnectionInfo instance passed in holds the
   original message, which is handed back to the proxy server as a virtual request when it is retried.
 */
public class RetryThread extends Thread {
	// list of transactions eligible to be retried
	private static List<ConnectionInfo> retryList = new ArrayList<ConnectionInfo>();

    // list of possible destinations for a transaction
    private static List<ConnectionInfo> destinationList = new ArrayList<ConnectionInfo>();

	// this is the retry interval.  keep it in milliseconds for fast comparison.
	private static long retryIntervalMSecs = 0;

	// the running retry thread, used as the monitor for waiting and notification
	private static Thread retryThread = null;

	/**
	 * Static and shared by all instances; only the constructor assigns it, so the static methods
	 * need an instance to have been constructed first.
	 */
	private static Logger logger = null;

    /**
     * Slack when deciding a retry is due, so a wait that ends slightly early does not cause an
     * extra short wait.
     */
    private static final int TIMER_RESOLUTION = 100;

    // set when retry list has element added to it
    private static boolean notifyFlag = false;

    private boolean _running;

	RetryThread(Logger logging) throws Exception {
		super("RetryThread");
		// Must precede addDestinations, which logs through this static logger.
		logger = logging;
		// Daemon, so a waiting retry thread does not keep the JVM alive.
		setDaemon(true);
		// Seconds to milliseconds, e.g. 30 gives 30000.
		retryIntervalMSecs = ProxyConfig.getRetryIntervalSecs() * 1000;
        addDestinations();
	}

    /**
     * Copies the client destinations as possible targets for retry
     *
     * @throws Exception
     */
    public static void addDestinations() throws Exception {
        // Cleared first so repeated calls replace the destinations rather than append to them.
        destinationList.clear();
        // Up to four attempts, 10 ms apart; a failed attempt clears any partial copy so the next
        // one starts empty.
        for(int i=0; i<4; i++) {
            try {
                for (ConnectionInfo info : ProxyConfig.getClientSideDefs()) {
                    destinationList.add(info);
                }
            }
            catch(Exception e) {
                logger.warn("Retry thread got exception: " + e.getClass().getName() + " with message: " + e.getMessage()  + " while copying destinations");
                destinationList.clear();
                Thread.sleep(10);
                continue;
            }
            break;
        }
        // Throws if every attempt failed or no client side is defined.
        if(destinationList.size() == 0)
            throw new Exception("No Clients Defined for Retry Thread");
        logger.info("Retry thread sees " + destinationList.size() + " possible destinations");
    }

	/**
	 * add a connectinfo to the retry list.  Saves the original data and
	 * start time in the connection info object for retry.
	 * @param info - the ConnectionInfo who's transaction is to be retried
	 * @param msg - old transcation's message
	 */
	static public void addRetry ( ConnectionInfo info, byte[] msg ) {
        logger.debug("Putting message on retry list");
        boolean firstEntry;
		synchronized ( retryList ) {
			// Sent time is set to now so the first retry comes one full interval after queuing.
			info.setRequestSentTime(System.currentTimeMillis());
			info.setVirtualRequest(msg);
			retryList.add(info);
			firstEntry = retryList.size() == 1;
		}
        // Size is read inside the lock. Only the change from empty to one entry notifies, because
        // with a non-empty list the thread is already on a timed wait.
        if(firstEntry) {
            logger.info("Notifying retry thread");
            // retryThread is assigned only in run(), so the thread must have started before
            // anything is queued.
            synchronized(retryThread) {
                notifyFlag = true;
                retryThread.notifyAll();
            }
        }
	}

    static public void clearRetries() {
        synchronized(retryList) {
            retryList.clear();
        }
    }

	/**
	 * remove a list of ConnectionInfo instances from the retry list after they have been retried.
	 * @param list of ConnectionInfo instances who's original transaction has been retried
	 */
	static private void removeRetries ( List<ConnectionInfo> list ) {
		logger.debug("Removing " + list.size() + " entries from retry list");

		synchronized ( retryList ) {
			for ( ConnectionInfo info : list )
				retryList.remove(info);
		}
	}

	/**
	 * hands each ConnectionInfo to the proxy server as a virtual request.
	 * @param list - List of ConnectionInfo holding info for the retry creation
	 */
	private void retryTransactions ( List<ConnectionInfo> list ) {
        logger.info("Retrying " + list.size() + " transactions");

		for (ConnectionInfo info : list)
			ProxyServer.addVirtualRequest(info);
	}

	public void run () {
		logger.info ( "Starting Retry Thread" );
        long waitMSecs = 0;
        boolean goodOne = false;
        retryThread = Thread.currentThread();
        List<ConnectionInfo> currList = new ArrayList<ConnectionInfo>();
        List<ConnectionInfo> badList = new ArrayList<ConnectionInfo>();

        _running = true;
        while(_running) {
            try {
                synchronized(retryThread) {
                    /* wait until the computed wait time expires or someone adds an entry
                       to an empty retry list; a wait time of 0 waits until notified.
                       if notified while no wait time is set, wait the full retry interval.
                    */

                    if(waitMSecs == 0 && notifyFlag) {
                        // The flag means an add notified while this thread was not waiting;
                        // wait(0) would then block until the next notify, so the full interval is
                        // waited instead.
                        waitMSecs = retryIntervalMSecs;
                    }
                    if(waitMSecs > 0)
                        logger.debug("Retry thread waiting " + waitMSecs + " milliseconds for retry activity");
                    else
                        logger.info("Retry thread sleeping until needed");
                    // Check to see if the server is shutting down
                    if(!_running)
                        return;
                    // The _running check and the wait share the monitor doShutdown notifies on, so
                    // shutdown is either seen before waiting or wakes the wait. wait(0) waits
                    // until notified.
                    retryThread.wait(waitMSecs);
                    notifyFlag = false;
                }

                goodOne = false;
                // A destination is usable when enabled, writable, not mid-connect, and holding a
                // channel or an encrypted SSL socket. The result decides whether due entries with
                // retryCount >= 2 are sent or only counted down.
                for(ConnectionInfo each : destinationList) {
                    if(!each.isDisabled() && !each.isWriteDisabled() && each.getConnectThread() == null
                       && (each.getChannel() != null || (each.doEncrypt() && each.getSSLSocket() != null))) {
                        logger.debug("Retry thread has found a good destination");
                        goodOne = true;
                        break;
                    }
                }
                if(retryList.size() > 0)
                    waitMSecs = getDueRetries(currList, badList, goodOne);
                else
                    waitMSecs = 0;

                if(currList.size() > 0) {
                    logger.debug("Retry list now has " + retryList.size() + " members");
                    // Entries are removed before being handed to the proxy server. Disabled
                    // entries in badList are removed only in a pass that also has due
                    // transactions.
                    removeRetries(currList);
                    removeRetries(badList);
                    retryTransactions(currList);
                    logger.debug("Retry Thread Waking up Selector");
                    ProxyServer.wakeupSelector();      // Wake up selector to process the new virtual requests
                    currList.clear();
                    badList.clear();
                }
                // Keeps a timed wait while entries remain, so pending retries are not left waiting
                // for a notify.
                if(retryList.size() > 0 && waitMSecs == 0)
                    waitMSecs = retryIntervalMSecs;
            }
            catch(Exception e) {
                logger.warn("Main loop in retry thread got exception: " + e.getClass().getName() + " with message: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Scan the retry list for transactions that can be retried now or later
     *
     * Decrement the retry count for each that is due to be retried
     * Build the current retry list and the bad list
     * Compute time that should be waited before scanning again
     *
     * @param currList List to receive current retry list
     * @param badList  List to receive bad transactions
     * @param goodDestination If an alternate destination was found
     * @return The number of milliseconds to wait before scanning the retry list
     */
    private static long getDueRetries(List<ConnectionInfo> currList, List<ConnectionInfo> badList, boolean goodDestination) {
        long currTime = System.currentTimeMillis();
        long sentTime = 0;
        long remainingTime = 0;
        long waitMSecsLocal = 0;

        logger.debug("Looking for transactions due for a retry");

        try {
            synchronized ( retryList ) {
                // loop through the retry list and find stuff that's ready to go.
                for (ConnectionInfo each : retryList) {

                    // connection may have died
                    if(each.isDisabled()) {
                        // Disabled entries are collected without touching their retry count or
                        // sent time.
                        badList.add(each);
                        continue;
                    }

                    sentTime =  each.getRequestSentTime();
                    // With a 30000 ms interval, an entry sent at 0 is due at 29950 because 30000
                    // <= 29950 + 100.
                    boolean timeExpired = (sentTime + retryIntervalMSecs) <= (currTime + TIMER_RESOLUTION);
                    if ( timeExpired ) {
                        logger.debug("Found a transaction due for retry");
                        // Entries with retryCount below 2 are still sent when no destination is
                        // usable.
                        if(!goodDestination && each.getRetryCount() >= 2) {
                            /* If there is no possible destination to retry the transaction,
                               count down the retry count without retrying
                            */
                            logger.debug("Not retrying, just decrementing retry count");
                            waitMSecsLocal = retryIntervalMSecs;
                        }
                        else {
                            currList.add(each);
                            logger.debug("Adding transaction to retry list");
                        }
                        /* Updating the request sent time, so that the next retry is
                           a full interval from now
                        */
                        each.setRequestSentTime(currTime);
                        // Decremented whether the entry was sent or only counted down.
                        each.decrementRetryCount();
                        logger.debug("RetryCount is now: " + each.getRetryCount());
                    } else {
                        logger.debug("Found a transaction NOT due for retry");

                        // E.g. interval 30000, sent 10000 ms ago: 20000 remain. Here remainingTime
                        // always exceeds TIMER_RESOLUTION.
                        remainingTime = retryIntervalMSecs - (currTime - sentTime);
                        // Keeps the smallest remaining time, which may replace the full interval
                        // set for a skipped entry.
                        if(waitMSecsLocal == 0 || waitMSecsLocal > remainingTime) {
                            if(remainingTime > 0) {
                                waitMSecsLocal = remainingTime;
                            }
                            logger.debug("Updating retry thread wait time to: " + waitMSecsLocal);
                        }
                    }
                }
            } // synchronized
        } catch(Exception ex) {
            logger.warn("RetryThread:getDueRetries() got exception: " + ex.getClass().getName() + " with message: " + ex.getMessage());
            ex.printStackTrace();
        }
        return waitMSecsLocal;
    }

    /**
     * Called by the main proxy for shutdown
     * Causes retry to stop waiting.
     */
    public void doShutdown() {
        // Cleared before notifying, so the woken thread sees false and returns.
        _running = false;
        synchronized(retryThread) {
            retryThread.notifyAll();
        }
        clearRetries();
    }
}
