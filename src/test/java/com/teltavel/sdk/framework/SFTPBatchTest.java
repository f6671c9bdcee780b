/*
 * Runs SFTP batch operations through one INTERNET Dispatcher against an SSH server whose root is a
 * temporary folder. start creates the PGP and SSH keys if they are missing, starts the server with
 * a new host key and reads that key's fingerprint. The fingerprint must then be set on every
 * ProtocolManager that connects. gatewayFile and gatewayRead play the gateway's side of PGP: they
 * encrypt to the merchant key and decrypt with the gateway key. Tests share the server folder, so
 * each one deletes what it put there, since one test expects the folder to be empty.
 */
package com.teltavel.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.sshd.server.SshServer;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;
import com.teltavel.sdk.keygen.SpectrumKeyPairGenerator;

import stubs.SftpHost;

/**
 * Batch over SFTP (INTERNET) through the Dispatcher on home/, against MINA SSHD started on the
 * configured port. The keys named in SFTPBatchConfig.xml are made in home/config/keys (git-ignored)
 * when missing; the host key is made per run, so its fingerprint is set on the ProtocolManager.
 */
public class SFTPBatchTest
{
	/**
	 * The path is relative, so the tests must run from the project root.
	 */
	private static final String KEYS = "home/config/keys/";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SshServer host;
	private static File folder;
	private static String fingerPrint;
	private static Dispatcher dispatcher;

	@BeforeClass
	public static void start() throws Exception
	{
		// Only sftppub.ssh is checked, so all three key pairs are made together when it is missing
		// and never made one at a time.
		if (!new File(KEYS + "sftppub.ssh").exists())
		{
			System.setProperty("SPECTRUM_HOME", "home");
			new File(KEYS).mkdirs();
			// Each call takes a key type, an output prefix and a passphrase; the files used below
			// are the prefix followed by pub.asc, priv.asc or pub.ssh.
			SpectrumKeyPairGenerator.main(new String[] {"pgp", KEYS + "merchant", "merchantpass"});
			SpectrumKeyPairGenerator.main(new String[] {"pgp", KEYS + "gateway", "gatewaypass"});
			SpectrumKeyPairGenerator.main(new String[] {"rsa", KEYS + "sftp", "sftppass"});
		}
		new File("home/Incoming").mkdirs();
		new File("home/Outgoing").mkdirs();
		// The server's root folder is deleted together with the rest of the class rule's temporary
		// folder after the class.
		folder = tmp.newFolder("sftp");
		// The host key is written into the temporary folder, so it changes on every run;
		// sftppub.ssh is the client key the server accepts.
		host = SftpHost.start(18022, folder.getPath(), tmp.getRoot() + "/hostkey", KEYS + "sftppub.ssh");
		// The fingerprint is read from the running server so that the client can be told to trust
		// exactly this key.
		fingerPrint = SftpHost.fingerprint(host);
		dispatcher = new Dispatcher("home", NetMode.INTERNET);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The Dispatcher is disposed before the server it connects to is stopped.
		dispatcher.dispose();
		host.stop();
	}

	/** The configured SFTP ProtocolManager with the given host fingerprint and AES password "secret". */
	private static ProtocolManager manager(String fingerPrint) throws Exception
	{
		ProtocolManager manager = dispatcher.getProtocolManager(CommIF.Module.SFTP_BATCH);
		// Primary and secondary get the same value, so whichever one is checked matches the host
		// key.
		manager.setPrimaryFingerPrint(fingerPrint);
		manager.setSecondaryFingerPrint(fingerPrint);
		manager.setAESPassword("secret");
		return manager;
	}

	/** A closed submission home/Outgoing/name with one order. */
	private static SubmissionDescriptorIF submission(String name) throws Exception
	{
		SubmissionDescriptorIF submission = dispatcher.createSubmission(name, "secret");
		RequestIF header = dispatcher.createSubmissionHeader("Default");
		// The header's FileName becomes part of the server file name, checked later as
		// 123456.SDK<name> followed by nine digits and .asc.
		header.setField("FileName", name);
		submission.createBatch(header);
		RequestIF order = dispatcher.createRequest("BatchOrder");
		order.setField("OrderNumber", "ORD0001");
		order.setField("Amount", "1500");
		order.setField("ActionCode", "AU");
		order.setField("MOP", "VI");
		order.setField("AccountNumber", "4111111111111111");
		order.setField("Expiry", "1230");
		submission.add(order);
		submission.closeBatch();
		return submission;
	}

