/*
 * Builds a batch submission file and keeps its running totals. The constructor gets the file,
 * converter and file writer from a factory and checks the name. Then createBatch writes a header
 * record, add appends orders through an order writer created on first use, and closeBatch appends
 * batch totals, file totals and a trailer before closing the writer. openBatch instead reopens an
 * existing file, seeds totalAmounts from its counts and reopens the writer for appending. The
 * autofill template names are static, so all instances share them; reloadConfiguration resets
 * them.
 */
package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.core.DispatcherBase;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import org.w3c.dom.Document;

public class SubmissionDescriptor extends DispatcherBase implements SubmissionDescriptorIF, SubmissionDescriptorExIF, SubmissionDescriptorImplIF
{
	/**
	 * Opened either by createFile in createBatch or by openFile in openBatch; closeBatch closes it
	 * with close(true), close() with close(false).
	 */
	private FileWriterIF fileWriter = null; // The file handler for this batch
	/**
	 * Set only by openBatch; its OrderSeparator supplies the existing counts and its filer is
	 * handed to the writer for appending.
	 */
	private FileReaderIF fileReader = null; // The file reader, needed to count everything
	/**
	 * Deleted on failed batch creation only when doNotDeleteFile is false.
	 */
	private File file = null; // The file handler for this batch
	private String fileName = null; // The file name for this batch
    private ConverterManagerIF converter = null; // The converter to use for reading writing records
    private String password = null; // The password used to encrypt the records
    /**
     * Running record, order and amount counters; after each addOrder all but orders are replaced
     * by the writer's result, and closeBatch writes them into the totals records.
     */
    private Amounts totalAmounts = new Amounts();
    /**
     * Indexed by HEADER_INDEX to TRAILER_INDEX; add rejects any request whose type equals one of
     * these names, so such records are written only by this class.
     */
    private static String [] autoFillTemplates = {null, null, null, null}; // Templates for "automatic" requests
    /**
     * Static, so one successful load serves every instance until reloadConfiguration clears it.
     */
    private static boolean autoFillTemplatesLoaded = false;
    /**
     * Both stay -1 until setVersionInfo parses the VersionInfo attributes.
     */
    private int versionPosition = -1;
    private int versionLength = -1;
    /**
     * Template name that closeBatch() passes to makeSubmissionTrailer; "Default" after openBatch,
     * otherwise taken from the header given to createBatch.
     */
    private String headerInfoName = null;
    /**
     * Once true, add, createBatch and closeBatch(trailer) refuse to proceed.
     */
    private boolean batchClosed = false;
    /**
     * Source of the PID, PIDPassword, SID and SIDPassword values copied into the default trailer.
     */
    private RequestIF batchHeader = null;
    private boolean batchCreated = false;
    /**
     * Left true when a File is passed in; the two constructors taking a name and a factory or only
     * a name set it false, allowing failed creation to delete the file.
     */
    private boolean doNotDeleteFile = true;
    /**
     * Created on the first addOrder call and reused for every later record.
     */
    private com.teltavel.sdk.framework.batch.OrderWriterIF writer = null;    
    // For timing information in the log
    private long batchCreateTimeStamp = 0;
    /**
     * Set to the batch creation time by createBatch, then increased by each add call; closeBatch
     * logs it.
     */
    private long timeSpentInSDK = 0;
    private String sftpFileName = null;
    /**
     * Set by setProtocolManager, or looked up from configuration on the first getProtocolManager
     * call.
     */
    private ProtocolManager protocolManager = null;

    /**
     * Slots in autoFillTemplates for the four records this class writes itself.
     */
    private static final int HEADER_INDEX = 0;
	private static final int BATCH_INDEX = 1;
	private static final int TOTALS_INDEX = 2;
	private static final int TRAILER_INDEX = 3;
	
	
	/**
	 *  Creates a new SubmissionDescriptor to work on the specified file.
	 */
	public SubmissionDescriptor(CommIF.Module module, String fileName , String password)
		throws SubmissionException
	{
		// Passing a null File makes the main constructor build the file from the name.
		this(module, fileName, password, null, new DispatcherFactory());
		// Assigned after delegation returns; during construction the flag is still true, but
		// nothing there deletes files.
		this.doNotDeleteFile = false;
	}

