/*
 * Starts the Gateway from the stubs package and, in a separate JVM, ProxyServer for the "home"
 * directory with its listener enabled. The tests then talk to the proxy over raw loopback sockets.
 * start() does not return until an SLM authorization sent through the proxy gets a reply beginning
 * "AR", so every test runs against a working chain. stop() ends the proxy before the gateway. The
 * helpers slm and pns each send one framed request and block for one framed reply, and the tests
 * check echoed fields, destination queries and the error frame for an unknown message type.
 */
package com.teltavel.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Gateway;

/**
 * ProxyServer home with listeners on (a process of its own, as from the README), in front of the
 * stand-in gateway: SLM origination 18101 -> gateway TCP 18100, PNS origination 18201 -> gateway
 * PNS 18200 (home/config/proxyconfig.xml).
 */
public class ProxyServerTest
{
	/** Primary bitmap of a PNS request with Bit2, Bit4, Bit11, Bit41 and Bit42. */
	private static final byte[] BITMAP = {0x50, 0x20, 0, 0, 0, (byte) 0xC0, 0, 0};
	/**
	 * Shared by all tests in the class: one gateway and one proxy process serve every test.
	 */
	private static Gateway gateway;
	private static Process proxy;

	@BeforeClass
	public static void start() throws Exception
	{
		gateway = Gateway.start("home");
		File logs = new File("target/proxy-test-logs");
		logs.mkdirs();
		// The child JVM uses the same Java installation and classpath. stdout and stderr are
		// merged into target/proxy-test-logs/proxy.out.
		proxy = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Dcom.teltavel.sdk.proxy.listener.enable=true",
			"-DSPECTRUM_LOGDIR=" + logs.getPath(), "com.teltavel.sdk.proxy.ProxyServer", "home")
			.redirectErrorStream(true).redirectOutput(new File(logs, "proxy.out")).start();
		// ready once a request goes through (listening and connected to the stand-in)
		for (int i = 0; i < 40; i++)
		{
			try
			{
				Socket s = new Socket("127.0.0.1", 18101);
				try
				{
					if (slm(s, online(100, "READY")).startsWith("AR"))
						return;
				}
				finally
				{
					s.close();
				}
			}
			catch (Exception ex)
			{
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("the proxy did not come up, see target/proxy-test-logs/proxy.out");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (proxy != null)
		{
			// waitFor makes sure the proxy process has exited before the gateway's ports are
			// closed.
			proxy.destroy();
			proxy.waitFor();
		}
		if (gateway != null)
			gateway.stop();
	}

	@Test
	public void forwardsSlmAndPnsRequests() throws Exception
	{
		Socket s = new Socket("127.0.0.1", 18101);
		try
		{
			// The order is padded to 22 characters and the amount 2550 to 12 digits, which the
			// reply echoes. It ends in "D" because Gateway declines unless setApprove(true) is
			// called, and no test here calls it.
			String reply = slm(s, online(2550, "ORDER-1"));
			assertTrue(reply, reply.startsWith("ARORDER-1               000000002550D"));
		}
		finally
		{
			s.close();
		}
		s = new Socket("127.0.0.1", 18201);
		try
		{
			// BITMAP is read most significant bit first. 0x50 sets bits 2 and 4, 0x20 in the
			// second byte sets bit 11, and 0xC0 in the sixth byte sets bits 41 and 42. The data
			// carries the 12-digit amount 000000001500 followed by the STAN 000001.
			String reply = pns(s, "0100".getBytes("ISO-8859-1"), BITMAP,
				"164111111111111111000000001500000001TERM0001ACQ000000001234");
			// the proxy's message ID (PNSAddMessageID) is gone, the stand-in's answer echoes amount and STAN
			assertFalse(reply, reply.startsWith("$$UPTD008"));
			assertTrue(reply, reply.contains("000000001500000001"));
			// the SDK's own PNS transaction type
			reply = pns(s, "1100".getBytes("ISO-8859-1"), BITMAP,
				"164111111111111111000000002500000002TERM0001ACQ000000001234");
			// A request of type 1100 is answered with type 1110 and echoes amount 000000002500 and
			// STAN 000002.
			assertTrue(reply, reply.startsWith("1110") && reply.contains("000000002500000002"));
		}
		finally
		{
			s.close();
		}
	}

	@Test
	public void answersDestinationQueries() throws Exception
	{
		Socket s = new Socket("127.0.0.1", 18101);
		try
		{
			slm(s, online(300, "ORDER-2"));
			// The "!h" and "!p" queries are sent on a connection that has already carried an
			// order. Each is answered with the gateway TCP port's host or port, ended by CR.
			assertEquals("!h127.0.0.1\r", slm(s, "!h\r"));
			assertEquals("!p18100\r", slm(s, "!p\r"));
		}
		finally
		{
			s.close();
		}
	}

	@Test
	public void unknownTypeGetsErrorFrame() throws Exception
	{
		Socket s = new Socket("127.0.0.1", 18101);
		try
		{
			assertEquals("!ejava.lang.Exception\rUnknown Message Type\r\r\r", slm(s, "XY\r"));
			// After the error frame the proxy closes the connection, so the next read returns -1
			// rather than timing out.
			assertEquals(-1, s.getInputStream().read());
		}
		finally
		{
			s.close();
		}
	}

	/** An AU record of home/converter/SpectrumOnlineRequest.xml. */
	private static String online(long amount, String order)
	{
		// Example: online(2550, "ORDER-1") gives "AU0000001234001", then the card as 19
		// zero-padded digits, then "1230", then 000000002550, then ORDER-1 followed by 15 spaces,
		// then CR.
		return String.format("AU0000001234001%019d1230%012d%-22s\r", 4111111111111111L, amount, order);
	}

	/** One exchange with the SDK's 4-byte length framing. */
	private static String slm(Socket s, String message) throws Exception
	{
		byte[] body = message.getBytes("ISO-8859-1");
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// DataOutputStream writes the length big-endian. It counts the body only, not the 4 length
		// bytes.
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The reply uses the same framing. readInt and readFully block until the whole frame
		// arrives or the 10-second timeout throws SocketTimeoutException.
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		return new String(reply, "ISO-8859-1");
	}

	/** One exchange with the PNS framing: 2-byte length, 4 zero bytes. */
	private static String pns(Socket s, byte[] type, byte[] bitmap, String data) throws Exception
	{
		byte[] rest = data.getBytes("ISO-8859-1");
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// The 2-byte length counts type, bitmap and data but not the 4 zero bytes that follow it.
		// For a 59-character data string it is 4 + 8 + 59 = 71.
		out.writeShort(type.length + bitmap.length + rest.length);
		out.writeInt(0);
		out.write(type);
		out.write(bitmap);
		out.write(rest);
		out.flush();
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The reply length is read unsigned, so up to 65535. The 4 header bytes after it are read
		// and discarded.
		byte[] reply = new byte[in.readUnsignedShort()];
		in.readInt();
		in.readFully(reply);
		return new String(reply, "ISO-8859-1");
	}
}
