/*
 * Sends batch submission files and retrieves batch responses for the TCP batch module, getting
 * every collaborator from one factory and leaving transport to the batch comm manager and the base
 * class. Retrieval builds a request from the configured special template and serialises it with a
 * converter. It writes a file header, sends the request bytes through receiveFile, and lets a file
 * writer collect the reply. An empty reply is cleaned up and reported as null. A reply in "TCPPGP"
 * format is decrypted into a new temp file, and any other format is wrapped in a descriptor as it
 * is. Submission closes the descriptor, opens a reader for a version update, opens a fresh reader,
 * and sends. The public transfer methods are synchronized, so one processor runs one transfer at a
 * time.
 */
package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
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

import org.apache.log4j.Logger;

public class TCPBatchProcessor extends DispatcherBase implements BatchProcessorIF
{
	public TCPBatchProcessor() throws DispatcherException
	{
		// Uses a default DispatcherFactory, so the no-argument form behaves the same as passing
		// that factory explicitly.
		this(new DispatcherFactory());
	}
	
	public TCPBatchProcessor(DispatcherFactoryIF factory) throws DispatcherException
	{
		super();
		
		// The factory supplies the logger, converters, file wrappers, readers, writers,
		// descriptors and comm manager used below, and batchModule ties every one of those calls
		// to the TCP batch module.
		this.factory      = factory;
		this.engineLogger = factory.getEngineLogger();
		this.utils        = factory.makeUtilsWrapper();
		this.batchModule  = CommIF.Module.TCP_BATCH;
	}
	
	/**
	 * Not supported at this time.
	 * 
	 */
	public ResponseIF createNetConnectError(ProtocolManager mgr, File file) throws com.teltavel.sdk.framework.exceptions.DispatcherException 
	{
		// Unsupported operations all throw the error built by notSupported, which carries an
		// operation label and the module.
		throw notSupported("createErrorResponse", batchModule);
	}
	
	/**
	 * Not supported at this time.
	 * 
	 */
	public ResponseIF createNetConnectError(ProtocolManager mgr, File file, boolean isPrivate) throws DispatcherException
	{
		throw notSupported("createErrorResponse", batchModule);
	}
	
	public ResponseDescriptorIF createResponseDescriptor(File pgpFileToDecrypt, File aesFileDecrypted, ProtocolManager mgr) throws DispatcherException
	{
		String pgpPrivateKey = null;

		// The key value is later used as a file path; when it is null, the converter is called
		// with a null key file instead.
		pgpPrivateKey = mgr.getPGPMerchantPrivateKey();
		
		mgr.setPGPMerchantPrivateKey(pgpPrivateKey);

		// The converter is built from mgr so it sees that manager's key and password settings.
		FileConverterIF aesConverter = factory.makeFileConverter(mgr);

		try
		{
			debug("Decrypting the response file \"", pgpFileToDecrypt.getAbsolutePath(), "\".");

			if (pgpPrivateKey != null)
			{
				File privateKeyFile = new File(pgpPrivateKey);
				// Writes the decrypted content of pgpFileToDecrypt into aesFileDecrypted; a
				// FilerException from either branch is rewrapped as a DispatcherException.
				aesConverter.convertFrom(pgpFileToDecrypt, aesFileDecrypted, privateKeyFile);
			}
			else
			{
				aesConverter.convertFrom(pgpFileToDecrypt, aesFileDecrypted, null);
			}
		}
		catch (FilerException e)
		{
			throw new DispatcherException(e);
		}

		debug("The encrypted file is \"", aesFileDecrypted.getAbsolutePath(), "\".");
		
		// The returned descriptor pairs the decrypted file with the manager's AES password, which
		// the caller may already have replaced with its own pass phrase.
		String aesPassword = mgr.getAESPassword();
		
		return factory.makeResponseDescriptor(aesFileDecrypted, aesPassword, batchModule);
	}
	
	public boolean deleteServerFile(String file, ProtocolManager mgr) throws DispatcherException
	{
		throw notSupported("deleteServerFile", batchModule);
	}
	
	public String getFileToSendManually(SubmissionDescriptorIF submission) throws DispatcherException
	{
		throw notSupported("getFileToSendManually", batchModule);
	}
	
	/**
	 * Not supported at this time.
	 * 
	 */
	public ResponseIF receiveNetConnectError(ProtocolManager mgr, File file) throws DispatcherException 
	{
		throw notSupported("receiveErrorResponse", batchModule);
	}
	
