/*
 * Holds the shared machinery that dispatcher subclasses build on. It reads the online and batch
 * comm modes from the configurator when they are first needed. It turns comm, filer, configurator,
 * converter and request exceptions into DispatcherExceptions and logs them. It also offers file
 * helpers for batch submissions and responses. Nearly every helper reaches its collaborators
 * through the factory field, so factory must be set before any method runs. For a response,
 * receiveFile streams records into a writer, then buildResponseDescriptor picks a final name,
 * renames the download and reopens it through openDescriptor, which checks the passphrase.
 */
package com.teltavel.sdk.framework.core;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.comm.CommManagerIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.batch.SubmissionDescriptorImplIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Base class supplying shared helper methods, error creation and logging
 * for the dispatcher.
 */
public class DispatcherBase {
    /**
     * Platform line separator, appended after each pair built by makeNameValuePairString.
     */
    static protected String newline = System.getProperty("line.separator");
    /**
     * Supplies the configurator, loggers, readers, writers, descriptors and the batch comm
     * manager; it is null until assigned, and almost every helper dereferences it.
     */
    protected DispatcherFactoryIF factory = null;
    /**
     * Filled in by getLogger on its first successful call and reused after that.
     */
    protected Logger engineLogger = null;
	protected UtilsWrapperIF utils = null;
	protected int recordSize = -1;
	/**
	 * UNKNOWN means not yet read; getOnlineMode replaces it with the configured mode.
	 */
	protected CommIF.Module onlineModule = CommIF.Module.UNKNOWN;
	/**
	 * buildResponseDescriptor, getBatchName, openDescriptor and logResponseAndPayload read this
	 * field directly rather than calling getBatchMode, so they see UNKNOWN unless getBatchMode has
	 * run or a subclass has assigned it.
	 */
	protected CommIF.Module batchModule = CommIF.Module.UNKNOWN;
    /**
     * Static, so every instance of every subclass shares one value.
     */
    static protected CommManagerIF comm = null;
    /**
     * Passed to Utils.getCommType when choosing a writer and to factory.makeRequest when building
     * a request.
     */
    protected NetMode netMode = NetMode.INTRANET;

    /**
     * A compile-time false, so entering and leaving never log anything.
     */
    private final static boolean LOG_ENTERING_LEAVING = false;

    /**
     * Returns the online communication mode, reading it from the configuration
     * if it has not been set yet.
     * @return
     * @throws DispatcherException
     */
    protected CommIF.Module getOnlineMode() throws DispatcherException {
		// Both null and UNKNOWN trigger a configuration read; once a real mode is cached, later
		// changes in the configuration are not picked up.
		if ( onlineModule == null || onlineModule.equals(CommIF.Module.UNKNOWN) ) {
			onlineModule = getConfig().getGeneralData().getOnlineCommunicationMode();
		}
		return onlineModule;
    } // End of getOnlineMode.

	/**
	 * Caches the batch mode in the same way getOnlineMode caches the online mode.
	 */
	protected CommIF.Module getBatchMode() throws DispatcherException {
		if ( batchModule == null || batchModule.equals(CommIF.Module.UNKNOWN) ) {
			batchModule = getConfig().getGeneralData().getBatchCommunicationMode();
		}
		return batchModule;
	} // End of getBatchMode.

