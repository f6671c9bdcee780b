package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Sends and receives SFTP batch files for the SFTP_BATCH comm type. Each public entry point first
 * resolves the RSA private key to a file path on the ProtocolManager. It deletes that file again
 * in a finally block when it was a temp copy.
 */
public class SFTPBatchProcessor extends DispatcherBase implements BatchProcessorIF {

	// The comm type handled by this processor.
	private static final DispatcherIF.CommType MODULE = DispatcherIF.CommType.SFTP_BATCH;

	/**
	 * When false, the four-argument receiveResponse skips its "received" log line, so the
	 * two-argument overload logs once, after rebuilding the descriptor. That caller resets it to
	 * true in its finally block.
	 */
	private boolean logReceive = true;

	// Set when the RSA private key path points to a temp file that must be deleted.
	private boolean isRSAPrivateKeyModified = false;

	public SFTPBatchProcessor() throws DispatcherException {
		this(new DispatcherFactory());
	}

	/**
	 * The factory supplies the engine logger, the utils wrapper and every reader, writer,
	 * converter and comm manager used below, so a different factory changes all I/O done here.
	 */
	public SFTPBatchProcessor(DispatcherFactoryIF factory)
			throws DispatcherException {
		this.factory = factory;
		batchModule = Utils.getModule(MODULE);
		engineLogger = factory.getEngineLogger();
		utils = factory.makeUtilsWrapper();
	}

	/**
	 * All three request-based receiveResponse overloads always throw; responses for this comm type
	 * come only through the ProtocolManager-based overloads.
	 */
	@Override
	public ResponseDescriptorIF receiveResponse(RequestIF request,
			String password) throws DispatcherException {
		throw notSupported("receiveResponse", MODULE);
	}

	@Override
	public ResponseDescriptorIF receiveResponse(RequestIF request,
			String password, File file) throws DispatcherException {
		throw notSupported("receiveResponse", MODULE);
	}

	public ResponseDescriptorIF receiveResponse(RequestIF request,
			String password, File file, ProtocolManager manager)
			throws DispatcherException {
		throw notSupported("receiveResponse", MODULE);
	}

	/**
	 * Encrypts the submission file and sends it over SFTP. If no submission is
	 * given but an encrypted file is, that file is sent as it is.
	 * 
	 * <p>
	 * The password of the SubmissionDescriptorIF is used as the AES password
	 * of the ProtocolManager.
	 * 
	 * @see SubmissionDescriptorIF#getPassword for all information regarding
	 *      passwords.
	 * @throws DispatcherException
	 *             Thrown if the file could not be prepared or sent.
	 */
	@Override
	public synchronized void sendSubmission(SubmissionDescriptorIF submission,
			ProtocolManager manager, File encryptedFile)
			throws DispatcherException {
		// Only a null submission with a non-null encryptedFile takes the send-as-is path. Every
		// other combination dereferences submission, so it must be non-null then.
		if (submission == null && encryptedFile != null) {
			sendPGPSubmissionFile(encryptedFile, manager);
		} else {
			// A null manager falls back to the one held by the submission.
			if (manager == null) {
				try {
					manager = submission.getProtocolManager();
				} catch (SubmissionException ex) {
					throw new DispatcherException(ex);
				}
			}

			info("Sending submission file: \"",
					submission.getFileName(), "\".");

			// If the submission is still open, then close it.
			submission.close();

			// Check that the response doesn't exist.
			verifyResponseFileDoesNotExist(submission);

			boolean deletePGPFile = false;

			// With no caller-supplied target, the encrypted file goes next to the submission file
			// with its extension set to "pgp". It is deleted after sending because this method
			// made it; a caller's file is left in place.
			if (encryptedFile == null) {
				FileName fn = new FileName(submission.getFileName());
				fn.setExtension("pgp");
				encryptedFile = new File(fn.toString());
				deletePGPFile = true;
			}

			// Get the RSAPrivateKeyFile then provide the name
			// to the ProtocolManager.
			ProtocolManager newManager = setRSAMerchantPrivateKey(manager);
			try {
				newManager.setAESPassword(submission.getPassword());
				SubmissionDescriptorExIF submissionEx = factory
						.submissionToEx(submission);

				// Make a File Reader and get the version.
				FileReaderIF reader = factory.makeFileReader(
						submissionEx.getFile(), submissionEx.getPassword(),
						submissionEx.getName());
				// This reader is handed only to setVersionForBatch; a fresh reader on the same
				// file is made below for encryption.
				setVersionForBatch(submissionEx, getModule(MODULE), reader);

				// Make the report PGP file.
				reader = factory.makeFileReader(submissionEx.getFile(),
						submissionEx.getPassword(), submissionEx.getName());
				// Encrypts into encryptedFile and closes reader; the returned reader reads the
				// encrypted file.
				FileReaderIF pgpReader = prepForSendingSFTPBatch(reader,
						newManager, submissionEx, encryptedFile);

				logProtocolManager(newManager);

				try {
					String filename = reader.getFileName();

					// Send the file.
					factory.getBatchCommManager().sendFile(pgpReader,
							getModule(MODULE));
					info("Submission sent without error. Submission = ",
							filename);

					// Log the sent file.
					info("File sent: " + reader.getFilePath()
							+ ", SFTP Filename: " + pgpReader.getSFTPFilename());
				} catch (CommException ex) {
					throw makeError(ex);
				} finally {
					// Runs even when sending failed, so the submission still records whatever SFTP
					// file name the reader holds. The reader is closed before its file is deleted.
					submissionEx.setSFTPFileName(pgpReader.getSFTPFilename());
					pgpReader.close();
					// Delete the file if need be.
					if (deletePGPFile) {
						FileWrapperIF fWrap = factory
								.makeFileWrapper(encryptedFile);
						fWrap.delete();
					}
				}

			} finally {
				// This is the outer finally, so the temp key copy is removed even if version
				// detection or encryption throws.
				deleteTempKeyFile(newManager.getRSAMerchantPrivateKey());
			}
		}
	}

