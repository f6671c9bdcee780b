package com.teltavel.sdk.filer;

import com.teltavel.sdk.common.Utils;

/**
 * Fixed-width order separator record. It has the 5-character "Order" prefix, a 3-character type,
 * and six numeric fields of 20 characters each: 5 + 3 + 120 = 128 characters.
 */
public class OrderSeparator {
	
	public static final String PREFIX = "Order";
	private String type = "Or";//Spool: " Sp", Response: "Or"
	private long size = 0;
	private long totals = 0;
	private long orders = 0; //number of orders
	private long records = 0; //number of records in order
	private long refunds = 0; //sum of refunds
	private long sales = 0; //sum of sales

	/**
	 * Default constructor
	 */
	public OrderSeparator() {
		;
	}

	/**
	 * The leading prefix is dropped before the fields are parsed.
	 * @param record read from file
	 */
	public OrderSeparator(String record) {
		// The prefix is skipped without being checked. A record shorter than 128 characters throws
		// StringIndexOutOfBoundsException. A blank or non-numeric field throws
		// NumberFormatException.
		String rec = record.substring(PREFIX.length());
		// The type keeps its padding, for example " Sp". getType trims it on the way out.
		type = rec.substring(0,3);
		rec = rec.substring(3);
		String temp = rec.substring(0,20).trim();
		size = Long.valueOf(temp);	
		orders = Long.valueOf(rec.substring(20,40).trim());
		records = Long.valueOf(rec.substring(40,60).trim());
		totals = Long.valueOf(rec.substring(60,80).trim());
		sales = Long.valueOf(rec.substring(80,100).trim());
		refunds = Long.valueOf(rec.substring(100,120).trim());
	}
	
	/**
	 * Constructor with all of the order separator parms
	 * @param type
	 * @param size
	 * @param orders
	 * @param records
	 * @param totals
	 * @param sales
	 * @param refunds
	 */
	public OrderSeparator(String type, long size, long orders, long records, long totals, long sales, long refunds) {

		// Only "Or" and " Sp" are accepted; note the leading space in " Sp". Any other value
		// leaves the default "Or".
		if("Or".equals(type) || " Sp".equals(type)) {
			this.type = type;
		}
		this.size = size;
		this.orders = orders;
		this.records = records;
		this.totals = totals;
		this.sales = sales;
		this.refunds = refunds;
	}
	/**
	 * @return string order separator version
	 */
	public String toString() {

		try {
			StringBuffer builder = new StringBuffer("Order");
			builder.append(Utils.padRight(type, ' ', 3));
			builder.append(Utils.padLeft(size, ' ', 20));
			builder.append(Utils.padLeft(orders, ' ', 20));
			builder.append(Utils.padLeft(records, ' ', 20));
			builder.append(Utils.padLeft(totals, ' ', 20));
			builder.append(Utils.padLeft(sales, ' ', 20));
			builder.append(Utils.padLeft(refunds, ' ', 20));
			// The field widths already add up to 128, which is the width the string constructor
			// reads back.
			String result = Utils.padRight(builder.toString(), ' ', 128);
			return result;
		}
		catch(Exception ex) {
			// Any formatting failure yields null instead of an exception.
			return null;
		}
	}
	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the type without surrounding whitespace
	 */
	public String getType() {
		return type.trim();
	}

	/**
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the totals
	 */
	public long getTotals() {
		return totals;
	}

	/**
	 * @param totals
	 */
	public void setTotals(long totals) {
		this.totals = totals;
	}

	public long getRecordCount() {
		return records;
	}

	public void setRecordCount(long records) {
		this.records = records;
	}

	public long getOrderCount() {
		return orders;
	}

	public void setOrderCount(long orders) {
		this.orders = orders;
	}

	public long getTotalRefunds() {
		return refunds;
	}

	public void setTotalRefunds(long refunds) {
		this.refunds = refunds;
	}

	public long getTotalSales() {
		return sales;
	}

	public void setTotalSales(long sales) {
		this.sales = sales;
	}
}
