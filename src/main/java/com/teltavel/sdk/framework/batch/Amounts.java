package com.teltavel.sdk.framework.batch;

/** Support class to hold amounts when processing submissions.
 */
public class Amounts
{
    // Data members
    public long totals  = 0;
    public long orders  = 0;
    public long records = 0;
    public long refunds = 0;
    public long sales   = 0;

    // Constructor setting everything up front
    public Amounts( long total, long order, long record, long refund, long sale )
    {
        // Arguments go in field order: total, order, record, refund, sale.
        totals  = total;
        orders  = order;
        records = record;
        refunds = refund;
        sales   = sale;
    }

    // Constructor just copying an existing set of amounts
    public Amounts( Amounts amt )
    {
        // OrderWriter copies the running totals here, so addOrder never modifies the caller's
        // instance.
        totals  = amt.totals;
        orders  = amt.orders;
        records = amt.records;
        refunds = amt.refunds;
        sales   = amt.sales;
    }

    // Default constructor
    public Amounts()
    {
    }
}