	/**
	 * Sends an already encrypted file unchanged, under its own name and extension.
	 */
	private void sendPGPSubmissionFile(File encryptedFile,
			ProtocolManager manager) throws DispatcherException {

		FileWrapperIF fWrapper = factory.makeFileWrapper(encryptedFile);

		info("Sending submission file: \"",
				fWrapper.getAbsolutePath(), "\".");

		// Get the RSAPrivateKeyFile then provide the name
		// to the ProtocolManager.
		ProtocolManager newManager = setRSAMerchantPrivateKey(manager);

		// Pgp reader for the report.
		try {
			// Must set the PGPMerchantPrivateKey
			String path = newManager.getPGPMerchantPrivateKey();
			newManager.setPGPMerchantPrivateKey(path);
			FileReaderIF pgpReader = factory.makeTextFileReader(
					fWrapper.getFile(), FileName.getNameAndExtension(fWrapper
							.getName()));
			pgpReader.setProtocolManager(newManager);
			pgpReader.isSFTPFileNameSet(true);

			logProtocolManager(newManager);

			try {
				// Send the file.
				factory.getBatchCommManager().sendFile(pgpReader,
						getModule(MODULE));
				info("Submission sent without error.");

				// Log the sent file.
				info("File sent: ", fWrapper.getAbsolutePath());

			} catch (CommException ex) {
				throw makeError(ex);
			} finally {
				pgpReader.close();
			}
		} finally {
			deleteTempKeyFile(newManager.getRSAMerchantPrivateKey());
		}
	}

	
	/**
	 * @see BatchProcessorIF#receiveResponse(ProtocolManager)
	 */
	@Override
	public ResponseDescriptorIF receiveResponse(ProtocolManager manager)
			throws DispatcherException {
		// "Response" is the default response type.
		return receiveResponse("Response".toString(), manager);
	}

