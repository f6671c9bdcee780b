/*
 * Sends PNS messages through a new Dispatcher for each network mode, against one gateway shared by
 * the class. message builds a request whose fields are addressed by /Segment/Field paths and
 * leaves out card and amount when they are null. The upload tests need the order startPNSUpload,
 * processPNSUpload for each record, then endPNSUpload. Approval is turned on only inside try
 * blocks and switched back off in finally.
 */
package com.teltavel.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import stubs.Gateway;

/**
 * PNS transactions and PNS uploads through the Dispatcher on home/ (PNS_INTRANET over the PNS port,
 * PNS_INTERNET over HTTPS), against the stand-in gateway started in-process.
 */
public class PnsDispatcherTest
{
	private static Gateway gateway;

	@BeforeClass
	public static void start() throws Exception
	{
		gateway = Gateway.start("home");
	}

	@AfterClass
	public static void stop()
	{
		gateway.stop();
	}

	/**
	 * Card and amount are skipped when null, which is how the 1500 header and trailer messages are
	 * built.
	 */
	private static RequestIF message(Dispatcher dispatcher, String type, String card, String amount) throws Exception
	{
		RequestIF request = dispatcher.createRequest("PNSNewTransaction");
		request.setField("/MessageHeader/MessageType", type);
		if (card != null)
			request.setField("/Bit2/CardNumber", card);
		if (amount != null)
			request.setField("/Bit4/Amount", amount);
		// "17" is sent as two digits and comes back zero-padded to six as "000017".
		request.setField("/Bit11/SystemTraceAuditNumber", "17");
		request.setField("/Bit41/CardAcquirerTerminalId", "001");
		request.setField("/Bit42/CardAcquirerId", "0000001234");
		return request;
	}

	private static void assertAnswer(String type, String code, ResponseIF response) throws Exception
	{
		assertEquals(type, response.getField("/MessageHeader/MessageType"));
		assertEquals(code, response.getField("/Bit39/ResponseCode"));
	}

	/** A 1100 message over the PNS port and over HTTPS. */
	@Test
	public void transaction() throws Exception
	{
		Gateway.setApprove(true);
		try
		{
			// The same message goes through both modes, each with its own Dispatcher, which is
			// disposed before the next one is made.
			for (NetMode mode : new NetMode[] { NetMode.PNS_INTRANET, NetMode.PNS_INTERNET })
			{
				Dispatcher dispatcher = new Dispatcher("home", mode);
				ResponseIF response = dispatcher.processRequest(message(dispatcher, "1100", "4111111111111111", "1999"));
				assertAnswer("1110", "00", response);
				assertEquals("000000001999", response.getField("/Bit4/Amount"));
				assertEquals("000017", response.getField("/Bit11/SystemTraceAuditNumber"));
				dispatcher.dispose();
			}
		}
		finally
		{
			Gateway.setApprove(false);
		}
	}

	/** Header, two records and trailer, over the PNS port and over HTTPS. */
	@Test
	public void uploadSequence() throws Exception
	{
		Gateway.setApprove(true);
		try
		{
			for (NetMode mode : new NetMode[] { NetMode.PNS_INTRANET, NetMode.PNS_INTERNET })
			{
				Dispatcher dispatcher = new Dispatcher("home", mode);
				// Each 1500 message is answered by a 1510 and each 1300 record by a 1310.
				assertAnswer("1510", "00", dispatcher.startPNSUpload(message(dispatcher, "1500", null, null)));
				assertAnswer("1310", "00", dispatcher.processPNSUpload(message(dispatcher, "1300", "4111111111111111", "1000")));
				assertAnswer("1310", "00", dispatcher.processPNSUpload(message(dispatcher, "1300", "5500000000000004", "2500")));
				// The trailer carries 3500, the sum of the two record amounts 1000 and 2500.
				assertAnswer("1510", "00", dispatcher.endPNSUpload(message(dispatcher, "1500", null, "3500")));
				dispatcher.dispose();
			}
		}
		finally
		{
			Gateway.setApprove(false);
		}
	}

	@Test
	public void declinedHeaderClosesTheUpload() throws Exception
	{
		// Approval is not switched on here, so the header comes back with response code "05".
		Dispatcher dispatcher = new Dispatcher("home", NetMode.PNS_INTRANET);
		try
		{
			assertAnswer("1510", "05", dispatcher.startPNSUpload(message(dispatcher, "1500", null, null)));
			// After a declined header the upload is closed, so the next record must be refused
			// with INVALID_OPERATION instead of being sent.
			dispatcher.processPNSUpload(message(dispatcher, "1300", "4111111111111111", "1000"));
			fail("the upload was closed by response code 05");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.INVALID_OPERATION, ex.getError());
		}
		finally
		{
			// dispose runs in finally, whether or not the exception was thrown.
			dispatcher.dispose();
		}
	}
}