    /**
     * Writes the version string into the version field of the submission header,
     * padding the rest of the field with '*'.
     * @param submission
     * @param mode
     * @param input
     */
    protected void setVersionForBatch( SubmissionDescriptorExIF submission, CommIF.Module mode, FileReaderIF input )
    {
        // The header is read, the version inserted and then the header is rewritten
        // to the submission file.
        try {
            // Only the first record, the header, is read, and the reader is closed before a writer
            // opens the same submission file.
            byte [] header = input.getNextRecord();
            input.close();
			// getCommModeString throws for an unsupported mode; the catch below absorbs that, so
			// the header is then left unchanged.
			String modeString = factory.getVersion(null, getCommModeString(mode));
            SubmissionDescriptorImplIF sub = factory.submissionToImpl(submission);
            // The configured position is 1-based. Example: position 11, length 6 and version text
            // "V1.2" fill header bytes 10 to 13 with the text and bytes 14 and 15 with '*'.
            int position = (sub.getVersionPosition() - 1);
            int length = sub.getVersionLength();
            // If position plus length runs past the header array, the index exception is caught
            // below and only logged.
            for ( int i = 0; i < length; i++ ) {
                if ( i >= modeString.length() ) {
                    header[i + position] = '*';
                } else {
                    header[i+position] = modeString.getBytes()[i];
                }
            }

            // The writer type comes from both the comm mode and netMode.
            FileWriterIF output = factory.makeFileWriter(Utils.getCommType(mode, netMode));
			output.openFile(submission.getFile(),submission.getPassword(),true);
			output.writeRecord(header);
			output.close();
			String headerString = new String(header);
			debug("Header updated after version was added: ", headerString);
        }
        catch( Exception e ) {
			// Every failure is only logged at debug level; callers get no exception and cannot
			// tell that the version was not written.
			debug( "Failed to set the version field.", e );
        }
    }