	/** What the gateway sends: text encrypted to the merchant key, as compressed literal data. */
	private static void gatewayFile(String text, File file) throws Exception
	{
		ByteArrayOutputStream literal = new ByteArrayOutputStream();
		PGPCompressedDataGenerator zip = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
		// Layers are nested from the inside out: literal data inside ZIP compression. The length
		// is given in characters, which equals the byte count only for single-byte text like the
		// ASCII used here.
		OutputStream out = new PGPLiteralDataGenerator().open(zip.open(literal), PGPLiteralData.BINARY, "gateway", text.length(), new Date());
		out.write(text.getBytes());
		out.close();
		// The literal stream is closed before the compressor, so the compressed bytes are complete
		// before they are encrypted.
		zip.close();
		// The true argument adds an integrity packet to the CAST5 encrypted data.
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
		enc.addMethod(new PGPPublicKeyRing(PGPUtil.getDecoderStream(new FileInputStream(KEYS + "merchantpub.asc"))).getPublicKey());
		ArmoredOutputStream armored = new ArmoredOutputStream(new FileOutputStream(file));
		// The encrypted stream is opened with the exact length of the finished compressed bytes.
		out = enc.open(armored, literal.size());
		out.write(literal.toByteArray());
		out.close();
		// The encrypted stream is closed before the armor, so the armor trailer follows the
		// complete encrypted packet.
		armored.close();
	}

