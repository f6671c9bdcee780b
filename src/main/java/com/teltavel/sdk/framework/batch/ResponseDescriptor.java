package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.AESFiler;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.core.DispatcherBase;
import com.teltavel.sdk.framework.core.FileWrapperIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/** The ResponseDescriptor class provides a way of getting data
 *  from an existing response file.
 */
public class ResponseDescriptor
    extends DispatcherBase
    implements ResponseDescriptorIF
{
    private String          fileName    = null;
    private FileReaderIF    reader      = null;
    private Logger          logger      = null;
    private ConverterManagerIF converter = null;
    private String          sftpFilename = null;

    /** Constructor. Create a new descriptor by connecting to
     *  the specified file.
     *  @param fileName The name of the file.
     *  @param encryptionPW The encryption password for the file.
     *  @exception SubmissionException If the file cannot be created.
     */
    public ResponseDescriptor( String fileName, String encryptionPW, CommIF.Module netMode )
        throws SubmissionException
    {
        // No File is passed, so the constructor below checks that the named file exists before
        // opening it.
        this( fileName, encryptionPW, null, netMode, new DispatcherFactory() );
    }

    /** Constructor. Create a new descriptor by connecting to
     *  the specified file. If a file instance is passed in,
     *  it will be used instead of first searching for the
     *  file name. The file name is used so that the user can
     *  still programatically determine the name of the file,
     *  even if a file instance is passed in.
     *  @param file The existing file instance to use.
     *  @param encryptionPW The encryption password for the file.
     *  @exception SubmissionException If the file cannot be created.
     */
    public ResponseDescriptor( File file, String encryptionPW, CommIF.Module netMode )
        throws SubmissionException
    {
        // The absolute path is kept only as the reported file name; the given File is opened
        // directly, with no existence check.
        this( file.getAbsolutePath(), encryptionPW, file, netMode, new DispatcherFactory() );
    }

    /** Constructor. Create a new descriptor by connecting to
     *  the specified file. If a file instance is passed in,
     *  it will be used instead of first searching for the
     *  file name. The file name is used so that the user can
     *  still programatically determine the name of the file,
     *  even if a file instance is passed in.
     *  @param fileName The file name to connect the file to.
     *  @param encryptionPW The encryption password for the file.
     *  @param file The existing file instance to use.
     *  @exception SubmissionException If the file cannot be created.
     */
    public ResponseDescriptor( String             fileName,
                               String             encryptionPW,
                               File               inputFile,
                               CommIF.Module      netMode,
                               DispatcherFactoryIF factory )
        throws SubmissionException
    {
        this.fileName   = fileName;
        // factory and batchModule come from DispatcherBase; readers, requests and responses are
        // all built through this factory later.
        this.factory    = factory;
        this.batchModule = netMode;

        try
        {
            // The logger is set first because every makeError call logs through it.
            logger     = factory.getEngineLogger();
            converter  = factory.makeConverterMgr( DispatcherIF.CommType.TCP_BATCH );
        }
        catch( DispatcherException de )
        {
            throw makeError( ResponseDescriptorIF.Error.INITIALIZATION_ERROR.toString(),
                             de.getMessage(), de );
        }

        // Check that the file exists before creating the reader.
        if ( inputFile == null )
        {
            // Existence is checked through the factory's wrapper only when no File was supplied; a
            // missing file fails with FILE_NOT_FOUND before any reader is made.
            FileWrapperIF wrapper = factory.makeFileWrapper( fileName );

            if ( !wrapper.exists() )
            {
                StringBuffer msg = new StringBuffer("Could not create the file descriptor. ");
                msg.append( "The file ");
                msg.append( fileName );
                msg.append( " does not exist." );

                SubmissionDescriptorIF.Error error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;

                throw makeError( error, msg.toString() );
            }

            // Built from the name as given, so a relative name resolves against the working
            // directory.
            inputFile = new File( this.fileName );
        }

        // Create the reader for the file.
        try
        {
            this.reader = factory.makeFileReader( inputFile, encryptionPW, null );
        }
        catch ( DispatcherException fe )
        {
            throw makeError( SubmissionDescriptorIF.Error.INITIALIZATION_ERROR,
                             fe.getMessage(), fe );
        }
    }

    /** Get the fully qualified file name for the descriptor.
     *  @return A String containing the fully qualified name for the descriptor.
     */
    public String getFileName()
    {
      return fileName;
    }

    /** Get a string indicating the type of the file.
     *  @return The file type as described in the introduction.
     */
    public String getResponseType()
    {
      // Never throws: if the header cannot be read, the failure is logged as a warning and an
      // empty string is returned.
      String fType = "";
      try
      {
        fType = this.reader.getFileHeader().getFileType();
      }
      catch( Exception ex )
      {
        this.logger.warn( "The file type could not be found.", ex );
      }

      return fType;
    }

    /** Get the next parsed request in the file. This is not
     *  supported for all file types.
     *  @exception SubmissionException When an end-of-file is hit.
     */
    public RequestIF getNextRequest()
        throws SubmissionException
    {
        // Uses the special-skipping read, so "Sp" orders never become requests; null means no
        // order is left.
        ResponseIF response = getNextOrder();

        // Quick check for end of file
        if ( response == null )
        {
          return null;
        }

        String xml = response.getXML();

        try
        {
            return factory.makeRequest( xml, response.getRawData(), netMode );
        }
        catch ( RequestException re )
        {
            SubmissionDescriptorIF.Error error = SubmissionDescriptorIF.Error.REQUEST_ERROR;
            throw makeError( error, re.getMessage() );
        }
    }

    /** Get the next order from the file.
     *  @exception SubmissionException When an end-of-file is hit.
     */
    public ResponseIF getNextOrder()
        throws SubmissionException
    {
        return getNextOrder( true );
    }

    /** Get the last order from the file. This will only work for files.
     *  @exception SubmissionException When an end-of-file is hit.
     */
    public ResponseIF getLastOrder()
        throws SubmissionException
    {
        // Nothing here saves or restores the pointer, so later reads continue from wherever the
        // backward search stopped.
        testForFileOpen();
        testIfSupported();

        try
        {
            // Move to the last record of the file.
            this.reader.skipToLastRecord();

            // Skip one record.
            this.reader.skipRecords( 1 );

            ResponseIF response = null;

            // There could be specials that have been appended to the file,
            // so keep looking until an order that is not a special is found.
            do
            {
                // Each pass checks the reader's current separator after the backward read; a null
                // response ends the loop when no earlier order exists.
                response = getPreviousOrder();
            }
            while ( response != null &&
                    this.reader.getOrderSeparator() != null &&
                    this.reader.getOrderSeparator().getType().equals( "Sp" ) );

            return response;
        }
        catch ( FilerException pe )
        {
            // There was a problem reading the file.
            throw new SubmissionException( pe );
        }
    }

    /** Get the previous order from the file.
     *  @exception SubmissionException When an end-of-file is hit.
     */
    public ResponseIF getPreviousOrder()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();

        // Make sure another record exists.
        if ( !hasPreviousOrder() )
        {
            // Null rather than an exception when the pointer is too close to the start of the
            // file.
            return null;
        }

        // There is another record. Go ahead and read
        // it up for processing.
        StringBuffer         order     = new StringBuffer();
        OrderSeparator       separator = null;
        byte[]               payload   = null;

        try
        {
            // Read the order backwards, inserting each record at the front.
            payload = this.reader.getPreviousRecord();

            // Remember to grab the first record's separator - this is where
            // the order size is located.
            if ( separator == null )
            {
                // The separator's size is the record count stored for this order, so the loop
                // below reads size - 1 more records. A missing separator lands in the catch below
                // and is reported as DECRYPTION_ERROR.
                separator = this.reader.getOrderSeparator();
            }

            // Inserting at the front rebuilds the order in file order while reading backwards.
            // Example: records read as C, B, A yield A B C.
            order.insert( 0, new String( payload ) );

            // Iterate over the order until it has been completely read up.
            for ( int i = 1; i < separator.getSize(); i++ )
            {
                payload = this.reader.getPreviousRecord();
                // A null record is skipped, so a short read yields a shorter order instead of an
                // error.
                if ( payload != null )
                {
                    order.insert( 0, new String( payload ) );
                }
            }
        }
        catch ( Exception ce )
        {
            // There was a problem reading the order - this will generally
            // be a decryption failure.
            throw makeError( SubmissionDescriptorIF.Error.DECRYPTION_ERROR,
                             ce.getMessage(), ce );
        }

        try
        {
            String orderString = order.toString();

            // Conversion uses the file header's delimiters, format and line length through
            // createConverterArgs.
            ConverterArgs     args = converter.convertResponse( createConverterArgs( orderString ) );

            logResponseAndPayload( orderString, args, converter );

            // Create the response.
            ResponseIF response = factory.makeResponse( args.getRespDoc(), orderString, null, args.getDuplicateFields() );

            return response;
        }
        catch ( Exception ce )
        {
            // Any conversion or response-building failure is reported as UNKNOWN_ERROR.
            throw makeError( SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
                             ce.getMessage(), ce );
        }
    }

    /** Get the number of orders contained in the file.
     *  @return The number of orders contained in the file.
     */
    public int getOrderCount()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();
        return (int)this.reader.getOrderCount();
    }

    /** Get the header for the batch. This takes no arguments as
     *  the user should consider the header to be the first record
     *  of a file. Note that a header may not exist.
     *  @return A ResponseIF object representing the header or null
     *     if there is none.
     *  @exception SubmissionException When a problem occurs.
     */
    public ResponseIF getHeader()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();

        try
        {
            // Save where we are in the file.
            long origin = this.reader.getPosition();

            ResponseIF rif;

            // The finally block puts the pointer back at origin on every path, including the early
            // null returns and thrown exceptions.
            try
            {
                // Reset the reader to the beginning of the file.
                this.reader.resetReader();

                // Read the first record. A record starting with PID=
                // is considered a valid header.
                byte[] record = this.reader.getNextRecord( true );

                // See if the correct header was found. Some
                // file formats do not have headers.
                if ( record != null )
                {
                    String recordString = new String( record );
                    // Only a first record starting with PID= counts as a header; files without one
                    // return null. getTrailer matches the same prefix near the end, so only
                    // position tells the two apart.
                    if ( recordString.startsWith( "PID=" ) )
                    {

                        ConverterArgs args = convertPayload( recordString );

                        Document doc = args.getRespDoc();

                        try
                        {
                            // Convert the record to a response.
                            rif = factory.makeResponse( doc, recordString, null, args.getDuplicateFields() );
                        }
                        catch ( ResponseException re )
                        {
                            throw new SubmissionException( re );
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
            finally
            {
                // Reset the file pointer to where it started.
                this.reader.skipTo( origin );
            }

            return rif;
        }
        catch ( FilerException pe )
        {
            // A failure while saving or restoring the position surfaces as SubmissionException.
            throw new SubmissionException( pe );
        }
    }

    /** Get the name of the submission file.
     *  @return The name of the file.
     *  @exception SubmissionException If a problem occurs getting the name.
     */
    public String getName()
        throws SubmissionException
    {
        ResponseIF header;

        try
        {
            // Other file types return null here instead of reaching getHeader, which would throw
            // NOT_SUPPORTED for them.
            if ( !this.reader.getFileHeader().getFileType().equals( "Batch" ) &&
                 !this.reader.getFileHeader().getFileType().equals( "Response" ) )
            {
                return null;
            }

            header = getHeader();
            if ( header == null )
            {
                return null;
            }
            return header.getField( "FileName" );
        }
        catch ( ResponseException re )
        {
            // A ResponseException yields null rather than an error; a SubmissionException from
            // getHeader still propagates.
            return null;
        }
    }

    /** Get the FileReader object. It can be used to directly access
     *  items in the file. This is not recommended but is provided for
     *  those cases where direct access is necessary.
     *  @return The FileReaderIF object.
     */
    public FileReaderIF getFileReader()
    {
      return this.reader;
    }

    /** Get the totals for the batch. This takes no arguments as
     *  the user should consider the totals to be the last record
     *  of a file. Note that totals may not exist.
     *  @return A ResponseIF object representing the totals or null
     *     if there is none.
     */
    public ResponseIF getTotals()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();

        // Looks from the end of the file for a record starting with T; the reader position is
        // restored afterwards.
        return getResponseFromEnd( "T", 4 );
    }

    /** Get the batch totals for the batch. This takes no arguments as
     *  the user should consider the totals to be the last record
     *  of a file. Note that totals may not exist.
     *  @return A ResponseIF object representing the totals or null
     *     if there is none.
     */
    public ResponseIF getBatchTotals()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();

        // Same lookup from the end, for a record starting with B.
        return getResponseFromEnd( "B", 6 );
    }

    /** Get the trailer for the batch. This takes no arguments because
     *  the trailer is looked up near the end of the file. Note that a
     *  trailer may not exist.
     *  @return A ResponseIF object representing the trailer or null
     *     if there is none.
     */
    public ResponseIF getTrailer()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();

        // Same lookup from the end, for a record starting with PID=.
        return getResponseFromEnd( "PID=", 2 );
    }

    /** Find out whether or not the current file has
     *  another order to be processed.
     *  @return True if there is another order to process
     *     and false otherwise.
     */
    public boolean hasNextOrder()
        throws SubmissionException
    {
        testForFileOpen();
        testIfSupported();

        // OrderWriter gives a special the same order count as the order before it, so specials
        // never advance this count. More orders remain while the last separator's count is below
        // the file's total.
        OrderSeparator sep = this.reader.getOrderSeparator();

        // Make sure another record exists.
        return sep.getOrderCount() < this.reader.getOrderCount();
    }

    /** Resets the file reader in the descriptor back to
     *  the first record.
     *  @exception SubmissionException When a problem occurs resetting the file.
     */
    public void resetReader()
        throws SubmissionException
    {
        try
        {
            // Reset the reader to the beginning of the file.
            this.reader.resetReader();
        }
        catch ( FilerException fe )
        {
            throw makeError( FilerIF.Error.FILE_READ_ERROR.toString(),
                             "Failed to rewind to the beginning of the file.", fe );
        }
    }

    /** Close the connection to the file.
     */
    public void close()
    {
        this.reader.close();
    }

    /** (Re)open the connection to a file. This only applies
    *  to files.
    *  @exception SubmissionException If there is a problem opening the file.
    */
    public void open()
        throws SubmissionException
    {
        try
        {
            // The new reader is built from the old one's file, password and submission name, so
            // those accessors must still answer after close.
            if ( this.reader.isOpen() )
            {
                this.reader.close();
            }
            this.reader      = factory.makeFileReader( this.reader.getFile(),
                                                       this.reader.getPassword(),
                                                       this.reader.getSubmissionName() );
        }
        catch ( DispatcherException fe1 )
        {
            throw makeError( SubmissionDescriptorIF.Error.FILE_READ_ERROR,
                             "Failed to open the file", false );
        }
    }

    /** Find out whether or not the current file has
     *  another record to be processed.
     *  @return True if there is another record to process
     *     and false otherwise.
     */
    public boolean hasNextRecord()
    {
        // Batch and Response files count records through their separators; other types fall back
        // to comparing positions.
        if ( this.reader.getFileHeader().getFileType().equals( "Batch" ) ||
             this.reader.getFileHeader().getFileType().equals( "Response" ) )
        {
            return this.reader.getOrderSeparator().getRecordCount() <
                this.reader.getRecordCount();
        }
        else
        {
            // With no separators, more data is assumed while more than 20 positions remain past
            // the pointer. Example: with a size of 1000, the position must be below 980.
            try
            {
                // Make sure another record exists.
                return this.reader.getPosition() + 20 < this.reader.size();
            }
            // There was a problem getting the position of the file.
            catch ( FilerException fe )
            {
            }
        }

        // Also reached when the position cannot be read.
        return false;
    }

    /** Determine whether or not there is a previous order.
     *  @return True if there is a previous order and false otherwise.
     */
    public boolean hasPreviousOrder()
    {
        try
        {
            // The header's line length is converted to its encrypted size before the comparison.
            int recLength = AESFiler.getEncryptedRecordLength( this.reader.getFileHeader().getLineLength() );

            // Minimum position at which a previous order can exist.
            long len = 165 + recLength * 2;

            // A previous order exists only past 165 plus two encrypted records. Example: with an
            // encrypted record length of 144, the position must exceed 165 + 288 = 453.
            return this.reader.getPosition() > len;
        }
        // There was a problem getting the position of the file.
        catch ( FilerException fe )
        {}

        // A failure to read the position is treated as no previous order.
        return false;
    }

    /** Get the next record in file. Do not parse it or
     *  record delimiters/lengths are converted. This is really only
     *  useful if the file type is not supported and there is information
     *  in the file that the user may need access to. Note that non-binary
     *  files will have the encoding set by the file stream that was used
     *  to read up the data (i.e. defaults to native JVM settings). For
     *  binary data, and understanding of the conversion is assumed.
     *  @return The next record in the file or null if there
     *     are no more records.
     *  @throws SubmissionException When a problem occurs.
     */
    public String getNextRecord()
        throws SubmissionException
    {
        testForFileOpen();

        try
        {
            // Unlike the order methods, this raw read has no file type check and works on any open
            // file.
            byte[] bytes = this.reader.getNextRecord();
            if ( bytes == null )
            {
                return null;
            }

            // Decoded with the platform default charset, as the method comment warns.
            return new String( bytes );
        }
        catch( FilerException pe )
        {
            // Every read failure is reported as a decryption problem with a password hint.
            throw makeError( SubmissionDescriptorIF.Error.DECRYPTION_ERROR,
                             "Decryption failed. Make sure you are using the correct password.", pe );
        }
    }

    /** Get the next parsed record in file. This is not supported
     *  for all file types and is only useful if an unsupported file
     *  type is being used by the descriptor.
     *  @return The next record from the file.
     *  @throws SubmissionException When a problem occurs.
     */
    public ResponseIF getNextParsedRecord()
        throws SubmissionException
    {
        // This is the inverse of testIfSupported: only file types other than Batch and Response
        // are accepted.
        FileHeader header   = this.reader.getFileHeader();
        String     fileType = header.getFileType();

        // Support only for those files outside normal file formats.
        if ( fileType.equals( "Batch" ) || fileType.equals( "Response" ) )
        {
            String msg = "GetNextParsedRecord is not supported for this file type.";
            throw makeError( SubmissionDescriptorIF.Error.INVALID_FILE_TYPE, msg );
        }

        try
        {
            // getNextRecord checks that the file is open; null means end of file.
            String record = this.getNextRecord();

            if ( record == null )
            {
                return null;
            }

            ConverterArgs     args     = converter.convertResponse( createConverterArgs( record ) );

            logResponseAndPayload( record, args, converter );

            // Create the response.
            ResponseIF        response = factory.makeResponse( args.getRespDoc(), record, null, args.getDuplicateFields() );

            return response;
        }
        catch( DispatcherException re )
        {
            throw makeError( SubmissionDescriptorIF.Error.CONVERSION_ERROR, re.getMessage(), re );
        }
        catch( ConverterException se )
        {
            throw makeError( SubmissionDescriptorIF.Error.CONVERSION_ERROR, se.getMessage(), se );
        }
        catch( ResponseException re )
        {
            throw makeError( SubmissionDescriptorIF.Error.CONVERSION_ERROR, re.getMessage(), re );
        }
    }

    /** Store the name of the file copied using sftp.
     *  @param fileName The name of the file.
     */
    public void setSFTPFilename( String fileName )
    {
        this.sftpFilename = fileName;
    }

    /** Get the name of the file copied using sftp.
     *  @return The file name.
     */
    public String getSFTPFilename()
    {
        return this.sftpFilename;
    }

    /** Get a tagged record by name. This will get the last occurrence
     *  of the record at the end of the file.
     *  @param name The name of the trailer record to return.
     *  @param off How far back from the end of the file to look for the records.
     *  @return A ResponseIF object representing the trailer or null
     *     if there is none.
     */
    private ResponseIF getRecordByName( String name, int off )
        throws SubmissionException
    {
        String record = null;

        for ( int i = off; i > 0; i-- )
        {
            try
            {
                // Use the filer to get the record from the end of the file.
                byte[] bytes = this.reader.getRecordFromEnd( i );

                // Make sure another record exists.
                if ( bytes == null )
                {
                  return null;
                }

                record = new String( bytes );

                // See if the correct record was found.
                if ( record.startsWith( name ) )
                {
                    break;
                }
            }
            // There was a problem getting the position of the file.
            catch ( FilerException fe )
            {
                // A read failure is treated as not found rather than as an error.
                return null;
            }
        }

        // Only a record matching the prefix is converted; anything else returns null.
        if ( record != null &&  record.startsWith( name ) )
        {
            ConverterArgs args = convertPayload( record );

            Document doc = args.getRespDoc();

            try
            {
                // Convert the record to a response.
                return factory.makeResponse( doc, record, null, args.getDuplicateFields() );
            }
            catch ( ResponseException re )
            {
                throw new SubmissionException( re );
            }
        }

        return null;
    }

    /** Get a tagged record by name. This will get the last occurrence
     *  of the record at the end of the file.
     *  @param name The name of the trailer record to return.
     *  @param offset How far back from the end of the file to look for the records.
     *  @return A ResponseIF object representing the trailer or null
     *     if there is none.
     */
    private ResponseIF getResponseFromEnd( String name, int offset )
        throws SubmissionException
    {
        // Callers rely on this wrapper to leave the pointer where it was, even when the lookup
        // throws.
        try
        {
            // Save where we are in the file.
            long origin = this.reader.getPosition();

            try
            {
              return getRecordByName( name, offset );
            }
            finally
            {
                // Reset the file pointer to where it started.
                this.reader.skipTo( origin );
            }
        }
        catch ( FilerException pe )
        {
            throw new SubmissionException( pe );
        }
    }


    /** Get the next order from the file optionally ignoring specials.
     *  @exception SubmissionException When an end-of-file is hit.
     */
    private ResponseIF getNextOrder( boolean ignoreSpecials )
        throws SubmissionException
    {
        // The order-count check applies only when skipping specials; with ignoreSpecials false the
        // loop runs until a complete order or end of file.
        if ( !hasNextOrder() && ignoreSpecials )
        {
            return null;
        }

        StringBuffer      order     = new StringBuffer();
        OrderSeparator    separator = this.reader.getOrderSeparator();

        try
        {
            // Read the record and store it in the order
            for(;;)
            {
                // End of file returns null even if records of an unfinished order have been
                // collected.
                if ( this.reader.isEOF() )
                {
                    return null;
                }
                String record = this.getNextRecord();

                //If not at end of order, then keep adding.
                //otherwise, grab the last piece and break out
                //of this for(;;) loop.
                if ( !this.reader.isOrderComplete() )
                {
                   order.append( record );
                }
                else
                {
                    // Grab the separator for this order.
                    separator = this.reader.getOrderSeparator();

                    // If we should ignore specials then check to
                    // see if the record is a special.
                    if ( ignoreSpecials && separator.getType().equals( "Sp" ) )
                    {
                        // A completed special is discarded, including its final record, and
                        // reading continues with the next order.
                        order = new StringBuffer();
                    }
                    else
                    {
                        order.append( record );
                        break;
                    }
                }
            }
        }
        catch ( Exception ce )
        {
            // There was a problem reading the order - this will generally
            // be a decryption failure.
            throw makeError( SubmissionDescriptorIF.Error.DECRYPTION_ERROR,
                             ce.getMessage(), ce );
        }

        try
        {
            String orderString = order.toString();

            // The response is converted with header settings from createConverterArgs.
            ConverterArgs     args = converter.convertResponse( createConverterArgs( orderString ) );
            logResponseAndPayload( orderString, args , converter);

            // Create the response.
            ResponseIF        response = factory.makeResponse( args.getRespDoc(), orderString, null, args.getDuplicateFields() );

            // See if we should ignore specials and the special was encountered.
            if ( ignoreSpecials && separator != null && separator.getType().equals( "Sp" ) )
            {
                return null;
            }

            return response;
        }
        catch ( Exception ce )
        {
            throw makeError( SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
                             ce.getMessage(), ce );
        }
    }

    /** Populate the args object with information.
     */
    private ConverterArgs createConverterArgs( String response )
    {
        // Differs from convertPayload: this also sets the comm type and skips a field delimiter
        // made only of spaces.
        FileHeader header = this.reader.getFileHeader();
        ConverterArgs args = new ConverterArgs();
        args.setResponse( response );
        args.setRecordDelimiter( header.getRecordDelimiter() );
        args.setFormat( header.getFormatName() );
        args.setIntData( header.getLineLength() );
        try
        {
            // If the batch mode cannot be mapped, the comm type stays unset and conversion still
            // goes ahead.
            args.setCommType( Utils.getCommType( this.getBatchMode(), null ) );
        }
        catch ( DispatcherException de ) {}  // leave the comm type unset

        // A delimiter made only of spaces is not passed on to the converter.
        if ( header.getFieldDelimiter() != null &&
             Utils.trim( ' ', header.getFieldDelimiter() ).length() > 0 )
        {
            args.setFieldDelimiter( header.getFieldDelimiter() );
        }

        return args;
    }

    /** Execute the converter on the specified payload.
     */
    private ConverterArgs convertPayload( String payload )
        throws SubmissionException
    {
        try
        {
            FileHeader header = this.reader.getFileHeader();

            ConverterArgs args = new ConverterArgs();
            args.setResponse( payload );
            args.setRecordDelimiter( header.getRecordDelimiter() );
            args.setFormat( header.getFormatName() );
            args.setIntData( header.getLineLength() );

            // Unlike createConverterArgs, this sets no comm type and checks the delimiter with
            // isEmpty instead of trimming spaces. Used for header, totals and trailer records.
            if ( !isEmpty( header.getFieldDelimiter() ) )
            {
                args.setFieldDelimiter( header.getFieldDelimiter() );
            }

            return converter.convertResponse( args );
        }
        catch ( ConverterException se )
        {
            throw makeError( ResponseDescriptorIF.Error.CONVERSION_ERROR.toString(),
                             se.getMessage(), se );
        }
    }

    /** Verify that the a file is open for processing. If a file is not
     *  open this means that the file reader has been closed by some
     *  user call to the close() method of the reader.
     *  @throws SubmissionException The file is not open.
     */
    private void testForFileOpen()
        throws SubmissionException
    {
        // A null reader and a reader closed through close() or getFileReader() both count as not
        // open.
        if ( this.reader != null && this.reader.isOpen() )
        {
            return;
        }

        throw makeError( SubmissionDescriptorIF.Error.FILE_NOT_OPEN,
                         "The file is not open." );
    }

    /** Throw an exception if the file type is not supported by
     *  the calling method.
     */
    private void testIfSupported()
        throws SubmissionException
    {
        // Support only for Response and Batch files.
        if ( !this.reader.getFileHeader().getFileType().equals( "Response" ) &&
             !this.reader.getFileHeader().getFileType().equals( "Batch"    ) )
        {
            // The order and separator methods call this before touching the reader, so unsupported
            // files fail with NOT_SUPPORTED instead of a read error.
            String msg = "The method called is not supported for this file type.";
            throw makeError( SubmissionDescriptorIF.Error.NOT_SUPPORTED, msg );
        }
    }

    /** Log the error and throw a SubmissionException
     */
    private SubmissionException makeError( SubmissionDescriptorIF.Error error, String message )
    {
        // Returns rather than throws; callers write throw makeError(...).
        return makeError( error, message, false );
    }

    /** Log the error and throw a SubmissionException
     */
    private SubmissionException makeError( SubmissionDescriptorIF.Error error, String message, Throwable cause  )
    {
        logger.error( message );
        return new SubmissionException( error, message );
    }


    /** Log the error and throw a SubmissionException
     */
    private SubmissionException makeError( SubmissionDescriptorIF.Error error, String message, boolean isDebug )
    {
        // isDebug only chooses the log level.
        if ( isDebug )
        {
            logger.debug( message );
        }
        else
        {
            logger.error( message );
        }
        return new SubmissionException( error, message );
    }

    /** Log the error and throw a SubmissionException
     */
    private SubmissionException makeError( String error, String message, Throwable cause  )
    {
        // This string-coded overload both logs the cause's stack trace and keeps the cause on the
        // exception.
        logger.error( message, cause );
        return new SubmissionException( error, message, cause );
    }
}
