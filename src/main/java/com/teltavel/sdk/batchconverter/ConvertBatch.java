/*
 * Re-encodes a batch file. main checks three command-line arguments, reads each decrypted record
 * through OutgoingFile and writes it with a FileWriter, inserting OrderSeparator records between
 * blocks and orders. Local state in main decides where separators go. getTotals supplies the
 * trailer amounts, and writeSeparator returns zero so the caller resets its running size.
 */
package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileWriter;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.batch.Amounts;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import java.io.File;

public class ConvertBatch
{

	public ConvertBatch()
	{
	}

	public static void main(String[] args)
		throws Exception
	{
		Configurator.getInstance();
		// Too few arguments prints the usage text and returns normally, as do the checks below;
		// extra arguments are ignored.
		if(args.length < 3)
		{
			printError("Not enough args");
			return;
		}
		String input = args[0];
		String output = args[1];
		String password = args[2];
		// Only the name that FileName.getName gives for the output path is limited to 8
		// characters.
		if(FileName.getName(output).length() > 8)
		{
			System.out.println("ERROR: The output file name can't be longer than 8 characters.");
			return;
		}
		File ofile = new File(output);
		if(ofile.exists())
		{
			System.out.println("ERROR: The output file already exists. Choose another filename.");
			return;
		}
		File file = new File(input);
		if(!file.exists())
		{
			System.out.println("ERROR: The input file does not exist.");
			return;
		}
		DispatcherFactoryIF factory = new DispatcherFactory();
		OutgoingFileIF reader = new OutgoingFile(input, password);
		FileWriterIF writer = new FileWriter(DispatcherIF.CommType.TCP_BATCH, factory);
		ConverterManagerIF converter = factory.makeConverterMgr(DispatcherIF.CommType.TCP_BATCH);
		ConverterArgs convArgs = converter.getResponseAttr("Response", CommIF.Module.TCP_BATCH);
		// The header marks the batch as not closed and takes its delimiters, format name and line
		// length from the TCP_BATCH response attributes.
		FileHeader fileHeader = new FileHeader();
		fileHeader.setBatchClosed(false);
		fileHeader.setRecordDelimiter(convArgs.getRecordDelimiter());
		fileHeader.setFileType("Batch");
		fileHeader.setFormatName(convArgs.getFormat());
		fileHeader.setFieldDelimiter(convArgs.getFieldDelimiter());
		fileHeader.setLineLength(convArgs.getIntData());
		writer.createFile(output, password, fileHeader);
		try
		{
			byte record[] = null;
			Amounts amounts = null;
			// count totals all written records and is never reset; size counts records since the
			// last separator; sepWritten and mRecord describe the last record handled.
			boolean mRecord = false;
			boolean sepWritten = true;
			boolean headerWritten = false;
			String rec = null;
			String prevRecord = null;
			long count = 0L;
			long orders = 0L;
			long size = 0L;
			// The update clause also runs after each continue, so prevRecord is always the record
			// read just before rec.
			for(; (record = reader.getNextRecord()) != null; prevRecord = rec)
			{
				rec = new String(record);
				// These records end a block: an open order first gets an "Or" separator, then the
				// record is written and followed by "Sp", or by the trailer separator for a later
				// "PID". Example: PID, M, S, M, T writes PID, Sp, M, S, Or(orders 1, size 2), M,
				// Or(orders 2, size 1), T, Sp.
				if(rec.startsWith("PID") || rec.startsWith("T") || rec.startsWith("B"))
				{
					if(rec.startsWith("T"))
						amounts = getTotals(rec, converter, factory);
					if(!sepWritten)
						size = writeSeparator(count, ++orders, size, "Or", writer);
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					// A later "PID" needs amounts from an earlier "T" record; without one, amounts
					// is null and the NullPointerException is only printed by the catch below.
					if(headerWritten && rec.startsWith("PID"))
					{
						writeTrailerSeparator(prevRecord, count, amounts, writer);
						size = 0L;
					}
					else
						size = writeSeparator(count, orders, size, "Sp", writer);
					sepWritten = true;
					mRecord = false;
					headerWritten = true;
					continue;
				}
				if(rec.startsWith("M"))
				{
					if(!sepWritten)
						size = writeSeparator(count, ++orders, size, "Or", writer);
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					mRecord = true;
					sepWritten = false;
					continue;
				}
				if(rec.startsWith("S"))
				{
					// An "S" directly after an "M" stays in that order; after any other data
					// record it first closes the open order.
					if(!sepWritten && !mRecord)
						size = writeSeparator(count, ++orders, size, "Or", writer);
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					mRecord = false;
					sepWritten = false;
					continue;
				}
				if(writer.writeRecord(record))
				{
					count++;
					size++;
				}
				mRecord = false;
				sepWritten = false;
			}

		}
		catch(Exception ex)
		{
			// Errors in the loop are printed and swallowed, so both files are still closed and
			// main returns normally.
			ex.printStackTrace();
		}
		finally
		{
			reader.close();
			writer.close();
		}
	}

	private static Amounts getTotals(String record, ConverterManagerIF converter, DispatcherFactoryIF factory)
		throws Exception
	{
		// The record is parsed as a "Response" with a carriage-return delimiter, and its four file
		// totals are copied into Amounts.
		ConverterArgs args = converter.convertResponse(record, "Response", "\r", null, null, false);
		ResponseIF trailer = factory.makeResponse(args.getRespDoc(), record, null, args.getDuplicateFields());
		Amounts amounts = new Amounts();
		amounts.orders = trailer.getLongField("FileOrderCount");
		amounts.totals = trailer.getLongField("FileAmountTotal");
		amounts.sales = trailer.getLongField("FileAmountSales");
		amounts.refunds = trailer.getLongField("FileAmountRefunds");
		return amounts;
	}

	private static long writeSeparator(long count, long orders, long size, String type, FileWriterIF writer)
		throws Exception
	{
		OrderSeparator sep = new OrderSeparator();
		sep.setRecordCount(count);
		sep.setOrderCount(orders);
		sep.setSize(size);
		sep.setType(type);
		writer.writeRecord(sep.toString().getBytes(), false);
		// Separator writes are never added to count, and the zero returned resets the caller's
		// size.
		return 0L;
	}

	private static void writeTrailerSeparator(String record, long count, Amounts amounts, FileWriterIF writer)
		throws Exception
	{
		OrderSeparator sep = new OrderSeparator();
		sep.setRecordCount(count);
		// The trailer separator takes its order count and amounts from the trailer rather than
		// from main's counters, with size fixed at 1.
		sep.setSize(1L);
		sep.setOrderCount(amounts.orders);
		sep.setTotalRefunds(amounts.refunds);
		sep.setTotals(amounts.totals);
		sep.setTotalSales(amounts.sales);
		sep.setType("Sp");
		writer.writeRecord(sep.toString().getBytes(), false);
	}

	private static void printError(String error)
	{
		System.out.println();
		System.out.println("Error: " + error);
		System.out.println("Syntax: ConvertBatch inputfile outputfile password");
	}
}