	/** What the gateway reads: a file the SDK encrypted to the gateway key. */
	private static String gatewayRead(File file) throws Exception
	{
		PGPObjectFactory pgp = new PGPObjectFactory(PGPUtil.getDecoderStream(new FileInputStream(file)));
		// Only the first entry of the first encrypted data list is read; its key ID selects the
		// secret key in the gateway ring.
		PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) pgp.nextObject()).get(0);
		PGPSecretKeyRingCollection ring = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(new FileInputStream(KEYS + "gatewaypriv.asc")));
		PGPPrivateKey key = ring.getSecretKey(data.getKeyID()).extractPrivateKey("gatewaypass".toCharArray(), "BC");
		// The decrypted stream must hold literal data directly, since a compressed packet at this
		// point would fail the cast.
		InputStream in = ((PGPLiteralData) new PGPObjectFactory(data.getDataStream(key, "BC")).nextObject()).getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The loop reads one byte at a time until read returns -1.
		for (int c; (c = in.read()) >= 0; )
			text.write(c);
		return text.toString();
	}

	private static String pad(String s, int n)
	{
		// The string is padded with spaces on the right to n characters and never truncated.
		return String.format("%-" + n + "s", s);
	}

	/** The gateway's response to submission name: its order declined; records of 120 characters and LF. */
	private static String response(String name)
	{
		// The trailer is built from this header by replacing "START" with "END  ", which has the
		// same five characters, so it stays 120 wide.
		String pid = pad("PID=123456pidpass 123456sidpass START" + name, 120) + "\n";
		// The M record pads the order number to 22 and the account to 19 characters; the asserts
		// later read "ORD0001", "05" and "D" back from it.
		return pid
			+ pad("M" + pad("ORD0001", 22) + "000000001500AUVI" + pad("4111111111111111", 19) + "123084005D", 120) + "\n"
			+ pad("S" + pad("ORD0001", 22), 120) + "\n"
			+ pad("B000000003000000001000000000015000000000000150000000000000000", 120) + "\n"
			+ pad("T000000003000000001000000000015000000000000150000000000000000", 120) + "\n"
			+ pid.replace("START", "END  ");
	}

	/**
	 * The lines have the form name = [value] and end in CRLF; the tests expect 9714 as Error_Code,
	 * the bracketed text as Error_Description and the batch file name as Batch_File.
	 */
	private static final String ERROR = "9714 = [Invalid PID]\r\nBatch File = [123456.SDKSFTPT1.asc]\r\n";

	@Test
	public void sendSubmission() throws Exception
	{
		SubmissionDescriptorIF submission = submission("SFTPT1");
		// This is the submission's own ProtocolManager, not the one from manager(), so the per-run
		// fingerprint has to be set on it separately.
		ProtocolManager manager = submission.getProtocolManager();
		manager.setPrimaryFingerPrint(fingerPrint);
		manager.setSecondaryFingerPrint(fingerPrint);
		dispatcher.sendSubmission(submission);

		File sent = new File(folder, submission.getSFTPFileName());
		assertTrue(sent.getName().matches("123456\\.SDKSFTPT1\\d{9}\\.asc"));
		// Exactly one file on the server means the send uploaded only the PGP file and no other
		// file is left there.
		assertEquals(1, folder.list().length);
		String orders = gatewayRead(sent);
		assertTrue(orders.contains("MORD0001               000000001500AUVI4111111111111111   1230840"));
		assertTrue(orders.contains("T000000003000000001000000000015000"));
		// Both the server copy and the local file are deleted, so the server folder is empty again
		// for the other tests.
		sent.delete();
		new File(submission.getFileName()).delete();
	}

	@Test
	public void receiveResponse() throws Exception
	{
		// The response file is placed in the server root under an RSP name, where receiveResponse
		// finds it.
		gatewayFile(response("SFTPT2"), new File(folder, "123456.RSP0001.asc"));
		ResponseDescriptorIF response = dispatcher.receiveResponse(manager(fingerPrint));
		try
		{
			assertEquals("SFTPT2", response.getName());
			// getSFTPFilename reports the file's name on the server.
			assertEquals("123456.RSP0001.asc", response.getSFTPFilename());
			assertEquals(1, response.getOrderCount());
			ResponseIF order = response.getNextOrder();
			assertEquals("ORD0001", order.getField("OrderNumber"));
			assertEquals("05", order.getField("ResponseCode"));
			assertEquals("D", order.getField("ApprovalStatus"));
			assertEquals("000000001", response.getBatchTotals().getField("BatchOrderCount"));
			assertEquals("END", response.getTrailer().getField("Function"));
		}
		finally
		{
			response.close();
			// The local decrypted file and the server file are both deleted, so the server folder
			// holds nothing from this test.
			new File(response.getFileName()).delete();
			new File(folder, "123456.RSP0001.asc").delete();
		}
	}

	@Test
	public void receiveNetConnectErrorThenDeleteServerFile() throws Exception
	{
		gatewayFile(ERROR, new File(folder, "123456.ERR0001.asc"));
		ResponseIF error = dispatcher.receiveNetConnectError(manager(fingerPrint));
		assertEquals("9714", error.getField("Error_Code"));
		assertEquals("Invalid PID", error.getField("Error_Description"));
		assertEquals("123456.SDKSFTPT1.asc", error.getField("Batch_File"));
		// SFTPFile_ID is the server file name, and it is passed straight back to deleteServerFile
		// below.
		assertEquals("123456.ERR0001.asc", error.getField("SFTPFile_ID"));

		assertTrue(dispatcher.deleteServerFile(error.getField("SFTPFile_ID"), manager(fingerPrint)));
		// An empty folder requires every other test to have removed its own server files as well.
		assertEquals(0, folder.list().length);
	}

	@Test
	public void fileToSendManually() throws Exception
	{
		SubmissionDescriptorIF submission = submission("SFTPT3");
		// No upload happens here; the returned path is the local PGP file, named the same way as
		// an uploaded one.
		File pgp = new File(dispatcher.getFileToSendManually(submission));
		try
		{
			assertTrue(pgp.getName().matches("123456\\.SDKSFTPT3\\d{9}\\.asc"));
			assertTrue(gatewayRead(pgp).contains("MORD0001"));
		}
		finally
		{
			pgp.delete();
			new File(submission.getFileName()).delete();
		}
	}

	@Test
	public void localResponseDescriptorAndNetConnectError() throws Exception
	{
		// Both files are written straight into home/Incoming, and createResponseDescriptor
		// receives only the file name.
		File pgp = new File("home/Incoming/123456.RSP0002.asc");
		File error = new File("home/Incoming/123456.ERR0002.asc");
		gatewayFile(response("SFTPT4"), pgp);
		gatewayFile(ERROR, error);
		ResponseDescriptorIF response = dispatcher.createResponseDescriptor(pgp.getName(), manager(fingerPrint));
		try
		{
			assertEquals("SFTPT4", response.getName());
			assertEquals("05", response.getNextOrder().getField("ResponseCode"));
			assertEquals("9714", dispatcher.createNetConnectError(error, manager(fingerPrint)).getField("Error_Code"));
		}
		finally
		{
			response.close();
			new File(response.getFileName()).delete();
			pgp.delete();
			error.delete();
		}
	}

	@Test
	public void wrongHostFingerPrintIsRejected() throws Exception
	{
		try
		{
			// This fingerprint differs from the per-run host key, so the connection must fail with
			// CONNECT_FAILURE and a message containing "reject HostKey".
			dispatcher.receiveResponse(manager("11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff:00"));
			fail("the host key was accepted");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.CONNECT_FAILURE, ex.getError());
			assertTrue(ex.getMessage(), ex.getMessage().contains("reject HostKey"));
		}
	}
}
