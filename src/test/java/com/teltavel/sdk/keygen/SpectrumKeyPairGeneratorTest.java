/*
 * Runs SpectrumKeyPairGenerator's command-line main in its "pgp" and "rsa" modes with one prefix
 * and passphrase, then shows that the files it writes work together. A message is encrypted with
 * CAST5 to the armored public key, decrypted with the armored secret key and the same passphrase,
 * and compared with the original. The SSH key files are then loaded by JSch. Both generator runs
 * must finish before the checks, because every check reads files named by the prefix.
 */
package com.teltavel.sdk.keygen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;

public class SpectrumKeyPairGeneratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatedKeysRoundTrip() throws Exception
	{
		System.setProperty("SPECTRUM_HOME", "home");
		// The prefix has no trailing separator, so suffixes join it directly: the files are
		// merchantpub.asc, merchantpriv.asc, merchantpriv.ssh and merchantpub.ssh in the temporary
		// folder.
		String prefix = tmp.getRoot().getPath() + "/merchant";
		SpectrumKeyPairGenerator.main(new String[] {"pgp", prefix, "secret"});
		SpectrumKeyPairGenerator.main(new String[] {"rsa", prefix, "secret"});

		// Encrypt to the generated public key.
		byte[] text = "round trip through the generated key pair".getBytes();
		ByteArrayOutputStream pgp = new ByteArrayOutputStream();
		// true adds an integrity-check packet to the encrypted data, and "BC" names the Bouncy
		// Castle provider used for the cipher.
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
		// getPublicKey() with no key ID takes the ring's master key, so the message is encrypted
		// to the first key the generator wrote.
		enc.addMethod(new PGPPublicKeyRing(PGPUtil.getDecoderStream(new FileInputStream(prefix + "pub.asc"))).getPublicKey());
		PGPLiteralDataGenerator lit = new PGPLiteralDataGenerator();
		// The 4096-byte buffer makes the encrypted stream use partial-length packets. The literal
		// packet declares the exact text length under the name "m".
		OutputStream out = lit.open(enc.open(pgp, new byte[4096]), PGPLiteralData.BINARY, "m", text.length, new Date());
		out.write(text);
		// The literal stream must close before the encrypted one, so that its packet ends inside
		// the encrypted data before that data is finished.
		lit.close();
		enc.close();

		// Decrypt with the generated private key and its passphrase.
		PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new PGPObjectFactory(pgp.toByteArray()).nextObject()).get(0);
		PGPSecretKeyRingCollection ring = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(new FileInputStream(prefix + "priv.asc")));
		// The key ID carried in the encrypted packet selects the secret key. A passphrase other
		// than the one given to the generator makes extraction throw.
		PGPPrivateKey key = ring.getSecretKey(data.getKeyID()).extractPrivateKey("secret".toCharArray(), "BC");
		InputStream in = ((PGPLiteralData) new PGPObjectFactory(data.getDataStream(key, "BC")).nextObject()).getInputStream();
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		// Copies the decrypted literal data one byte at a time until read returns -1.
		for (int c; (c = in.read()) >= 0; )
			back.write(c);
		assertEquals(new String(text), back.toString());

		// The SSH pair loads in jsch with the passphrase.
		new JSch().addIdentity(prefix + "priv.ssh", prefix + "pub.ssh", "secret".getBytes());
	}
}
