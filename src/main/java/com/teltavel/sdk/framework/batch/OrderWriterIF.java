package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

/** The OrderWriterIF is a helper class used to write
 *  orders to a submission file.
 */
public interface OrderWriterIF
{
    /** Add a request to the submission. This will cause
     *  any records returned from the request to be written
     *  to the file.
     *
     *  @param request The request to add to the submission.
     *  @param position The position to write the data to
     *     or -1 if data is to be appended to the end of the file.
     *  @param skipTotals True if the totals should not be updated for this order.
     *  @param writeEOF Passed on to the record writer.
     *  @param totalAmounts The running totals containing any additional
     *     info for the totals record, such as records written, refund and sale
     *     amounts.
     */
    public Amounts addOrder( RequestIF request, long position, boolean skipTotals, boolean writeEOF,
                             Amounts totalAmounts ) throws SubmissionException;
}