	/**
	 * @see BatchProcessorIF#receiveResponse(String, ProtocolManager)
	 */
	@Override
	public synchronized ResponseDescriptorIF receiveResponse(
			String responseType, ProtocolManager manager)
			throws DispatcherException {
		// Check the private key is filled.
		if (manager.getPGPMerchantPrivateKey() == null) {
			String msg = Utils.concat(
					"The following field is null and ",
					"must be filled in: PGPMerchantPrivateKey for "
							+ manager.getModule().toString());
			throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
		}

		// Check that the AES password is filled.
		if (manager.getAESPassword() == null) {
			String msg = Utils.concat("The following field is null and ",
					"must be filled in: getAESPassword for "
							+ manager.getModule().toString());
			throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
		}

		ResponseDescriptorIF resp = null;
		File pgpBatchFile = null;
		File aesBatchFile = null;

		// Construct the filenames for the encrypted files.
		FileWrapperIF fileManager = factory.makeFileWrapper();
		// The temp name holds the decrypted file; the download lands in the same name plus ".pgp".
		String tempFileName = fileManager.createTempFileName("rec", ".response",
				1);

		try {
			pgpBatchFile = new File(tempFileName + ".pgp");
			// Removes any leftover file of that name so the download starts with no existing file.
			pgpBatchFile.delete();

			aesBatchFile = new File(tempFileName);
			// The decrypted file exists from here on, so every exit path below must delete it
			// unless a response is returned.
			aesBatchFile.createNewFile();

			// Set the flag regarding the log information.
			logReceive = false;
			// setRSAMerchantPrivateKey changes and returns the same manager, so the key path set
			// by the inner call is the one deleted in the finally block below. A file already
			// removed there is skipped by the exists check.
			resp = receiveResponse(responseType, manager, pgpBatchFile,
					aesBatchFile);
			
		} catch (IOException ex) {
			aesBatchFile.delete();
			String msg = "Failed to create file.";
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, msg, ex);
		} catch (DispatcherException ex) {
			aesBatchFile.delete();
			pgpBatchFile.delete();
			throw ex;
		} finally {
			logReceive = true;
			// The encrypted download is always deleted; only the decrypted file survives, and only
			// when a response is returned.
			if (pgpBatchFile != null) {
				pgpBatchFile.delete();
			}
			deleteTempKeyFile(manager.getRSAMerchantPrivateKey());
		}

		// The response could not be received.
		if (resp == null && aesBatchFile != null) {
			aesBatchFile.delete();
		}

