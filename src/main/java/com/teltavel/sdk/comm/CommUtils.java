/*
 * Static helpers for client socket connections over a SocketChannel, optionally layered with an
 * SSLSocket. They connect with retries and a timeout, frame outgoing messages with a PNS header
 * (2-byte length plus four zero bytes) or an SLM header (4-byte big-endian length), read framed
 * messages back, and close connections. The usual call order is establishConnection, which also
 * runs saveInfo, then doSSL when encrypting, then sendMessage and recvMessage. Those go through
 * writeMinimum/readMinimum, then writeBuffer/readBuffer, then doWrite/doRead, which use either the
 * plain channel or writeStream/readStream on the SSL socket. All methods share one daemon Timer
 * that runs SocketTimeout tasks to bound blocking I/O, plus a replaceable logger. Most failure
 * paths close the channel before throwing a CommException.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.Timer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Utility functions that can be used by many comm modules.
 */

public class CommUtils implements CommIF {

    /**
     * Width of the SLM length prefix, which is the whole SLM header.
     */
    public static final int INTSIZE = 4;
    public static final int SHORTSIZE = 2;
    /**
     * The PNS header is a 2-byte big-endian length followed by a 4-byte reserved field that
     * getPNSMessageSize requires to be zero.
     */
    public static final int PNS_HEADER_LEN = 6;

    /**
     * Don't allow instances.
     */
    private CommUtils() {

    }

    /**
     * <p>
     * Creates the new connection with a hostname and port number.
     * </p>
     * 
     * @param host
     *            is IP Address or Fully Qualified Domain Name
     * @param port
     *            is port number
     * @param failRetry
     *            retry counter on failure. 0 = no retries
     * @param connectLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param connectTimeOutSecs
     *            number of seconds to wait on connection before timing out. 0 = no timeout value
     * @param connectResourceRetryWait
     *            number of milli seconds to wait after getting a retry-able failure
     * @param isBlocking
     *            true if the socket should be blocking
     * @param closeLingerSecs
     *            set this many seconds to wait on linger for close socket to be received.
     * @return ClientInfo object for the new connection. May be null if no connection can be
     *         established.
     * @throws CommException
     */

    public static ClientInfo establishConnection(final String host, final int port,
            final int failRetry, final int connectLoopWaitMSecs, final int connectTimeOutSecs,
            final int connectResourceRetryWait, final boolean isBlocking, final int closeLingerSecs)
            throws CommException {
        // Passing a null channel to the overload makes it open a fresh SocketChannel.
        SocketChannel channel = null;
        ClientInfo retval = null;

        // Open SocketChannel
        channel = establishConnection(null, host, port, failRetry, connectLoopWaitMSecs,
                connectTimeOutSecs, connectResourceRetryWait, isBlocking, closeLingerSecs);

        // saveInfo records the peer address and linger, and leaves the channel in blocking mode
        // whatever isBlocking requested.
        if (channel != null && channel.isConnected()) {
            retval = saveInfo(channel, closeLingerSecs);

        }
        return retval;
    }

    /**
     * <p>
     * Creates the new connection with a hostname and port number.
     * </p>
     * 
     * @param channel
     *            reuse this socket channel, otherwise we create a new one.
     * 
     * @param host
     *            is IP Address or Fully Qualified Domain Name
     * @param port
     *            is port number
     * @param failRetry
     *            retry counter on failure. 0 = no retries
     * @param connectLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param connectTimeOutSecs
     *            number of seconds to wait on connection before timing out. 0 = no timeout value
     * @param connectResourceRetryWait
     *            number of milli seconds to wait after getting a retry-able failure
     * @param isBlocking
     *            true if the socket should be blocking
     * @param closeLingerSecs
     *            set this many seconds to wait on linger for close socket to be received.
     * @return the connected SocketChannel
     * @throws CommException
     */

    public static SocketChannel establishConnection(SocketChannel channel, final String host,
            final int port, int failRetry, final int connectLoopWaitMSecs,
            final int connectTimeOutSecs, final int connectResourceRetryWait,
            final boolean isBlocking, final int closeLingerSecs) throws CommException {

        // Taken once, before any retry, so the non-blocking finishConnect poll measures its
        // timeout from the first attempt, not per attempt.
        long startTime = System.currentTimeMillis(); // timeout . . . track value
        long elapsedTime = 0;
        // Seconds converted to milliseconds in int arithmetic before widening: 30 gives 30000.
        // Zero disables both the timer and the poll deadline.
        long timeOut = connectTimeOutSecs * 1000; // timeout in MSecs
        long remainingTime = timeOut; // amount of time left before timeout
        boolean timeOutFailure = false;

        // Open SocketChannel
        if (channel == null) {
            // A channel is created only when the caller supplied none. After a retry the returned
            // channel is a new one, not the argument.
            try {
                channel = SocketChannel.open();
            } catch (IOException ex) {
                throw new CommException(CommIF.Error.CONNECT_FAILURE, "Could not create socket", ex);
            }
            if (channel == null) {
                throw new CommException(CommIF.Error.CONNECT_FAILURE, "Could not create socket");
            }
        }

        while (true) {
            SocketTimeout st = null;
            try {
                // Applied on every pass because a retry replaces the channel with a freshly opened
                // one.
                channel.configureBlocking(isBlocking);
                // In blocking mode the connect call itself blocks, so a timer task bounds it.
                // TimerTask.cancel returns false once the task has run, which is read as a
                // timeout.
                if (isBlocking && timeOut > 0) {
                    st = new SocketTimeout(channel);
                    timer.schedule(st, timeOut);
                    channel.connect(new InetSocketAddress(host, port));
                    if (!st.cancel()) {
                        st = null; // timer task cannot be scheduled again
                        throw new CommException(CommIF.Error.CONNECT_TIMEOUT,
                                "connect timeout to host: " + host + " and port: " + port);
                    }
                } else {
                    channel.connect(new InetSocketAddress(host, port));
                }

                // A blocking connect has already completed, so this returns true at once. A
                // non-blocking connect is polled, sleeping connectLoopWaitMSecs between checks.
                // For example, with timeOut 5000 and 100 ms sleeps, after about 50 polls
                // remainingTime goes to zero or below. The loop then breaks with timeOutFailure
                // set. With timeOut 0 it polls until the connect completes or throws.
                while (!channel.finishConnect()) {
                    if (timeOut > 0) { // might be non-blocking, check the time
                        elapsedTime = System.currentTimeMillis() - startTime;
                        remainingTime = timeOut - elapsedTime;
                        if (remainingTime <= 0) {
                            timeOutFailure = true;
                            break;
                        }
                    }

                    try {
                        Thread.sleep(connectLoopWaitMSecs);
                    } catch (InterruptedException e) { /* ignore */
                    }
                    logger.debug("finishing connect");
                }
                // Leaves the retry loop either connected or with timeOutFailure set.
                break; // we are done
            } catch (CommException ex) {
                // will only be timeout
                closeConnection(channel);
                // don't retry.
                throw ex;
            } catch (IOException ex) {
                // IOException is the only failure that can lead to a retry.
                logger.warn("Exception class is: " + ex.getClass().getName());
                logger.warn("local message is: " + ex.getLocalizedMessage());

                Throwable cs;
                cs = ex.getCause();
                if (cs != null) {
                    System.out.println("Inner exception class name is: "
                            + cs.getClass().getName());
                }

                // If the timer task already fired, the failure is reported as CONNECT_TIMEOUT and
                // no retry is attempted.
                if (st != null && !st.cancel()) {
                    throw new CommException(CommIF.Error.CONNECT_TIMEOUT,
                            "connect timeout to host: " + host + " and port: " + port);
                }

                // causeHandshake false sets linger to 0, so the failed socket is closed with a
                // reset instead of an orderly shutdown.
                closeConnection(channel, false);
                // Post-decrement: failRetry 2 allows three attempts. The checks see 2, then 1,
                // then 0, and the third failure throws.
                if (failRetry-- <= 0) {
                    throw new CommException(CommIF.Error.CONNECT_FAILURE, "Connect failure", ex);
                }

                // Only a BindException gets the extra connectResourceRetryWait pause. Other
                // IOExceptions retry immediately.
                if (ex instanceof BindException) {
                    // seemed to be resource issue, wait before trying again
                    try {
                        Thread.sleep(connectResourceRetryWait);
                    } catch (InterruptedException e) {/* ignore */
                    }
                }

                logger.warn("Connection attempt to: " + host + ":" + port
                        + " has failed, retrying . . .");
                try {
                    // The failed channel was closed above, so the next attempt needs a new one.
                    // The blocking mode is applied to it at the top of the loop.
                    channel = SocketChannel.open();
                } catch (IOException ex2) {
                    throw new CommException(CommIF.Error.CONNECT_FAILURE, "Connect failure", ex2);
                }

            } catch (Exception ex) {
                // Any other exception, including unchecked ones thrown by connect, closes the
                // channel and fails without retry.
                logger.warn("Exception Class is: " + ex.getClass().getName()
                        + " local message is: " + ex.getLocalizedMessage());

                Throwable cs;
                cs = ex.getCause();
                if (cs != null) {
                    logger.warn("Inner exception class is: " + cs.getClass().getName());
                }

                closeConnection(channel);
                throw new CommException(CommIF.Error.CONNECT_FAILURE, "Connect failure", ex);
            } finally {
                // Cancelling on every exit keeps a pending task from firing later against a
                // channel that was returned or closed. Cancelling an already cancelled task has no
                // effect.
                if (st != null) {
                    st.cancel();
                }
            }

        }

        // Set only by the non-blocking poll deadline.
        if (timeOutFailure) {
            closeConnection(channel);
            throw new CommException(CommIF.Error.CONNECT_TIMEOUT, "connect timeout");
        }

        return channel;
    }