	/**
	 * Not supported at this time.
	 * 
	 */
	public ResponseDescriptorIF receiveResponse(String filePath, ProtocolManager mgr) throws DispatcherException
	{
		throw notSupported("receiveErrorResponse", batchModule);
	}
	
	public synchronized ResponseDescriptorIF receiveResponse(ProtocolManager mgr) throws DispatcherException
	{
		// The request is built under header name "RFR" from the configured special template, and
		// the manager's AES password becomes the pass phrase.
		String rfrTemplate = factory.getConfigurator().getSpecialTemplateNames().getRFR();
		
		RequestIF requestRFR = super.createRequestFromHeaderInfo("RFR", rfrTemplate, batchModule);
		
		return receiveResponse(requestRFR, mgr.getAESPassword());
	}
	
	/**
	 * Not supported at this time.
	 * 
	 */
	public ResponseDescriptorIF receiveResponse(String responseType, ProtocolManager mgr, File pgpFile, File aesFile) throws DispatcherException
	{
		throw notSupported("receiveResponse", batchModule);
	}
	
	
	/**
	 * Downloads into a temp file through the three-argument overload, then rebuilds a descriptor
	 * from the result's file name, response type and batch name. Returns null when nothing was
	 * available to download.
	 */
	public synchronized ResponseDescriptorIF receiveResponse(RequestIF rfr, String passPhrase) throws DispatcherException
	{
		//Receive the response in a temp file:
		FileWrapperIF fileWrapper = factory.makeFileWrapper();
		// Passing a concrete file means the overload below writes there instead of generating its
		// own temp name.
		File downloadFile = fileWrapper.createTempFile("rec", ".response", 1); 
		
		//*******
		//LOG THE PROTOCOL MANGER INFORMATION:
		//*******
        ProtocolManager mgr = this.getProtocolManager(rfr);

        // Logs only when the manager asks for debug logging and the engine logger has debug
        // enabled.
        logProtocolManager(mgr);

        //*******
        //DOWNLOAD THE FILE:
        //*******
		ResponseDescriptorIF responseDescriptor = receiveResponse(rfr, passPhrase, downloadFile);
		
		//*******
		//BUILD THE CLIENT SIDE RESPONSE DESCRIPTOR:
		//*******
		if (responseDescriptor != null)
		{
			String batchName = null;
			
			try
			{
				batchName = responseDescriptor.getName();
			}
			catch (SubmissionException e)
			{
				throw new DispatcherException(e);
			}
			
			// The first descriptor is closed before a second one is built over the same file name
			// with the caller's pass phrase.
			responseDescriptor.close();
			
			ResponseDescriptorIF responseDescriptorOnClient = buildResponseDescriptor(responseDescriptor.getFileName(), null, passPhrase, responseDescriptor.getResponseType(), batchName);
			
			return responseDescriptorOnClient;
		}
		
		return responseDescriptor;
	} 
	
