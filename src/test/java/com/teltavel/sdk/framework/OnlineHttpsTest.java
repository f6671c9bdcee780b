/*
 * Sends online transactions through one INTERNET Dispatcher and one gateway shared by the class.
 * transaction builds a NewTransaction with a given amount and order number. The approve flag is a
 * static setting of the gateway, so every test that sets it to true sets it back to false in
 * finally. Without that, later tests that expect "D" and "05" would see approvals instead.
 */
package com.teltavel.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import stubs.Gateway;

/**
 * Online transactions over HTTPS (INTERNET) through the Dispatcher on home/, against the stand-in
 * gateway started in-process on its configured port.
 */
public class OnlineHttpsTest
{
	private static Gateway gateway;
	private static Dispatcher dispatcher;

	@BeforeClass
	public static void start() throws Exception
	{
		gateway = Gateway.start("home");
		dispatcher = new Dispatcher("home", NetMode.INTERNET);
	}

	@AfterClass
	public static void stop()
	{
		dispatcher.dispose();
		gateway.stop();
	}

	private static RequestIF transaction(String amount, String order) throws Exception
	{
		RequestIF request = dispatcher.createRequest("NewTransaction");
		request.setField("CardNumber", "4111111111111111");
		request.setField("Expiry", "1225");
		request.setField("Amount", amount);
		request.setField("MerchantOrderNumber", order);
		return request;
	}

	@Test
	public void approvedTransaction() throws Exception
	{
		// Approval is switched on only for this test; finally switches it off again even when an
		// assertion fails.
		Gateway.setApprove(true);
		try
		{
			ResponseIF response = dispatcher.processRequest(transaction("1999", "T-100"));
			assertEquals("T-100", response.getField("MerchantOrderNumber"));
			assertEquals("000000001999", response.getField("Amount"));
			assertEquals("A", response.getField("ApprovalStatus"));
			assertEquals("00", response.getField("ResponseCode"));
			// An approval carries a six-digit AuthCode.
			assertTrue(response.getField("AuthCode").matches("\\d{6}"));
		}
		finally
		{
			Gateway.setApprove(false);
		}
	}

	@Test
	public void gatewayRefusalSurfacesWithItsCode() throws Exception
	{
		RequestIF request = transaction("500", "T-200");
		// Setting MerchantID to "9999" overrides the configured value and makes the gateway refuse
		// the request.
		request.setField("MerchantID", "9999");
		try
		{
			dispatcher.processRequest(request);
			fail("the gateway answered 412");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.GATEWAY_FAILURE, ex.getError());
			// The DispatcherException wraps a CommException, and the gateway's own error code is
			// read from that cause.
			assertEquals(303, ((CommException) ex.getCause()).getExternalError());
		}
	}

	@Test
	public void transactionAfterReload() throws Exception
	{
		// The first result is ignored; what matters is that a second transaction still works after
		// reloadConfiguration.
		dispatcher.processRequest(transaction("2400", "T-300"));
		dispatcher.reloadConfiguration();
		ResponseIF response = dispatcher.processRequest(transaction("2500", "T-301"));
		assertEquals("T-301", response.getField("MerchantOrderNumber"));
		assertEquals("D", response.getField("ApprovalStatus"));
		assertEquals("05", response.getField("ResponseCode"));
	}

	@Test
	public void missingRequiredFieldFailsBeforeSending() throws Exception
	{
		// CardNumber is never set, and processRequest must reject the request with FIELD_MISSING.
		RequestIF request = dispatcher.createRequest("NewTransaction");
		request.setField("Expiry", "1225");
		request.setField("Amount", "700");
		request.setField("MerchantOrderNumber", "T-400");
		try
		{
			dispatcher.processRequest(request);
			fail("CardNumber is required");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.FIELD_MISSING, ex.getError());
		}
	}
}
