/*
 * Encrypts and decrypts files with PGP or AES from the command line, using an SFTP batch
 * ProtocolManager to hold the key files, passphrases and passwords that the helpers' filers and
 * converters are given. main strips the mode flags, reads the first positional argument as "pgp"
 * or "aes", stores key material on the manager and calls one helper. PGP encryption is two-stage:
 * the clear file is first written as a temporary AES-encrypted record file, and PGPFileConverter
 * then converts that file. Decryption is the default because encrypt starts false.
 */
package com.teltavel.sdk.pgpencryptor;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.filer.AESFiler;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.filer.PGPFileConverter;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.InternetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;

public class PGPEncrypt {

	public static void main(String[] args) throws Exception{
		if(args.length == 0){
			printUsage("Not enough args.");
			return;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		boolean encrypt = false;
		boolean signed = false;
		// Flags are accepted anywhere with "-" or "/", and a later flag overrides an earlier one,
		// so "-e -d" decrypts.
		for(int i = 0; i < args.length; i++){
			if(args[i].equalsIgnoreCase("-e") || args[i].equalsIgnoreCase("/e"))
				encrypt = true;
			else if(args[i].equalsIgnoreCase("-d") || args[i].equalsIgnoreCase("/d"))
				encrypt = false;
			else if(args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("/s"))
				signed = true;
			else
				list.add(args[i]);
		}
		// From here on, the indexes refer to positional arguments only. Example: "pgp -e pub.asc
		// in.txt out.pgp" becomes ["pgp", "pub.asc", "in.txt", "out.pgp"], which meets the length
		// check of 4.
		args = list.toArray(new String[list.size()]);
		if(args.length == 0){
			printUsage("Not enough args.");
			return;
		}

		// Every branch configures this one manager before calling its helper, so the setters must
		// run before the helper.
		InternetDispatcherIF dispatcher = new Dispatcher(NetMode.INTERNET);
		ProtocolManager manager = dispatcher.getProtocolManager(CommIF.Module.SFTP_BATCH);
		if(args[0].equalsIgnoreCase("pgp") && encrypt){
			if(args.length < 4){
				printUsage("Not enough args.");
				return;
			}
			
			manager.setPGPTeltavelPublicKey(args[1]);
			encryptClearFile(manager, args[2], args[3]);
		}
		else if(args[0].equalsIgnoreCase("pgp") && !encrypt){
			if(args.length < 5){
				printUsage("Not enough args.");
				return;
			}

			manager.setPGPMerchantPassPhrase(args[1]);
			manager.setPGPMerchantPrivateKey(args[2]);
			if(signed)
				decryptSignedFile(manager, args[3], args[4]);
			else
				decryptFile(manager, args[3], args[4]);
		}
		else if(args[0].equalsIgnoreCase("aes") && !encrypt){
			// A mode other than pgp or aes matches none of these branches, so main returns with no
			// output.
			if(args.length < 4){
				printUsage("Not enough args.");
				return;
			}
			
			manager.setAESPassword(args[1]);
			decryptAESFile(manager, args[2], args[3]);
		}
		else if(args[0].equalsIgnoreCase("aes") && encrypt){
			if(args.length < 4){
				printUsage("Not enough args.");
				return;
			}
			
			manager.setAESPassword(args[1]);
			encryptAESFile(manager, args[2], args[3]);
		}
	}

	private static void encryptClearFile(ProtocolManager manager, String clearFile, String encryptFile) throws Exception
	{
		ConfiguratorIF config = Configurator.getInstance();
		// Line length 120 here, versus 122 for the AES encrypt path.
		FileHeader header = createFileHeader(120);
		header.setFileType("Batch");
		FilerIF filer = new AESFiler(header, config.getCommonEcommerceLogger());
		
		// The clear file is first AES-encrypted to clearFile + ".temp" under the key "temp". It is
		// then read back with that same key before the PGP conversion, so both uses of "temp" must
		// stay equal. FileReader reads each line as one record, up to the closing order separator.
		String encryptedClearFile = clearFile + ".temp";
		filer.createFile(new File(encryptedClearFile));
		BufferedReader in = new BufferedReader(new java.io.FileReader(clearFile));
		for (String line; (line = in.readLine()) != null; )
			filer.writeClearBytes(filer.encrypt(line.getBytes(), "temp"));
		in.close();
		filer.writeClearBytes(new OrderSeparator().toString().getBytes());
		filer.closeFile();

		// The null third argument is passed as it stands.
		FileReaderIF inFile = new FileReader(encryptedClearFile, "temp", null);
		FileConverterIF fc  = new PGPFileConverter(manager, new DispatcherFactory());
		fc.convertTo(inFile, encryptFile);
		// The temp file is removed only after convertTo returns. If the conversion throws,
		// clearFile + ".temp" stays on disk.
		inFile.deleteFile();
	}

	private static void decryptFile(ProtocolManager manager, String encryptfile, String clearFile) throws Exception
	{
		FileConverterIF fc  = new PGPFileConverter(manager, new DispatcherFactory());
		fc.convertFrom(encryptfile, clearFile);
	}

	/**
	 * The body matches decryptFile; the -s flag only decides which of the two main calls.
	 */
	private static void decryptSignedFile(ProtocolManager manager, String encryptfile, String clearFile) throws Exception
	{
		FileConverterIF fc  = new PGPFileConverter(manager, new DispatcherFactory());
		fc.convertFrom(encryptfile, clearFile);
	}

	/**
	 * pw receives the input file path from main (args[2]). The AES password is already on the
	 * manager, which is why it is attached before decryptFile. No header is built, unlike the
	 * encrypt path.
	 */
	private static void decryptAESFile(ProtocolManager manager, String pw, String clearFile) throws Exception
	{
		ConfiguratorIF config = Configurator.getInstance();
		FilerIF aesFiler = new AESFiler(config.getCommonEngineLogger());
		aesFiler.setProtocolManager(manager);
		aesFiler.decryptFile(pw, clearFile);
	}

	private static void encryptAESFile(ProtocolManager manager, String pw, String clearFile) throws Exception
	{
		ConfiguratorIF config = Configurator.getInstance();
		FilerIF aesFiler = new AESFiler(createFileHeader(122), config.getCommonEngineLogger());
		aesFiler.setProtocolManager(manager);
		// The password comes back from the manager, where main stored it with setAESPassword, and
		// pw is the input file path.
		aesFiler.encryptFile(pw, clearFile, manager.getAESPassword());
	}

	/**
	 * Every header is marked as a closed batch; only the line length differs between callers.
	 */
	private static FileHeader createFileHeader(int lineLength) {
		FileHeader header = new FileHeader();
		header.setBatchClosed(true);
		header.setLineLength(lineLength);
		return header;
	}

	private static void printUsage(String error)
	{
		System.out.println("\n" + error);
		System.out.println("\nUsage: PGPEncrypt pgp -e pubKey inputFile outputFile");
		System.out.println("       PGPEncrypt pgp [-d] passphrase privKey inputFile outputFile");
		System.out.println("       PGPEncrypt aes [-d] password inputFile outputFile");
		System.out.println("       PGPEncrypt aes -e password inputFile outputFile\n");
		System.out.println("   pgp       \tUse PGP encryption.");
		System.out.println("   aes       \tUse AES encryption.");
		System.out.println("   -e        \tEncrypt the file.");
		System.out.println("   -d        \tDecrypt the file. This is the default.");
		System.out.println("   -s        \tDecrypt a signed file.");
		System.out.println("   passphrase\tThe password or phrase used to decrypt the file.");
		System.out.println("   pubKey    \tThe filename of the public key.");
		System.out.println("   privKey   \tThe filename of the private key.");
		System.out.println("   inputFile \tThe file to be encrypted.");
		System.out.println("   outputFile\tThe destination file.");
		System.out.println("   password  \tNOTE: Only used when source_type is aes.");
		System.out.println("             \tThe password used to decrypt the AES file.");
		System.out.println("Examples:");
		System.out.println("   To PGP encrypt a clear-text file:");
		System.out.println("      java -jar pgpencrypt.jar pgp -e publickey.asc myclearfile.txt filetosend.pgp");
		System.out.println("\n   To decrypt a PGP file into clear text:");
		System.out.println("      java -jar pgpencrypt.jar pgp -d myprivatekey.asc receivedfile.pgp myclearfile.txt");
		System.out.println("\n   To decrypt a signed PGP file into clear text:");
		System.out.println("      java -jar pgpencrypt.jar pgp -d -s myprivatekey.asc receivedfile.pgp myclearfile.txt");
		System.out.println("\n   To AES encrypt a clear-text file:");
		System.out.println("      java -jar pgpencrypt.jar aes -e myclearfile.txt filetosend.batch");
		System.out.println("\n   To decrypt an AES file to clear text:");
		System.out.println("      java -jar pgpencrypt.jar aes -d filetosend.response myclearfile.txt\n");
	}

}