    protected CommIF.Module getModule(DispatcherIF.CommType commType) {
        return Utils.getModule(commType);
    }
    /**
     * TCP batch, TCP connect and PNS connect map to "Intranet", and SFTP batch and HTTPS connect
     * map to "Internet". Any other module, UNKNOWN included, raises INVALID_COMM_MODULE, which is
     * logged at error level.
     */
    protected String getCommModeString(CommIF.Module commMode) throws DispatcherException{
        String commModeString;
        if(commMode.equals(CommIF.Module.TCP_BATCH) || commMode.equals(CommIF.Module.TCP_CONNECT) || commMode.equals(CommIF.Module.PNS_CONNECT)) {
            commModeString = "Intranet";
        }else
        if(commMode.equals(CommIF.Module.SFTP_BATCH) || commMode.equals(CommIF.Module.HTTPS_CONNECT)){
            commModeString = "Internet";
        }else {
            throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE, "This is not a valid communication mode.", false);
        }
        return commModeString;
    }

    /* convenience methods that will trigger an addition to the log */

	protected DispatcherException makeError( DispatcherIF.Error error, String msg )
	{
		// Not a warning, so it is logged at error level.
		return makeError( error, msg, false );
	}

	/**
	 * If the communications product received an error on the server, the stuff in
	 * the exception is propogated with the message provided by the host.
	 * @param e
	 * @return
	 */
	protected DispatcherException makeError( CommException e )
	{
		// Uses the exception's own message as the log text.
		return makeError( e.getMessage(), e );
	}
	
	/**
	 * The FilerException is propogated with its message.
	 * @param e
	 * @return
	 */
	protected DispatcherException makeError( FilerException e )
	{
		// The DispatcherException takes its error code from the wrapped exception; it is logged
		// here but only returned, so the caller must throw it.
		DispatcherException dexc = new DispatcherException(e);		
		this.logError(dexc.getError(), e.getMessage(), e);
		return dexc;
	}
	
	/**
	 * If the communications product received an error on the server, the stuff in
	 * the exception is propogated with the message provided.
	 * @param msg
	 * @param e
	 * @return
	 */
	protected DispatcherException makeError( String msg, CommException e )
	{
		// Logs the caller's message, not the exception's, next to the code taken from the wrapped
		// exception.
		DispatcherException dexc = new DispatcherException(e);		
		this.logError(dexc.getError(), msg, e);
		return dexc;
	}

	/**
	 * If the element in question, ie configurator, throws an Exception the message from it is
	 * used.
	 * @param e
	 * @return
	 */
	protected DispatcherException makeError( ConfiguratorException e )
	{
		// Same as the message overload, with the configurator's own message.
		return makeError( e.getMessage(), e );
	}

	/**
	 * If the element in question, ie configurator, throws an Exception the message provided
	 * is logged.
	 * @param msg
	 * @param e
	 * @return
	 */
	protected DispatcherException makeError( String msg, ConfiguratorException e )
	{
		// Logs the given message against the code derived from the wrapped exception.
		DispatcherException dexc = new DispatcherException(e);		
		this.logError(dexc.getError(), msg, e);
		return dexc;
	}
	
	protected DispatcherException makeError( ConverterException e)
	{
	    // Uses the converter's own message as the log text.
	    return makeError(e.getMessage(), e);
	}

	protected DispatcherException makeError( String msg, ConverterException e)
	{
		// Logs the given message against the code derived from the wrapped exception, then returns
		// it for the caller to throw.
		DispatcherException dexc = new DispatcherException(e);		
		this.logError(dexc.getError(), msg, e);
		return dexc;
	}
	
	
	protected DispatcherException makeError( DispatcherIF.Error error, String msg, boolean isWarning )
	{
		// Goes to the full overload with no cause, host or port.
		return makeError( error, msg, null, isWarning );
	}


	protected DispatcherException makeError( DispatcherIF.Error error, String msg, String host, String port )
	{
		// Host and port travel into the exception, and the message is always logged at error
		// level.
		return makeError( error, msg, null, false, host, port );
    }


	/**
	 * Formats and logs an error message.
	 */
	protected void logError( DispatcherIF.Error error, String msg, Throwable e )
	{
	    // Produces "CODE, msg: causeMessage". The cause is dereferenced, so callers must pass a
	    // non-null Throwable.
	    StringBuffer s = new StringBuffer(error.toString());
	    s.append(", ");
	    s.append(msg);
	    s.append(": ");
	    s.append(e.getMessage());
		getLogger().error(s.toString(), e );
	}
	
	protected DispatcherException makeError( DispatcherIF.Error error, String msg, Throwable e )
	{
	    this.logError(error, msg, e);
	    // The log line above still used the original message; only the exception gets the
	    // empty-string substitute.
	    if(msg==null) {
	        msg = "";
	    }
	    
	    if(e == null) {
	        return new DispatcherException(error, msg);
	    } else {
	        return new DispatcherException(error, msg, e);
	    }
	}
	
	/**
	 * Logs and creates a DispatcherException.
	 * @param error - The error code.
	 * @param msg - The message of the exception.
	 * @param e - If this is not null its message is appended to the logged message.
	 * @param isWarning - True to log at debug level instead of error level.
	 * @return
	 *
	 */
	protected DispatcherException makeError( DispatcherIF.Error error, String msg, Throwable e, boolean isWarning )
	{
		return makeError( error, msg, e, isWarning, null, null );
	}


	protected DispatcherException makeError(DispatcherIF.Error error, String msg,
		Throwable e, boolean isWarning, String host, String port)
	{
        // Produces "DispatcherException: CODE, msg", with ": causeMessage" added when there is a
        // cause.
        StringBuffer s = new StringBuffer("DispatcherException: ");
        s.append(error.toString());
        s.append(", ");
        s.append(msg);
		if ( e != null ) {
            s.append(": ");
            s.append(e.getMessage());
        }
		// Warnings go to debug level so they stay out of error-level output.
		if ( isWarning ) {
            getLogger().debug(s.toString(),e);
        }else {
            getLogger().error(s.toString(),e);
		}
        // The constructor depends on whether a cause exists; host and port may both be null.
        if(e!=null) {
            return new DispatcherException(error, msg, e, host, port);
        }else {
            return new DispatcherException(error, msg, host, port);
        }
	}

  protected DispatcherException makeError(RequestException rexc)
  {
      // Logs the request's error code and message, then wraps the request exception itself.
      StringBuffer s = new StringBuffer("DispatcherException: ");
      s.append(rexc.getError().toString());
      s.append(", ");
      s.append(rexc.getMessage());
      if ( rexc != null ) {
          s.append(": ");
          s.append(rexc.getMessage());
      }      
      getLogger().error(s.toString(),rexc);    
      return new DispatcherException(rexc);
  }
  
  /**
   * Receives a file from the batch comm manager into the writer, which is always closed.
   * @param writer
   * @param rfr
   * @param mode
   * @return the number of records read
   * @throws DispatcherException
   */
  protected int receiveFile(FileWriterIF writer, byte [] rfr, CommIF.Module mode)  throws DispatcherException {
      // Returns the record count reported by the batch comm manager. Comm and filer failures are
      // converted and logged. The finally block always closes the writer, and a failure to close
      // is ignored so it cannot hide the original exception.
      int recordsRead = 0;
      info("Receiving new file.");  
      try {
          recordsRead = factory.getBatchCommManager().receiveFile(writer, rfr, mode);
      }catch (CommException e) {
          throw makeError(e);
      }
      catch (FilerException e) {
          throw makeError(e);
      }finally{
          try{writer.close();}catch(FilerException fe){}
      }
      return recordsRead;
  }

    protected ResponseDescriptorIF buildResponseDescriptor( String downloadFile, String sftpFile, String passphrase,String moduleName, String responseTempName ) throws DispatcherException
    {
        String responseFileName = null;
        // "Response" takes its name from the descriptor's own name via getBatchName, unless the
        // caller supplies responseTempName.
        if(moduleName.equals("Response"))
        {
        	if(responseTempName==null)
        		responseFileName = getBatchName( downloadFile, passphrase );
        	else
        		responseFileName = responseTempName;
        } else if (moduleName.equals("DelimitedFileReport")){
            // "DelimitedFileReport" names come from its first record. PID 12, EntityType A,
            // EntityNumber 7 and Frequency M give "DelimitedFileReport_12_A_7_M_" followed by the
            // date text, with its space turned into an underscore.
            String dateString = Utils.getCustomDateString("MM-dd-yy hh.mm.ss");
            String nameString = Utils.concat(moduleName, dateString);
            // Fallback name of module plus date, used if the first record cannot be read.
            String tempResName =  Utils.replace(nameString, " ", "_");
            // Build the name from the fields of the first record.
            ResponseDescriptorIF respDescriptor = null;
            try{
                respDescriptor = factory.makeResponseDescriptor(downloadFile, passphrase, batchModule);
                // Only the first parsed record is used; any failure, such as a missing record or
                // field, is logged as a warning and the fallback name is kept.
                ResponseIF resp = respDescriptor.getNextParsedRecord();
                String pid = resp.getField("PID");
                String entType = resp.getField("EntityType");
                String entNum = resp.getField("EntityNumber");
                String frq = resp.getField("Frequency");
                responseFileName = moduleName +"_" + pid + "_" + entType+ "_" + entNum+ "_" + frq+ "_" + Utils.replace(dateString, " ", "_");;
                respDescriptor.close();
            }catch(Exception e){
                if (respDescriptor!=null){
                    respDescriptor.close();
                }
                getLogger().warn("Error while renaming the delimited report", e);
                responseFileName = tempResName;
            }
        }
        else
        {
            // Any other module gets the module name followed directly by the date text, with
            // spaces replaced by underscores.
            String dateString = moduleName + Utils.getCustomDateString("MM-dd-yy hh.mm.ss");
            responseFileName = Utils.replace(dateString, " ", "_");
        }
        FileWrapperIF fileWrapper = factory.makeFileWrapper();
        // The chosen name is resolved through the file wrapper and given a ".response" extension.
        StringBuffer responseFileNameBuffer =  new StringBuffer(fileWrapper.getPathFromDirProperty(responseFileName, 1));
        responseFileNameBuffer.append(".response");
        responseFileName = responseFileNameBuffer.toString();
        ResponseDescriptorIF respDescriptor = null;
        // If the names are the same no rename is needed.
        if ( downloadFile.equals(responseFileName) || fileWrapper.renameFile(downloadFile, responseFileName) )
        {
            // openDescriptor also checks the passphrase; the SFTP name is attached in both
            // branches.
            respDescriptor = this.openDescriptor(responseFileName, passphrase);
            factory.setSFTPFileName(respDescriptor, sftpFile);
        }
        else
        {
            StringBuffer warn = new StringBuffer("The file ");
            warn.append(responseFileName);
            warn.append(" already exists. This descriptor will use its ");
            warn.append("temporary file name.");
            debug(warn.toString());
            //Open the file with the old name because the response file name currently exists.
            respDescriptor = this.openDescriptor(downloadFile, passphrase);
            factory.setSFTPFileName(respDescriptor, sftpFile);
        }
        return respDescriptor;
    }
    
    /**
     * Opens a descriptor only to read its name; the finally block always closes it. A
     * SubmissionException is wrapped without being logged.
     */
    protected String getBatchName( String responseFile, String passphrase ) throws DispatcherException
    {
        ResponseDescriptorIF respDescriptor = factory.makeResponseDescriptor(responseFile, passphrase, batchModule);
        try {
            return respDescriptor.getName();
        }
        catch (SubmissionException e ) {
            throw new DispatcherException(e);
        }finally{
            respDescriptor.close();
        }
    }

  /**
   * Creates the request from the header template, replacing the module and id tokens.
   * @param configHeaderInfoName
   * @param headerFileName
   * @param mode
   * @throws DispatcherException
   */
  protected RequestIF createRequestFromHeaderInfo( String configHeaderInfoName, String headerFileName, CommIF.Module mode ) throws DispatcherException
  {
      // A null template name is rejected before any configuration lookup.
      if ( headerFileName == null ) {
          String msg = "The template name could not be found.";
          throw makeError(DispatcherIF.Error.INVALID_TEMPLATE, msg);
      }
      // The header info is the config information specifying how to create the rfr response.
      try {
          // The configuration must define header info for this name under this mode. The
          // INVALID_PARAMETER error thrown here is not a ConfiguratorException, so it passes the
          // catch unchanged.
          if ( getConfig().getHeaderInfo(configHeaderInfoName, mode) == null ) {
              String msg = Utils.concat("The RFR name \"", configHeaderInfoName,
                                        "\" does not exist in " + mode.toString() + "Config.");
              throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
          }
      }
      catch ( ConfiguratorException e ) {
          throw makeError(DispatcherIF.Error.INITIALIZATION_ERROR, e.getMessage(), e);
      }
      RequestIF req = null;
      String modeString = null;

      // Only the SFTP and TCP batch modes get a module label; any other mode leaves modeString
      // null for the token replacement below.
      if ( mode.equals(CommIF.Module.SFTP_BATCH) )  {
          modeString = "SFTPBatch";
      }
      else
        if ( mode.equals(CommIF.Module.TCP_BATCH) )  {
          modeString = "TCPBatch";
        }

      try {
          // Replaces "[%MODULE%]" tokens in "file" attributes with the mode label and "[%ID%]"
          // tokens in "field" attributes with the header-info name. A RequestException is wrapped
          // directly, and any other failure becomes UNKNOWN_ERROR.
          req = factory.makeRequest(headerFileName, netMode);
          factory.replaceTokensInAttributes(req, "file", modeString, "[%MODULE%]");          
          factory.replaceTokensInAttributes(req, "field", configHeaderInfoName, "[%ID%]");
      }
      catch ( RequestException e ) {
          throw new DispatcherException(e);
      }
      catch ( Exception e ) {
          throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, e.getMessage(), e);
      }
      return req;
  }

    protected ResponseDescriptorIF openDescriptor( String fileName, String passPhrase ) throws DispatcherException
    {
        String spectrumHome = factory.getSpectrumHome();
        // Relative names are resolved against spectrum home. Example: "out/a.response" with home
        // "/opt/x" becomes "/opt/x/out/a.response"; absolute names, or a null home, leave the name
        // unchanged.
        if ( Utils.isAbsolutePath(fileName) == false && spectrumHome != null )  {
            fileName = Utils.concat(spectrumHome, "/", fileName);
        }
        ResponseDescriptorIF descriptor = factory.makeResponseDescriptor(fileName, passPhrase, batchModule);
        try {
            // Reading one record proves the passphrase, and the reset rewinds the reader so the
            // caller still starts at the first record. On failure the descriptor is closed and
            // INVALID_PARAMETER is raised.
            descriptor.getNextRecord();
            descriptor.resetReader(); // Just opened it to verify that the password is correct.
            return descriptor;
        }
        catch ( SubmissionException e ) {
            descriptor.close();
            throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
                                "Failed to open the descriptor. Verify that the password is correct.");
        }

    }

  /**
   * If the response file exists in the incoming directory, throws an exception because
   * it would be overwritten by the response to this submission.
   *
   * @param submission
   * @throws DispatcherException
   */
  protected void verifyResponseFileDoesNotExist( SubmissionDescriptorIF submission ) throws DispatcherException
  {
      // Only the base name of the submission file is checked, without its directory.
      String originalName = FileName.getName(submission.getFileName());
      verifyResponseFileDoesNotExist(originalName);
  }

  protected void verifyResponseFileDoesNotExist( String name ) throws DispatcherException
  {
      // Checks for the file named name plus a "response" extension in the configured incoming
      // directory under spectrum home. If that file exists, FILE_EXISTS is raised.
      FileName fname = new FileName();
      fname.setFilename(name);
      fname.setExtension("response");
      fname.setPath(factory.getSpectrumHome() + "/" + getConfig().getBatchDirectories().getIncoming());
      FileWrapperIF responseFile = factory.makeFileWrapper(fname.toString());
      if ( responseFile.exists() ) {
          StringBuffer msg  = new  StringBuffer("The Response file ");
          msg.append(name);
          msg.append(" already exists in the incoming directory. ");
          msg.append("The file must be deleted before sending this ");
          msg.append("submission.");
          throw makeError(DispatcherIF.Error.FILE_EXISTS,msg.toString());
      }
  }

  /**
   * The File is used when given; the path is used only when f is null. The result of either delete
   * is ignored.
   */
  protected void deleteFile( File f, String filePath )
  {
      FileWrapperIF fw = null;
      if (f==null) {
          fw = factory.makeFileWrapper(filePath);
          fw.delete();
      }else {
          f.delete();
      }
      
  }
  /**
   * Returns the configured engine logger, null if not provided.
   * @return
   */
  protected Logger getLogger()
  {
    // A DispatcherException from the factory is swallowed, so null is returned and the fetch is
    // tried again on the next call.
    try {
      if ( engineLogger == null ) {
        engineLogger = factory.getEngineLogger();
      }
    }
    catch ( DispatcherException e ) {
    }
    return engineLogger;
  }

  protected void debug( String one, Throwable e )
  {
    // Like the other logging wrappers below, this assumes getLogger returned a non-null logger.
    getLogger().debug( one, e );
  }

  /**
   * Logs entering a method when LOG_ENTERING_LEAVING is enabled.
   *
   * @param method
   */
  protected void entering( String method )
  {
    if ( LOG_ENTERING_LEAVING ) {
      StringBuffer s = new StringBuffer();
      s.append( "Entering method -> ");
      s.append( method );
      getLogger().info( s.toString() );
    }
  }

  /**
   * Logs the same message, but with the word "Leaving.."
   * @param method
   */
  protected void leaving( String method )
  {
    if ( LOG_ENTERING_LEAVING ) {
      StringBuffer s = new StringBuffer();
      s.append( "Leaving method -> ");
      s.append( method );
      getLogger().info( s.toString() );
    }
  }

  /**
   * The debug, info, warn and error overloads join their parts with Utils.concat and log the
   * result at the matching level.
   */
  protected void debug( String one )
  {
    getLogger().debug( one );
  }

  protected void debug( String one, String two )
  {
    getLogger().debug( Utils.concat(one, two) );
  }

  protected void debug( String one, String two, String three )
  {
    getLogger().debug( Utils.concat(one, two, three) );
  }

  protected void debug( String one, int two, String three )
  {
    getLogger().debug( Utils.concat(one, two, three) );
  }

  protected void debug( String one, String two, String three, String four )
  {
    getLogger().debug( Utils.concat(one, two, three, four) );
  }

  protected void info( String one )
  {
    getLogger().info( one );
  }

  protected void info( String one, String two )
  {
    getLogger().info( Utils.concat(one, two) );
  }

  protected void info( int one, String two )
  {
    // Takes an int first, so the parts are joined with a StringBuffer instead of Utils.concat.
    StringBuffer msg = new StringBuffer();
    msg.append( one );
    msg.append( two );
    getLogger().info( msg.toString() );
  }

  protected void info( String one, String two, String three )
  {
    getLogger().info( Utils.concat(one, two, three) );
  }

  protected void info( String one, String two, String three, String four )
  {
    getLogger().info( Utils.concat(one, two, three, four) );
  }

  protected void warn( String one )
  {
    getLogger().warn( one );
  }

  protected void warn( String one, String two )
  {
    getLogger().warn( Utils.concat(one, two) );
  }

  protected void warn( String one, String two, Throwable ex )
  {
    // Concatenates the two parts and passes the throwable on so its stack trace is logged.
    getLogger().warn( Utils.concat(one, two), ex );
  }

  protected void warn( String one, String two, String three )
  {
    getLogger().warn( Utils.concat(one, two, three) );
  }

  protected void warn( String one, String two, String three, String four )
  {
    getLogger().warn( Utils.concat(one, two, three, four) );
  }

  protected void error( String one )
  {
    getLogger().error( one );
  }

  protected void error( String one, String two )
  {
    getLogger().error( Utils.concat(one, two) );
  }

  protected void error( String one, String two, String three )
  {
    getLogger().error( Utils.concat(one, two, three) );
  }

  protected void error( String one, String two, String three, String four )
  {
    getLogger().error( Utils.concat(one, two, three, four) );
  }

  /**
   * Asks the factory on every call; nothing is cached here.
   */
  public ConfiguratorIF getConfig() throws DispatcherException {
      return factory.getConfigurator();
  }

  /**
   * Returns the error rather than throwing it, so callers must throw. The message has the form:
   * Method name not supported for the comm mode "MODE".
   */
  protected DispatcherException notSupported( String method, CommIF.Module mode )
  {
    StringBuffer msg = new StringBuffer();
    msg.append( "Method ");
    msg.append( method );
    msg.append( " not supported for the comm mode \"");
    msg.append( mode.toString() );
    msg.append( "\".");
    return makeError( DispatcherIF.Error.INVALID_COMM_MODULE, msg.toString() );
  }
  
  /**
   * Same message and error code, for a CommType instead of a module.
   */
  protected DispatcherException notSupported( String method, DispatcherIF.CommType mode )
  {
    StringBuffer msg = new StringBuffer();
    msg.append( "Method ");
    msg.append( method );
    msg.append( " not supported for the comm mode \"");
    msg.append( mode.toString() );
    msg.append( "\".");
    return makeError( DispatcherIF.Error.INVALID_COMM_MODULE, msg.toString() );
  }
  	
  	/**
  	 * Logs the masked response and the masked response document when debug is enabled.
  	 * @param resp - The response string.
  	 * @param convert - The converter manager.
  	 * @throws DispatcherException
  	 */
  	protected void logResponseAndPayload(String resp, ConverterManagerIF convert) throws DispatcherException
  	{
  		// A null args value selects the default byte-based conversion.
  		this.logResponseAndPayload(resp, null, convert);
  	}

  	protected void logResponseAndPayload(String resp, ConverterArgs args, ConverterManagerIF convert) throws DispatcherException
  	{
  		// This logger is fetched outside the try, so a failure to get it reaches the caller.
  		// Conversion happens only when debug is enabled. Without args the raw bytes are converted;
  		// with args, its format and delimiters are used together with batchModule. The masked
  		// response and its document XML are each logged in brackets, and any conversion failure is
  		// only logged as a warning.
  		Logger eCommerceLogger = factory.getECommerceLogger();
        if ( eCommerceLogger.isDebugEnabled() )
        {
            try{
                ConverterArgs responseArgs = null;
        		if (args == null)
                    responseArgs = convert.convertResponse(resp.getBytes(),true);
        		else
        			responseArgs = convert.convertResponse(resp, args.getFormat(), args.getRecordDelimiter(), args.getFieldDelimiter(),batchModule, true);
                eCommerceLogger.debug("[" + responseArgs.getMaskedResponse() + "]");
                eCommerceLogger.debug("[" + Utils.documentToXML(responseArgs.getMaskedRespDoc())+ "]");
            }catch(Exception e){
                // A logging failure must not stop the caller.
                Logger logger = getLogger();
                logger.warn("Failed to convert the masked response.", e);
            }
        }
  	}

    /**
     * Builds "name=[value]" followed by the line separator. Example: ("PID", "12") gives
     * "PID=[12]". A null value appears as "null".
     */
    protected String makeNameValuePairString( String name, String value )
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( name );
        buffer.append( "=[" );
        buffer.append( value );
        buffer.append( "]" );
        buffer.append( newline );

        return buffer.toString();
    }

    /**
     * Whitespace-only text counts as empty: null, "" and "  " all return true.
     */
    protected boolean isEmpty(String value)
    {
        return ((value == null) || (value.trim().length() == 0));
    }
    
}