    /**
     * dump the byte array to a file
     * 
     * @param fname
     *            file name
     * @param data
     *            data to be written
     * @param append
     *            to an existing file
     */

    public static void dumpToFile(final String fname, final byte[] data, final boolean append) {
        // Failures are logged and not thrown, so callers cannot tell whether the dump succeeded.
        // With append false an existing file is overwritten.
        FileOutputStream ostream = null;

        File outf = new File(fname);
        try {
            ostream = new FileOutputStream(outf, append);
            ostream.write(data);
        } catch (FileNotFoundException ex) {
            logger.warn("Could not find file: " + fname);
            logger.error(ex.toString());
        } catch (IOException ex) {
            logger.warn("Error writing to file: " + fname);
            logger.error(ex.toString());
        } finally {
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Write the buffer to the socket
     * 
     * @param info
     *            the ClientInfo Object for this socket
     * 
     * @param outbuf
     *            byte buffer to write to the socket
     * @param writeTimeOutSecs
     *            number of seconds to wait on write
     * @throws CommException
     *             on I/O or validation error
     */

    public static void writeBuffer(final ClientInfo info, final ByteBuffer outbuf,
            final int writeTimeOutSecs) throws CommException {

        int retval; // store/check values
        // Kept only for the partial-write debug message.
        int writeGoal = outbuf.remaining();
        SocketChannel channel = info.getChannel();

        // A socket whose input side is shut down is treated as closed.
        if (channel.socket().isInputShutdown()) {
            closeConnection(channel);
            throw new CommException(CommIF.Error.WRITE_FAILURE, "Socket closed");
        }

        SocketTimeout st = null;

        try {
            // The timer guards blocking writes and SSL writes. writeStream switches the channel to
            // blocking, so an SSL write can block even on a non-blocking channel. For example, 10
            // seconds schedules the task at 10000 ms.
            if (writeTimeOutSecs > 0 && (channel.isBlocking() || info.doEncrypt())) {
                // use a TimerTask to force ClosedByInterruptException
                st = new SocketTimeout(channel);
                timer.schedule(st, writeTimeOutSecs * 1000);

                retval = doWrite(channel, info.getSSLSocket(), outbuf, info.doEncrypt(),
                        writeTimeOutSecs);

                // The timer already ran, so the write is reported as timed out. The CommException
                // catch below then closes the channel.
                if (!st.cancel()) {
                    throw new CommException(CommIF.Error.WRITE_TIMEOUT, "write timeout");
                }
            } else { // non-blocking socket, NOT SSL
                // socket is set for non-blocking reads, assume writes will return quick
                retval = doWrite(channel, info.getSSLSocket(), outbuf, info.doEncrypt(),
                        writeTimeOutSecs);
            }

            // A short write is fatal only on a blocking channel. In non-blocking mode the unsent
            // bytes stay in outbuf, and writeMinimum calls again after a pause.
            if (outbuf.remaining() != 0) { // write goal not reached?
                if (channel.isBlocking()) {
                    logger.debug(" bytes written: " + retval + " write goal: " + writeGoal);
                    throw new CommException(CommIF.Error.WRITE_FAILURE,
                            "Partial write to socket");
                }
            }
        } catch (CommException ex) {
            closeConnection(channel);

            // don't retry.
            throw ex;
        } catch (IOException ex) {
            // When the timer has fired, the IOException is reported as WRITE_TIMEOUT and thrown
            // straight away, without the closeConnection call that follows.
            if (st != null && !st.cancel()) {
                throw new CommException(CommIF.Error.WRITE_TIMEOUT, "write timeout");
            }
            closeConnection(channel);

            throw new CommException(CommIF.Error.WRITE_FAILURE, "write to socket failed.", ex);
        } catch (Exception ex) {
            closeConnection(channel);
            throw new CommException(CommIF.Error.WRITE_FAILURE, "write to socket failed.", ex);
        } finally {
            // Ensures no timeout task outlives this write.
            if (st != null) {
                st.cancel();
            }
        }
    }

    /**
     * Wrap the outgoing message with a header specified by message type. Then determine the type of
     * connection: blocking or non-blocking Then call writeMinimum with the mode.
     * 
     * @param cInfo
     *            the ClientInfo Object for this socket
     * @param message
     *            byte array of the XML request
     * @param timeoutSecs
     *            number of seconds to wait on write
     * @param writeLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param isBlocking
     *            true if in Blocking Mode or non-blocking mode
     * @param msgType
     *            Message Type
     * @throws CommException
     *             on I/O or validation error
     */
    public static void sendMessage(final ClientInfo cInfo, final byte[] message,
            final int timeoutSecs, final int writeLoopWaitMSecs, final boolean isBlocking,
            final MessageType msgType) throws CommException {
        // Any other type, including null, sends nothing and returns normally.
        if (msgType == MessageType.PNS) {
            sendPNSMessage(cInfo, message, timeoutSecs, writeLoopWaitMSecs, isBlocking);
        } else if (msgType == MessageType.SLM) {
            sendSLMMessage(cInfo, message, timeoutSecs, writeLoopWaitMSecs, isBlocking);
        }

    }

    /**
     * size: 2 bytes after this header the next 4 bytes will represent the length of a XML Message
     * (Big Endian). Wrap the outgoing message size recieved with a header and then determine the
     * type of connection: blocking or non-blocking Then call writeMinimum with the mode
     * appropriate connections
     * 
     * @param cInfo
     *            the ClientInfo Object for this socket
     * @param message
     *            byte array of the XML request
     * @param timeoutSecs
     *            number of seconds to wait on write
     * @param writeLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param isBlocking
     *            true if in Blocking Mode
     * @throws CommException
     *             on I/O or validation error
     */
    public static void sendPNSMessage(final ClientInfo cInfo, final byte[] message,
            final int timeoutSecs, final int writeLoopWaitMSecs, final boolean isBlocking)
            throws CommException {

        int newbufLen;
        // For example, a 100-byte message needs a 106-byte buffer: length 0x0064, four zero bytes,
        // then the payload.
        newbufLen = message.length + PNS_HEADER_LEN;
        SocketChannel channel = cInfo.getChannel();

        // The length goes out as a 16-bit value, so a message must be at most 65535 bytes for the
        // receiver to read its length back correctly.
        ByteBuffer buf = ByteBuffer.allocate(newbufLen);
        // The channel mode is changed only when it differs. A failure closes the connection, which
        // also clears the ClientInfo's channel.
        if (channel.isBlocking() != isBlocking) {
            try {
                channel.configureBlocking(isBlocking);
            } catch (IOException ex) {
                closeConnection(cInfo);
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
                        "Unable to change blocking mode", ex);
            }
        }
        // insert message length in network byte order (big-endian)
        buf.putShort((short) message.length);
        // The four zero bytes fill the reserved field. getPNSMessageSize on the receiving side
        // rejects any header where those bytes are not all zero.
        int magic = 0;
        buf.putInt(magic);
        buf.put(message);
        // Flip sets position 0 and the limit to the bytes written, so the writers send exactly
        // header plus payload.
        buf.flip();

        // writeMinimum keeps calling writeBuffer until nothing remains or the overall timeout
        // passes.
        writeMinimum(cInfo, buf, timeoutSecs, writeLoopWaitMSecs);
    }

    /**
     * 4 bytes after this header the next 4 bytes will represent the length of a XML Message (Big
     * Endian). Wrap the outgoing message size recieved with a header specified by message type
     * 
     * @param cInfo
     *            the ClientInfo Object for this socket
     * @param message
     *            byte array of the XML request
     * @param timeoutSecs
     *            number of seconds to wait on write
     * @param writeLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param isBlocking
     *            true if in Blocking Mode
     * @throws CommException
     *             on I/O or validation error
     */
    public static void sendSLMMessage(final ClientInfo cInfo, final byte[] message,
            final int timeoutSecs, final int writeLoopWaitMSecs, final boolean isBlocking)
            throws CommException {

        int newbufLen;
        // ByteBuffer is big-endian by default. A 300-byte message becomes 00 00 01 2C followed by
        // the payload, 304 bytes in all. getSLMMessageSize accepts only prefixes whose top two
        // bytes are zero, so this class reads back only payloads under 65536 bytes.
        newbufLen = message.length + CommUtils.INTSIZE;
        SocketChannel channel = cInfo.getChannel();

        ByteBuffer buf = ByteBuffer.allocate(newbufLen);

        if (channel.isBlocking() != isBlocking) {
            try {
                channel.configureBlocking(isBlocking);
            } catch (IOException ex) {
                closeConnection(cInfo);
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
                        "Unable to change blocking mode", ex);
            }
        }
        // insert message length in network byte order (big-endian)

        buf.putInt(message.length);

        // The payload follows the 4-byte length directly, with no reserved field.
        buf.put(message);

        // Position back to 0 and the limit at 4 plus the payload length.
        buf.flip();

        writeMinimum(cInfo, buf, timeoutSecs, writeLoopWaitMSecs);
    }

