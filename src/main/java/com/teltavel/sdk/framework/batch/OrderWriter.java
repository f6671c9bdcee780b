package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import org.apache.log4j.Logger;

/** Implementation of the OrderWriterIF interface.
 */
public class OrderWriter implements OrderWriterIF
{
    // Data members
    private FileWriterIF   writer       =  null;
    private ConverterManagerIF converter    =  null;
    private Logger         eCommerceLogger = null;
    private Logger         logger          = null;
    /**
     * Only a default; the constructor replaces it with the converter's record length, which fixes
     * how every payload is cut into records.
     */
    private int            recordSize      = 121;
    /** File position just after the last record written at a given position. */
    private long           lastWriteEnd    = -1;

    // Constructor
    public OrderWriter( FileWriterIF   writer,
                        ConverterManagerIF converter,
                        String         password,
                        Logger         eComLogger,
                        Logger         logger )
    {
        this.writer       = writer;
        this.converter    = converter;
        this.eCommerceLogger  = eComLogger;
        this.logger           = logger;
        // The converter must be non-null here, since its record length is read straight away.
        this.recordSize   = converter.getRecordLength();
    }

    /** Add a request to the submission. This will cause
     *  any records returned from the request to be written
     *  to the file.
     *
     *  @param request The request to add to the submission.
     *  @param position The position to write the data to
     *     or -1 if data is to be appended to the end of the file.
     *  @param skipTotals True if the totals should not be updated for this order.
     *  @param totalAmounts The running totals containing any additional
     *     info for the totals record, such as records written, refund and sale
     *     amounts.
     *  @param writeEOF Passed on to the record writer; currently unused there.
     */
    public Amounts addOrder( RequestIF         request,
                             long              position,
                             boolean           skipTotals,
                             boolean           writeEOF,
                             Amounts           totalAmounts )
        throws SubmissionException
    {
        // Work on a copy so the caller's running totals stay unchanged if conversion or writing
        // throws.
        Amounts   newTotals = new Amounts( totalAmounts );
        String    payload  = request.getRawData();
        ConverterArgs       args     = null;

        // Convert the request unless raw data was supplied.
        try
        {
            // A request carrying raw data is written as it is and never converted, so args stays
            // null on that path.
            if ( payload == null )
            {
                args   = converter.convertRequest( request, false );
                payload = args.getRequest();

                // Debug logging converts the request a second time with masking on; only the
                // masked text reaches this logger.
                if ( eCommerceLogger.isDebugEnabled() )
                {
                    String maskedPayload = converter.convertRequest( request, true ).getMaskedRequest();
                    eCommerceLogger.debug( "[" + maskedPayload + "]" );
                }
            }
            else
            {
                // Raw data was specified by the user so the
                // totals are not updated for this order.
                skipTotals = true;
            }
        }
        catch( RequestException re )
        {
            throw makeException( SubmissionDescriptorIF.Error.CONVERSION_ERROR,
                                 re.getMessage(), re );
        }
        catch( Exception ce )
        {
            // RequestException keeps its own message; any other failure is wrapped with a generic
            // prefix.
            throw makeException( SubmissionDescriptorIF.Error.CONVERSION_ERROR,
                                 "The request could not be converted, error=" + ce.getMessage(), ce );
        }

        // Update the totals that are passed to the main submission,
        // unless a position is specified or the totals are skipped.
        if ( position == -1 && !skipTotals )
        {
            // Raw data forces skipTotals, so updateTotals only runs with a non-null args.
            // Positioned writes also leave the totals alone.
            updateTotals( newTotals, request.getType(), totalAmounts.orders, args );
        }

        // Split the payload into individual records.
        String[] records = splitOrderPayload( payload );

        // Append the data to the end of the file, keep up with
        // how many records are written.
        int orderSize = 0;

        // A failed seek is ignored and the records go wherever the file pointer currently is.
        try
        {
            writer.seekToEnd();
        }
        catch( FilerException pe)
        {}  // continue without seeking

        // Only records the writer reports as written count toward orderSize and the running record
        // total.
        long recordPosition = position;
        for( int i = 0; i < records.length; i++ )
        {
            if ( writeRecord( records[i], recordPosition, writeEOF ) )
            {
                orderSize++;
                newTotals.records++;
            }
            if ( position != -1 )
            {
                recordPosition = lastWriteEnd;
            }
        }

        // Add a separator for the order.
        try
        {
            // Every order, positioned or not, is followed by a separator holding its size and the
            // running totals; ResponseDescriptor.getPreviousOrder uses that size to step back over
            // the order.
            OrderSeparator sep = new OrderSeparator();

            // An order kept out of the totals is typed "Sp" and repeats the current order count; a
            // counted order gets orders + 1. The returned Amounts keeps the old order count either
            // way.
            if ( skipTotals )
            {
                sep.setType( "Sp" );
                sep.setOrderCount( newTotals.orders );
            }
            else
            {
                sep.setOrderCount( newTotals.orders + 1 );
            }

            sep.setSize( orderSize );
            sep.setRecordCount( newTotals.records );
            sep.setTotalRefunds( newTotals.refunds );
            sep.setTotalSales( newTotals.sales );
            sep.setTotals( newTotals.totals );

            writer.writeRecord( sep.toString().getBytes(), false );

            return newTotals;
        }
        catch( FilerException ex )
        {
            throw new SubmissionException( ex, "Failed to update the header." );
        }
    }