		if (resp != null) {
			String aesFileName = null;
			try {
				// The name is read before close() and passed to the rebuilt descriptor, together
				// with the file name, SFTP name, response type and the manager's AES password.
				aesFileName = resp.getName();
			} catch (SubmissionException e) {
				throw new DispatcherException(e) ;
			}
				
			resp.close();
			resp = this.buildResponseDescriptor(resp.getFileName(), resp.getSFTPFilename(), manager
					.getAESPassword(), resp.getResponseType(), aesFileName);

			info("The response file has been received. Filename = ", resp
					.getFileName(), " [SFTP Name=" + resp.getSFTPFilename()
					+ "]");
			logReceive = true;
		}
		return resp;
	}

	/**
	 * @see BatchProcessorIF#receiveResponse(String, ProtocolManager, File, File)
	 */
	@Override
	public synchronized ResponseDescriptorIF receiveResponse(
			String respType, ProtocolManager manager, File pgpBatchFile,
			File aesBatchFile) throws DispatcherException {
		ResponseDescriptorIF response = null;
		String tmp;

		// Get the RSAPrivateKeyFile then provide the name
		// to the ProtocolManager.
		ProtocolManager newManager = setRSAMerchantPrivateKey(manager);

		// The writer receives into pgpBatchFile; decryption into aesBatchFile happens only when a
		// file actually arrived.
		FileWriterIF writer = factory.makeTextFileWriter(pgpBatchFile, respType);
		writer.setProtocolManager(newManager);
		logProtocolManager(newManager);

		try {
			debug("Receiving response to \"", writer
					.getFileName(), "\".");

			// If we received a file, process it.
			if (receiveFile(writer, null, getModule(MODULE)) != 0) {
				// Create the response document for the returned file.
				response = this.createResponseDescriptor(pgpBatchFile,
						aesBatchFile, newManager);
				factory.setSFTPFileName(response, writer
						.getSFTPFilename());

				// Log the received file.
				if (logReceive) {
					info("The response file has been received. Filename = ",
							response.getFileName(), " [SFTP Name="
									+ response.getSFTPFilename() + "]");
				}
			}
		} catch (DispatcherException e) {
			// Only INVALID_RESPONSE_TYPE is logged and rethrown with the requested type appended,
			// e.g. "<message>, Response Type: Response". Other dispatcher errors pass through
			// unchanged.
			if (e.getError().equals(DispatcherIF.Error.INVALID_RESPONSE_TYPE)) {
				tmp = e.getMessage();
				tmp = Utils.concat(tmp, ", Response Type: ", respType);
				getLogger().error(tmp, e);
				throw new DispatcherException(e.getError(), tmp, e);
			} else {
				throw e;
			}
		} catch (Exception ex) {
			tmp = ex.getMessage();
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, tmp, ex);
		} finally {
			deleteTempKeyFile(newManager.getRSAMerchantPrivateKey());
		}
		return response;
	}

	/**
	 * Receives the error file from the server and builds a ResponseIF from
	 * it. Returns null if no file was obtained.
	 * <p>
	 * <b>NOTE:</b> If the file is received, but the process of constructing
	 * the error fails, then a DispatcherException is thrown.
	 * 
	 * @param security
	 *            Contains the ProtocolManager that describes the SFTP account to
	 *            log on to.
	 * @param errorDownloadFile
	 *            File used to write the received file to. This name only applies
	 *            to the name on the local machine. If this value is null, then
	 *            a temp file is used as the received file name.
	 * @return Returns a ResponseIF if a file was successfully downloaded
	 *         from the server. Returns null if no file was received.
	 * @throws DispatcherException
	 *             Thrown if the ProtocolManager is null or if an exception
	 *             occurred while trying to complete this process.
	 */
	@Override
	public synchronized ResponseIF receiveNetConnectError(ProtocolManager security,
			File errorDownloadFile) throws DispatcherException {
		ResponseIF tempNetConnect = null;

		boolean deleteFileWhenDone = false;

		File fileToUse = null;
		FileWrapperIF fWrap = null;

		// Check that the ProtocolManager object is not null.
		if (security != null) {

			// Create the writer with the filename and set
			// the ProtocolManager.
			FileWriterIF writer = null;

			// Create the file wrapper.
			if (errorDownloadFile != null) {
				fWrap = factory.makeFileWrapper(errorDownloadFile);

			} else {
				FileWrapperIF fileManager = factory.makeFileWrapper();
				String tempFileName = fileManager.createTempFileName("rec",
						".response", 1);
				fWrap = factory.makeFileWrapper(tempFileName);

				deleteFileWhenDone = true;
			}
			fileToUse = fWrap.getFile();

			// Create the writer.
			writer = factory.makeTextFileWriter(fileToUse, "Error");

			// Get the RSAPrivateKeyFile then provide the name
			// to the ProtocolManager.
			ProtocolManager newSecurity = setRSAMerchantPrivateKey(security);

			writer.setProtocolManager(newSecurity);

			try {

				// Log information about the protocol manager.
				debug("Receiving NetConnect Error to \"",
						fWrap.getAbsolutePath(), "\".");
				logProtocolManager(newSecurity);

				if (receiveFile(writer, null, getModule(MODULE)) != 0) {

					info(
							"The error response file has been received. Filename = ",
							writer.getFileName());
					tempNetConnect = createNetConnectError(newSecurity, writer,
							false);
				}
			} finally {
				// Before exiting, close the writer and delete any temp files used.
				try {
					writer.close();
				} catch (FilerException ex) {
					// Ignored, the temp files are deleted anyway.
				}
				deleteTempKeyFile(newSecurity.getRSAMerchantPrivateKey());

				if (deleteFileWhenDone && fWrap != null) {
					fWrap.delete();
				}
			}
		} else {
			String msg = "The supplied ProtocolManager is null.";
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}
		return tempNetConnect;
	}

	/**
	 * This method will decrypt the encrypted file and return a
	 * ResponseDescriptorIF object from it.
	 * 
	 * <p>
	 * This is used by classes that need the response file, but use a utility
	 * class to send the file.
	 * 
	 * @param pgpBatchFile
	 *            The file holding the encrypted response.
	 * @param aesBatchFile
	 *            The file it will use to store the decrypted file.
	 * @param manager
	 *            The ProtocolManager to use to get the appropriate fields
	 *            needed.
	 * @return Returns a ResponseDescriptorIF object.
	 * @exception DispatcherException
	 *                Thrown if the decryption process failed.
	 */
	@Override
	public ResponseDescriptorIF createResponseDescriptor(File pgpBatchFile,
			File aesBatchFile, ProtocolManager manager)
			throws DispatcherException {

		// Decrypt the file.
		String fileName = manager.getPGPMerchantPrivateKey();
		manager.setPGPMerchantPrivateKey(fileName);

		FileConverterIF fileConverter = factory.makeFileConverter(manager);
		try {
			debug("Decrypting the response file \"", pgpBatchFile
					.getAbsolutePath(), "\".");
			// Decrypts with the PGP private key file named by the manager; a FilerException
			// surfaces as a DispatcherException.
			fileConverter.convertFrom(pgpBatchFile, aesBatchFile, new File(
					fileName));

		} catch (FilerException ex) {
			throw new DispatcherException(ex);
		}

		debug("The encrypted file is \"", aesBatchFile
				.getAbsolutePath(), "\".");

		// Obtain the AESPassword from the manager object and
		// create the response descriptor from it.
		String tempPass = manager.getAESPassword();
		// The descriptor reads the decrypted file, not the PGP one, using the manager's AES
		// password.
		ResponseDescriptorIF response = factory.makeResponseDescriptor(
				aesBatchFile, tempPass, getModule(MODULE));
		return response;
	}

	/**
	 * This will create and return a ResponseIF from the encrypted error file
	 * and ProtocolManager provided. This will decrypt the file then get the
	 * information regarding the error.
	 * 
	 * @param manager
	 *            The ProtocolManager object to use when processing the
	 *            encrypted file.
	 * @param pgpFile
	 *            The encrypted file to process.
	 * @return Returns a ResponseIF object that has all of the error info
	 *         for this error.
	 * @throws DispatcherException
	 *             Thrown if an error occurred while trying to create and process
	 *             the error response.
	 */
	@Override
	public ResponseIF createNetConnectError(ProtocolManager manager, File pgpFile)
			throws DispatcherException {

		// This public variant passes deleteFile as true.
		return this.createNetConnectError(manager, pgpFile, true);
	}

	/**
	 * This will create and return a ResponseIF from the encrypted error file
	 * and ProtocolManager provided. This will decrypt the file then get the
	 * information regarding the error.
	 * 
	 * @param manager
	 *            The ProtocolManager object to use when processing the
	 *            encrypted file.
	 * @param pgpFile
	 *            The encrypted file to process.
	 * @param deleteFile
	 *            The boolean value if the file is to be deleted after it is
	 *            used.
	 * @return Returns a ResponseIF object that has all of the error info
	 *         for this error.
	 * @throws DispatcherException
	 *             Thrown if an error occurred while trying to create and process
	 *             the error response.
	 */
	@Override
	public ResponseIF createNetConnectError(ProtocolManager manager, File pgpFile,
			boolean deleteFile) throws DispatcherException {

		FileWriterIF writer = factory.makeTextFileWriter(pgpFile, "Error");
		try {
			// Open the file without an SFTP file name.
			writer.openFile(pgpFile, null, false);
		} catch (FilerException ex) {
			// Ignored, the writer is used as it is.
		}

		return this.createNetConnectError(manager, writer, deleteFile);
	}

	/**
	 * This will send a delete request for the file off of the server.
	 * 
	 * @param fileToDelete
	 *            The name of the file to delete off of the server.
	 * @param manager
	 *            The ProtocolManager object to use to log on to the server.
	 * @return Returns true if the file was deleted, and false otherwise.
	 * @exception DispatcherException
	 *                Thrown if the file name provided was null.
	 */
	@Override
	public boolean deleteServerFile(String fileToDelete, ProtocolManager manager)
			throws DispatcherException {
		boolean wasDeleted = false;

		// A null name throws INVALID_FILE_NAME. A comm failure is only logged and yields false, so
		// false covers both "not deleted" and "could not reach the server".
		if (fileToDelete != null) {

			// Get the RSAPrivateKeyFile then provide the name
			// to the ProtocolManager.
			ProtocolManager newManager = setRSAMerchantPrivateKey(manager);

			try {
				String path = newManager.getPGPMerchantPrivateKey();
				newManager.setPGPMerchantPrivateKey(path);
				logProtocolManager(newManager);

				try {
					// Send the delete.
					wasDeleted = factory.getBatchCommManager().deleteFromServer(
							newManager, fileToDelete, getModule(MODULE));
				} catch (CommException ex) {
					String tempString = ex.getMessage();
					warn("Failed to delete file from server (", tempString,
							")");
				}
			} finally {
				deleteTempKeyFile(newManager.getRSAMerchantPrivateKey());
			}
		} else {
			String msg = "The file name is null.";
			throw makeError(DispatcherIF.Error.INVALID_FILE_NAME, msg, false);
		}

		return wasDeleted;
	}

	/*
	 * Encrypts the submission into a file with a unique server name, so that
	 * it can be sent by other means.
	 */
	@Override
	public String getFileToSendManually(SubmissionDescriptorIF submission)
			throws DispatcherException {
		String pgpServerFilename = null;
		String serverFilename = null;

		// Get the ProtocolManager.
		ProtocolManager manager = getProtocolManager(submission);

		String fileName = submission.getFileName();
		String subName = submission.getName();

		FileReaderIF reader = factory.makeFileReader(fileName, submission
				.getPassword(), subName);
		reader.setProtocolManager(manager);
		try {
			// Make a File Reader and get the version.
			setVersionForBatch(factory.submissionToEx(submission), getModule(MODULE),
					reader);

			// Make the report PGP File Reader.
			reader = factory.makeFileReader(fileName, submission.getPassword(), subName);

			// Get the server filename.
			pgpServerFilename = Utils.getUniqueFileName(getConfig(), manager
					.getPID(), subName);
			if (pgpServerFilename == null) {
				StringBuffer msg = new StringBuffer(
						"getFileToSendManually failed to create a unique server filename. ");
				msg.append("Verify that your PID is correctly configured in SFTPBatchConfig.xml or your ProtocolManager (PID=");
				msg.append(manager.getPID());
				msg.append(").");
				throw makeError(DispatcherIF.Error.FILE_CREATION_FAILURE, msg.toString());
			}

			// Place the encrypted file in the submission file's directory.
			String tempLoc = FileName.getPath(fileName);
			// If the submission file has a directory part, the encrypted file is written there and
			// the returned name includes that directory.
			if (tempLoc != null && tempLoc.length() > 0) {
				pgpServerFilename = Utils.concat(tempLoc, "/",
						pgpServerFilename);
			}

			// Convert the file.
			try {
				FileConverterIF converter = factory.makeFileConverter(manager);
				converter.convertTo(reader, pgpServerFilename);
				// Set only after conversion succeeds, so no name is returned for a half-written
				// file.
				serverFilename = pgpServerFilename;

			} catch (FilerException ex) {
				String errorPrefix = "File conversion failed. Make sure that your passwords and keys are correct in your ProtocolManager";
				throw new DispatcherException(ex, errorPrefix);
			}

		} finally {
			// Before exiting, close the reader.
			reader.close();
		}
		return serverFilename;
	}

	/*
	 * Decrypts the error file held by the writer and builds a response from
	 * its key/value lines.
	 */
	private ResponseIF createNetConnectError(ProtocolManager manager,
			FileWriterIF writer, boolean deleteFile) throws DispatcherException {
		ResponseIF tempNetConnect = null;
		Document responseDocument = null;

		// Used to store the server filename.
		String serverFilename = null;

		String fullPrivateKey = null;

		debug("Processing CreateNetConnectError");

		ConverterManagerIF converterMgr = null;

		String clearTextFile = null;

		// Get the private key from the manager.
		fullPrivateKey = manager.getPGPMerchantPrivateKey();

		manager.setPGPMerchantPrivateKey(fullPrivateKey);

		// Reset the Writer's manager.
		writer.setProtocolManager(manager);

		converterMgr = factory.makeConverterMgr(MODULE);

		debug("Received PGP error file \"", writer
				.getFileName(), "\".");

		String toReturn = null;
		FileConverterIF converter = factory.makeFileConverter(manager);
		try {
			// The decrypted error text comes back as a single string, parsed line by line below.
			toReturn = converter.convertErrorFrom(writer.getFile(), new File(
					fullPrivateKey));
		} catch (FilerException ex) {
			throw makeError(DispatcherIF.Error.DECRYPTION_FAILURE, ex.getMessage(), ex);
		}

		debug("Decrypted file: \"", clearTextFile, "\".");

		// Now that we have everything, we will parse the text
		// and send it through the converter.
		String delimeter = null;
		try {
			delimeter = factory.getConfigurator().getSFTPBatch()
					.getErrorDelimiter();
		} catch (ConfiguratorException ex) {
			throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, ex.getMessage(),
					ex);
		}

		// Check that the field separator isn't null.
		if (delimeter == null) {
			String tmp = "The field delimiter could not be found in SFTPBatchConfig.xml.";
			throw makeError(DispatcherIF.Error.INVALID_DELIMITER, tmp);
		}

		// The server file name is needed in order to setup for SFTP
		// functionality.
		serverFilename = writer.getSFTPFilename();

		// If the server file name is null, then the clear text file name
		// is taken.
		if (serverFilename == null) {
			serverFilename = clearTextFile;
		}

		// Add the file name to the map. This is needed in order to have
		// the SFTP functionality work correctly.
		Map<String, String> errorMap = new HashMap<String, String>();
		// Put first, so a line whose key is "SFTPFile_ID" would replace it.
		errorMap.put("SFTPFile_ID", serverFilename);

		// Break the text down into a map.
		// This gets the different fields.
		int tempCount = 0;
		String tempString = null;
		// Each line is trimmed, which also drops a trailing "\r"; lines without the delimiter are
		// skipped.
		String tempFields[] = toReturn.split("\n");

		for (int i = 0; i < tempFields.length; i++) {
			tempString = tempFields[i].trim();

			// If the field doesn't contain the field separator,
			// then it will be skipped.
			tempCount = tempString.indexOf(delimeter);
			if (tempCount != -1) {

				// indexOf matches the delimiter literally, but String.split reads it as a regular
				// expression. Only the first two pieces are used, so with "=" the line "a=b=c"
				// keeps "b".
				String[] tempKV = tempString.split(delimeter);

				// We need at least two items in order to continue.
				if (tempKV.length >= 2) {
					// With "=" as delimiter, "Error Desc = [Bad file]" gives key "Error_Desc" and
					// value "Bad file".
					tempKV[0] = tempKV[0].trim().replaceAll(" ", "_");
					tempKV[1] = tempKV[1].replace('[', ' ').replace(']', ' ')
							.trim();

					// We have different error codes. If the value is
					// an integer, then it is an error code. Process those
					// differently.
					if (Utils.isInteger(tempKV[0]) == true) {
						errorMap.put("Error_Code", tempKV[0]);
						errorMap.put("Error_Description", tempKV[1]);
						continue;
					}
					// Write the key/value pair to the map.
					errorMap.put(tempKV[0], tempKV[1]);
				}
			}
		}

		try {
			// Get the response and populate the fields.
			responseDocument = converterMgr.convertResponse(errorMap);

		} catch (ConverterException ex) {
			throw makeError(ex);
		}

		try {
			tempNetConnect = factory.makeResponse(responseDocument, "", "",
					converterMgr.getConverterArgs().getDuplicateFields());

		} catch (ResponseException ex) {
			throw makeError(DispatcherIF.Error.RESPONSE_FAILURE, "Failed to create the response.",
					ex);
		}
		return tempNetConnect;
	}

	/**
	 * This method will set the information and process the file for sending
	 * with SFTP Batch upload. This process encrypts the file and sets the
	 * ProtocolManager's private key to the path of the private key. Returns
	 * the FileReaderIF to use.
	 * 
	 * @param reader
	 *            The FileReaderIF to encrypt.
	 * @param manager
	 *            The ProtocolManager to use to encrypt the file.
	 * @param fileToReturn
	 *            The submission whose name is given to the returned reader.
	 * @param pgpFileObject
	 *            The PGP File to write to and use.
	 */
	private FileReaderIF prepForSendingSFTPBatch(FileReaderIF reader,
			ProtocolManager manager, SubmissionDescriptorExIF fileToReturn,
			File pgpFileObject) throws DispatcherException {

		// Encrypt the stream.
		try {
			FileConverterIF converter = factory.makeFileConverter(manager);
			// The reader is closed here whether or not encryption succeeds, so the caller's reader
			// is used up by this call.
			converter.convertTo(reader, pgpFileObject, null);

		} catch (FilerException ex) {
			throw new DispatcherException(ex);
		} finally {
			reader.close();
		}
			// Must set the file path for the ProtocolManager class.
			String filePath = manager.getPGPMerchantPrivateKey();
			manager.setPGPMerchantPrivateKey(filePath);

			// Set PGP file as the file to use in the transmission.
			FileReaderIF pgpReporder = factory.makeTextFileReader(pgpFileObject,
					fileToReturn.getName());
			pgpReporder.setProtocolManager(manager);

			return pgpReporder;		

	}

	/**
	 * This method will resolve the RSA private key to a file path, remember
	 * whether a temp file was made for it and set the path on the manager.
	 * 
	 * @param manager
	 *            The ProtocolManager to setup.
	 * @return Returns the ProtocolManager object that was just prepped.
	 * @throws DispatcherException
	 *             Thrown if the key file path could not be obtained.
	 */
	private ProtocolManager setRSAMerchantPrivateKey(ProtocolManager manager)
			throws DispatcherException {
		FileWrapperIF fWrap = factory.makeFileWrapper();
		String[] tempResults = fWrap.getPathFromInputStream(manager
				.getRSAMerchantPrivateKey(), this);
		// getPathFromInputStream returns the path in [0] and "true" in [1] when that path is a
		// temp copy. The flag holds only the latest call's result, so each deleteTempKeyFile must
		// follow its own setRSAMerchantPrivateKey with no other call in between. The manager is
		// changed in place and returned.
		this.isRSAPrivateKeyModified = tempResults[1].equals("true");
		manager.setRSAMerchantPrivateKey(tempResults[0]);

		return manager;
	}

	/**
	 * 
	 * This will take the file name and delete the file. It is used with the
	 * RSAPrivateKeyFile and only acts if the file was a temp file.
	 * No errors are thrown; a failure is only logged as a warning.
	 * 
	 * @param fileToDelete
	 *            The file to attempt to delete.
	 */
	private void deleteTempKeyFile(String fileToDelete) {

		// If the file was modified, it will be a temp file.
		if (this.isRSAPrivateKeyModified) {
			try {
				FileWrapperIF fWrap = factory.makeFileWrapper(fileToDelete);
				if (fWrap.exists()) {
					fWrap.delete();
				}
			} catch (Exception ex) {
				warn("Failed to delete temp file \"", fileToDelete, "\".");

			}
		}
	}

	/**
	 * This will write the ProtocolManager values to the debug log. This way,
	 * we can see that our values were put in correctly.
	 * 
	 * @param manager
	 *            The ProtocolManager to use in this method.
	 */
	private void logProtocolManager(ProtocolManager manager)
			throws DispatcherException {
		Logger engineLogger = factory.getEngineLogger();
		// Both the manager's own flag and the engine logger's debug level must be on. Passwords
		// and passphrases pass through mask(); key paths, fingerprints and user names are logged
		// as they are.
		if (manager.isLogToDebug()) {
			if (engineLogger.isDebugEnabled()) {
				StringBuffer data = new StringBuffer(
						"ProtocolManager data is: ");
				data.append(newline);

				data.append(makeNameValuePairString("\tUserName", manager
						.getUserName()));
				data.append(makeNameValuePairString("\tAESPassword", mask(manager
						.getAESPassword())));
				data.append(makeNameValuePairString(
						"\tPGPMerchantPrivateKey", manager
								.getPGPMerchantPrivateKey()));
				data.append(makeNameValuePairString(
						"\tPGPMerchantPassPhrase", mask(manager
								.getPGPMerchantPassPhrase())));
				data.append(makeNameValuePairString(
						"\tPGPTeltavelPublicKey", manager
								.getPGPTeltavelPublicKey()));
				data.append(makeNameValuePairString("\tPID", manager.getPID()));
				data.append(makeNameValuePairString("\tPrimaryFingerPrint",
						manager.getPrimaryFingerPrint()));
				data.append(makeNameValuePairString("\tSecondaryFingerPrint",
						manager.getSecondaryFingerPrint()));
				data.append(makeNameValuePairString("\tProxyUserName", manager
						.getProxyUserName()));
				data.append(makeNameValuePairString("\tProxyPassword", mask(manager
						.getProxyPassword())));
				data.append(makeNameValuePairString(
						"\tRSAMerchantPrivateKey", manager
								.getRSAMerchantPrivateKey()));
				data.append(makeNameValuePairString(
						"\tRSAMerchantPassPhrase", mask(manager
								.getRSAMerchantPassPhrase())));

				engineLogger.debug(data.toString());
			}
		}
	}

	// Keeps secret values out of the debug log.
	private static String mask(String secret) {
		// Null stays null so the log still shows which secrets are unset; any set value, short or
		// long, prints as eight asterisks.
		return secret == null ? null : "********";
	}

	private ProtocolManager getProtocolManager(SubmissionDescriptorIF submisstionToSend)
		throws DispatcherException {
		// Get the ProtocolManager.
		ProtocolManager manager = null;
		try {
			manager = submisstionToSend.getProtocolManager();
		} catch (SubmissionException ex) {
			throw new DispatcherException(
					ex);
		}

		return manager;
		
	}
}
