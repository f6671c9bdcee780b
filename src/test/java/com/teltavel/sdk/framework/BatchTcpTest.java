/*
 * Drives the Dispatcher end to end in INTRANET mode against a Gateway started on the same home
 * directory. Each test builds a closed submission of the three ORDERS rows, then sends it, asks
 * for its status or response, reopens it locally, or checks an error code. The gateway and
 * dispatcher are static: they are created once in start and released in stop, so every test shares
 * them and the files under home. Submission names all begin with tbt, so removeFiles can find and
 * clear them after each test.
 */
package com.teltavel.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import stubs.Gateway;

/**
 * Batch over TCP (INTRANET) through the Dispatcher on home/: a submission of two sales and a
 * refund is built, sent and answered by the stand-in gateway (RFR); and the local files are
 * opened and decrypted. Files go to home/Outgoing and home/Incoming (git-ignored) and are removed.
 */
public class BatchTcpTest
{
	/**
	 * Each row is order number, amount and action code. AU rows count as sales and the RF row as a
	 * refund, so later checks expect a total of 1000 + 2550 + 500 = 4050, sales of 3550 and
	 * refunds of 500.
	 */
	private static final String[][] ORDERS = { { "ORD1", "1000", "AU" }, { "ORD2", "2550", "AU" }, { "ORD3", "500", "RF" } };
	private static Gateway gateway;
	private static Dispatcher dispatcher;

	@BeforeClass
	public static void start() throws Exception
	{
		// Both folders must exist before removeFiles lists them, or the listing would be null.
		new File("home/Incoming").mkdirs();
		new File("home/Outgoing").mkdirs();
		gateway = Gateway.start("home");
		dispatcher = new Dispatcher("home", NetMode.INTRANET);
	}

	@AfterClass
	public static void stop()
	{
		dispatcher.dispose();
		gateway.stop();
	}

	@After
	public void removeFiles()
	{
		// Only names starting with tbt are deleted, which covers every submission and response
		// here and the file createBatchKeepsCallersFile writes, and leaves the rest of home alone.
		for (String dir : new String[] { "home/Outgoing", "home/Incoming" })
			for (File file : new File(dir).listFiles())
				if (file.getName().startsWith("tbt"))
					file.delete();
	}

	/**
	 * Builds one batch under the Default header, with one request per ORDERS row sharing the same
	 * card fields, and closes it. Nothing is sent here, so the caller chooses what to do with the
	 * local submission.
	 */
	private static SubmissionDescriptorIF closedSubmission(String name) throws Exception
	{
		SubmissionDescriptorIF submission = dispatcher.createSubmission(name, "secret");
		submission.createBatch(dispatcher.createSubmissionHeader("Default"));
		for (String[] order : ORDERS)
		{
			RequestIF request = dispatcher.createRequest("BatchOrder");
			request.setField("OrderNumber", order[0]);
			request.setField("Amount", order[1]);
			request.setField("ActionCode", order[2]);
			request.setField("MOP", "VI");
			request.setField("AccountNumber", "4111111111111111");
			request.setField("Expiry", "1229");
			submission.add(request);
		}
		submission.closeBatch();
		return submission;
	}

	@Test
	public void sendAndReceiveResponse() throws Exception
	{
		dispatcher.sendSubmission(closedSubmission("tbtsend"));
		// The RFR fetches the waiting response and decrypts it with the submission's password into
		// home/Incoming, under the submission name plus .response.
		ResponseDescriptorIF response = dispatcher.receiveResponse(dispatcher.createRFR("RFR"), "secret");
		try
		{
			assertEquals("tbtsend", response.getName());
			assertEquals(new File("home/Incoming/tbtsend.response").getAbsolutePath(), response.getFileName());
			assertEquals(3, response.getOrderCount());
			// Answers are read in the order the rows were sent. Amounts are compared as numbers,
			// so zero padding in the returned field does not matter.
			for (String[] order : ORDERS)
			{
				ResponseIF answer = response.getNextOrder();
				assertEquals(order[0], answer.getField("OrderNumber"));
				assertEquals(Long.parseLong(order[1]), Long.parseLong(answer.getField("Amount")));
				assertEquals(order[2], answer.getField("ActionCode"));
				assertEquals("D", answer.getField("ApprovalStatus"));
				assertEquals("05", answer.getField("ResponseCode"));
			}
			assertFalse(response.hasNextOrder());
			ResponseIF totals = response.getTotals();
			assertEquals(3, Long.parseLong(totals.getField("FileOrderCount")));
			// File totals add all three amounts (4050), while FileAmountSales keeps only the two
			// AU rows (1000 + 2550 = 3550). The RF row shows up instead as the batch's refund
			// amount of 500.
			assertEquals(4050, Long.parseLong(totals.getField("FileAmountTotal")));
			assertEquals(3550, Long.parseLong(totals.getField("FileAmountSales")));
			assertEquals(500, Long.parseLong(response.getBatchTotals().getField("BatchAmountRefunds")));
			assertEquals("END", response.getTrailer().getField("Function"));
		}
		finally
		{
			response.close();
		}
	}

