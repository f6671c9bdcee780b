/*
 * Builds an encrypted legacy outgoing file, runs ConvertBatch on it and checks the result two
 * ways. Decrypting the new batch with FileDecryptor must give back the exact plain text, and
 * reading it with FileReader must leave a final OrderSeparator that holds the trailer totals. A
 * second case checks that an output name longer than eight characters produces no file. Both cases
 * set SPECTRUM_HOME to home before calling main. Every file lives in a per-test temporary folder,
 * so nothing is left behind.
 */
package com.teltavel.sdk.batchconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.teltavel.sdk.decryptor.FileDecryptor;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.OrderSeparator;

public class ConvertBatchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Records in the layout of home/converter/SpectrumBatchRequest.xml: header, three orders, totals, trailer.
	private static final String[] RECORDS = {
		"PID=123456pidpass 123456sidpass STARTORDERS01",
		"MORD0001               000000001000AUVI4111111111111111   1229840",
		"SORD0001               JOHN SMITH                    33101",
		"MORD0002               000000002500DCMC5454545454545454   0630840",
		"MORD0003               000000000700RFVI4012888888881881   1127840",
		"SORD0003               JANE DOE                      10001",
		"B000000005000000003000000000042000000000000350000000000000700",
		"T000000006000000003000000000042000000000000350000000000000700",
		"PID=123456pidpass 123456sidpass END  ORDERS01"};

	@Test
	public void legacyFileRoundTrip() throws Exception
	{
		System.setProperty("SPECTRUM_HOME", "home");
		File legacy = tmp.newFile("legacy.out");
		StringBuilder plain = new StringBuilder();
		// %-120s pads each record with spaces to 120 characters and the CR makes 121, the chunk
		// size writeLegacy encrypts one at a time; the format pads but never truncates, so a
		// record over 120 characters would shift every later chunk.
		for (String rec : RECORDS)
			plain.append(String.format("%-120s\r", rec));
		// The same password is later given to ConvertBatch and FileDecryptor, so the legacy file,
		// the new batch and its clear copy are all opened with "secret".
		writeLegacy(legacy, plain.toString(), "secret");
		// ORDERS01 has exactly eight characters before the extension and is accepted, while the
		// nine characters of ORDERS123 in the next case are refused.
		String batch = tmp.getRoot() + "/ORDERS01.aes";
		String clear = tmp.getRoot() + "/orders.txt";

		// ConvertBatch takes the legacy path, the output path and the password, and it must finish
		// writing before FileDecryptor opens the output.
		ConvertBatch.main(new String[] {legacy.getPath(), batch, "secret"});
		FileDecryptor.main(new String[] {batch, "secret", clear});

		// The comparison is exact, CRs included, so any change to padding or record terminators
		// during conversion fails here.
		assertEquals(plain.toString(), new String(Files.readAllBytes(new File(clear).toPath())));
		// The separator after the trailer carries the totals of the T record.
		FileReader reader = new FileReader(batch, "secret", null);
		// Every record is read first; the separator is fetched only once hasNextRecord is false.
		while (reader.hasNextRecord())
			reader.getNextRecord();
		OrderSeparator sep = reader.getOrderSeparator();
		reader.close();
		// 4200 is 1000 + 2500 + 700, the amounts of the three M records; 3500 is the first two and
		// 700 the third, the same figures the B and T records carry.
		assertEquals(3, sep.getOrderCount());
		assertEquals(4200, sep.getTotals());
		assertEquals(3500, sep.getTotalSales());
		assertEquals(700, sep.getTotalRefunds());
	}

	@Test
	public void outputNameLongerThanEightIsRefused() throws Exception
	{
		System.setProperty("SPECTRUM_HOME", "home");
		File legacy = tmp.newFile("legacy.out");
		// A header record alone is enough, because the refusal depends only on the output name.
		writeLegacy(legacy, String.format("%-120s\r", RECORDS[0]), "secret");
		File batch = new File(tmp.getRoot(), "ORDERS123.aes");

		ConvertBatch.main(new String[] {legacy.getPath(), batch.getPath(), "secret"});

		// main returns normally here, since an exception would fail the case, so the refusal can
		// only be seen as the missing file.
		assertFalse(batch.exists());
	}

	// Legacy outgoing file: iteration count, 8-byte salt, file type 1 (submission), closed flag,
	// then each 121-byte record encrypted on its own (128 bytes), then EOFEOFEOF.
	private static void writeLegacy(File file, String plain, String password) throws Exception
	{
		// addProvider leaves the provider list unchanged when BC is already installed, so calling
		// it in each case changes nothing after the first.
		Security.addProvider(new BouncyCastleProvider());
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		Cipher cipher = Cipher.getInstance("PBEWithSHA1And192BitAES-CBC-BC", "BC");
		// The salt and the iteration count 20 used for the key must equal the values written into
		// the file header below, so that the header describes the key actually used.
		cipher.init(Cipher.ENCRYPT_MODE,
			SecretKeyFactory.getInstance("PBEWithSHA1And192BitAES-CBC-BC", "BC").generateSecret(new PBEKeySpec(password.toCharArray())),
			new PBEParameterSpec(salt, 20));
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(20);
		out.write(salt);
		out.writeInt(1);
		out.writeInt(1);
		// The loop steps through the text 121 characters at a time, so the length must be a
		// multiple of 121 or substring throws. After each doFinal the cipher returns to its
		// initialised state, so every record is encrypted on its own with the same key and IV.
		for (int i = 0; i < plain.length(); i += 121)
			out.write(cipher.doFinal(plain.substring(i, i + 121).getBytes()));
		// The end marker follows the last encrypted record directly, with no length in front of
		// it.
		out.writeBytes("EOFEOFEOF");
		out.close();
	}
}
