/*
 * Generates an RSA key pair and writes it either as OpenPGP secret and public key files or as SSH
 * private and public key files. main checks the operation, collects the identity and passphrase
 * from the remaining arguments, and picks a branch. The PGP branch registers the Bouncy Castle
 * provider, makes a 3072-bit pair and passes it to exportKeyPair, which encodes both keys. The SSH
 * branch lets JSch generate and write its own pair.
 */
package com.teltavel.sdk.keygen;

import com.jcraft.jsch.JSch;
import com.teltavel.sdk.configurator.Configurator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;

public class SpectrumKeyPairGenerator
{

	/**
	 * Both streams are closed here, so callers must not write to them afterwards. The "BC"
	 * provider must already be registered, which createPGPKeyFiles does first.
	 */
	private static void exportKeyPair(OutputStream secOut, OutputStream pubOut, PublicKey pubKey, PrivateKey privKey, String pgpName, char[] passPhrase, boolean armor)
		throws IOException, InvalidKeyException, NoSuchProviderException, SignatureException, PGPException
	{
		/*
		 *  This creates the secret and public key files.
		 */
		if (armor)
		{
			secOut = new ArmoredOutputStream(secOut);
		}

		// The private key is protected with CAST5 under passPhrase, the current time becomes the
		// key creation time, and no extra signature subpackets are added.
		PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, PGPPublicKey.RSA_GENERAL, pubKey, privKey, new Date(), pgpName,
			PGPEncryptedData.CAST5, passPhrase, null, null, new SecureRandom(), "BC");

		secretKey.encode(secOut);
		secOut.close();

		if (armor)
		{
			pubOut = new ArmoredOutputStream(pubOut);
		}

		PGPPublicKey key = secretKey.getPublicKey();

		key.encode(pubOut);
		pubOut.close();
	}

	/**
	 * filePrefix keeps the full argument for the output file names, while prefix is cut down to
	 * the PGP identity. Example: "C:\keys\acme.co" gives the identity "acme" and the files
	 * "C:\keys\acme.copriv.asc" and "C:\keys\acme.copub.asc". Only backslash separators are
	 * stripped.
	 */
	private static void createPGPKeyFiles(String prefix, String passphrase, boolean armored) throws Exception
	{
		// Must run before the "BC" lookups below and in exportKeyPair.
		Security.addProvider(new BouncyCastleProvider());

		String filePrefix = prefix;
		if (prefix.indexOf("\\") != -1)
			prefix = prefix.substring(prefix.lastIndexOf("\\") + 1);
		if (prefix.indexOf(".") != -1)
			prefix = prefix.substring(0, prefix.indexOf("."));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(3072);
		KeyPair kp = kpg.generateKeyPair();

		String extension = ".bpg";
		if (armored)
			extension = ".asc";
		FileOutputStream out1 = new FileOutputStream(filePrefix + "priv" + extension);
		FileOutputStream out2 = new FileOutputStream(filePrefix + "pub" + extension);

		// A missing passphrase becomes an empty one; the secret key is still CAST5-encrypted,
		// under that empty passphrase.
		if (passphrase == null)
			exportKeyPair(out1, out2, kp.getPublic(), kp.getPrivate(), prefix, new char[0], armored);
		else
			exportKeyPair(out1, out2, kp.getPublic(), kp.getPrivate(), prefix, passphrase.toCharArray(), armored);
	}

	private static void createSSHKeyFiles(String prefix, String passphrase) throws Exception
	{
		JSch jsch = new JSch();

		// Generating RSA key pair
		com.jcraft.jsch.KeyPair kpair = com.jcraft.jsch.KeyPair.genKeyPair(jsch, com.jcraft.jsch.KeyPair.RSA);
		kpair.setPassphrase(passphrase);
		kpair.writePrivateKey(prefix + "priv.ssh");
		kpair.writePublicKey(prefix + "pub.ssh", "Spectrum");
		kpair.dispose();
	}

	private static void printHelp(String error)
	{
		System.out.println("");
		System.out.println(error);
		System.out.println("Usage: SpectrumKeyGen operation identity passphrase");
		System.out.println("where options include:");
		System.out.println("    operation\tEither PGP for a PGP public and private key files");
		System.out.println("             \tor RSA for an SSH key file.");
		System.out.println("    identity\tSpecifies the identity for PGP and the prefix of the file name.");
		System.out.println("    passphrase\tThe passphrase to encode the key with.");
		System.out.println("");
	}

	public static void main(String[] args) throws Exception
	{
		String identity = null;
		String passphrase = null;
		boolean armored = true;

		if (args.length < 2)
		{
			printHelp("Not enough arguments.");
			return;
		}

		Configurator.getInstance();

		String operation = args[0];
		if ((!operation.equalsIgnoreCase("pgp")) && (!operation.equalsIgnoreCase("rsa")) && !operation.equalsIgnoreCase("help"))
		{
			printHelp("Invalid operation name.");
			return;
		}

		// "-a" may appear anywhere. The first other argument is the identity, and each later one
		// overwrites the passphrase, so the last one wins.
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equalsIgnoreCase("-a"))
				armored = true;
			else if (identity == null)
				identity = args[i];
			else
				passphrase = args[i];
		}

		if (args[0].equalsIgnoreCase("pgp"))
			createPGPKeyFiles(identity, passphrase, armored);
		else
			createSSHKeyFiles(identity, passphrase);
	}

}