	/** The status of a kept batch (RFS), then its response (RFR). */
	@Test
	public void statusThenResponse() throws Exception
	{
		dispatcher.sendSubmission(closedSubmission("tbtstat"));
		// The RFS names the kept file through FileName. The gateway still holds the batch
		// afterwards, since the RFR below returns the same submission.
		RequestIF rfs = dispatcher.createRFS("RFR");
		rfs.setField("FileName", "tbtstat");
		ResponseDescriptorIF status = dispatcher.receiveResponse(rfs, "secret");
		assertEquals(3, status.getOrderCount());
		assertEquals(4050, Long.parseLong(status.getTotals().getField("FileAmountTotal")));
		// The descriptor is closed before the file it read is deleted.
		status.close();
		new File(status.getFileName()).delete();
		ResponseDescriptorIF response = dispatcher.receiveResponse(dispatcher.createRFR("RFR"), "secret");
		assertEquals("tbtstat", response.getName());
		assertEquals(3, response.getOrderCount());
		response.close();
	}

	@Test
	public void openAndDecryptLocalFiles() throws Exception
	{
		// The submission is closed but never sent, so openSubmission and openDescriptor both read
		// the local file and agree on the 4050 total.
		String file = closedSubmission("tbtlocal").getFileName();
		SubmissionDescriptorIF opened = dispatcher.openSubmission("tbtlocal", "secret");
		assertEquals(3, opened.getOrderCount());
		assertEquals(3550, opened.getTotalSalesAmounts());
		assertEquals(500, opened.getTotalRefundAmounts());
		opened.close();
		ResponseDescriptorIF descriptor = dispatcher.openDescriptor(file, "secret");
		assertEquals("tbtlocal", descriptor.getName());
		assertEquals(4050, Long.parseLong(descriptor.getTotals().getField("FileAmountTotal")));
		descriptor.close();
		// The first letter of each decrypted line gives its record type; the three M records match
		// the three ORDERS rows.
		List<String> lines = Files.readAllLines(new File(dispatcher.decryptFile(file, "secret", null)).toPath());
		String types = "";
		for (String line : lines)
			types += line.charAt(0);
		assertEquals("PMMMBTP", types);
	}

	/** A batch is not created over the caller's own file with content, and the file is kept. */
	@Test
	public void createBatchKeepsCallersFile() throws Exception
	{
		File mine = new File("home/Outgoing/tbtmine");
		Files.write(mine.toPath(), "my data\n".getBytes());
		try
		{
			// createBatch must refuse with FILE_EXISTS because the file has content, and must
			// leave that content untouched.
			dispatcher.getSubmission(mine, "secret").createBatch(dispatcher.createSubmissionHeader("Default"));
			fail("the file has content");
		}
		catch (SubmissionException ex)
		{
			assertEquals(SubmissionDescriptorIF.Error.FILE_EXISTS, ex.getError());
		}
		assertEquals("my data\n", new String(Files.readAllBytes(mine.toPath())));
	}

	@Test
	public void sendingWhenResponseFileExists() throws Exception
	{
		SubmissionDescriptorIF submission = closedSubmission("tbtexist");
		// An empty file is enough: any file with the response's name in Incoming makes
		// sendSubmission refuse with FILE_EXISTS.
		new File("home/Incoming/tbtexist.response").createNewFile();
		try
		{
			dispatcher.sendSubmission(submission);
			fail("the response file is there");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.FILE_EXISTS, ex.getError());
		}
	}
}
