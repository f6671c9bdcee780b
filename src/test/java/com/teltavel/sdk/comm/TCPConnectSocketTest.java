/*
 * Runs INTRANET requests over the SDK's own sockets, switched on by a system property set in a
 * static block. One test starts a gateway, sends a transaction and a heartbeat through a new
 * Dispatcher, and stops the gateway in a finally block. The other starts no gateway and expects
 * the connection to fail. Each test owns its gateway, so the order in which they run does not
 * matter.
 */
package com.teltavel.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.proxy.ProxyServer;

import org.junit.Test;

import stubs.Gateway;

/**
 * INTRANET over the SDK's own sockets (listener property set before ProxyServer loads): straight
 * to the stand-in's TCP port, and the connect error when that port is closed.
 */
public class TCPConnectSocketTest {

	static {
		// A static initializer runs when the class is loaded, so the property is already set
		// before any test creates a Dispatcher.
		System.setProperty(ProxyServer.ENABLE_LISTENER_PROPERTY, "true");
	}

	/**
	 * Builds a NewTransaction with fixed card, expiry and amount, varying only the order number;
	 * callers add host and port when needed.
	 */
	private static RequestIF newTransaction(Dispatcher dispatcher, String order) throws Exception {
		RequestIF request = dispatcher.createRequest("NewTransaction");
		request.setField("CardNumber", "4111111111111111");
		request.setField("Expiry", "1229");
		request.setField("Amount", "1025");
		request.setField("MerchantOrderNumber", order);
		return request;
	}

	@Test
	public void transactionAndHeartbeat() throws Exception {
		// The gateway is started inside the test rather than per class, so that gatewayPortClosed
		// runs with nothing listening.
		Gateway gateway = Gateway.start("home");
		try {
			Dispatcher dispatcher = new Dispatcher("home", NetMode.INTRANET);
			RequestIF request = newTransaction(dispatcher, "SOCK-1");
			request.setHost("127.0.0.1");
			request.setPort(Configurator.getInstance().getTCPConnect().getField("Port"));

			ResponseIF response = dispatcher.processRequest(request);
			assertEquals("SOCK-1", response.getField("MerchantOrderNumber").trim());
			assertEquals("D", response.getField("ApprovalStatus"));

			ResponseIF beat = dispatcher.sendHeartbeat(dispatcher.createRequest("HeartBeat"));
			assertEquals("00000001", beat.getField("SequenceNumber"));
		}
		finally {
			// The gateway is stopped even when an assertion fails, so the port is closed again for
			// the other test.
			gateway.stop();
		}
	}

	@Test
	public void gatewayPortClosed() throws Exception {
		Dispatcher dispatcher = new Dispatcher("home", NetMode.INTRANET);
		try {
			// No host or port is set and no gateway is running, so the request must end in a
			// DispatcherException with CONNECT_FAILURE and not in any other error.
			dispatcher.processRequest(newTransaction(dispatcher, "SOCK-2"));
			fail("no connect error");
		}
		catch (DispatcherException ex) {
			assertEquals(DispatcherIF.Error.CONNECT_FAILURE, ex.getError());
		}
	}
}