	public SubmissionDescriptor(CommIF.Module module, File file , String password)
		throws SubmissionException
	{
		// Keeps doNotDeleteFile true, so a File supplied by the caller is not deleted here on
		// failure.
		this(module, file.getAbsolutePath(), password, file, new DispatcherFactory());
	}
	
	
	public SubmissionDescriptor(CommIF.Module module, String fileName, String password, DispatcherFactoryIF factory)
		throws SubmissionException
	{
		this(module, fileName, password, null, factory);
		this.doNotDeleteFile = false;
	}

	/**
	 * @param file must be a new file
	 */
	public SubmissionDescriptor(CommIF.Module module, String fileName, String password, File file, 
					DispatcherFactoryIF factory)
		throws SubmissionException
	{
		this.file = file;
		if (this.file == null) {
		    // Without a File, the factory builds one from the name before the name is checked for
		    // null.
		    this.file = factory.makeFile(fileName);
		}
		this.factory = factory;
		this.batchModule = module;
		// The utils wrapper is used by setVersionInfo to read node attributes.
		this.utils = factory.makeUtilsWrapper();
		try {
		    this.fileName = fileName;
		    this.password = password;
		    this.engineLogger = factory.getEngineLogger();
	        // Create a converter manager instance to perform the request to CReq string conversions
		    this.converter = factory.makeConverterMgr(Utils.getCommType(module, null));
		    // Create a file writer
		    this.fileWriter = factory.makeFileWriter(Utils.getCommType(module, null));
		}
		catch (DispatcherException ex) {
		    // Any factory failure is reported as INITIALIZATION_ERROR with the original exception
		    // kept as cause.
		    throw makeError(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR,
	                            ex.getMessage(), ex);
		}
		
		if (fileName == null) {
		    throw makeError(SubmissionDescriptorIF.Error.INVALID_FILE_NAME,
		                        "The file name is null.", true);
		}
		// The name plus extension may be at most 8 characters: 8 passes, 9 throws
		// INVALID_FILE_NAME, logged at debug level because isDebug is true.
		if (FileName.getNameAndExtension(fileName).length() > 8) {
		    throw makeError(SubmissionDescriptorIF.Error.INVALID_FILE_NAME,
		                        "The file name is too long: "
		                        + FileName.getNameAndExtension(fileName), true);
		}

		// Get the "autofill" templates
		reload();
		
		// The autofill templates were loaded just before this, so setHeader and add can check
		// request types against them.
		this.debug("Created Submission for file \"" + fileName + "\".");
	} // SubmissionDescriptor::SubmissionDescriptor

    

    /**
     * Opens the specified submission file for keeping track of the
     * batch information.
     *
     * This API does not have to be called unless you are interested
     * in having access to the batch totals before the batch is
     * submitted.
     */
	public void openBatch() throws SubmissionException {
	    // We first close the file reader if it was previously open
	    this.batchClosed = true;
	    // batchClosed was set true just above, so if any step below throws, the batch stays closed
	    // to add and createBatch; only the last lines restore the state from the file header. A
	    // reader left open by an earlier call is closed first, ignoring errors.
	    if (this.fileReader != null && this.fileReader.isOpen()) {
	        try {
	            this.fileReader.close();
	        }
	        catch (Exception ex) {
	            // do nothing
	        }
	    }
		this.info("Opening submission file " + this.fileName);
        try {
            // The file is read with the stored password, and its header record is rebuilt as a
            // request so closeBatch() can copy its credentials into the trailer.
            ResponseDescriptorIF resp =
                this.factory.makeResponseDescriptor(file, password, batchModule);
            ResponseIF header = resp.getHeader();
            batchHeader = factory.makeRequest(header.getXML(),
                                              header.getRawData(),
                                              netMode);
            // No header template name is known for an existing file, so the trailer falls back to
            // the "Default" template.
            this.headerInfoName = "Default";
	        // Read up to the last order of the file.
            resp.getLastOrder();
		    
		    // getLastOrder has already read to the end, so the separator's counts cover every
		    // order in the file.
		    this.fileReader = this.factory.getFileReader(resp);
		    OrderSeparator sep = this.fileReader.getOrderSeparator();
		    // Seeds the running totals from the file so later adds and closeBatch continue the
		    // existing counts.
		    totalAmounts.orders = sep.getOrderCount();
		    totalAmounts.records = sep.getRecordCount();
		    totalAmounts.refunds = sep.getTotalRefunds();
		    totalAmounts.sales = sep.getTotalSales();
		    totalAmounts.totals = sep.getTotals();
		    // Rewinds the reader after counting.
		    fileReader.resetReader();
		}
		catch (Exception ex) {
		    // Every read failure, including a wrong password, becomes FILE_READ_ERROR with a fixed
		    // message and no cause attached.
		    throw makeError(SubmissionDescriptorIF.Error.FILE_READ_ERROR,
                "Error opening the file. Verify that the password is correct.");
		}
        // Must follow the read step because the writer appends through the reader's filer.
        try {
		    // This will actually attempt to open the file for appending
			this.fileWriter.openFile(this.fileReader.getFiler(), this.password);
		}
		catch (Exception ex) {
            throw makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
                                ex.getMessage(), ex);
		}