    /** Write a record to the file.
     *  @param payload The payload to add.
     *  @param position The position to write the data to
     *     or -1 to append. When a position is given the file
     *     pointer is returned to its original position.
     *  @param writeEOF Currently unused.
     */
    private boolean writeRecord( String payload, long position, boolean writeEOF )
        throws SubmissionException
    {
        // Returns whether the writer accepted the record; any FilerException becomes a
        // SubmissionException.
        try
        {
            boolean wasWritten = false;
            long originalPosition = 0;

            // Move the file pointer.
            if ( position != -1 )
            {
                // Remember the pointer so a positioned write does not disturb later appends.
                originalPosition = writer.getPosition();
                writer.seek( position );
            }

            // Add the order.
            wasWritten = writer.writeRecord( payload.getBytes() );

            if ( position != -1 )
            {
                lastWriteEnd = writer.getPosition();
            }

            // When the target equals the original pointer, the pointer is left just after the
            // written record.
            if ( position != -1 && originalPosition != position )
            {
                writer.seek( originalPosition );
            }

            return wasWritten;
        }
        catch ( FilerException fe )
        {
            throw new SubmissionException( fe );
        }
    }

    /** Update the totals for the file.
     *  @param totals The totals to update.
     *  @param type The type of request.
     *  @param orders The number of orders written to the file so far.
     *  @param args The arguments that contain the order totals.
     */
    private void updateTotals( Amounts totals, String type, long orders, ConverterArgs args )
        throws SubmissionException
    {
        // Every converted order adds to totals; refunds and sales are also kept separately, and
        // any other amount type counts only in totals. Example: a refund of 500 adds 500 to both
        // totals and refunds.
        totals.totals += args.getLongData();

        if ( args.getOrderType().equals( ConverterArgs.AmtType.Refund ) )
        {
          totals.refunds += args.getLongData();
        }
        else if ( args.getOrderType().equals( ConverterArgs.AmtType.Sales ) )
        {
          totals.sales += args.getLongData();
        }

        StringBuffer msg = new StringBuffer( "Added a new Request named \"" );
        msg.append( type );
        msg.append( "\" to the submission file.\nCurrent Totals:" );
        // orders + 1 because this order is not yet counted in the orders passed in.
        msg.append( "\r    Total Orders: "  ).append( orders + 1  );
        msg.append( "\r    Total Records: " ).append( totals.records );
        msg.append( "\r    Total Amount: "  ).append( totals.totals  );
        msg.append( "\r    Total Sales Amount: " ).append( totals.sales );
        msg.append( "\r    Total Refund Amount: " ).append( totals.refunds );

        logger.debug( msg.toString() );
    }

    /** Take the payload and split it into multiple records.
     */
    private String[] splitOrderPayload( String payload )
        throws SubmissionException
    {
        // Rounded up: with a record length of 121, a 250-character payload gives 3 records
        // and the last 8 characters cause a length error.
        int                recordCount = ( payload.length() + recordSize - 1 ) / recordSize;
        String[]           records     = new String[recordCount];

        for ( int i = 0; i < recordCount; i++ )
        {
            if ( payload.length() >= recordSize )
            {
                records[i] = payload.substring( 0, recordSize );

                if ( recordSize < payload.length() )
                {
                    payload = payload.substring( recordSize );
                }
            }
            else
            {
                throw makeException( SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH,
                                        "A record in the payload is of an incorrect length.", false );
            }
        }

        // Return the records.
        return records;
    }

   /** Log the error and throw a SubmissionException
     */
    private SubmissionException makeException( SubmissionDescriptorIF.Error error, String message, boolean isDebug )
    {
        // Returns the exception for the caller to throw; isDebug only picks the log level.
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
    private SubmissionException makeException( SubmissionDescriptorIF.Error error, String message, Throwable cause )
    {
        // Logs with the cause's stack trace and keeps the cause on the exception.
        logger.error( message, cause );
        return new SubmissionException( error, message, cause );
    }

}