	/**
	 * Sends the request and stores the reply either in downloadFile or, when that is null, in a
	 * generated temp file whose name is kept in rfrFileName. That name is used for cleanup and for
	 * building the descriptor.
	 */
	public synchronized ResponseDescriptorIF receiveResponse(RequestIF rfr, String passPhrase, File downloadFile) throws DispatcherException
	{
		ProtocolManager mgr = this.getProtocolManager(rfr);
		
		//Declare the file name and RFRResponse:
		String rfrFileName = null;
		File decryptedFile = null;
		FileWriterIF fileWriter = null;
		
		try
		{
			//******************************************************************************************
			// Prepare the RFR File:
			//******************************************************************************************
			ConverterManagerIF converterMgr = factory.makeConverterMgr(Utils.getCommType(batchModule, null));
            // The converter serialises the request and supplies the delimiters and format name for
            // the header; the request text plus the file terminator forms the bytes that are sent.
            ConverterArgs cArgs = converterMgr.convertRequest(rfr, false);
            FileHeader rfrHeader = new FileHeader();
            rfrHeader.setBatchClosed(false);
            rfrHeader.setRecordDelimiter(cArgs.getRecordDelimiter());
            rfrHeader.setFormatName(cArgs.getFormat());
            rfrHeader.setFieldDelimiter(cArgs.getFieldDelimiter());
            // Line length comes from the converter manager rather than from cArgs.
            rfrHeader.setLineLength(converterMgr.getRecordLength());
            StringBuffer rfrFile = new StringBuffer(cArgs.getRequest());
            rfrFile.append(cArgs.getFileTerminator());
                        
            //******************************************************************************************
            // Prepare the file writer:
            //******************************************************************************************
            DispatcherIF.CommType commType = Utils.getCommType(batchModule, null);
            fileWriter = factory.makeFileWriter(commType);
            
            //******************************************************************************************
            // Create the download file using the file writer:
            //******************************************************************************************
            if (downloadFile == null)
            {
            	FileWrapperIF fileWrapper = factory.makeFileWrapper();
            	// Recorded here so the no-data path, the error handlers and
            	// buildResponseDescriptor can all find the generated file.
            	rfrFileName =  fileWrapper.createTempFileName("rec", ".response", 1);
            	fileWriter.createFile(rfrFileName, passPhrase, rfrHeader);
            }
			else
			{
				fileWriter.createFile(downloadFile, passPhrase, rfrHeader);
			}
            
            //*******
            //LOG THE PROTOCOL MANGER INFORMATION:
            //*******
            logProtocolManager(mgr);
            
            //******************************************************************************************
            // Receive the response by sending the rfrFile:
            //******************************************************************************************
            receiveFile(fileWriter, rfrFile.toString().getBytes(), batchModule);
            
            //******************************************************************************************
            // If no downloadable file exists, return with null.
            //******************************************************************************************
            if (fileWriter.hasNoData())
            {
            	// With nothing received, the writer is closed and whichever file was created is
            	// deleted; a null return tells callers there was nothing to download.
            	engineLogger.info("No file is available for download.");
            	fileWriter.close();
            	deleteFile(downloadFile, rfrFileName);
            	return null;
            }
            
            //******************************************************************************************
            // Flush and close the file writer:
            //******************************************************************************************
            fileWriter.close();
            
            //******************************************************************************************
            // If first response format is encrypted then create the AES file to hold decrypted file:
            //******************************************************************************************
            if (fileWriter.getFormatName().equals("TCPPGP"))
            {
            	try
            	{
            		FileWrapperIF fileWrapper = factory.makeFileWrapper();
            		String aesFileName = fileWrapper.createTempFileName("rec", ".response", 1);
            		decryptedFile = new File(aesFileName);
            		decryptedFile.createNewFile();
            		
            		// A non-null pass phrase overrides the manager's AES password, so
            		// createResponseDescriptor pairs it with the decrypted file; null keeps the
            		// manager's own value.
            		if (passPhrase != null)
            		{
            			mgr.setAESPassword(passPhrase);
            		}
            		
            		return this.createResponseDescriptor(fileWriter.getFile(), decryptedFile, mgr);
            	}
            	finally
    			{
            		// The downloaded encrypted file is deleted by name whether decryption
            		// succeeded or threw, leaving only the decrypted copy.
            		if (fileWriter != null)
            		{
            			deleteFile(null, fileWriter.getFileName());
            		}
    			}
            }
            else
            {
            	if (downloadFile != null)
            	{
            		// A caller-supplied file is wrapped with the pass phrase; a generated file is
            		// built by name with the writer's response type and no batch name.
            		return factory.makeResponseDescriptor(downloadFile, passPhrase, batchModule); 
            	}
            	else
            	{
            		return buildResponseDescriptor(rfrFileName, null, passPhrase, fileWriter.getResponseType(), null);
            	}
            }
		}
		catch (DispatcherException e)
		{
			// Every failure path deletes the download or generated file first. DispatcherException
			// is rethrown unchanged, RequestException is mapped by makeError, and anything else
			// becomes UNKNOWN_ERROR with the original message.
			deleteFile(downloadFile, rfrFileName);
			throw e;
		}
		catch (RequestException e)
		{
			deleteFile(downloadFile, rfrFileName);
			throw this.makeError(e);
		}
		catch (Exception e)
		{
			deleteFile(downloadFile, rfrFileName);
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, e.getMessage(), e);
		}
	}
	
	public synchronized void sendSubmission(SubmissionDescriptorIF submission, ProtocolManager mgr, File outputFile) throws DispatcherException
	{
		// Closed before its file, password and name are read for the readers below.
		submission.close();
		
		// The extended descriptor supplies the file, password and name used to open two readers:
		// one for setVersionForBatch and a second, opened after the version update, for sending.
		SubmissionDescriptorExIF aesSubmissionHandler = factory.submissionToEx(submission);

		//*******
        //RETRIEVE THE FILE READER:
        //*******
		
		FileReaderIF fileReader = this.factory.makeFileReader(aesSubmissionHandler.getFile(), aesSubmissionHandler.getPassword(), aesSubmissionHandler.getName());
		
		//*******
        //UPDATE THE FILE VERSION FOR THE BATCH MODULE.
        //*******
		
		setVersionForBatch(aesSubmissionHandler, batchModule, fileReader);
		
		//*******
        //FETCH FILE READER AGAIN.
        //*******
		
		fileReader = this.factory.makeFileReader(aesSubmissionHandler.getFile(), aesSubmissionHandler.getPassword(), aesSubmissionHandler.getName());
		
		//*******
        //LOG THE PROTOCOL MANGER INFORMATION:
        //*******
        logProtocolManager(mgr);

		//*******
        //SEND THE BATCH FILE:
        //*******
		try
		{
			String fileName = fileReader.getFileName();
			info("Sending batch submission \"", fileName, "\".");
			
			// A CommException is turned into a dispatcher error by makeError, and the reader is
			// closed in finally whether or not the send succeeded.
			factory.getBatchCommManager().sendFile(fileReader, batchModule);
			
			info("Submission sent. Submission = ", fileName);
			info( "File sent: " + fileReader.getFilePath() );
		}
		catch (CommException e)
		{
			throw this.makeError(e);
		}
		finally
		{
			debug("Leaving sendSubmission");
			fileReader.close();
		}
	}

	private void logProtocolManager(ProtocolManager mgr) throws DispatcherException
	{
		Logger logger = factory.getEngineLogger();

		// Nothing is built unless both the manager flag and the logger's debug level are on, which
		// avoids string work when debug output is off.
		if (mgr.isLogToDebug())
		{
			// Create the string buffer to store log message:
			StringBuffer logMessage = null;

			// log info as a debug statement  
			if (logger.isDebugEnabled())
			{
				logMessage = new StringBuffer("ProtocolManager data is: ");
				logMessage.append(newline);
				// Passwords and pass phrases pass through maskSecret, while key values,
				// fingerprints and user names are logged as given.
				logMessage.append(makeNameValuePairString("\tAESPassword", maskSecret(mgr.getAESPassword())));
				logMessage.append(makeNameValuePairString("\tPGPMerchantPrivateKey", mgr.getPGPMerchantPrivateKey()));
				logMessage.append(makeNameValuePairString("\tPGPMerchantPassPhrase", maskSecret(mgr.getPGPMerchantPassPhrase())));
				logMessage.append(makeNameValuePairString("\tPGPTeltavelPublicKey", mgr.getPGPTeltavelPublicKey()));
				
				// The extra credential fields are logged only when the manager's module is
				// SFTP_BATCH.
				if (mgr.getModule().equals(CommIF.Module.SFTP_BATCH))
				{
					logMessage.append(makeNameValuePairString("\tUserName",mgr.getUserName()));
					logMessage.append(makeNameValuePairString("\tPID",mgr.getPID()));
					logMessage.append(makeNameValuePairString("\tPrimaryFingerPrint",mgr.getPrimaryFingerPrint()));
					logMessage.append(makeNameValuePairString("\tSecondaryFingerPrint",mgr.getSecondaryFingerPrint()));
					logMessage.append(makeNameValuePairString("\tProxyUserName",mgr.getProxyUserName()));
					logMessage.append(makeNameValuePairString("\tProxyPassword",maskSecret(mgr.getProxyPassword())));
					logMessage.append(makeNameValuePairString("\tRSAMerchantPrivateKey",mgr.getRSAMerchantPrivateKey()));
					logMessage.append(makeNameValuePairString("\tRSAMerchantPassPhrase",maskSecret(mgr.getRSAMerchantPassPhrase())));
				}

				// Log the information to Debug
				logger.debug(logMessage.toString());
			}
		}
	}

	// Hides a secret value in log output while still showing whether it is set.
	private static String maskSecret(String secret)
	{
		// Null stays null and "" stays "", while "abc" or any longer value becomes eight
		// asterisks, so the log shows whether a value is set but not its length.
		if (secret == null || secret.length() == 0)
		{
			return secret;
		}
		return "********";
	}

	private ProtocolManager getProtocolManager(RequestIF rfr) throws DispatcherException
	{
		try
		{
			// A RequestException is wrapped so callers see only DispatcherException from this
			// lookup.
			return rfr.getProtocolManager(this.batchModule);
		}
		catch (RequestException e)
		{
			throw new DispatcherException(e);
		}
	}
}
