/*
 * Runs the PGPEncrypt command line through its main method on files in a fresh temporary folder.
 * The tests cover AES round trips, a refused record length, a wrong password, and PGP files that
 * decrypt into the AES format the aes mode reads back. Every test starts from clear.txt, written
 * by setUp as six fixed records padded to 120 characters and ended by LF. PGP keys come from
 * SpectrumKeyPairGenerator.main, which writes pub.asc and priv.asc files after the given path
 * prefix. Round-trip results are compared with the original text through read.
 */
package com.teltavel.sdk.pgpencryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.keygen.SpectrumKeyPairGenerator;

public class PGPEncryptTest
{
	// A response file in the layout of home/converter/SpectrumBatchResponse.xml: 120 characters and LF.
	private static final String[] RECORDS = {
		"PID=123456pidpass 123456sidpass RESP ORDERS01",
		"MORD0001               000000001000AUVI4111111111111111   122984000AAB1234",
		"SORD0001               JOHN SMITH                    33101",
		"MORD0002               000000002500AUMC5454545454545454   063084005D",
		"B000000004000000002000000000035000000000000350000000000000000",
		"T000000005000000002000000000035000000000000350000000000000000"};

	/**
	 * Each test gets a new folder, so files such as clear.aes never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;
	private String clear;

	@Before
	public void setUp() throws Exception
	{
		// The pgp decrypt path reads its AES password from the configuration under this home, so
		// the property is set before every test.
		System.setProperty("SPECTRUM_HOME", "home");
		dir = tmp.getRoot().getPath() + "/";
		StringBuilder text = new StringBuilder();
		for (String rec : RECORDS)
			text.append(String.format("%-120s\n", rec));
		clear = text.toString();
		Files.write(new File(dir + "clear.txt").toPath(), clear.getBytes());
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir + name).toPath()));
	}

	@Test
	public void aesEncryptThenDecrypt() throws Exception
	{
		// Encryption is chosen by -e. Decryption works with -d here and with no flag at all in the
		// later tests.
		PGPEncrypt.main(new String[] {"aes", "-e", "secret", dir + "clear.txt", dir + "clear.aes"});
		PGPEncrypt.main(new String[] {"aes", "-d", "secret", dir + "clear.aes", dir + "back.txt"});
		// Each record comes back ended by CR.
		assertEquals(clear.replace('\n', '\r'), read("back.txt"));
	}

	@Test
	public void aesEncryptRefusesLineOfOtherLength() throws Exception
	{
		// At 12 characters this line is not 120 long, so encryption must fail with
		// ENCRYPTION_ERROR instead of writing it.
		Files.write(new File(dir + "short.txt").toPath(), "a short line\n".getBytes());
		try
		{
			PGPEncrypt.main(new String[] {"aes", "-e", "secret", dir + "short.txt", dir + "short.aes"});
			fail("wrote a record that decryptFile cannot read");
		}
		catch (FilerException ex)
		{
			assertSame(FilerIF.Error.ENCRYPTION_ERROR, ex.getError());
		}
	}

	@Test
	public void aesDecryptWithWrongPassword() throws Exception
	{
		PGPEncrypt.main(new String[] {"aes", "-e", "secret", dir + "clear.txt", dir + "clear.aes"});
		try
		{
			// With no -e the call decrypts, and the wrong password must surface as
			// DECRYPTION_ERROR.
			PGPEncrypt.main(new String[] {"aes", "wrong", dir + "clear.aes", dir + "back.txt"});
			fail("decrypted with the wrong password");
		}
		catch (FilerException ex)
		{
			assertSame(FilerIF.Error.DECRYPTION_ERROR, ex.getError());
		}
	}

	@Test
	public void pgpEncryptThenDecrypt() throws Exception
	{
		// Writes mpub.asc and mpriv.asc, the private one locked with phrase, for the encrypt and
		// decrypt calls that follow.
		SpectrumKeyPairGenerator.main(new String[] {"pgp", dir + "m", "phrase"});
		PGPEncrypt.main(new String[] {"pgp", "-e", dir + "mpub.asc", dir + "clear.txt", dir + "clear.pgp"});
		assertTrue(read("clear.pgp").startsWith("-----BEGIN PGP MESSAGE-----"));
		// Encryption must leave no .temp working file beside its input.
		assertTrue(!new File(dir + "clear.txt.temp").exists());

		// pgp -d writes an SDK AES file with the configured AESPassword (home/config/SFTPBatchConfig.xml).
		PGPEncrypt.main(new String[] {"pgp", "phrase", dir + "mpriv.asc", dir + "clear.pgp", dir + "clear.response"});
		// Unlike the AES round trip, the text here comes back with its LF endings unchanged.
		PGPEncrypt.main(new String[] {"aes", "changeit", dir + "clear.response", dir + "back.txt"});
		assertEquals(clear, read("back.txt"));
	}

	@Test
	public void pgpDecryptSigned() throws Exception
	{
		// What the gateway sends with -s: literal data between a one-pass signature and its
		// signature, signed with the gateway's key "g" and encrypted to "g" and then to the
		// merchant's key "m", so the merchant's key is not the first one tried.
		SpectrumKeyPairGenerator.main(new String[] {"pgp", dir + "g", "signer"});
		SpectrumKeyPairGenerator.main(new String[] {"pgp", dir + "m", "phrase"});
		// The gateway's secret key is unlocked with its passphrase signer through the BC provider,
		// to sign the records.
		PGPSecretKey signer = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new FileInputStream(dir + "gpriv.asc"))).getSecretKey();
		PGPSignatureGenerator signature = new PGPSignatureGenerator(signer.getPublicKey().getAlgorithm(), PGPUtil.SHA1, "BC");
		signature.initSign(PGPSignature.BINARY_DOCUMENT, signer.extractPrivateKey("signer".toCharArray(), "BC"));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// Packets go in order: one-pass signature, literal data, then the signature. update
		// receives exactly the bytes written as literal data, so the signature covers what the
		// reader sees.
		signature.generateOnePassVersion(false).encode(signed);
		byte[] bytes = clear.getBytes();
		OutputStream literal = new PGPLiteralDataGenerator().open(signed, PGPLiteralData.BINARY, "gateway", bytes.length, new Date());
		literal.write(bytes);
		literal.close();
		signature.update(bytes);
		signature.generate().encode(signed);
		// CAST5 with an integrity packet; the buffer's full size is passed to open, so the
		// encrypted packet has a known length.
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
		enc.addMethod(new PGPPublicKeyRing(PGPUtil.getDecoderStream(new FileInputStream(dir + "gpub.asc"))).getPublicKey());
		enc.addMethod(new PGPPublicKeyRing(PGPUtil.getDecoderStream(new FileInputStream(dir + "mpub.asc"))).getPublicKey());
		OutputStream out = enc.open(new FileOutputStream(dir + "signed.pgp"), signed.size());
		out.write(signed.toByteArray());
		out.close();

		// -d with -s reads the signed layout using only the merchant's private key and phrase.
		PGPEncrypt.main(new String[] {"pgp", "-d", "-s", "phrase", dir + "mpriv.asc", dir + "signed.pgp", dir + "signed.response"});
		PGPEncrypt.main(new String[] {"aes", "changeit", dir + "signed.response", dir + "back.txt"});
		assertEquals(clear, read("back.txt"));
	}
}
