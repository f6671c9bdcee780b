package com.teltavel.sdk.filer;

import com.teltavel.sdk.common.RuleEngineIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.core.FileWrapperIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.File;
import java.io.FileDescriptor;

import org.apache.log4j.Logger;

/**
 * This class is responsible for writing data to a file managed by
 * the SDK.  The format of the data records will depend on the
 * configuration information and type of data.
 */
public class FileWriter implements FileWriterIF
{
    /**
     * Shared by every instance, so temp-file and filer creation in createFiler run one writer at a
     * time across the whole process.
     */
    private static String lock = "FileWriterLock";

    private Logger logger      = null;
    private String lastMRecord = null;

    /**
     * Dispatcher Factory
     */
    private DispatcherFactoryIF factory = null;

    /**
     * File associated with this filer
     */
    private File file = null;

    /**
     * Password used to encrypt the file
     */
    private String password = null;

    /**
     * Header for the file associated with this filer
     */
    private FileHeader header = null;

    /**
     * File management object
     */
    private FilerIF filer = null;

    /**
     * File management object for TCP based communications
     */
    private FileWriterIF txtFiler = null;

    /**
     * Used to keep track of the current position of the
     * order when returning data of a known response type.
     */
    private int orderPosition = 0;

    /**
     * Count of the number of orders that have been
     * written to this file.
     */
    private int orderCount = 0;

    /**
     * Count of the number of records
     */
    private int recordCount = 0;

    /**
     * Converter used to determine the response attributes of the data
     */
    private ConverterManagerIF converter = null;

    /**
     * Stores some data that is needed for reading files returned
     * from the server.
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * Records in the file will be delimited by this token
     */
    private String delimiter = null;

    /**
     * Length of a fixed length record in the file
     */
    private int recordLength = 0;

    /**
     * Used to separate the orders if the protocol does
     * not support transaction separation for us.
     */
    private OrderSeparator separator = null;

    /**
     * Name of the data format.
     */
    private String format = null;

    /**
     * If the previous record was an 'M' record
     */
    private boolean prevWasMrecord = false;

    /**
     * Token that designates the end of the file
     */
    private String fileTerminator = null;

    /**
     * Protocol manager associated with this file.
     */
    private ProtocolManager manager = null;

    /**
     * Only stored and returned here.
     */
    private String sftpFileName = null;

    /**
     * A conveniance field.  The responseType is
     * already in the File header.
     */
    private String responseType = null;

    /**
     * If the file was previously opened
     * this will be true.
     */
    private boolean fileOpen = false;
    /**
     * Only the reading constructor replaces this default. It selects the module passed to the
     * converter when the response type is detected.
     */
    private DispatcherIF.CommType commType = DispatcherIF.CommType.SFTP_BATCH;
    /**
     * Set once the converter asks to skip writing and never cleared, so every later writeRecord
     * returns false.
     */
    private boolean doNotWriteFile = false;
    /**
     * Set when the rule engine is satisfied by the data seen so far. Never cleared.
     */
    private boolean endOfFile = false;
    private RuleEngineIF ruleEngine = null;

