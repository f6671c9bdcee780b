/*
 * Starts one gateway for the whole class and stops it afterwards. The single test sends a
 * transaction through an INTRANET Dispatcher, with host and port set on the request itself, and
 * then a heartbeat through the same Dispatcher. It checks the fields echoed back. SPECTRUM_LOGDIR
 * must be set before the gateway starts so that the proxy log goes to the target folder.
 */
package com.teltavel.sdk.comm;

import static org.junit.Assert.assertEquals;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Gateway;

/**
 * INTRANET through the in-memory proxy that the SDK starts itself (no listener property): a
 * transaction that sets host and port (!H, !P) and a heartbeat, answered by the stand-in's TCP port.
 */
public class TCPConnectInMemoryTest {

	private static Gateway gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// the proxy's log file, else written to the working directory
		System.setProperty("SPECTRUM_LOGDIR", "target/proxy-test-logs");
		gateway = Gateway.start("home");
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	@Test
	public void transactionAndHeartbeat() throws Exception {
		Dispatcher dispatcher = new Dispatcher("home", NetMode.INTRANET);
		RequestIF request = dispatcher.createRequest("NewTransaction");
		request.setField("CardNumber", "4111111111111111");
		request.setField("Expiry", "1229");
		request.setField("Amount", "1025");
		request.setField("MerchantOrderNumber", "MEM-1");
		request.setHost("127.0.0.1");
		// The port is read from the Configurator's TCPConnect section rather than written out, so
		// the request follows whatever port home/config names.
		request.setPort(Configurator.getInstance().getTCPConnect().getField("Port"));

		ResponseIF response = dispatcher.processRequest(request);
		assertEquals("MEM-1", response.getField("MerchantOrderNumber").trim());
		// The amount goes out as "1025" and comes back zero-padded to twelve digits.
		assertEquals("000000001025", response.getField("Amount"));
		assertEquals("D", response.getField("ApprovalStatus"));

		ResponseIF beat = dispatcher.sendHeartbeat(dispatcher.createRequest("HeartBeat"));
		// "00000001" expects this to be the first heartbeat sent by this Dispatcher.
		assertEquals("00000001", beat.getField("SequenceNumber"));
	}
}
