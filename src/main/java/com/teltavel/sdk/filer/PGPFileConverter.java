/*
 * Converts between PGP files and the SDK's record files. Encryption reads records from a
 * FileReaderIF, wraps them as literal data and writes an ASCII-armored PGP file for one public
 * key. Decryption runs the input through a PGP decoder stream and a PGPObjectFactory, finds a
 * matching secret key via getPrivateKey and findSecretKey, and then routes the decrypted packets
 * to writeCompressedData or writePGPToAES, which cut the plaintext into fixed-length records for a
 * FileWriterIF created with the AES password. The module and the signature-verification flag are
 * fixed by the constructor and steer every later key and password lookup. All failures are logged
 * and wrapped as FilerException through makeError.
 */
package com.teltavel.sdk.filer;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPFileConverter implements FileConverterIF {
  /**
   * Size in bytes of the buffer given to the encrypted-data generator when encrypting, and of the
   * read buffer and record chunk size when decrypting.
   */
  private static final int DEFAULT_BUF_SIZE = 65536;

  private ProtocolManager manager = null;
  private DispatcherFactoryIF factory = null;
  /**
   * Read once in the constructor; only SFTP_BATCH and TCP_BATCH set key names and passwords, so
   * for any other module these lookups stay null.
   */
  private CommIF.Module mod = null;
  private Logger logger = null;

  /**
   * Set once in the constructor and read only by writeCompressedData, when the payload starts with
   * a one-pass signature list.
   */
  private boolean verifySignature = false;

  /**
   * manager.getModule() runs before anything else, so a null manager fails with
   * NullPointerException and no logger is set yet.
   */
  public PGPFileConverter(ProtocolManager manager, DispatcherFactoryIF factory)
      throws DispatcherException {
    mod = manager.getModule();

    this.manager = manager;
    this.factory = factory;

    logger = factory.getEngineLogger();

    String configData = null;

    /**
     * Check  if the signature for decryption should be verified
     */
    if (mod == CommIF.Module.SFTP_BATCH) {
      configData = factory.getConfigurator().getValue(
          "//SFTPBatchConfig/VerifyPGPSignature/text()");

      // Default a missing pgp passphrase to an empty string so keys
      // without a passphrase can be used.
      if(manager.getPGPMerchantPassPhrase() == null){
		// The empty string is written back into the shared manager, so later passphrase reads in
		// convertFrom and convertErrorFrom get "" instead of null.
		manager.setPGPMerchantPassPhrase("");
	  }
    }

    if (mod == CommIF.Module.TCP_BATCH) {
      configData = factory.getConfigurator().getValue(
          "//TCPBatchConfig/VerifyPGPSignature/text()");

      // Default a missing pgp passphrase to an empty string so keys
      // without a passphrase can be used.
      if(manager.getPGPMerchantPassPhrase() == null){
		manager.setPGPMerchantPassPhrase("");
	  }

    }

    // Only a case-insensitive "true" enables verification: "True" gives true, while "yes", "1" or
    // a missing value give false.
    this.verifySignature = configData == null ? false : configData.toUpperCase().equals("TRUE");
  }

  /**
   * Convert a response file object into a PGP encrypted file.  The filename and path
   * of the output file is specified; the public key from the config file is used.
   */
  public void convertTo(FileReaderIF reader, String filename) throws FilerException {
    // A null key file makes the three-argument overload read the public key from the config.
    convertTo(reader, new File(filename), null);
  }
  
    /**
     * Convert a response file object into a PGP encrypted file
     * @param reader
     * @param pgpFile
     * @param keyFile
     * @exception FilerException
     */
  public void convertTo(FileReaderIF reader, File pgpFile, File keyFile) throws FilerException {
    // Passing true selects the branch that throws when the manager's private key setting is null,
    // and this happens before any file is opened.
    validateSecurityManager(manager, true);
    try {
      PGPPublicKey key = null;

      // If the user supplied the keyfile, then we want to use it.
      // If not, then we'll use the publickey in the config file.
      if (keyFile == null) {
        key = getPublicKey();
      }
      else {
        // User supplied the keyfile, so use it.
        try {
          // readPublicKey returns the first key in the ring that can encrypt, or throws if the
          // ring has none.
          InputStream in = new FileInputStream(keyFile);
          key = readPublicKey(in);

        }
        catch (FileNotFoundException ex) {
          String msg = "Public key file not found.";
          throw makeError(FilerIF.Error.ENCRYPTION_ERROR, msg);
        }
      }

      // Get the output stream for writing the file.
      OutputStream out = null;
      try {
        // Opening the stream creates or truncates the target file; failure becomes
        // ENCRYPTION_ERROR with the cause kept.
        out = new FileOutputStream(pgpFile);
      }
      catch (FileNotFoundException ex) {
        throw makeError(FilerIF.Error.ENCRYPTION_ERROR, "Output file could not be created", ex);
      }

      // Armor turns the binary PGP packets into text, so the output file is armored rather than
      // binary.
      ArmoredOutputStream aOut = new ArmoredOutputStream(out);

      //PGPEncryptedData
      PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(
          PGPEncryptedData.CAST5, true, new SecureRandom(), "BC");
      // Only one recipient is added, so only the holder of this key's secret can decrypt the file.
      cPk.addMethod(key);
      OutputStream cOut = null;
      // Opening with a fixed buffer writes partial-length packets, so the total plaintext length
      // does not have to be known before the records are streamed.
      cOut = cPk.open(aOut, new byte[DEFAULT_BUF_SIZE]);

      //PGPCompressedData
      PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(
          PGPCompressedData.ZIP);

      // Write the records as literal data into the encrypted stream
      writeFileToLiteralData(cOut, PGPLiteralData.BINARY, reader);

      // Streams are closed innermost first; each close flushes trailing packets (the literal data
      // end, the integrity packet, the armor footer) into the stream below, so closing `out` first
      // would cut the file short.
      comData.close();
      cOut.close();
      cPk.close();
      aOut.close();
      out.close();
    }
    catch (Exception ex) {
      // Every exception, including a FilerException raised by the key lookup above, is rewrapped
      // as ENCRYPTION_ERROR, so codes such as FILE_NOT_FOUND are not kept.
      throw makeError(FilerIF.Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
    }

  }

  /**
   * Convert a PGP encrypted file into an AES encrypted file
   * @param pgpFile String
   * @param aesFile String
   * @throws FilerException
   * @throws DispatcherException
   */
  public void convertFrom(String pgpFile, String aesFile) throws FilerException, DispatcherException {
    // A null key file makes the overload resolve the private key from the config.
    convertFrom(new File(pgpFile), new File(aesFile), null);
   }

  /**
   * Writes a decrypted payload that is either compressed data or a one-pass signature list. With
   * compressed data, `fact` is replaced by a factory over the decompressed stream; with a
   * signature list, `fact` must be the factory that produced it, because the literal data and
   * signature packets that follow are read from it.
   */
  public void writeCompressedData(Object o, File aesFile, int lineLength,
                                  String aesPassword, int bufferSize,
                                  PGPObjectFactory fact) throws FilerException, DispatcherException {
    FileWriterIF writer = null;
    Object obj = o;
    PGPObjectFactory comFact = null;

    if (fact != null)
      comFact = fact;

    try {
      // The output file is created before the payload is inspected, so aesFile exists even when a
      // later step throws.
      writer = factory.makeFileWriter(DispatcherIF.CommType.SFTP_BATCH);
      writer.createFile(aesFile, aesPassword, createFileHeader(lineLength));

      if (obj instanceof PGPCompressedData) {
        PGPCompressedData comData = (PGPCompressedData) o;
        // The decompressed stream holds its own packet sequence; its first packet is literal data
        // or a signature list, and a signature list falls through to the next if with comFact set.
        comFact = new PGPObjectFactory(comData.getDataStream());

        obj = comFact.nextObject();

        if (obj instanceof PGPLiteralData) {

          // After this call obj is still PGPLiteralData, so the signature branch below is skipped;
          // writePGPToAES closes the writer itself.
          writePGPToAES(obj, bufferSize, writer, aesPassword, lineLength);

        }
      }
      /**
       * The incoming stream is signed
       */
      if (obj instanceof PGPOnePassSignatureList) {
        /**
         * The signature needs to be verified
         */
        if (this.verifySignature) {
          // The verifying key comes from the configured public key file, read as a key ring
          // collection, and the signer must be present in it.
          InputStream pubKey = this.getPublicKey(null);

          PGPOnePassSignatureList p1 = (PGPOnePassSignatureList) obj;

          // Only the first one-pass signature in the list is checked.
          PGPOnePassSignature ops = p1.get(0);

          PGPLiteralData p2 = null;

          p2 = (PGPLiteralData) comFact.nextObject();

          InputStream dIn = p2.getInputStream();

          PGPPublicKeyRingCollection pgpRing = new PGPPublicKeyRingCollection(
              PGPUtil.getDecoderStream(pubKey));

          // The lookup uses the key ID announced in the one-pass header and is null when the ring
          // lacks that signer.
          PGPPublicKey key = pgpRing.getPublicKey(ops.getKeyID());
          if (key == null) {
            writer.close();
            throw makeError(FilerIF.Error.DECRYPTION_ERROR, " Failed to verify the signature");
          }

          if (key.getKeyID() == ops.getKeyID()) {
            ops.initVerify(key, "BC");
          }
          else {
          	writer.close();
            throw makeError(FilerIF.Error.DECRYPTION_ERROR, " Failed to verify the signature");
          }

          // Now write the data into the file and compute signature
          int ch;
          // Bytes are read one at a time so that each also feeds ops.update. Each byte becomes a
          // char from 0 to 255, and ISO-8859-1 maps it back unchanged (0xE9 becomes 'é' and then
          // 0xE9 again). Records in this branch are bufferSize chars long, not the line length
          // used by writePGPToAES.
          StringBuffer buff = new StringBuffer(bufferSize);
          while ( (ch = dIn.read()) >= 0) {
            buff.append((char) ch);
            ops.update( (byte) ch);
            if (buff.length() == bufferSize) {
              writer.writeRecord(new String(buff).getBytes("ISO-8859-1"));
              buff.delete(0, buff.length());

            }
          }
          if (buff.length() > 0) {
            writer.writeRecord(new String(buff).getBytes("ISO-8859-1"));
            buff.delete(0, buff.length());

          }
          // The writer's terminator, when it has one, is written as a final record of its own.
          if (writer.getRecordTerminator() != null)
            writer.writeRecord(writer.getRecordTerminator());

          // The trailing signature packet can be read only after the literal data has been
          // consumed, so verification runs after the writer is closed, and a failed check still
          // leaves the written file in place.
          writer.close();

          PGPSignatureList p3 = (PGPSignatureList) comFact.nextObject();

          if (!ops.verify(p3.get(0))) {
            throw makeError(FilerIF.Error.DECRYPTION_ERROR," Failed to verify the signature");
          }

        }
        else {
          /**
           * The signature does not need to be verified
           */
          Object nextObj = comFact.nextObject();

          // Even without verification the next packet must be literal data; the trailing signature
          // packet is never read on this path.
          if (!(nextObj instanceof PGPLiteralData)) {
            writer.close();
            throw makeError(FilerIF.Error.DECRYPTION_ERROR,"Unexpected PGP data format withing the signed data");
          }

          writePGPToAES(nextObj, bufferSize, writer, aesPassword, lineLength);
          writer.close();

        }

      }
    } catch (FilerException ex) {
    	// A FilerException passes through with its code after the writer is closed; any other
    	// exception becomes DECRYPTION_ERROR.
    	writer.close();
    	throw ex;
    } catch (Exception ex) {
      writer.close();
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }
  }

  /**
   * Convert a PGP encrypted file back into a file object
   * @param pgpFile
   * @param aesFile
   * @param keyFile
   * @exception FilerException
   * @exception DispatcherException
   */
  public void convertFrom(File pgpFile, File aesFile, File keyFile)
  	throws FilerException, DispatcherException {

    InputStream in = createInputStream(pgpFile);
    String aesPassword = null;
    String passPhrase = null;

    // The AES password and passphrase are taken only for the two batch modules; for any other
    // module both stay null.
    if (mod == CommIF.Module.SFTP_BATCH) {
      aesPassword = manager.getAESPassword();
      passPhrase = manager.getPGPMerchantPassPhrase();
    }

    if (mod == CommIF.Module.TCP_BATCH) {
      aesPassword = manager.getAESPassword();
      passPhrase = manager.getPGPMerchantPassPhrase();
    }

    int lineLength = 0;
    // The record length always comes from the SFTP_BATCH converter manager, whatever the module.
    ConverterManagerIF converter = factory
        .makeConverterMgr(DispatcherIF.CommType.SFTP_BATCH);
    lineLength = converter.getRecordLength();
    int bufferSize = DEFAULT_BUF_SIZE;

    // The decoder stream detects whether the input is armored or binary, so both forms are
    // accepted.
    try {
      in = PGPUtil.getDecoderStream(in);
    }
    catch (IOException ex) {
    	throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }

    try {
      PGPObjectFactory pgpF = new PGPObjectFactory(in);
      PGPEncryptedDataList enc = null;
      // The first packet decides the route: an encrypted list, compressed data with no encryption,
      // or a leading packet that is skipped.
      Object o = pgpF.nextObject();

      /**
       * Files may also be compressed but not encrypted.
       */

      // The first object might be a PGP marker packet.
      if (o instanceof PGPEncryptedDataList) {
        enc = (PGPEncryptedDataList) o;
      }
      else {
        // Compressed but unencrypted files need no key; writeCompressedData writes the whole
        // output and closes its writer.
        if(o instanceof PGPCompressedData){
          writeCompressedData(o, aesFile, lineLength, aesPassword, bufferSize, null);
          /**
           * If nothing was thrown out of writeCompressedData, return
           */
          return;
        }
        else{
          // Otherwise the first packet is treated as a marker and the next must be the encrypted
          // list; nextObject returns null at end of stream, which the check below catches.
          enc = (PGPEncryptedDataList) pgpF.nextObject();
        }
      }

      // Reached when the file held only one packet, or nothing after the skipped one.
      if (enc == null) {
        throw makeError(FilerIF.Error.INVALID_FILE_TYPE,"The file is not PGP encrypted.");
      }

      // Now we will loop through the encrypted data objects and find the
      // one that we have a private key for.  If more than one is found,
      // then use the first.
      Iterator<?> it = enc.getEncryptedDataObjects();
      PGPPrivateKey sKey = null;
      PGPPublicKeyEncryptedData pbe = null;
      InputStream keyIn = getPrivateKey(keyFile);

      // The loop stops at the first recipient whose key ID is in the secret ring. findSecretKey
      // returns null for an unknown ID but throws when the key is found and the passphrase fails,
      // which ends the search.
      while (sKey == null && it.hasNext()) {
        if (pbe != null) {
          keyIn.close();
          keyIn = getPrivateKey(keyFile);
        }
        pbe = (PGPPublicKeyEncryptedData) it.next();
        sKey = findSecretKey(keyIn, pbe.getKeyID(), passPhrase);
      }

      // Reached when no recipient matched the available secret keys.
      if (sKey == null) {
        logger.debug("Exception while converting PGP to AES");
        throw makeError(FilerIF.Error.DECRYPTION_ERROR,"Make sure PGP private key/passphrase is accurate ");
      }

      // pbe is the candidate that produced sKey, because the loop exits right after a successful
      // match.
      InputStream clear = pbe.getDataStream(sKey, "BC");

      // Process the decrypted data.
      PGPObjectFactory plainFact = new PGPObjectFactory(clear);
      // The first decrypted packet selects the writer path below.
      Object message = plainFact.nextObject();

      if (message instanceof PGPLiteralData) {
        // The writer is created here only for plain literal data; the compressed and signed paths
        // create their own inside writeCompressedData.
        FileWriterIF writer = factory.makeFileWriter(DispatcherIF.CommType.SFTP_BATCH);
        writer.createFile(aesFile, aesPassword, createFileHeader(lineLength));
        try {

          writePGPToAES(message, bufferSize, writer, aesPassword, lineLength);
        } catch(FilerException ex){
        	writer.close();
        	throw ex;
        } catch (Exception ex) {
          writer.close();
          throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
      }
      else if(message instanceof PGPCompressedData){
        // Passing null makes writeCompressedData build its own factory over the decompressed
        // stream.
        writeCompressedData(message,  aesFile, lineLength, aesPassword, bufferSize, null);
      }
      else if (message instanceof PGPOnePassSignatureList) {
        // The signature list came straight from plainFact, so that factory is passed on to read
        // the literal data and signature packets that follow.
        writeCompressedData(message,  aesFile, lineLength, aesPassword, bufferSize, plainFact);
      }
      else {
        StringBuffer msg = new StringBuffer("message is not a simple ");
        msg.append("encrypted file - type unknown.");
        throw makeError(FilerIF.Error.DECRYPTION_ERROR, msg.toString());
      }

      // The integrity packet sits at the end of the decrypted stream, so the check can run only
      // after all output is written; a failure leaves the written file in place.
      if (pbe.isIntegrityProtected() && !pbe.verify()) {
        throw makeError(FilerIF.Error.DECRYPTION_ERROR, "message failed integrity check");
      }

    }
    catch (PGPException e) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, e.getMessage(), e);
    }
    catch (IOException ex) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }
    catch (NoSuchProviderException ex) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    } catch (FilerException e) {
      // Rethrown unchanged so codes such as INVALID_FILE_TYPE reach the caller instead of being
      // turned into DECRYPTION_ERROR.
      throw e;
    } finally {
      try {
        // Closing the decoder stream also closes the file stream under it, and a failure to close
        // is ignored.
        in.close();
      }
      catch (IOException ex) {}
    }
  }

  /**
   * Convert to string
   * @param pgpFile
   * @return String
   * @exception FilerException
   * @exception DispatcherException
   */
  public String convertErrorFrom(String pgpFile) throws FilerException, DispatcherException {
   // A null key file makes the overload resolve the private key from the config.
   return convertErrorFrom(new File(pgpFile), null);

  }

  /**
   * Convert a PGP encrypted file back into a string
   * @param pgpFile
   * @param keyFile
   * @exception FilerException
   * @exception DispatcherException
   * @return the decrypted content
   */
  public String convertErrorFrom(File pgpFile, File keyFile)
  	throws FilerException, DispatcherException {

    // Both the input and the key stream are opened before parsing starts; the key stream is
    // reopened per candidate in the loop below.
    InputStream in = createInputStream(pgpFile);
    InputStream keyIn = getPrivateKey(keyFile);
    String aesPassword = null;
    String passPhrase = null;

    if (mod == CommIF.Module.SFTP_BATCH) {
      aesPassword = manager.getAESPassword();
      passPhrase = manager.getPGPMerchantPassPhrase();
    }

    if (mod == CommIF.Module.TCP_BATCH) {
      aesPassword = manager.getAESPassword();
      passPhrase = manager.getPGPMerchantPassPhrase();
    }

    int lineLength = 0;
    ConverterManagerIF converter = factory
        .makeConverterMgr(DispatcherIF.CommType.SFTP_BATCH);
    lineLength = converter.getRecordLength();
    int bufferSize = DEFAULT_BUF_SIZE;

    try {
      in = PGPUtil.getDecoderStream(in);
    }
    catch (IOException ex) {
    	throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }

    try {
      PGPObjectFactory pgpF = new PGPObjectFactory(in);
      PGPEncryptedDataList enc = null;
      Object o = pgpF.nextObject();

      // The first object might be a PGP marker packet.
      if (o instanceof PGPEncryptedDataList) {
        enc = (PGPEncryptedDataList) o;
      }
      else {
        // The first packet is treated as a marker when it is not the encrypted list.
        enc = (PGPEncryptedDataList) pgpF.nextObject();
      }

      if (enc == null) {
        throw makeError(FilerIF.Error.INVALID_FILE_TYPE, "The file is not PGP encrypted.");
      }

      // Now we will loop through the encrypted data objects and find the
      // one that we have a private key for.  If more than one is found,
      // then use the first.
      Iterator<?> it = enc.getEncryptedDataObjects();
      PGPPrivateKey sKey = null;
      PGPPublicKeyEncryptedData pbe = null;

      while (sKey == null && it.hasNext()) {
        if (pbe != null) {
          keyIn.close();
          keyIn = getPrivateKey(keyFile);
        }
        pbe = (PGPPublicKeyEncryptedData) it.next();
        sKey = findSecretKey(keyIn, pbe.getKeyID(), passPhrase);
      }

      if (sKey == null) {
          logger.debug("Exception while converting PGP to AES");
          logger.debug("PGP private key[" + (keyFile == null ? null : keyFile.getName()) + "]");
          throw makeError(FilerIF.Error.DECRYPTION_ERROR,"Make sure PGP private key/passphrase is accurate ");
      }

      InputStream clear = pbe.getDataStream(sKey, "BC");

      // Process the decrypted data.
      PGPObjectFactory plainFact = new PGPObjectFactory(clear);
      // The cast requires the first decrypted packet to be compressed data; any other type throws
      // ClassCastException, which none of the catches below handles.
      Object message = plainFact.nextObject(); //compressed block
      message = new PGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject(); //now it's either signature or literal data

      // No file is created here: records go to a BufferFileWriter, and its toString() supplies the
      // return value.
      FileWriterIF writer = new BufferFileWriter();

      if (message instanceof PGPLiteralData) {
        try {
          writePGPToAES(message, bufferSize, writer, aesPassword, lineLength);
        }
        catch (Exception ex) {
          writer.close();
          throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
        }
      }
      else if (message instanceof PGPOnePassSignatureList) {
        // Signed payloads are rejected on this path, unlike convertFrom, which can verify them.
        StringBuffer msg = new StringBuffer("encrypted message ");
        msg.append("contains a signed message - not literal data.");
        throw makeError(FilerIF.Error.DECRYPTION_ERROR, msg.toString());
      }
      else {
        StringBuffer msg = new StringBuffer("message is not a simple ");
        msg.append("encrypted file - type unknown.");
        throw makeError(FilerIF.Error.DECRYPTION_ERROR, msg.toString());
      }

      // The input is closed only on this success path; the error paths above throw without closing
      // it.
      in.close();

      // The integrity check needs the decrypted stream fully read, which writePGPToAES has already
      // done.
      if (pbe.isIntegrityProtected()) {
        if (!pbe.verify()) {
          throw makeError(FilerIF.Error.DECRYPTION_ERROR, "message failed integrity check");
        }
        else {
          System.err.println("message integrity check passed");
        }
      }

      // writePGPToAES closed the writer, so the content is complete before it is returned.
      return writer.toString();

    }
    catch (PGPException e) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, e.getMessage(), e);
    }
    catch (IOException ex) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }
    catch (NoSuchProviderException ex) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
    }
  }

  /**
   * Every decrypted output is marked as a closed batch, with the converter's record length as its
   * line length.
   */
  private FileHeader createFileHeader(int lineLength) {
    FileHeader header = new FileHeader();
    header.setBatchClosed(true);
    header.setLineLength(lineLength);
    return header;
  }


  /**
   * The flag selects which single setting is checked, and the error code follows it: true checks
   * the private key and gives DECRYPTION_ERROR, false checks the public key and gives
   * ENCRYPTION_ERROR. The message names at most one field.
   */
  private void validateSecurityManager(ProtocolManager manager, boolean decrypt)
  	throws FilerException {

    boolean isError = false;
    StringBuffer msg = new StringBuffer("The following fields are null and must be " +
                                        "set in the SecurityManager/SFTPBatch section " +
                                        "of the config file: ");

    if (decrypt) {
      if (manager.getPGPMerchantPrivateKey() == null) {
        msg.append("PGPMerchantPrivateKey");
        isError = true;
      }

      if (isError) {
      	throw makeError(FilerIF.Error.DECRYPTION_ERROR, msg.toString());
      }
    }
    else {
      if (manager.getPGPTeltavelPublicKey() == null) {
        msg.append("PGPTeltavelPublicKey");
        isError = true;
      }

      if (isError) {
      	throw makeError(FilerIF.Error.ENCRYPTION_ERROR, msg.toString());
      }
    }
  }


  /**
   * Get the public key from the file specified in the config file
   * @return PGPPublicKey
   */
  private PGPPublicKey getPublicKey() throws FilerException {
    // The configured key name is resolved to a path under "config". The FileHandler stream is
    // tried first and a plain file stream only if it returns null; readPublicKey then picks the
    // encryption key.
    try {

      // Always using PGPTeltavelPublicKey
      String keyName = null;

      if (mod == CommIF.Module.SFTP_BATCH) {
        keyName = manager.getPGPTeltavelPublicKey();
      }

      if (mod == CommIF.Module.TCP_BATCH) {
        keyName = manager.getPGPTeltavelPublicKey();
      }

      String path = FileHandler.getFilePath(this, keyName, "config");

      // A key name that cannot be resolved becomes FILE_NOT_FOUND before any stream is opened.
      if (path == null) {
      	throw makeError(FilerIF.Error.FILE_NOT_FOUND,
            "The public key could not be found for [" + mod.toString() + "]");
      }

      InputStream in = null;

      if (path != null) {
        in = FileHandler.getFileAsInputStream(this, path);
      }

      if (in == null) {
      	if (path == null) {
          throw makeError(FilerIF.Error.FILE_NOT_FOUND,
              "The public key could not be found for [" + mod.toString() + "]");
      	}

        in = new FileInputStream(path);
      }

      // readPublicKey parses the stream and throws if no key in it can encrypt.
      return readPublicKey(in);

    }
    catch (FileNotFoundException ex) {
      throw makeError(FilerIF.Error.ENCRYPTION_ERROR,
          "Public key file not found for [" + mod.toString() + "]", ex);
    }
  }


  /**
   * Get the public key from the InputStream
   * @param in
   * @return the first encryption key in the key ring
   * @exception FilerException
   */
  private PGPPublicKey readPublicKey(InputStream in) throws FilerException {
    // Read in the public key for encryption
    try {
      // Only a single public key ring is read from the stream. Keys are scanned in ring order, so
      // a signing-only master key is skipped and its first encryption subkey is returned.
      PGPPublicKeyRing pgpPub = new PGPPublicKeyRing(PGPUtil.getDecoderStream(in));
      Iterator<?> it = pgpPub.getPublicKeys();
      PGPPublicKey key = null;

      while (it.hasNext()) {
        key = (PGPPublicKey) it.next();
        if (key.isEncryptionKey())
          return key;
      }
    }
    catch (IOException io) {
      throw makeError(FilerIF.Error.ENCRYPTION_ERROR,"Failed to read public key file.", io);
    }

    // Reached when the ring parsed but held no key that can encrypt.
    throw makeError(FilerIF.Error.ENCRYPTION_ERROR,"Could not find an encryption key in the key file.");
  }


  /**
   * Streams each record from the reader as a line into a literal data packet named and dated after
   * the reader's file. The packet buffer is the header line length plus one: a line length of 200
   * gives a 201-byte buffer.
   */
  private void writeFileToLiteralData(OutputStream out, char fileType,
      FileReaderIF reader) throws IOException, FilerException {

    File file = reader.getFile();
    byte[] buffer = new byte[reader.getFileHeader().getLineLength() + 1];

    PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
    OutputStream pOut = lData.open(out, fileType, file.getName(), new Date(
        file.lastModified()), buffer);

    try {

      StringBuffer line = null;

      while (reader.hasNextRecord()) {
        // The record bytes are decoded and re-encoded with the platform default charset, and a
        // '\n' is appended so each record ends up on its own line.
        line = new StringBuffer(new String(reader.getNextRecord()));
        line.append('\n');
        pOut.write(line.toString().getBytes());
      }

    }
    catch (FilerException ex) {
    	// A reader failure is rewrapped as ENCRYPTION_ERROR with its message kept.
    	throw makeError(FilerIF.Error.ENCRYPTION_ERROR, ex.getMessage(), ex);
    }

    lData.close();
    reader.close();
  }

  /**
   * A missing file becomes FILE_NOT_FOUND with its absolute path in the message.
   */
  private InputStream createInputStream(File file) throws FilerException {
    try {
      return new FileInputStream(file);
    }
    catch (FileNotFoundException ex) {
      StringBuffer msg = new StringBuffer("The file ");
      msg.append(file.getAbsolutePath());
      msg.append(" could not be found.");
      throw makeError(FilerIF.Error.FILE_NOT_FOUND, msg.toString(), ex);
    }
  }

  /**
   * Returns a fresh stream over the secret key ring. A caller-supplied file is used when it opens;
   * if it is missing, the lookup silently falls back to the configured merchant private key.
   */
  private InputStream getPrivateKey(File keyFile)
  	throws FilerException {

    try {
      // If the user supplied the keyfile, then we want to use it.
      // If not, then we'll use the keyfile in the config file.
      if (keyFile != null) {
        try {
          return new FileInputStream(keyFile);
        }
        catch (FileNotFoundException ex) {
          //let this fall through to use the keyfile in the config file
        }
      }

      String keyName = null;

      if (mod == CommIF.Module.SFTP_BATCH) {
        keyName = manager.getPGPMerchantPrivateKey();
      }
      if (mod == CommIF.Module.TCP_BATCH) {
        keyName = manager.getPGPMerchantPrivateKey();
      }
      String path = FileHandler.getFilePath(this, keyName, "config");

      // An unresolvable key name becomes FILE_NOT_FOUND.
      if (path == null) {
        throw makeError(FilerIF.Error.FILE_NOT_FOUND,
            "The private key could not be found for [" + mod.toString() + "]");
      }

      UtilsWrapperIF utils = factory.makeUtilsWrapper();
      // getKeyInputStream looks the name up under config/ again, so the located path goes in
      // absolute (a path relative to a relative SDK home is not found twice).
      InputStream in = utils.getKeyInputStream(new File(path).getAbsolutePath());

      if (in == null) {
        // When the utils wrapper returns no stream, the resolved path is opened as a plain file.
        return new FileInputStream(path);
      }
      return in;

    }
    catch (FileNotFoundException ex) {
      // Lookup failures are reported as ENCRYPTION_ERROR, even though callers use the key to
      // decrypt.
      throw makeError(FilerIF.Error.ENCRYPTION_ERROR,
          "Private key file not found for [" + mod.toString() + "]", ex);
    }
    catch (DispatcherException ex) {
      throw makeError(FilerIF.Error.ENCRYPTION_ERROR,
          "Private key file not found for [" + mod.toString() + "]", ex);
    }
  }

  /**
   * Returns a raw stream over the configured public key file for building a key ring collection;
   * as with getPrivateKey, a caller file that cannot be opened falls back to the config.
   */
  private InputStream getPublicKey(File keyFile) throws FilerException {
    try {
      // If the user supplied the keyfile, then we want to use it.
      // If not, then we'll use the keyfile in the config file.
      if (keyFile != null) {
        try {
          return new FileInputStream(keyFile);
        }
        catch (FileNotFoundException ex) {
          //let this fall through to use the keyfile in the config file
        }
      }

      String keyName = null;

      if (mod == CommIF.Module.SFTP_BATCH) {
        keyName = manager.getPGPTeltavelPublicKey();
      }
      if (mod == CommIF.Module.TCP_BATCH) {
        keyName = manager.getPGPTeltavelPublicKey();
      }

      String path = FileHandler.getFilePath(this, keyName, "config");

      if (path == null) {
      	throw makeError(FilerIF.Error.FILE_NOT_FOUND,
            "The CPS PGP public key could not be found for [" + mod.toString() + "]");
      }

      InputStream in = FileHandler.getFileAsInputStream(this, path);

      if (in == null) {
      	if (path == null) {
          throw makeError(FilerIF.Error.FILE_NOT_FOUND,
              "The CPS PGP public key could not be found for [" + mod.toString() + "]");
      	}

        return new FileInputStream(path);
      }

      return in;

    }
    catch (FileNotFoundException ex) {
      throw makeError(FilerIF.Error.ENCRYPTION_ERROR,
          "The CPS PGP public key could not be found for [" + mod.toString() + "]", ex);
    }
  }


  /**
   * Parses a secret key ring collection from keyIn, consuming the stream, so callers need a fresh
   * stream for each call.
   */
  private PGPPrivateKey findSecretKey(InputStream keyIn, long keyID,
                                      String passphrase) throws FilerException {

    // passphrase can be null.
    char[] pass = null;

    // A null passphrase becomes an empty char array, which lets keys without a passphrase be
    // unlocked.
    if (passphrase == null) {
      pass = new char[] {};
    }
    else {
      pass = passphrase.toCharArray();
    }

    try {
      PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn));
      PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);

      // Null tells the caller's loop to try the next recipient.
      if (pgpSecKey == null) {
        return null;
      }
      // A wrong passphrase makes extraction throw, and the catch below turns it into
      // DECRYPTION_ERROR.
      return pgpSecKey.extractPrivateKey(pass, "BC");
    }
    catch (Exception ex) {
      throw makeError(FilerIF.Error.DECRYPTION_ERROR, "Failed to find the secret key.", ex);
    }
  }


  /**
   * @param message
   * @param bufferSize
   * @param writer
   * @param aesPassword
   * @param lineLength
   * @throws IOException
   * @throws FilerException
   */
  private void writePGPToAES(Object message, int bufferSize,
                             FileWriterIF writer, String aesPassword,
                             int lineLength)
  	throws IOException, FilerException {

    // Reads the literal data in bufferSize chunks, appends them to a pending string and cuts
    // records of lineLength - 1 chars. For example, with lineLength 101 and 250 chars read, two
    // 100-char records are written and 50 chars stay pending. The writer is closed at the end.
    PGPLiteralData ld = (PGPLiteralData) message;
    String buff = "";

    BufferedInputStream unc = null;

    try {

      unc = new BufferedInputStream(ld.getInputStream(), bufferSize);
      int bytesRead = 0;
      byte[] buffer = new byte[bufferSize];

      while ((bytesRead = unc.read(buffer)) != -1) {
        // Each chunk is decoded with the platform default charset before being appended.
        buff = Utils.concat(buff, new String(buffer, 0, bytesRead));
        String line = "";

        // Records are one char shorter than lineLength; the loop keeps cutting until fewer than
        // lineLength - 1 chars remain.
        while (buff.length() >= lineLength-1) {
          line = buff.substring(0, lineLength-1);
          buff = buff.substring(lineLength-1);
          writer.writeRecord(line.getBytes());
        }
      }
    } finally {
			// The literal stream is closed even when a write fails.
			unc.close();
		}
    // The leftover shorter than a full record, such as the 50 chars in the example above, is
    // written as the last data record.
    if (buff.length() > 0) {
      writer.writeRecord(buff.getBytes());
    }

    // The terminator, when the writer has one, is written as a final record of its own.
    if (writer.getRecordTerminator() != null)
      writer.writeRecord(writer.getRecordTerminator());

    // The writer is closed here, so callers must not write to it afterwards.
    writer.close();
  }


  //-------------------------------
  // Log errors and return to the converter
  //-------------------------------

  private FilerException makeError(FilerIF.Error error, String message) {
  	// The error is logged at the point it is created; callers must throw the returned exception
  	// themselves.
  	logger.error(message);
  	return new FilerException(error, message);
  }

  private FilerException makeError(FilerIF.Error error, String message, Exception ex) {
  	logger.error(message, ex);
  	return new FilerException(error, message, ex);
  }


}