    /**
     * Read data from the socket and convert to a Response message. Note that you should check the
     * returned byte[] size for 0 because this is possible We will get back a zero length byte array
     * if we get a heartbeat message from server otherwise it will be a valid response to be given
     * to parser for further processing
     * 
     * @param cInfo
     *            the ClientInfo Object for this socket
     * 
     * @param timeoutSecs
     *            number of seconds to wait on total response before timing out. 0 = no Timeout
     * @param readLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param isBlocking
     *            is socket m in blocking state
     * @param msgType
     *            Message Type PNS or SLM
     * @return byte array from the XML response.
     * @throws CommException
     *             on I/O or validation
     */
    public static byte[] recvMessage(final ClientInfo cInfo, final int timeoutSecs,
            final int readLoopWaitMSecs, final boolean isBlocking, final MessageType msgType)
            throws CommException {

        // A message is read in two steps: first the header gives the body length, then exactly
        // that many body bytes are read.
        byte[] retval = null;
        ByteBuffer inbuf = null;
        SocketChannel channel = cInfo.getChannel();
        int bufLength = 0;

        // Leftover data on the ClientInfo means the stream position is unknown, so the connection
        // is closed rather than read.
        if (cInfo.getExtraData() != null) {
            closeConnection(cInfo);
            throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "extra data left on socket");
        }
        // Same mode switch as on the send side. readBuffer then picks its timeout strategy from
        // the channel's current mode.
        if (channel.isBlocking() != isBlocking) {
            try {
                channel.configureBlocking(isBlocking);
            } catch (IOException ex) {
                closeConnection(cInfo);
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
                        "Unable to change blocking mode", ex);
            }
        }

        try {
            // The same timeoutSecs is applied separately to the header read and to the body read.
            bufLength = getMessageSize(cInfo, timeoutSecs, readLoopWaitMSecs, msgType);
            // bufLength could be zero if we get a heartbeat message
            if (bufLength == 0)
            {
                // A zero-length body is a heartbeat, and an empty array is returned without
                // reading a body.
                logger.debug("We got a heartbeat message from server");
                return new byte[0];
            }
        } catch (CommException ex) {
            // Timeouts and read failures pass through unchanged. Any other CommException is logged
            // with the peer's address and rewrapped as READ_FAILURE. The log names the opposite of
            // this connection's encryption mode.
            if (ex.error == CommIF.Error.READ_TIMEOUT || ex.error == CommIF.Error.READ_FAILURE) {
                throw ex; // rethrow
            }

            String sslmsg = "SSL";
            if (cInfo.doEncrypt()) {
                sslmsg = "non-" + sslmsg;
            }
            logger.warn("Either a non-JPMC peer or an " + sslmsg
                    + " configured JPMC peer has tried to send a message from: " + cInfo.getHost()
                    + ":" + cInfo.getPort() + " through port: " + cInfo.getLocalPort());
            throw new CommException(CommIF.Error.READ_FAILURE, "Failure to read message size", ex);
        } catch (Exception ex) {
            // Any other exception from getMessageSize closes the connection and is rewrapped as
            // UNKNOWN_FAILURE with only its message.
            closeConnection(cInfo);
            throw new CommException(CommIF.Error.UNKNOWN_FAILURE, ex.getMessage());
        }

        // Sized exactly to the body. Both header formats limit it to at most 65535 bytes.
        inbuf = ByteBuffer.allocate(bufLength);

        // read the message
        try {
            // readMinimum returns only once the buffer is full. Any failure, timeouts included,
            // closes the connection and becomes READ_FAILURE.
            readMinimum(cInfo, inbuf, timeoutSecs, readLoopWaitMSecs);
        } catch (Exception ex) {
            closeConnection(cInfo);
            throw new CommException(CommIF.Error.READ_FAILURE, "Failure to read message", ex);
        }

        // assign it to a byte array
        retval = inbuf.array(); // backing array, no copy

        // The buffer was filled completely, so its whole backing array is exactly the message
        // body.
        return retval;
    }

    /**
     * get length of the message data based on the Message type PNS or SLM
     * 
     * @param info
     *            the ClientInfo Object for this socket
     * @param timeOutSecs
     *            number of seconds to wait on read
     * @param readLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @param msgType
     *            Message Type PNS or SLM
     * @return int value of the length of the message data
     * @throws Exception
     *             on unrecoverable errors
     */

    public static int getMessageSize(final ClientInfo info, final int timeOutSecs,
            final int readLoopWaitMSecs, final MessageType msgType) throws Exception {

        // Dispatches on the header format. An unsupported type throws ARGUMENT_MISMATCH inside the
        // try, so the catch below logs it as a peer warning and rethrows it as READ_FAILURE.
        int bufLength = 0;
        try {

            if (msgType == MessageType.PNS) {
                bufLength = getPNSMessageSize(info, timeOutSecs, readLoopWaitMSecs);

            } else if (msgType == MessageType.SLM) {

                bufLength = getSLMMessageSize(info, timeOutSecs, readLoopWaitMSecs);

            } else {
                throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "Message Type: " + msgType
                        + " not supported");
            }

        } catch (CommException ex) {
            // READ_TIMEOUT and READ_FAILURE from the header readers propagate as they are.
            if (ex.error == CommIF.Error.READ_TIMEOUT || ex.error == CommIF.Error.READ_FAILURE) {
                throw ex; // rethrow
            }

            String sslmsg = "SSL";
            if (info.doEncrypt()) {
                sslmsg = "non-" + sslmsg;
            }
            logger.warn("Either a non-JPMC peer or an " + sslmsg
                    + " configured JPMC peer has tried to send a message from: " + info.getHost()
                    + ":" + info.getPort() + " through port: " + info.getLocalPort());
            // The size readers have already closed the connection before throwing
            // ARGUMENT_MISMATCH, so this path does not close again.
            throw new CommException(CommIF.Error.READ_FAILURE, "Failure to read message size", ex);
        } catch (Exception ex) {
            // Non-CommException failures close the connection and propagate unchanged. This is why
            // the method declares Exception.
            closeConnection(info);
            throw ex;
        }
        return bufLength;
    }

    /**
     * get length of the SLM message data
     * 
     * @param info
     *            the ClientInfo Object for this socket
     * @param readLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @return int value of the total response length
     * @throws CommException
     *             on I/O or validation
     */

    public static int getSLMMessageSize(final ClientInfo info, final int timeOutSecs,
            final int readLoopWaitMSecs) throws CommException {

        // Reads exactly the 4-byte prefix, blocking or polling through readMinimum.
        ByteBuffer buff = ByteBuffer.allocate(CommUtils.INTSIZE);

        readMinimum(info, buff, timeOutSecs, readLoopWaitMSecs);

        // ByteBuffer.allocate gives a heap buffer, so array() exposes all four bytes just read.
        byte[] bytes = buff.array();

        // Only prefixes with both high bytes zero are accepted, which limits lengths to 0 through
        // 65535. A big-endian 300 (00 00 01 2C) passes, while a little-endian 300 (2C 01 00 00) is
        // rejected.
        if ((bytes[0] == 0) && (bytes[1] == 0)) {
            ByteArrayInputStream bstream = new ByteArrayInputStream(bytes);
            DataInputStream istream = new DataInputStream(bstream);
            try {
                // DataInputStream.readInt decodes the four bytes big-endian.
                int retval = istream.readInt();
                return retval;
            } catch (IOException ex) {
                closeConnection(info);
                throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "could not read length");
            }
        }
        // The prefix failed the check, so the stream is out of step. The connection is closed
        // before the mismatch is reported.
        closeConnection(info);
        throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                "4 byte length at start of message is missing" + " or is little-endian");

    }

    /**
     * get length of the PNS message data
     * 
     * @param info
     *            the ClientInfo Object for this socket
     * @param readLoopWaitMSecs
     *            number of milli seconds to sleep when doing CPU poll loops
     * @return int value of the total response length
     * @throws CommException
     *             on I/O or validation
     */

    public static int getPNSMessageSize(final ClientInfo info, final int timeOutSecs,
            final int readLoopWaitMSecs) throws CommException {

        int retval = 0;
        // Holds the 6-byte PNS header: length in bytes 0 and 1, reserved zeros in bytes 2 to 5.
        ByteBuffer buff = ByteBuffer.allocate(PNS_HEADER_LEN);

        // Blocks or polls until all six header bytes are in.
        readMinimum(info, buff, timeOutSecs, readLoopWaitMSecs);
        byte[] bytes = buff.array();

        if (bytes.length != PNS_HEADER_LEN) {
            closeConnection(info);
            throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                    PNS_HEADER_LEN + " byte header at start of message is missing");
        }
        // The reserved field must be all zero, which is how sendPNSMessage writes it.
        if (bytes[2] == 0 && bytes[3] == 0 && bytes[4] == 0 && bytes[5] == 0) {
            // Builds an unsigned 16-bit big-endian value. For bytes 0x01 and 0x2C, 1 is shifted to
            // 256 and OR'd with 0x2C to give 300. For a first byte of 0x80 (-128 as a Java byte),
            // the OR sign-extends to 0xFFFFFF80, the mask at the next step cuts it back to 0x80,
            // and the shift gives 0x8000.
            retval |= bytes[0];
            retval &= 0xff;
            retval <<= 8;
            // The mask stops sign extension of the second byte. 0xFF gives 255 rather than -1.
            retval |= 0xff & bytes[1];
            return retval;
        }

        // A nonzero reserved field closes the connection, since the framing can no longer be
        // trusted.
        closeConnection(info);
        throw new CommException(CommIF.Error.ARGUMENT_MISMATCH,
                "PNS message header does not have " + "a zero reserved field");
    }

    /**
     * Blocking read of the minimum number of bytes specified
     * 
     * @param info
     *            the ClientInfo Object for this socket
     * @param inbuf
     *            number of bytes to read
     * @param timeoutSecs
     *            number of seconds to wait on read timeout
     * @param loopWaitMSec
     *            milli secs to wait between polls of read
     * @throws CommException
     *             on failure to read enough bytes
     */
    public static void readMinimum(final ClientInfo info, final ByteBuffer inbuf, final int timeoutSecs,
            final int loopWaitMSec) throws CommException {
        // Taken once, so timeoutSecs bounds the whole multi-read loop and not each read. Zero
        // disables that bound.
        long startTime = System.currentTimeMillis(); // timeout . . . track
        // value

        while (true) {
            // Each call may add zero or more bytes. On end of stream readBuffer closes the
            // channel, and the next pass then fails with READ_FAILURE because the channel is no
            // longer open.
            readBuffer(info, inbuf, timeoutSecs);

            if (inbuf.remaining() == 0) {
                break;
            }

            // Checked only after an incomplete read, so a buffer filled on the last try is never
            // reported as a timeout.
            checkTimeout(startTime, timeoutSecs * 1000L, true);
            try {
                // Pause between partial reads so a non-blocking socket is not spun on.
                Thread.sleep(loopWaitMSec); // give processor a break
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }

    /**
     * Blocking write of the minimum number of bytes specified
     * 
     * @param outbuf
     *            number of bytes to write
     * @param timeoutSecs
     *            seconds
     * @throws CommException
     *             on failure to write enough bytes
     */
    public static void writeMinimum(final ClientInfo info, final ByteBuffer outbuf,
            final int timeoutSecs, final int loopWaitMSec) throws CommException {
        // Same pattern as readMinimum: one deadline across all partial writes.
        long startTime = System.currentTimeMillis(); // timeout . . . track
                                                     // value

        while (true) {
            // In blocking mode writeBuffer either sends everything or throws, so the loop repeats
            // only for non-blocking channels.
            writeBuffer(info, outbuf, timeoutSecs);

            if (outbuf.remaining() == 0) {
                break;
            }

            // Reports WRITE_TIMEOUT once timeoutSecs * 1000 ms have passed since the first write.
            checkTimeout(startTime, timeoutSecs * 1000L, false);

            try {
                Thread.sleep(loopWaitMSec); // give processor a break
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }

    /**
     * Read the buffer from the socket
     * 
     * @param info
     *            the ClientInfo Object for this socket
     * @param inbuf
     *            byte buffer to read in to. zero or more bytes
     * @param timeoutSecs
     *            number of seconds to wait on read
     * @return number of bytes read
     * @throws CommException
     *             on I/O or validation error
     */

    public static int readBuffer(final ClientInfo info, final ByteBuffer inbuf,
            final int timeoutSecs) throws CommException {

        int readStat = 0;
        SocketChannel channel = info.getChannel();

        // A channel that is already closed, for example after an earlier end of stream, fails at
        // once.
        if (!channel.isOpen()) {
            closeConnection(channel);
            throw new CommException(CommIF.Error.READ_FAILURE, "no longer connected.");
        }

        SocketTimeout st = null;

        try {
            // The timer guards only blocking, unencrypted reads. Encrypted reads are bounded by
            // the SO_TIMEOUT that readStream sets on the SSL socket instead.
            if (timeoutSecs > 0 && channel.isBlocking() && !info.doEncrypt()) {
                st = new SocketTimeout(channel);
                timer.schedule(st, timeoutSecs * 1000);
                readStat = doRead(channel, info.getSSLSocket(), inbuf, info.getEncrypt(),
                        timeoutSecs);

                // cancel returns false when the task has run, and that is treated as a read
                // timeout.
                if (!st.cancel()) {
                    throw new CommException(CommIF.Error.READ_TIMEOUT, "read timeout");
                }
            } else { // non-blocking socket, OR IS ENCRYPTED
                // socket is set for non-blocking reads, assume reads will
                // return quick
                readStat = doRead(channel, info.getSSLSocket(), inbuf, info.doEncrypt(),
                        timeoutSecs);
            }

            // A negative count means end of stream. The channel is closed and -1 is returned,
            // leaving the ClientInfo still holding the closed channel.
            if (readStat < 0) {
                closeConnection(channel);
            }
        } catch (CommException ex) {
            // will only be timeout
            closeConnection(info);

            // don't retry.
            throw ex;
        } catch (Exception ex) {
            // Logs how many bytes of a message had already arrived when the read failed.
            if (inbuf.position() > 0) {
                logger.warn(ex.getMessage() + " length is: " + inbuf.position()
                        + " only part of message read. Message was from: "
                        + info.getHost() + ":" + info.getPort()
                        + " through port: " + info.getLocalPort());
            }

            // A failure after the timer fired is reported as READ_TIMEOUT and thrown before the
            // closeConnection below.
            if (st != null && !st.cancel()) {
                throw new CommException(CommIF.Error.READ_TIMEOUT, "read timeout");
            }
            closeConnection(info);

            throw new CommException(CommIF.Error.READ_FAILURE, "read failure.", ex);
        } finally {
            // No timeout task is left pending after the read returns or throws.
            if (st != null) {
                st.cancel();
            }
        }

        return readStat;
    }

    /**
     * Writes through the SSL socket's output stream, which the buffer's backing array feeds
     * directly. The buffer must therefore be a heap buffer with array offset 0, as
     * ByteBuffer.allocate gives. Example: position 0 and remaining 106 ends with position 106 and
     * returns 106.
     */
    private static int writeStream(final SocketChannel channel, final SSLSocket sslSocket,
            final ByteBuffer outbuf, final int timeoutSecs) throws IOException {
        int pos = outbuf.position();
        int retval = 0;
        boolean success = false;
        boolean restoreNonBlocking = false;

        try {
            // The SSL streams need the underlying channel in blocking mode. The mode is switched
            // here and restored in finally.
            if (!channel.isBlocking()) {
                channel.configureBlocking(true);
                restoreNonBlocking = true;
            }
            // Will throw SocketTimeoutException if stream NOT available
            sslSocket.getOutputStream()
                    .write(outbuf.array(), outbuf.position(), outbuf.remaining());
            // Success is set before the flush. The position is advanced only when write and flush
            // both finish without exception.
            success = true;

            sslSocket.getOutputStream().flush();
        } catch (SocketTimeoutException ex) {
            // A socket timeout is not an error here. It returns 0 with the position unchanged, so
            // the caller sees bytes still remaining.
            success = false;
        } finally {
            // Non-blocking mode is restored only when this method changed it and the channel is
            // still connected.
            if (restoreNonBlocking && channel != null && channel.isConnected()) {
                try {
                    channel.configureBlocking(false);
                } catch (Exception ex) {
                    logger.warn("While restoring blocking mode, got exception: "
                            + ex.getClass().getName() + " with message: " + ex.getMessage());
                }
            }
        }
        if (success) {
            retval = outbuf.remaining();
            // The whole remainder was written in one call, so the position moves straight to the
            // limit.
            outbuf.position(pos + retval);
        }
        return retval;
    }

    /**
     * Reads through the SSL socket's input stream into the backing array at the current position.
     * The same heap-buffer rule as writeStream applies.
     */
    private static int readStream(final SocketChannel channel, final SSLSocket sslSocket,
            final ByteBuffer buff, final int timeoutSecs) throws IOException {
        int len = 0;
        boolean restoreNonBlocking = false;

        try {
            // On a blocking channel the read waits up to timeoutSecs, and 0 means wait with no
            // limit, as for any Socket.
            if (channel.isBlocking()) {
                sslSocket.setSoTimeout(timeoutSecs * 1000);
            } else {
                // A non-blocking channel is switched to blocking with a 1 ms SO_TIMEOUT, so the
                // read acts like a quick poll. It returns 0 when nothing arrives.
                channel.configureBlocking(true);
                sslSocket.setSoTimeout(1);
                restoreNonBlocking = true;
            }
            len = sslSocket.getInputStream().read(buff.array(), buff.position(),
                    buff.remaining());
        } catch (SocketTimeoutException ex) {
            // A timeout means no data yet. Returning 0 lets readMinimum loop again.
            len = 0; // indicate no bytes
        } finally {
            if (restoreNonBlocking && channel != null && channel.isConnected()) {
                try {
                    channel.configureBlocking(false);
                } catch (Exception ex) {
                    logger.warn("While restoring blocking mode, got exception: "
                            + ex.getClass().getName() + " with message: " + ex.getMessage());
                }
            }
        }
        // A result of -1 (end of stream) is returned without touching the position. For example,
        // position 2 with 4 bytes read moves the position to 6.
        if (len > 0) // might not have read any bytes
        {
            buff.position(buff.position() + len); // modify buffer position
        }
        return len;
    }

    /**
     * Encrypted data goes through the SSL socket streams. The SSL socket's own channel is used for
     * mode switching when it has one, and otherwise the passed channel.
     */
    private static int doWrite(final SocketChannel channel, final SSLSocket socket,
            final ByteBuffer outbuf, final boolean doEncrypt, final int timeoutSecs) throws IOException {
        int retval = 0;
        if (doEncrypt) {
            if (socket.getChannel() != null) {
                retval = writeStream(socket.getChannel(), socket, outbuf, timeoutSecs);
            } else {
                retval = writeStream(channel, socket, outbuf, timeoutSecs);
            }
        } else {
            // A plain channel write may send fewer bytes than remain when the channel is
            // non-blocking. The callers above handle that.
            retval = channel.write(outbuf);
        }
        return retval;
    }

    /**
     * Same routing as doWrite. Both branches overwrite the -1.
     */
    private static int doRead(final SocketChannel channel, final SSLSocket socket,
            final ByteBuffer inbuf, final boolean doEncrypt, final int timeoutSecs) throws IOException {
        int retval = -1; // indicate problem

        if (doEncrypt) {
            if (socket.getChannel() != null) {
                retval = readStream(socket.getChannel(), socket, inbuf, timeoutSecs);
            } else {
                retval = readStream(channel, socket, inbuf, timeoutSecs);
            }
        } else {
            // Returns -1 at end of stream and 0 when a non-blocking channel has nothing ready.
            retval = channel.read(inbuf);
        }
        return retval;
    }

    /**
     * Close the connection
     * 
     * @param cInfo
     *            ClientInfo object
     */
    public static void closeConnection(final ClientInfo cInfo) {
        // Defaults to an orderly close, which depends on the linger value set in saveInfo.
        closeConnection(cInfo, true);

    }

    /**
     * Close the connection, attempt to force reset of socket if requested
     * 
     * @param cInfo
     *            ClientInfo object
     * @param causeHandshake
     *            - attempt to cause the client to close the socket
     */
    public static void closeConnection(final ClientInfo cInfo, final boolean causeHandshake) {
        // A null ClientInfo is ignored.
        if (cInfo == null) {
            return;
        }
        SocketChannel channel = cInfo.getChannel();

        // For SSL connections the channel is switched to blocking before it is closed. A failure
        // here is only logged and does not stop the close.
        if (cInfo.doEncrypt()) {
            try {
                if (!channel.isBlocking()) {
                    channel.configureBlocking(true);
                }
            } catch (Exception ex) {
                logger.warn("Failed to set channel to non-blocking");
            }
        }
        if (cInfo != null) {
            // Delegates the socket work to the channel overload. Failure is only logged.
            if (!closeConnection(channel, causeHandshake)) {
                logger.info("Failure to close connection: " + cInfo.getHost() + ":"
                        + cInfo.getPort() + " and local port: " + cInfo.getLocalPort());
            }
            // The ClientInfo holds no channel after this, whether or not the close succeeded.
            cInfo.setChannel(null);
        }
    }

    /**
     * Close the connection
     * 
     * @param channel
     *            java.nio.channels.SocketChannel
     * @return true for successful close
     */
    public static boolean closeConnection(final SocketChannel channel) {
        // Defaults to an orderly close.
        return closeConnection(channel, true);
    }

    /**
     * Close the connection, attempt to force reset if channel linger is zero
     * 
     * @param channel
     *            java.nio.channels.SocketChannel
     * @param causeHandshake
     *            - attempt to cause client to close the socket
     * @return true for successful close
     */
    public static boolean closeConnection(final SocketChannel channel,
            final boolean causeHandshake) {
        boolean retval = true;

        // A null or already closed channel counts as a successful close and nothing is done.
        if (channel != null && channel.isOpen()) {
            Socket rawsock = channel.socket();
            try {
                if (rawsock != null) {
                    // getSoLinger returns -1 when linger is off. Only a positive value leads to
                    // the shutdown of both directions below.
                    int lingerSecs = rawsock.getSoLinger();

                    // With a positive linger, both directions are shut down first so the peer sees
                    // end of stream before the socket is closed. For example, with the
                    // closeLingerSecs 5 that saveInfo applies, this path runs. With 0 or linger
                    // disabled the channel is simply closed.
                    if (causeHandshake) {
                        if (lingerSecs > 0) {
                            rawsock.shutdownInput();
                            rawsock.shutdownOutput();
                        }

                        logger.debug("Closing socket with SoLinger: " + lingerSecs);
                    } else {
                        // set for a reset on close instead of TCP handshake
                        rawsock.setSoLinger(true, 0);
                        // Used by establishConnection's retry path so a failed socket is released
                        // at once with a reset.
                        logger.debug("Closing socket with reset");
                    }
                }
            } catch (Exception e) {
                // ignore if cannot shutdown
                logger.debug("raw socket shutdown failed");
            }

            try {

                // The close is attempted even when the shutdown steps above failed. Only a failure
                // here makes the result false.
                channel.close();
            } catch (Exception ex) {
                // don't log the "not connected" message
                if (!ex.getMessage().equals("Transport endpoint is not connected")) {
                    // One known message is not logged. Every close failure still returns false.
                    logger.info("While closing connection, Got exception: "
                            + ex.getClass().toString() + " with message: " + ex.getMessage());
                }
                retval = false;
            }
        }

        return retval;
    }

    public static boolean bytesEqual(final byte[] suspect, final byte[] testb) {
        // Compares two whole arrays for equal length and content.
        return bytesEqual(suspect, 0, testb);
    }

    /**
     * True only when suspect, from index to its end, has exactly testb's length and the same
     * bytes. For example, with suspect length 10, index 4 and testb length 6, suspect[4..9] is
     * compared with testb[0..5]. An index past the end gives a negative length and returns false.
     * An index equal to suspect.length matches only an empty testb.
     */
    public static boolean bytesEqual(final byte[] suspect, final int index, final byte[] testb) {
        boolean retval = false;

        if (suspect.length - index == testb.length) {
            retval = true;
            int i = 0;

            for (int j = index; j < suspect.length; j++, i++) {
                if (suspect[j] != testb[i]) {
                    retval = false;
                    break;
                }
            }
        }

        return retval;
    }

    /**
     * Extract and return a byte array from a byte buffer.
     * 
     * @param buf
     *            ByteBuffer
     * @return byte [] of the buffer. Null if ByteBuffer was empty.
     */
    public static byte[] extractBytes(final ByteBuffer buf) {
        // Copies bytes 0 to position-1, so it is meant for a buffer that is being filled and has
        // not been flipped. A buffer holding 12 read bytes yields a 12-byte array, and the limit
        // is ignored. A position of 0 returns null.
        byte[] retval = null;

        if (buf.position() > 0) {
            byte[] src = buf.array(); // backing array, no copy

            retval = new byte[buf.position()];
            for (int i = 0; i < buf.position(); i++) {
                retval[i] = src[i];
            }
        }

        return retval;
    }

    /**
     * Determine if data is waiting for a socket
     * 
     * @param sel
     *            Selector
     * @param key
     *            SelectionKey
     * @return true if data is waiting for socket
     */
    public static boolean isReadData(final Selector sel, final SelectionKey key) throws Exception {
        // Zero means an immediate, non-waiting check.
        return isReadData(sel, key, 0);
    }

    /**
     * Determine if data is waiting for a socket
     * 
     * @param sel
     *            Selector
     * @param key
     *            SelectionKey
     * @param timeoutMSecs
     *            number of milli seconds (0 for immediate)
     * @return true if data is waiting for socket
     * @throws Exception
     */

    public static boolean isReadData(final Selector sel, final SelectionKey key,
            final int timeoutMSecs) throws Exception {
        Set<SelectionKey> keys = null;
        boolean isSuccess = false;
        boolean inputPresent = false;

        try {
            // Zero uses selectNow, which never waits. Any other value waits up to that many
            // milliseconds. Select errors are only logged and make the result false.
            if (timeoutMSecs == 0) {
                if (sel.selectNow() != 0) { // get any waiting input
                    inputPresent = true;
                    keys = sel.selectedKeys();
                }
            } else if (sel.select(timeoutMSecs) != 0) {
                inputPresent = true;
                keys = sel.selectedKeys();
            }
        } catch (Exception ex) {
            logger.warn("While in select, Got exception: " + ex.getClass().toString()
                    + " with message: " + ex.getMessage());
        }

        // True only when this key is in the selected set. The set is not cleared here, so its keys
        // stay there until some caller removes them.
        if (inputPresent) {
            if (keys != null && keys.contains(key)) {
                isSuccess = true;
            } else {
                logger.warn("select() returned invalid SelectKey");
            }
        }

        return isSuccess;
    }

    /**
     * Wait for data to arrive on the socket.
     * 
     * @param channel
     *            SocketChannel
     * 
     * @return true for Success
     * @throws Exception
     */
    public static boolean waitForData(final SocketChannel channel, final SelectionKey key,
            final Selector sel) throws Exception {
        // With a null key the method returns false without selecting. Otherwise select(0) blocks
        // with no time limit until some registered channel is ready or the selector is woken.
        Set<SelectionKey> keys = null;
        boolean dataPresent = false;
        boolean retval = false;

        if (key != null) {
            try {

                if (sel.select(0) != 0) { // get waiting data
                    keys = sel.selectedKeys();
                    dataPresent = true;
                }

            } catch (Exception ex) {
                logger.warn("While in select, Got exception: " + ex.getClass().toString()
                        + " with message: " + ex.getMessage());
            }
        }

        // Ready keys belonging to other channels count as a miss and are logged.
        if (dataPresent) {
            if (keys != null && keys.contains(key)) {
                retval = true;
            } else {
                logger.warn("select() returned invalid SelectKey");
            }
        }

        return retval;
    }

    /**
     * Check for a timeout and throw a read or write timeout
     * 
     * @param startTime
     *            system time in millisecs as a long
     * @param timeout
     *            the timout value in millisecs
     * @param isRead
     *            true for read timeout
     */
    public static void checkTimeout(final long startTime, final long timeout, final boolean isRead)
            throws CommException {
        // A timeout of 0 or less disables the check. Example: start 1000, now 6200, timeout 5000
        // gives remaining -200, so it throws READ_TIMEOUT when isRead is true and WRITE_TIMEOUT
        // otherwise.
        if (timeout > 0) {
            long elapsedTime;
            long remainingTime;

            elapsedTime = System.currentTimeMillis() - startTime;
            remainingTime = timeout - elapsedTime;
            if (remainingTime <= 0) {
                if (isRead) {
                    throw new CommException(CommIF.Error.READ_TIMEOUT, "read timeout");
                }
                throw new CommException(CommIF.Error.WRITE_TIMEOUT, "write timeout");
            }
        }
    }

    /**
     * Save connection information in the ClientInfo class.
     * 
     * @param channel
     *            SocketChannel
     * @param closeLingerSecs
     *            set this many seconds to wait on linger for close socket to be received.
     * @return ClientInfo with stored information
     * @throws CommException
     *             on failure to set blocking mode
     */
    public static ClientInfo saveInfo(final SocketChannel channel, final int closeLingerSecs)
            throws CommException {
        Socket ss;

        ClientInfo cInfo = null;

        // A null channel yields a null ClientInfo.
        if (channel != null) {
            cInfo = new ClientInfo(channel);

            // retrieve parameters for this connection
            ss = channel.socket();
            InetAddress addr = null;
            if (ss != null) {
                // The remote address is stored in textual IP form. It is null when the socket is
                // not connected, and then no host is recorded.
                addr = ss.getInetAddress();
                cInfo.setPort(ss.getPort());
            }

            if (addr != null) {
                cInfo.setHost(addr.getHostAddress());
            }

            try {
                // This linger value later decides how closeConnection closes the socket. A
                // positive value gives shutdown and close, and 0 gives a reset on close. A failure
                // to set it is ignored.
                channel.socket().setSoLinger(true, closeLingerSecs);
            } catch (SocketException ex) {
            }

            try {
                // The channel always leaves here in blocking mode. The send and receive methods
                // switch it when a caller asks for non-blocking.
                channel.configureBlocking(true);
            } catch (Exception ex) {
                closeConnection(channel);
                throw new CommException(CommIF.Error.CONNECT_FAILURE,
                        "Failed to set blocking I/O mode", ex);
            }
        }
        return cInfo;
    }

    /**
     * Returns the text after the first "CN=" up to the first comma not preceded by a backslash, or
     * to the end. For example, "CN=host\,a,O=x" gives "host\,a" with the escape kept. Returns null
     * when there is no "CN=".
     */
    public static String getCN(final String dn) {
        int i = 0;
        String retval;

        i = dn.indexOf("CN=");

        if (i == -1) {
            return null;
        }

        retval = dn.substring(i + 3);
        char[] dncs = retval.toCharArray();

        // need to find a comma preceeded by something other
        // than an escape '\'
        for (i = 0; i < dncs.length; i++) {
            if (dncs[i] == ',') {
                if (i > 0) {
                    if (dncs[i - 1] != '\\') {
                        break;
                    }
                }
            }
        }
        // If the loop ends without finding an unescaped comma, i equals the length and the whole
        // remainder is returned.
        return retval.substring(0, i);
    }

    /**
     * Checks the CN of the first certificate in the peer's chain, ignoring case. An empty or null
     * serverCN skips the check. A mismatch throws TRUST_FAILURE, and doSSL then closes the SSL
     * socket.
     */
    private static void verifyServerCN(final SSLSocket sslSocket, final String serverCN)
            throws CommException, SSLException {
        if (serverCN != null && serverCN.length() > 0) {
            X509Certificate[] certs = sslSocket.getSession().getPeerCertificateChain();
            String cn = getCN(certs[0].getSubjectDN().getName());
            if (!serverCN.equalsIgnoreCase(cn)) {
                String outstr = "SSL Server Common Name (CN) invalid: expected '"
                        + serverCN + "', received '" + cn + "'";
                logger.warn(outstr);
                throw new CommException(CommIF.Error.TRUST_FAILURE, outstr);
            }
            logger.debug("Server CN: " + cn + " is as expected");
        }
    }

    /**
     * Layers an SSLSocket over the connected channel's socket, runs the handshake in the requested
     * client or server role, and optionally checks the peer CN. Every failure closes the SSL
     * socket and is thrown as a CommException.
     */
    public static SSLSocket doSSL(final SocketChannel channel, final String host, final int port,
            final String serverCN, final SSLSocketFactory socketFactory, final int timeoutSecs, final boolean isClient,
            final String[] ciphers) throws CommException {

        SSLSocket sslSocket = null;
        boolean restoreNonBlocking = false;

        // The handshake runs through blocking socket streams. Non-blocking mode is restored in
        // finally only if it was switched here.
        try {
            // ensure channel is set to blocking mode
            if (!channel.isBlocking()) {
                channel.configureBlocking(true);
                restoreNonBlocking = true;
            }
            Socket sock = channel.socket();

            SSLSocketFactory factory;

            if (socketFactory == null) { // use settings from command line or running VM
                factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            } else { // use the supplied factory
                factory = socketFactory;
            }

            // true = autoclose the underlying socket
            sslSocket = (SSLSocket) factory.createSocket(sock, host, port, true);
            // TCP_NODELAY is set so small framed writes are not held back.
            sslSocket.setTcpNoDelay(true);

            InetSocketAddress raddr = null;
            // The remote address is looked up only when debug logging is on. Otherwise handshake
            // errors name the remote side only as "peer".
            if (logger.isDebugEnabled()) {
                raddr = (InetSocketAddress) sock.getRemoteSocketAddress();
            }

            // With a caller-supplied factory, only the role is set before the handshake.
            // timeoutSecs and ciphers are not applied. Returning here still runs the finally block
            // that restores the mode.
            if (socketFactory != null) {
                // DO NOT override custom SSL Context settings.
                sslSocket.setUseClientMode(isClient);
                sslSocket.startHandshake();
                verifyServerCN(sslSocket, serverCN);
                return sslSocket;
            }

            if (isClient) {
                sslSocket.setUseClientMode(true);
            } else {
                sslSocket.setUseClientMode(false);
            }

            // This SO_TIMEOUT bounds the handshake and stays set on the socket afterwards.
            if (timeoutSecs > 0) {
                sslSocket.setSoTimeout(timeoutSecs * 1000);
            }

            // The supplied list replaces the enabled suites. The lists before and after are logged
            // for client connections at info level, or for any role at debug level.
            if (ciphers != null) {
                if ((logger.isInfoEnabled() && isClient) || logger.isDebugEnabled()) {
                    String[] currCiphers = sslSocket.getEnabledCipherSuites();
                    if (currCiphers != null) {
                        StringBuffer outstr = new StringBuffer();
                        for (int i = 0; i < currCiphers.length; i++) {
                            outstr.append("\n" + currCiphers[i]);
                        }
                        logger.info("Default ciphers suites are: " + outstr.toString());
                    }
                }
                sslSocket.setEnabledCipherSuites(ciphers);

                if ((logger.isInfoEnabled() && isClient) || logger.isDebugEnabled()) {
                    String[] currCiphers = sslSocket.getEnabledCipherSuites();
                    if (currCiphers != null) {
                        StringBuffer outstr = new StringBuffer();
                        for (int i = 0; i < currCiphers.length; i++) {
                            outstr.append("\n" + currCiphers[i]);
                        }
                        logger.info("Enabled ciphers suites have been changed to: "
                                + outstr.toString());
                    }
                }
            }

            try {
                sslSocket.startHandshake();

            } catch (SocketTimeoutException ex) {
                // A handshake timeout usually comes from a peer that is not speaking SSL, so that
                // hint is logged before the exception is rethrown.
                logger.error("Peer is not responding to SSL handshake." 
                                + "  Is peer configured for SSL encryption?");
                throw ex;
            } catch (SSLHandshakeException ex) {
                // The system property is chosen by role: the trust store for a client, the key
                // store for a server. Utils.getCacertsPath is the fallback, then "<default>".
                String store = null;
                String path = null;

                if (isClient) {
                    store = "javax.net.ssl.trustStore";
                } else {
                    store = "javax.net.ssl.keyStore";
                }

                if (store != null) {
                    path = System.getProperty(store);
                }

                if (path == null) {
                    path = Utils.getCacertsPath();
                }

                if (path == null) {
                    path = "<default>";
                }

                String rhost = "peer";
                if (raddr != null) {
                    rhost = raddr.getHostName() + ":" + raddr.getPort();
                }

                if (isClient) {
                    logger.error("SSL Handshake with " + rhost
                            + " has failed.\n" + "Check to make sure trust store: " + path
                            + " has remote server's certificate.");
                } else {
                    logger.error("SSL Handshake with " + rhost
                              + " has failed.\n"
                              + "Check to make sure key store: " + path
                              + " has a valid server certificate."
                              + "\nAlso check whether the trust store for client " + rhost
                              + " has the signer certificate that is in " + path);
                }
                // Rethrown after the diagnostic so the outer catch closes the socket and wraps the
                // error.
                throw ex;
            } catch (SSLException ex) {
                String rhost = "peer";
                if (raddr != null) {
                    rhost = raddr.getHostName() + ":" + raddr.getPort();
                }
                logger.error("An SSL connection could not be established."
                        + "\nCheck to be sure the remote peer: " + rhost 
                        + " is set up to do SSL connections");

                // Other SSL errors get a generic hint about the peer's SSL setup before being
                // rethrown.
                throw ex;
            } catch (Exception ex) { // rethrow all other errors
                // Sends every other failure to the outer handlers unchanged.
                throw ex;
            }

            // check to be sure server is who we expect. Exception is thrown if the
            // handshake didn't work. Just do it if we expect a value in serverCN.
            verifyServerCN(sslSocket, serverCN);
        } catch (CommException ex) {
            // CN mismatches keep their TRUST_FAILURE. The socket was created with autoclose on, so
            // closing it also closes the underlying socket.
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Exception e) {
                }
            }
            throw ex;
        } catch (Exception ex) {
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Exception e) {
                }
            }
            // Any other failure closes the SSL socket and becomes TRUST_FAILURE with the cause
            // attached.
            logger.debug("Got exception " + ex.getClass().getName() + " with message: "
                    + ex.getMessage());
            throw new CommException(CommIF.Error.TRUST_FAILURE,
                    "Handshake to SSL peer failed. " + ex.getMessage(), ex);
        } finally {
            // Restoring the mode is skipped when the channel is no longer connected, for example
            // after the close above.
            if (channel != null && channel.isConnected()) {
                if (restoreNonBlocking) {
                    try {
                        channel.configureBlocking(false);
                    } catch (Exception ex) {
                        logger.warn("While restoring blocking mode, got exception: "
                                + ex.getClass().getName() + " with message: " + ex.getMessage());
                    }
                }
            }
        }
        // Reached only when the default-factory path completes the handshake and the CN check
        // passes.
        return sslSocket;
    }

    /**
     * One daemon timer for every connection, so it never keeps the JVM alive. Its single thread
     * runs timeout tasks one after another.
     */
    private static Timer timer = new Timer("Comm Utils", true);

    /**
     * Logs go to the root logger until setLogger replaces it.
     */
    private static Logger logger = Logger.getRootLogger();

    /**
     * Set the logger object to be used. If an established logging context is not established this can set the logger to
     * be used.
     *
     * @param log  Logger object.
     */

    public static void setLogger(Logger log) {
        // Applies to every later call of every method here, since the logger is shared static
        // state.
        logger = log;
    }

}