    /**
     * Constructor for reading data.
     */
    public FileWriter(DispatcherIF.CommType commType, DispatcherFactoryIF factory) throws FilerException
    {
        // Leaves file and header null, so createFile or openFile must supply a header before
        // writeRecord, which reads its file type.
        this.factory = factory;
        this.commType = commType;
        try
        {
            converter = factory.makeConverterMgr(commType);
            logger    = factory.getEngineLogger();
        }
        catch (Exception ex)
        {
            // Any failure building the converter or logger, runtime ones included, becomes an
            // INIT_FAILURE.
            throw new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage());
        }
    }

    /**
     * Constructor for writing data to a file
     */
    public FileWriter(String filename, String password) throws FilerException, SubmissionException
    {
        // Same as passing a null header: a header with an empty file type is made.
        this(filename, password, null, new DispatcherFactory());
    }

    /**
     * Constructor for writing data to a file. This variant also includes
     * information about the contents of the file being written.
     */
    public FileWriter(String filename, String password, FileHeader header)
            throws FilerException, SubmissionException
    {
        this(filename, password, header, new DispatcherFactory());
    }

    /**
     * Constructor for writing data to a file. This variant includes
     * information about the file as well as a factory.
     */
    public FileWriter(String filename, String password, FileHeader header, DispatcherFactoryIF factory)
            throws FilerException
    {
        this.file     = new File(filename);
        this.password = password;
        this.header   = header;

        // With an empty file type the first records go through response-type detection rather than
        // the Batch path.
        if (this.header == null)
        {
            this.header = new FileHeader();
            this.header.setFileType("");    // Default value is Non-Batch.
        }

        this.factory = factory;
        try
        {
            // The converter is always built for TCP_BATCH here, while commType keeps its
            // SFTP_BATCH default.
            converter = factory.makeConverterMgr(DispatcherIF.CommType.TCP_BATCH);
            logger    = factory.getEngineLogger();
        }
        catch (DispatcherException ex)
        {
            throw new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage());
        }
    }

    /**
     * No file is set, so the first detected non-PGP response goes to a temp file named after the
     * response type. isOpen reports true from here on, before anything exists on disk.
     */
    public void createFile(String password, FileHeader header)
    {
        this.file     = null;
        this.password = password;
        this.header   = header;
        this.fileOpen = true;
    }

    public void createFile(String filename, String password, FileHeader header)
    {
        this.file     = new File(filename);
        this.password = password;
        this.header   = header;
        this.fileOpen = true;
    }

    public void createFile(File file, String password, FileHeader header)
    {
        this.file     = file;
        this.password = password;
        this.header   = header;
        this.fileOpen = true;
    }

    public boolean isEOF()
    {
        return this.endOfFile;
    }

    public boolean hasNoData()
    {
        return doNotWriteFile;
    }

    public OrderSeparator getOrderSeparator()
    {
        if (filer == null)
        {
            return null;
        }

        return filer.getOrderSeparator();
    }

    public void openFile(String filename, String password) throws FilerException
    {
        openFile(filename, password, false);
    }

    public void openFile(File file, String password, boolean forWriting) throws FilerException
    {
        // The filename constructors set file, so a writer built by them cannot be opened here.
        if (this.file != null)
        {
            throw new FilerException(FilerIF.Error.INIT_FAILURE, "FileWriter is already initialized.");
        }

        this.file     = file;
        this.password = password;
        try
        {
            // The filer is built from the current header, which is then replaced by the header
            // read from the opened file.
            this.filer = factory.makeFiler(header);
        }
        catch (DispatcherException ex)
        {
            throw new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage());
        }

        this.filer.openFile(file);
        this.header = filer.getFileHeader();

        if (header != null)
        {
            delimiter  = header.getRecordDelimiter();
            format     = header.getFormatName();
            recordLength = header.getLineLength();
        }
        this.fileOpen = true;
    }

    /**
     * Adopts an already opened filer. Its file type becomes the response type, so the first
     * writeRecord skips detection.
     */
    public void openFile(FilerIF filer, String password) throws FilerException
    {
        this.filer    = filer;
        this.password = password;
        this.header   = filer.getFileHeader();
        fileOpen      = true;

        responseType = header.getFileType();
        if (header != null)
        {
            delimiter  = header.getRecordDelimiter();
            format     = header.getFormatName();
            recordLength = header.getLineLength();
        }
    }

    public void openFile(String filename, String password, boolean forWriting) throws FilerException
    {
        this.openFile(new File(filename), password, forWriting);
    }

    /**
     * Writes an integer value to the file.
     */
    public void write(int num) throws FilerException
    {
        // Without a filer the value is dropped.
        if (filer != null)
        {
            filer.write(num);
        }
    }

    public boolean isOpen()
    {
        // createFile sets fileOpen without a filer, so a declared but unwritten file counts as
        // open.
        if ((filer != null) && filer.isOpen())
        {
            return true;
        }
        return fileOpen;
    }

    public int getOrderCount()
    {
        return orderCount;
    }

    public File getFile()
    {
        return file;
    }

    public FileDescriptor getFD() throws FilerException
    {
        return filer.getFD();
    }

    public String getFileName()
    {
        return file.getAbsolutePath();
    }

    public String getFormatName()
    {
        return this.format;
    }

    public FileHeader getFileHeader()
    {
        if (filer == null)
        {
            return null;
        }

        return filer.getFileHeader();
    }

    public long getStartPosition()
    {
        if (filer == null)
        {
            return 0;
        }

        return filer.getStartPosition();
    }

    public long getPosition() throws FilerException
    {
        if (filer == null)
        {
            return 0;
        }

        return filer.getPosition();
    }

    public void seek(long offset) throws FilerException
    {
        if (filer != null)
        {
            filer.seek(offset);
        }
    }

    public void seekToEnd() throws FilerException
    {
        if (filer != null)
        {
            filer.seek(filer.getEndOfFilePosition());
        }
    }

    /**
     * Writes a message to the file.  In some cases the record
     * will be encrypted and delimited.  In the case of SFTP
     * batch files the records are written as is.
     * 
     * @param record record to write.  For SFTP batch the record
     * will include the delimiter provided by the server.
     * 
     * @return true if the data was written to the file.
     */
    public boolean writeRecord(byte[] record) throws FilerException
    {
        return writeRecord(record, true);
    }

    public boolean writeRecord(byte[] bytes, boolean encrypt) throws FilerException
    {
        // Null input is ignored and nothing is buffered.
        if (bytes == null)
        {
            return false;
        }
        // Bytes are decoded with the platform default charset and re-encoded with it on write.
        String record = new String(bytes);

        // This might be a submission, or detail file.  If
        // submission then the file type will be Batch.
        if (header.getFileType().equals("Batch") && record.startsWith("Order") && !encrypt)
        {
            if (filer == null)
            {
                getResponseType(record);
            }
            filer.writeClearBytes(record.getBytes());
            recordCount++;
            return true;
        }

        // Check for end of file.
        if (ruleEngine != null && bytes.length == 0)
        {
            ruleEngine.setEndRead();
        }

        // Since we do not know the contents of all
        // the strings received we accumulate the
        // data in a buffer that we can "roll back" in
        // case the string does not contain enough data
        // to determine the records parameters.
        this.buffer.append(record);


        // In order to support multiple data formats we need
        // to cache enough data to determine what
        // the response type of the data is.
        if (responseType == null)
        {
            // Until detection succeeds, each call re-tests the whole accumulated buffer. On short
            // data the type stays null and the data waits in the buffer.
            getResponseType(buffer.toString());
            
            // The converter indicated that the data is not to be written.
            if (doNotWriteFile)
            {
            	return false;
            }
        }
        else if (ruleEngine != null)
        {
            ruleEngine.addData(bytes);
            if (ruleEngine.isSatisfied())
            {
                endOfFile = true;
            }
        }

        // Write the buffered data according to the response type.
        if (responseType != null && !doNotWriteFile)
        {
            // TCPPGP data is passed through whole, "Response" and Batch data is cut into
            // fixed-length records, and anything else is split on the delimiter.
            if(responseType.equals("TCPPGP"))
            {
                return writeTextRecord();
            }
            else if (responseType.equals("Response".toString()) ||
                header.getFileType().equals("Batch"))
            {
                return writeFixedLengthRecord(encrypt);
            }
            else
            {
                return writeVariableLengthRecord(encrypt);
            }
        }
        // Type still unknown: the data stays buffered for a later call.
        return false;
    }

    public void close() throws FilerException
    {
        if (isOpen() || txtFiler != null)
        {
            close(true);
        }
    }

    public void close(boolean closeBatch) throws FilerException
    {
        // Leftover data is only logged, never written. No log entry is made when the format is
        // "NoData" or when the leftover with the delimiter in front equals the file terminator.
        if (buffer.length() > 0)
        {
            String temp = delimiter + buffer.toString();

            if (temp == null ||
                this.format == null ||
                this.fileTerminator == null ||
                ((!this.format.equals("NoData")) && (!temp.equals(fileTerminator))))
            {
                logger.info("SDK didn't write the following data to the aes file");
                logger.info("[" + buffer.toString() + "]");
            }

        }
        // PGP data has no filer, so no separator or header update is made.
        if (txtFiler != null)
        {
            logger.debug("Received PGP encrypted/compressed file over TCP, temp file name is [" + file.getName() + "]");
            txtFiler.close();
        }
        else if (isOpen() && (filer != null))
        {
            // The null record flushes the pending separator without starting a new one. The header
            // is rewritten so the closed flag reaches the file.
            if (closeBatch)
            {
                // Write the last order separator.
                writeSeparator(null, false);

                // Update batch closed info in header
                filer.getFileHeader().setBatchClosed(true);
                filer.writeHeader();
            }
            filer.closeFile();
            fileOpen = false;
        }
    }

    public boolean exists()
    {
        // Requires a file to be set.
        FileWrapperIF mgr = factory.makeFileWrapper(file.getAbsolutePath());
        return mgr.exists();
    }

    public ProtocolManager getProtocolManager()
    {
        return manager;
    }

    public void setProtocolManager(ProtocolManager manager)
    {
        this.manager = manager;
    }

    public byte[] getFileTerminator()
    {
        if (this.fileTerminator == null)
        {
            return null;
        }
        return this.fileTerminator.getBytes();
    }

    public byte[] getRecordTerminator()
    {
        // The delimiter found at detection takes precedence over the one stored in the filer's
        // header.
        if (this.delimiter == null)
        {
            if (this.filer != null)
            {
                return this.filer.getFileHeader().getRecordDelimiter().getBytes();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return this.delimiter.getBytes();
        }
    }

    public int getMinBytesToRead()
    {
        return this.converter.getMinBytesToRead();
    }

    public String getResponseType()
    {
        // Reads the header, which createFiler updates with the detected type. The responseType
        // field itself is not returned.
        return header.getFileType();
    }

    public long size()
    {
        return filer.length();
    }

    public String getSFTPFilename()
    {
        return this.sftpFileName;
    }

    public void setSFTPFilename(String filename)
    {
        sftpFileName = filename;
    }

    /**
     * Detects the response type from the start of the buffered data and prepares the delimiter,
     * record length, terminator, rule engine and filer. Batch skips the converter and the rule
     * engine, so for Batch the end-of-file flag is never set here.
     */
    private void getResponseType(String record) throws FilerException
    {
        if (header.getFileType().equals("Batch"))
        {
            // There are cases where the Batch records come back
            // to the API in chunks and not as a single record.
            // In such a case writeRecord may be called before
            // the filer is created.  So we create it here.
            if (filer == null)
            {
                this.setVersionInHeader();
                try
                {
                    this.filer = this.factory.makeFiler(header);
                }
                catch (DispatcherException ex)
                {
                    throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage());
                }

                filer.createFile(file);
                fileOpen = true;
            }

            this.responseType = "Batch";
            this.delimiter    = header.getRecordDelimiter();
            this.recordLength = header.getLineLength();
            return;
        }

        // Too little data: returns with responseType still null so the caller keeps buffering.
        if (record.length() < this.converter.getMinBytesToRead())
        {
            return;
        }

        // Only the first getMinBytesToRead characters are used
        // to identify the response type.
        String stringToTest = record;
        // With a minimum of 8 and 20 buffered characters, only the first 8 are tested. Leading
        // spaces are trimmed after the cut, so fewer characters may reach the converter.
        if (record.length() > this.converter.getMinBytesToRead())
        {
            stringToTest = record.substring(0, this.converter.getMinBytesToRead());
        }
        ConverterArgs args = null;

        try
        {
            args = this.converter.getResponseAttr(Utils.trimStart(' ', stringToTest), Utils.getModule(this.commType), true);
        }
        catch (ConverterException ex)
        {
            String msg = Utils.concat("Call to GetResponseAttr failed. Response=", stringToTest);
            logger.error(msg, ex);
            throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, msg);
        }

        this.responseType = args.getStrData();
        this.delimiter    = args.getRecordDelimiter();
        this.recordLength = args.getIntData();
        this.fileTerminator = args.getFileTerminator();
        this.format       = args.getFormat();

        // The other fields are already assigned from the converter when this throws.
        if (this.responseType == null)
        {
            throw new FilerException(FilerIF.Error.INVALID_RESPONSE_TYPE,
                    "The ResponseType was not returned from the Converter.");
        }
        try
        {
            ruleEngine = factory.makeRuleEngine(this.responseType, this.factory.getConfigurator().getDOM());
        }
        catch (Exception ex)
        {
            throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage());
        }
        // The rule engine starts with everything buffered so far, not only the tested prefix.
        ruleEngine.addData(record.getBytes());
        if (ruleEngine.isSatisfied())
        {
            endOfFile = true;
        }

        // Skipped data gets no filer, and hasNoData then reports true.
        if (args.skipWrite())
        {
            doNotWriteFile = true;
            return;
        }

        // Create the filer if needed.
        if (filer == null)
        {
            createFiler(args);
        }
    }

    /**
     * The detected format is copied into the header before makeFiler, which builds the filer from
     * that header.
     */
    private void createFiler(ConverterArgs args) throws FilerException
    {
        if (responseType.equals("TCPPGP"))
        {
            // PGP data always goes to a new temp file through a text writer, replacing any file
            // given. The filer stays null.
            try
            {
                FileWrapperIF fileMgr = factory.makeFileWrapper();
                this.file = fileMgr.createTempFile("rec", ".pgp", 1);
                this.txtFiler = factory.makeTextFileWriter(file, responseType);

                logger.debug("Receiving PGP encrypted/compressed file over TCP, temp file name is [" + file.getName() + "]");
            }
            catch (DispatcherException ex)
            {
                throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage());
            }
        }
        else
        {
            header.setRecordDelimiter(delimiter);
            header.setFieldDelimiter(args.getFieldDelimiter());
            header.setLineLength(this.recordLength);
            header.setFileType(responseType);
            header.setFormatName(args.getFormat());
            this.setVersionInHeader();

            synchronized(lock)
            {
                try
                {
                    // Create a temp file if no file was given.
                    if (file == null)
                    {
                        // A type of "Response" gives the extension "response".
                        FileWrapperIF fileMgr = factory.makeFileWrapper();
                        String ext = responseType.toLowerCase();
                        this.file = fileMgr.createTempFile("rec", ext, 1);
                    }

                    this.filer = factory.makeFiler(header);
                }
                catch (DispatcherException ex)
                {
                    throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage());
                }
                this.filer.createFile(file);
            }
        }
    }

    /**
     * A failure only logs a warning and leaves the header's version as it was.
     */
    private void setVersionInHeader()
    {
        try
        {
            String version = this.factory.getConfigurator().getVersion();
            header.setVersion(version);
        }
        catch (DispatcherException ex)
        {
            logger.warn("Failed to get the verions string.", ex);
        }
    }

    /**
     * Each record contains enough information to determine the nature
     * of the record.  However, some records describe general information
     * such as order totals that are presented at the end of a list of
     * records for an order.  In order to write these records in the
     * correct location in the file an OrderSeparator is used.
     */
    private OrderSeparator createSeparator(byte[] bytes)
    {
        String line = new String(bytes);
        OrderSeparator sep = new OrderSeparator();
        
        // Only "B " and "T " followed by a space get type "Sp". A "B" or "T" record without the
        // space gets a default separator.
        if (line.startsWith("PID") ||
            line.startsWith("B ") ||
            line.startsWith("T "))
        {
            sep.setType("Sp");
        }
        return sep;
    }

    /**
     * Writes the pending separator stamped with the current counts, then starts a new one for
     * record. With no pending separator nothing is written. After an 'M' record the pending
     * separator is kept, so the next record joins the same order.
     */
    protected void writeSeparator(String record, boolean prevWasMrecord) throws FilerException
    {
        // Batch files have no order separators.
        if (header.getFileType().equals("Batch"))
        {
            return;
        }

        // Write the last separator to the file.
        if (separator != null && !prevWasMrecord)
        {
            // The counts are those at the moment the next order starts, so they include all
            // earlier orders.
            separator.setOrderCount(this.orderCount);
            separator.setRecordCount(recordCount);
            separator.setSize(orderPosition);

            filer.writeClearBytes(separator.toString().getBytes());
        }
        else if (separator != null && prevWasMrecord)
        {
            return;
        }

        // The record is null only when the file is being closed.
        if (record != null)
        {
            // Create the next order separator.
            separator = createSeparator(record.getBytes());
        }
    }

    protected String getRecordFromBuffer()
    {
        String record = null;

        // A partial tail stays buffered for the next call. With 250 characters and a length of
        // 120, two records come out and 10 characters stay. A length of 0 yields an empty string,
        // which the caller treats as nothing to write.
        if (this.buffer.length() < this.recordLength)
        {
            return null;
        }
        record = this.buffer.substring(0, this.recordLength);
        this.buffer.delete(0, this.recordLength);

        return record;
    }

    /**
     * Records are cut at each delimiter and keep it. Returns true if at least one record was
     * written or a lone delimiter was consumed.
     */
    protected boolean writeVariableLengthRecord(boolean encrypt) throws FilerException
    {
        int index = 0;
        boolean hasWritten = false;

        for (;;)
        {
            index = this.buffer.toString().indexOf(this.delimiter);

            if (index == -1)
            {
                return hasWritten;
            }
            else if ((index == 0) && (this.buffer.length() == 1))
            {
                this.buffer.deleteCharAt(0);
                return true;
            }

            // Create the return data.
            String record = this.buffer.substring(0, index + this.delimiter.length());
            this.buffer.delete(0, index + this.delimiter.length());

            // If the record is empty, skip it.
            if (record.length()== this.delimiter.length())
            {
                continue;
            }

            // Check for the terminator so that we do not create
            // extraneous records.  Make sure that the record is
            // not longer than the file terminator.  If it is then
            // truncate it.
            String term = this.conformedTerminator();
            String rec = record;

            if (rec.length() > term.length())
            {
                rec = rec.substring(0, term.length());
            }
            // Because of the cut above, any record that starts with the conformed terminator is
            // dropped, not only exact matches.
            if (rec.equals(term))
            {
                continue;
            }

            if (encrypt)
            {
                // Variable-length encrypted records are prefixed with their encrypted length.
                // Fixed-length ones are not.
                byte[] encrypted = this.filer.encrypt(record.getBytes(), password);

                // Writes the length of the record.
                this.filer.write(encrypted.length);
    
                // Writes the encrypted record.
                this.filer.writeClearBytes(encrypted);

                recordCount++;
            }
            else
            {
                this.filer.writeClearBytes(record.getBytes());
                recordCount++;
            }

            hasWritten = true;
        }
    }

    /**
     * Requires fileTerminator and delimiter to be set. With delimiter "|", "||END|X" loses its
     * leading delimiters to become "END|X" and is then cut to "END|". The cut keeps only the first
     * character of the delimiter.
     */
    private String conformedTerminator()
    {
        String terminator = fileTerminator;
        int    pos;

        // Skip the leading delimiters of the terminator.
        while (terminator.length() > delimiter.length() && terminator.startsWith(delimiter))
        {
            terminator = terminator.substring(delimiter.length());
        }

        // Keep the terminator only up to the next delimiter.
        pos = terminator.indexOf(this.delimiter);
        if (pos == -1)
        {
        	return terminator;
        }
        else
        {
        	//Strip off all contents after the delimiter
        	terminator = terminator.substring(0,pos+1);
        }
        return terminator;
    }

    protected boolean writeTextRecord() throws FilerException
    {
        // The end flag reflects only data fed before this write.
        if (ruleEngine != null && ruleEngine.isSatisfied())
        {
            endOfFile = true;
        }
        try
        {
            // The whole buffer goes out as one record, with no splitting on the delimiter.
            this.txtFiler.writeRecord(this.buffer.substring(0).getBytes());
            // An end past the length is clamped, so this empties the buffer.
            this.buffer.delete(0, this.buffer.length()+1);
            return true;
        }
        catch(Exception e)
        {
            throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, e.toString());
        }
    }

    protected boolean writeFixedLengthRecord(boolean encrypt) throws FilerException
    {
        boolean hasWritten = false;

        if (ruleEngine != null && ruleEngine.isSatisfied())
        {
            endOfFile = true;
        }
        for (;;)
        {
            String record = null;
            if ((record = this.getRecordFromBuffer()) == null)
            {
                return hasWritten;
            }
            if (record.length() == 0)
            {
                return hasWritten;
            }

            // Drop consecutive duplicate 'M' records.
            if (header.getFileType().equals("Batch") || header.getFileType().equals("Response".toString()))
            {
                // Any 'M' record equal to the last 'M' record kept is dropped, even when other
                // records came between.
                if (record.startsWith("M") && record.equals(this.lastMRecord))
                {
                    continue;
                }
                else if (record.startsWith("M"))
                {
                    this.lastMRecord = record;
                }
            }

            // The result becomes prevWasMrecord for the next record. Outside "Response" files it
            // is always false.
            this.prevWasMrecord = this.handleResponseOrderSeparation(record, prevWasMrecord);

            if (encrypt)
            {
                // Each fixed-length record is encrypted on its own and written without a length
                // prefix.
                byte[] encrypted = filer.encrypt(record.getBytes(), password);
                filer.writeClearBytes(encrypted);
                
                recordCount++;
            }
            else
            {
                filer.writeClearBytes(record.getBytes());
                recordCount++;
            }
            hasWritten = true;
        }
    }

    /**
     * For "Response" files, writes separators, counts orders on 'S' records and tracks each
     * record's position within its order. Returns whether the record is an 'M' record.
     */
    private boolean handleResponseOrderSeparation(String record, boolean prevWasMrecord) throws FilerException
    {
        if (!header.getFileType().equals("Response".toString()))
        {
            return false;
        }

        if (record.startsWith("M") ||
            record.startsWith("B") ||
            record.startsWith("T") ||
            record.startsWith("PID") ||
            record.startsWith("S"))
        {
            // Write the order separator.
            this.writeSeparator(record, prevWasMrecord);

            // Increment the order count on an 'S' record.
            if (record.startsWith("S"))
            {
                orderCount++;
            }

            // An 'S' record following an 'M' record continues the
            // current order; otherwise the position restarts.
            if (record.startsWith("S") && (!record.startsWith("S") || prevWasMrecord))
            {
                orderPosition++;
            }
            else
            {
                orderPosition = 1;
            }
        }
        else
        {
            // Records that start no order keep counting within the current one.
            orderPosition++;
        }

        return record.startsWith("M");
    }
}