        // This header is never written; it exists only so setVersionInfo can fill versionPosition
        // and versionLength, with placeholder credentials and the file name token replaced.
        try {
            // Create a phony header to fill in default values
		    RequestIF header = factory.makeRequest("SubmissionHeader", netMode);
            // Set placeholder PID / SID credentials.
            header.setField("PID", "dummy");
            header.setField("PIDPassword", "dummy");
            header.setField("SID", "dummy");
            header.setField("SIDPassword", "dummy");
            factory.replaceTokensInAttributes(header, "start", fileName, "[%filename%]");
            this.setVersionInfo(header);
        }
        // Ignored so that the batch state below is still read
        catch (RequestException ex) {
            // Version info is optional here; the batch state below is still read.
            ;
        }

	    // Check the header if it was closed
        this.batchClosed = this.fileReader.getFileHeader().isBatchClosed();
		// Marks the batch as created so add accepts orders, unless the file header reported it
		// closed.
		this.batchCreated = true;
	}

    
    /**
     * Clearing the static flag forces a reload for all instances, not just this one.
     */
    public void reloadConfiguration()
    {
        // Reset the flag to force reloading of the configuration data
        SubmissionDescriptor.autoFillTemplatesLoaded = false;
        this.reload();   
    }

    /**
     * Get all the relevant config elements
     */
    private void reload()
    {
    		// On a DispatcherException the flag stays false, so the next construction or reload
    		// tries again; slots already assigned keep their new values.
    		if (!SubmissionDescriptor.autoFillTemplatesLoaded) {
        		try {
		        autoFillTemplates[HEADER_INDEX] =
	            getConfig().getSpecialTemplateNames().getHeader();
				autoFillTemplates[BATCH_INDEX] =
	            getConfig().getSpecialTemplateNames().getBatchTotals();
				autoFillTemplates[TOTALS_INDEX] =
	            getConfig().getSpecialTemplateNames().getTotals();
				autoFillTemplates[TRAILER_INDEX] =
	            getConfig().getSpecialTemplateNames().getTrailer();
	            
				// Set only after all four names were read without error.
				SubmissionDescriptor.autoFillTemplatesLoaded = true;
        		}
        		catch (DispatcherException ex) {
        		}
    		}
    }
    
		
    /**
     * A closed batch returns false without touching the factory. Otherwise a header is built from
     * the "Default" template; on failure the submission is removed from the factory, a
     * SubmissionException is rethrown and any other error becomes a false result.
     */
    @Override
    public synchronized boolean createBatch()
        throws com.teltavel.sdk.framework.exceptions.SubmissionException
    {
        try {
            if (this.batchClosed) { return false; }
            // Create a phony header to fill in default values
		    RequestIF header = factory.makeSubmissionHeader("Default");
            return createBatch(header);
        }
        catch (SubmissionException ex) {
            // Remove the submission from the factory storage
		    factory.removeSubmission(this.getName());
            throw ex;
        }
        catch (Exception ex) {
            // Remove the submission from the factory storage
		    factory.removeSubmission(this.getName());            
            return false;
        }
	} // SubmissionDescriptor::createBatch(void)

    /**
     * Creates the batch in this.file; on failure the file is deleted when allowed, the submission
     * is removed from the factory and other errors are wrapped as UNKNOWN_ERROR.
     */
    @Override
    public synchronized boolean createBatch(RequestIF header)
        throws com.teltavel.sdk.framework.exceptions.SubmissionException
    {
        try {
            return createBatch(this.file, header);
        }
        catch (SubmissionException ex) {
            if (this.file != null && !this.doNotDeleteFile) {
                this.file.delete();
            }
            // Remove the submission from the factory storage
		    factory.removeSubmission(this.getName());
            throw ex;
        }
        catch (Exception ex) {
            if (this.file != null && !this.doNotDeleteFile) {
                this.file.delete();
            }
		    factory.removeSubmission(this.getName());
            throw makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR, ex.getMessage(), ex);
        }
	}

    @Override
    public synchronized void setProtocolManager(SecurityManagerIF manager)
    {
        // Replaces any manager that getProtocolManager would otherwise look up from configuration.
        this.protocolManager = manager.toProtocolManager();
    }

    /**
     * Writes the file header and the header record; returns true when the writer is already open,
     * without writing anything.
     */
    private synchronized boolean createBatch(File file, RequestIF header)
        throws com.teltavel.sdk.framework.exceptions.SubmissionException
    {
        // No cleanup here; the caller still removes nothing for a closed batch and just gets
        // false.
        if (this.batchClosed) { return false; }
        // Set the file name in the header request
        try {
            // The FileName field gets the name without extension; a failure here is ignored.
            header.setField("FileName", FileName.getName(this.fileName));
        }
        catch (Exception ex) {
            ;
        }

		// If file was not specified, create it here
		if (file == null)
			this.file = factory.makeFile(this.fileName);
		// After openBatch or an earlier createBatch the writer is open, so the call succeeds
		// without writing a second header.
		if (fileWriter != null && fileWriter.isOpen()) {
		    // Already open: continue with the open writer
		    return true;
		}
		
		// Checked after the writer test, so an already open batch accepts a null header.
		if (header == null) {
			throw makeError(SubmissionDescriptorIF.Error.INVALID_HEADER,
				"The header Request is null.");
		}

        try {
            // Start point for the creation time logged and stored in timeSpentInSDK.
            this.batchCreateTimeStamp = System.currentTimeMillis();
    	        this.info("Creating batch for submission " + this.getName());
    	        this.info("Batch file: " + this.getFileName());
    		// Use the fileName only as the file path
    		String filename = this.fileName;
    		// A supplied File's absolute path takes precedence over the name.
    		if (file != null) {
    		    filename = file.getAbsolutePath();
    		}
            // First we create the output file and verify that it does not exist
            try {
                // The converter's "Response" attributes for this module supply the delimiters,
                // format and line length recorded in the file header, which is marked not closed.
                ConverterArgs args = this.converter.getResponseAttr("Response",
                                                            this.batchModule);
                FileHeader fileHeader = new FileHeader();
                fileHeader.setBatchClosed(false);
                fileHeader.setRecordDelimiter(args.getRecordDelimiter());
                fileHeader.setFileType("Batch");
                fileHeader.setFormatName(args.getFormat());
                fileHeader.setFieldDelimiter(args.getFieldDelimiter());
                fileHeader.setLineLength(args.getIntData());
    			this.fileWriter.createFile(filename, this.password,
                        fileHeader);
    			// After createFile, a File with non-zero length is treated as having existed
    			// before and is rejected with FILE_EXISTS.
    			if (file != null && file.length() != 0) {
    			    StringBuffer msg = new StringBuffer("Cannot create the ");
    			    msg.append("file \"");
    			    msg.append(file.getAbsolutePath());
    			    msg.append("\". The file already exists!");
    				throw makeError(SubmissionDescriptorIF.Error.FILE_EXISTS, msg.toString());
    			}
            }
            catch (SubmissionException ex) {
                // Inner handlers delete the file when allowed and rethrow; the outer handlers
                // below then mark the batch closed.
                if (!this.doNotDeleteFile) { file.delete(); }
                throw ex;
            }
            catch (FilerException ex) {
                if (!this.doNotDeleteFile) { file.delete(); }
                // The filer error is printed to standard output before being wrapped in a
                // SubmissionException.
                System.out.println(ex.getError().toString());
                throw new SubmissionException(ex);
            }
            catch (Exception ex) {
                if (!this.doNotDeleteFile) { file.delete(); }
                throw makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
                                    ex.getMessage(), ex);
            }
            
            // Remembered so closeBatch() builds the trailer from the matching template.
            headerInfoName = header.getHeaderInfoName();
            // Set the content of the header request
            this.setHeader(header);
            // Kept so closeBatch() can copy the header credentials into the default trailer.
            this.batchHeader = header;
            this.batchCreated = true;
            // Overrides what the writer returned, counting only the header record; orders stays 0
            // because the header was written with skipTotals.
            totalAmounts.records = 1;
        }
        catch (SubmissionException ex) {
            // Any failure marks the batch closed, so further add and createBatch calls are
            // refused.
            this.batchClosed = true;
            if (file != null && !this.doNotDeleteFile) {
                file.delete();
            }
            throw ex;
        }
        catch (Exception ex) {
            this.batchClosed = true;
            if (file != null && !this.doNotDeleteFile) {
                file.delete();
            }
            throw makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
                                ex.getMessage(), ex);
        }
        finally {
            // Runs on success or failure; timeSpentInSDK is set rather than added to, so add times
            // accumulate on top of creation time.
            this.leaving("createBatch");
            long now = System.currentTimeMillis();
            long elapsed = now - this.batchCreateTimeStamp;
            this.timeSpentInSDK = elapsed;
        }
        return true;
    } // SubmissionDescriptor::createBatch(File file, RequestIF header)


	/**
	 * Validates and extracts the data fields into variables.
	 */
	private synchronized void setHeader(RequestIF header)
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
		// Only a request whose type equals the configured header template is accepted; if that
		// template never loaded, the slot is null and every header is rejected.
		String requestType = header.getType();
		// Validate the header
		if (!requestType.equals(autoFillTemplates[this.HEADER_INDEX])) {
		    String msg = "The request \"" + requestType + "\" is not a "
		        + "valid header request.";
			throw makeError(SubmissionDescriptorIF.Error.INVALID_HEADER, msg, false);
		}
		// The "[%filename%]" token in the "start" attributes becomes the name with extension. The
		// header is then written at position 0 with skipTotals true and writeEOF false, so it is
		// not counted as an order.
		FileName fname = new FileName(fileName);
		// This code always replaces the tokens in the header as
		// it is always written. So it should always replace the tokens
		factory.replaceTokensInAttributes(header, "start",
				fname.getNameAndExtension(), "[%filename%]");
				
		// Extract the version data from the header template
		this.setVersionInfo(header);

		// Write the header. We don't count the header
        this.addOrder(header, 0, true, false);
	}

    /**
     * Reads the position and length attributes of the VersionInfo node; a RequestException is only
     * logged and leaves the previous values. Returns the header document.
     */
    private Document setVersionInfo(RequestIF header)
    {
		// Extract the version data from the header template
        Document doc = null;
		try {
            doc = header.getDocument();
			this.versionPosition = Integer.parseInt(
				this.utils.getAttributeValueOfNode("//VersionInfo",
						"position", doc));
			this.versionLength = Integer.parseInt(
				this.utils.getAttributeValueOfNode("//VersionInfo",
						"length", doc));
		}
		catch (RequestException ex) {
			this.debug("Failed to get the version info.");
		}
        return doc;
    }

    @Override
    public synchronized void add(RequestIF request)
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
        // Checked before batchCreated, so a closed batch reports closed even if it was never
        // created.
        if (this.batchClosed) {
    			throw makeError(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN,
    				"The batch closed. No more orders can be added to this "
    				+ "submission.", false);
        }
        if (!this.batchCreated) {
    			throw makeError(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN,
    				"The batch has not yet been created. You must first call "
    				+ "createBatch before adding orders.", false);
        }
        // The time spent, including failed calls, is added to timeSpentInSDK in the finally block.
        long start = System.currentTimeMillis();
        try {
            // First verify if the request is pre-compiled before looking at
            // the type
            if (request.getRawData() != null) {
                // Requests carrying raw data skip the type check and are appended as counted
                // orders.
                this.addOrder(request, -1);
                return;
            }
            String requestType = request.getType();
            boolean isOk = false;
            // Compares the type with each template slot; null slots never match.
            for (int i=0; i < autoFillTemplates.length ; i++) {
                isOk = requestType.equals(autoFillTemplates[i]);
                if (isOk) break;
            }
            
            // For example, a request whose type equals the configured trailer name is refused with
            // INVALID_REQUEST.
            if (isOk) {
                throw makeError(SubmissionDescriptorIF.Error.INVALID_REQUEST,
                                    "Manual creation of this record is not allowed.");
            }
            // Position -1 lets the writer place the order; it is counted and EOF is written.
            this.addOrder(request, -1);
        }
        finally {
            long end = System.currentTimeMillis();
            this.timeSpentInSDK = this.timeSpentInSDK + (end - start);
        }
    }

	/**
	 * Since we do not want to modify the batch. We do not allow
	 * the clearing of the batch.
	 * We just close it and remove the submission.
	 */
    @Override
    public synchronized void clear()
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
		// A closed batch cannot be cleared; an open one is closed unfinished and dropped from the
		// factory.
		if (this.batchClosed) {
			throw makeError(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN,
				"The batch is not open for modification.", false);
		}
		this.close();
		// Remove the submission from the factory storage
		factory.removeSubmission(this.getName());
		// Cleared only after removal, because getName() derives the factory key from fileName.
		fileName = null;
	} // SubmissionDescriptor::clear


    @Override
    public synchronized void close()
	{
		// Does not set batchClosed; the writer is closed with false, unlike the close(true) that
		// finishes a batch.
		try {
			if (this.fileWriter != null)
				this.fileWriter.close(false);
			if (this.fileReader != null)
				this.fileReader.close();
		}
		catch (FilerException ex) {
			// A FilerException from either close is logged, not thrown; if the writer fails, the
			// reader is left open.
			this.engineLogger.error("File failed to close.", ex);
		}
	} // SubmissionDescriptor::close

	/**
	 * Builds a default trailer only when the batch is open and was created, copying the four
	 * credential fields from batchHeader; otherwise throws BATCH_NOT_OPEN.
	 */
	@Override
	public synchronized void closeBatch()
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
        // Prepare a default trailer from the batch header.
        if (this.isBatchOpen() && this.batchCreated) {
            try {
                RequestIF trailer = factory.makeSubmissionTrailer(
                    headerInfoName);
                // Set the default values for the fields
                trailer.setField("PID",
                        this.batchHeader.getField("PID"));
                trailer.setField("PIDPassword",
                        this.batchHeader.getField("PIDPassword"));
                trailer.setField("SID",
                        this.batchHeader.getField("SID"));
                trailer.setField("SIDPassword",
                        this.batchHeader.getField("SIDPassword"));
                // Ok, close the batch with the default trailer
                this.closeBatch(trailer);
                return;
            }
            catch (RequestException ex) {
                throw makeError(SubmissionDescriptorIF.Error.REQUEST_ERROR,
                    "Failed to set the trailer fields.", ex);
            }
            catch (DispatcherException ex) {
                throw makeError(SubmissionDescriptorIF.Error.REQUEST_ERROR,
                    "Failed to set the trailer fields.", ex);
            }
        }
        
		throw makeError(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN,
			"The batch is not open for modification.", false);
	}

	/**
	 * Writes batch totals, file totals and the trailer, each with skipTotals so the order count is
	 * unchanged, then closes the writer.
	 */
	@Override
	public synchronized void closeBatch(RequestIF trailer)
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
		if (this.batchClosed) {
			throw makeError(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN,
				"The batch is not open for modification.", false);
		}
		try {
			RequestIF batchTotals = factory.makeRequest(
				autoFillTemplates[this.BATCH_INDEX], this.netMode);
        		// Amounts are written as decimal strings of the long counters.
        		setRequestField("BatchRecordCount",
                                Long.toString(this.totalAmounts.records),
                                batchTotals);
        		setRequestField("BatchOrderCount",
                                Long.toString(this.totalAmounts.orders),
                                batchTotals);
        		setRequestField("BatchAmountTotal",
                 Long.toString(this.totalAmounts.totals), batchTotals);
        		setRequestField("BatchAmountSales",
                 Long.toString(this.totalAmounts.sales), batchTotals);
        		setRequestField("BatchAmountRefunds",
                 Long.toString(this.totalAmounts.refunds), batchTotals);
		    this.addOrder(batchTotals, -1, true, true);

			// totalAmounts is refreshed by the previous addOrder, so the File counts are read
			// after the batch totals record was written and may differ from the Batch counts.
			RequestIF totals = factory.makeRequest(
				autoFillTemplates[this.TOTALS_INDEX], this.netMode);
        		setRequestField("FileRecordCount",
                 Long.toString(this.totalAmounts.records), totals);
        		setRequestField("FileOrderCount",
                 Long.toString(this.totalAmounts.orders), totals);
        		setRequestField("FileAmountTotal",
                 Long.toString(this.totalAmounts.totals), totals);
        		setRequestField("FileAmountSales",
                 Long.toString(this.totalAmounts.sales), totals);
        		setRequestField("FileAmountRefunds",
                 Long.toString(this.totalAmounts.refunds), totals);
		    this.addOrder(totals, -1, true, true);

			// No totals/counting of trailers
			this.addOrder(trailer, -1, true, true);

			try {
				// batchClosed is set only after this close succeeds; an earlier failure leaves the
				// batch open in this object.
				this.fileWriter.close(true);
			}
			catch (FilerException ex) {
				throw makeError(SubmissionDescriptorIF.Error.FILE_WRITE_ERROR,
					ex.getMessage(), ex);
			}
			this.batchClosed = true;
		}
		catch (SubmissionException ex) {
		    // Rethrown unchanged so it is not wrapped again as UNKNOWN_ERROR.
		    throw ex;
		}
		catch (Exception ex) {
			throw makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
				ex.getMessage(), ex);
		}
		finally {
		    // Remove the submission from the factory storage
		    factory.removeSubmission(this.getName());
		    // This finally block also runs on failure, so the submission is removed from the
		    // factory and the summary is logged either way.
		    long end = System.currentTimeMillis();
		    String elapsedTime = Utils.elapsedTime(this.batchCreateTimeStamp, end);
		    this.info("Closing submission file " + this.getFileName());
		    StringBuffer buff = new
		        StringBuffer("The batch is now closed for submission ");
		    buff.append(this.getName());
		    buff.append(", total time to create the batch: ");
		    buff.append(elapsedTime);
		    this.info(buff.toString());
		    buff = new StringBuffer("Number of orders written: ");
		    buff.append(this.totalAmounts.orders);
		    buff.append(", Number of records written: ");
		    buff.append(this.totalAmounts.records);
		    this.info(buff.toString());
		    buff = new StringBuffer("Total processing time within the SubmissionDescriptor: ");
		    // timeSpentInSDK is a duration, so it is formatted as elapsed from zero.
		    buff.append(Utils.elapsedTime(0, this.timeSpentInSDK));
		    this.info(buff.toString());
		}
	} // SubmissionDescriptor::closeBatch

	/**
	 * Turns a RequestException into a REQUEST_ERROR SubmissionException.
	 */
	private void setRequestField(String name, String value, RequestIF request)
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
		try {
		    request.setField(name, value);
		}
		catch (RequestException ex) {
			throw makeError(SubmissionDescriptorIF.Error.REQUEST_ERROR, ex.getMessage(), ex);
		}
	}


	// ------------------------------------------------------------------------
	//							  Accessor methods
	// ------------------------------------------------------------------------

    @Override
    public String getFileName()
    {
        return this.fileName;
    }

    @Override
    public String getSFTPFileName()
    {
        // Only stored and returned here.
        return this.sftpFileName;
    }
    @Override
    public void setSFTPFileName(String sftpFileName)
    {
        this.sftpFileName = sftpFileName;
    }
    
    @Override
    public String getName()
    {
        // Name without extension; also the key used with factory.removeSubmission.
        return FileName.getName(this.fileName);
    }
    
    @Override
    public String getPassword()
    {
        return this.password;
    }
    
    @Override
    public File getFile()
    {
        return this.file;
    }
    
		
    @Override
    public long getOrderCount()
	{
        // Counts only records written without skipTotals, plus any orders read by openBatch.
        return totalAmounts.orders;
	}

    @Override
    public synchronized boolean isBatchOpen()
	{
		// A closed batch is never open, whatever the writer state.
		if (this.batchClosed) { return false; }
		return this.fileWriter.isOpen();
	}

    @Override
    public synchronized boolean isBatchClosed()
	{
		return this.batchClosed;
	}

    @Override
    public synchronized boolean isBatchCreated()
	{
		return this.batchCreated;
	}


    @Override
    public long getTotalRecords()
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
        // Includes the header record from createBatch and, after closeBatch, whatever the writer
        // counts for the closing records.
        return totalAmounts.records;
	}

    @Override
    public long getTotalAmounts()
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
        return totalAmounts.totals;
	}

    @Override
    public long getTotalSalesAmounts()
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
        return totalAmounts.sales;
	}

    @Override
    public long getTotalRefundAmounts()
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
	{
        return totalAmounts.refunds;
	}

    @Override
    public int getVersionPosition()
	{
        // -1 until a header with VersionInfo has been read.
        return this.versionPosition;
	}

    @Override
    public int getVersionLength()
	{
        return this.versionLength;
	}


    @Override
    public ProtocolManager getProtocolManager()
        throws com.teltavel.sdk.framework.exceptions.SubmissionException
    {
        try {
            // Looked up once and cached; later calls return the same manager.
            if (this.protocolManager == null) {
                this.protocolManager = getConfig().getProtocolManager(this.batchModule);
            }
            return this.protocolManager;
        }
        catch (DispatcherException ex) {
            throw makeError(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
        }
        catch (ConfiguratorException ex) {
            throw makeError(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
        }
    }


	/**
	 * Returns the exception without throwing it; callers throw it.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message)
	{
		return makeError(error, message, false);
	}

	/**
	 * isDebug chooses between debug and error logging of the message.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message, boolean isDebug)
	{
		if (isDebug) {
            this.debug(message);
        }
        else {
            this.error(message);
        }
		return new SubmissionException(error, message);
	}

	/**
	 * Logs the cause through engineLogger and keeps it in the exception.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message, Throwable cause)
	{
		this.engineLogger.error(message, cause);
		return new SubmissionException(error, message, cause);
	}

    /**
     * Normal orders are counted and followed by EOF.
     */
    private void addOrder(RequestIF request, long position)
            throws com.teltavel.sdk.framework.exceptions.SubmissionException
    {
        this.addOrder(request, position, false, true);
    }

    /**
     * The writer gets the current totals and returns new ones. Only orders is kept here,
     * incremented when skipTotals is false: after createBatch and two add calls it is 2, since the
     * header did not count.
     */
    private void addOrder(RequestIF request, long position, boolean skipTotals,
	                       boolean writeEOF)
		throws com.teltavel.sdk.framework.exceptions.SubmissionException
    {
        try {
            if (this.writer == null) {
                // Created on first use with this object's file writer, converter and password.
                this.writer = factory.makeOrderWriter(this.fileWriter,
                                                  this.converter,
                                                  this.password);
            }
        }
        catch (DispatcherException ex) {
            // A failure to build the writer is reported as FILE_CREATION_FAILURE.
            throw makeError(SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE,
                    ex.getMessage(), ex);
        }

        Amounts amounts = writer.addOrder(request, position, skipTotals,
                                               writeEOF, totalAmounts);
        if (!skipTotals) {
            this.totalAmounts.orders ++;
        }
        // Records and amounts come from the writer's result, even when skipTotals is true.
        totalAmounts.records = amounts.records;
        totalAmounts.totals = amounts.totals;
        totalAmounts.sales = amounts.sales;
        totalAmounts.refunds = amounts.refunds;
    }

}
