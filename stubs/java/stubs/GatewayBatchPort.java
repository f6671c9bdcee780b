package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * The stand-in gateway's TCP batch port (TCPBatchConfig Port). Each connection sends records of
 * 120 characters, each followed by CR, until EOFEOFEOF CR CR. A batch (first record PID= with
 * Function START) is kept; a request for response (Function RFR) gets the response file computed
 * from the oldest kept batch of that PID (of that FileName when the RFR names one), and a request
 * for status (Function RFS) the same file while the batch stays kept: its PID record,
 * per order its M record with the answer of GatewayAnswers.decide and an S record with the order
 * number (the SDK counts response orders on S records), the B and T totals of those orders and the
 * PID trailer, laid out by SpectrumBatchResponse.xml and ended with its
 * TCPFileTerminator. An RFR or RFS with no batch kept (after waiting 2 s for one) is closed without data.
 */
class GatewayBatchPort extends GatewaySocketPort
{
	private static final String END = "EOFEOFEOF\r\r";
	private static final int RECORD_LENGTH = 120;

	private final List<List<String>> batches = new ArrayList<List<String>>();
	private List<String> sales;
	private List<String> refunds;
	private String delimiter;
	private String terminator;
	private GatewayAnswers answers;

	public void start(String home, GatewayAnswers online) throws Exception
	{
		answers = new GatewayAnswers(home, "SpectrumBatchRequest.xml", "SpectrumBatchResponse.xml");
		XPath xpath = XPathFactory.newInstance().newXPath();
		Document request = GatewayAnswers.load(home, "SpectrumBatchRequest.xml");
		sales = Arrays.asList(xpath.evaluate("//Order/Sales/ActionCodeIn/List", request).trim().split(","));
		refunds = Arrays.asList(xpath.evaluate("//Order/Refund/ActionCodeIn/List", request).trim().split(","));
		Document response = GatewayAnswers.load(home, "SpectrumBatchResponse.xml");
		delimiter = xpath.evaluate("count(//TCPRecordDelimiter) = 0", response).equals("true") ? "\r" : xpath.evaluate("//TCPRecordDelimiter/@Value", response);
		terminator = xpath.evaluate("count(//TCPFileTerminator) = 0", response).equals("true") ? "\r\r" : xpath.evaluate("//TCPFileTerminator/@Value", response);
		listen("batch", Integer.parseInt(Gateway.config(home, "TCPBatch", "Port")));
	}

	/** Reads one transmission up to EOFEOFEOF CR CR; keeps a batch, answers an RFR or RFS. */
	protected void serve(Socket socket)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			StringBuilder tail = new StringBuilder();
			int b;
			while (!tail.toString().equals(END) && (b = in.read()) != -1)
			{
				data.write(b);
				tail.append((char) b);
				if (tail.length() > END.length())
					tail.deleteCharAt(0);
			}
			String text = data.toString("ISO-8859-1");
			List<String> records = new ArrayList<String>();
			for (String record : text.substring(0, Math.max(0, text.length() - END.length())).split("\r"))
				if (record.length() > 0)
					records.add(record);
			if (records.isEmpty() || !records.get(0).startsWith("PID="))
				return;
			Map<String, String> first = read(records.get(0));
			boolean status = first.get("Function").equals("RFS");
			if (!status && !first.get("Function").equals("RFR"))
			{
				synchronized (batches)
				{
					batches.add(records);
				}
				return;
			}
			// A batch sent just before may still be arriving on its own connection.
			List<String> batch = find(first.get("PID"), first.get("FileName"), !status);
			for (int i = 0; batch == null && i < 20; i++)
			{
				Thread.sleep(100);
				batch = find(first.get("PID"), first.get("FileName"), !status);
			}
			if (batch != null)
			{
				OutputStream out = socket.getOutputStream();
				out.write(respond(batch).getBytes("ISO-8859-1"));
				out.flush();
			}
		}
		catch (IOException ex)
		{
		}
		catch (InterruptedException ex)
		{
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	/** The oldest batch of that PID (and FileName, when given), removed when remove is set. */
	private List<String> find(String pid, String fileName, boolean remove)
	{
		synchronized (batches)
		{
			for (List<String> batch : batches)
			{
				Map<String, String> header = read(batch.get(0));
				if (header.get("PID").equals(pid) && (fileName.length() == 0 || header.get("FileName").equals(fileName)))
				{
					if (remove)
						batches.remove(batch);
					return batch;
				}
			}
			return null;
		}
	}

	/** The response file to one batch. */
	private String respond(List<String> batch)
	{
		List<String> out = new ArrayList<String>();
		Map<String, String> header = read(batch.get(0));
		header.put("PIDPassword", "");
		header.put("SIDPassword", "");
		out.add(record("PID=", "PIDRecord", header));
		long orders = 0, total = 0, sale = 0, refund = 0;
		for (String line : batch)
		{
			if (!line.startsWith("M"))
				continue;
			Map<String, String> order = read(line);
			order.put("MerchantOrderNumber", order.get("OrderNumber"));
			order.putAll(GatewayAnswers.decide(order));
			out.add(record("M", "M", order));
			out.add(record("S", "S", order));
			long amount = Long.parseLong(order.get("Amount"));
			orders++;
			total += amount;
			if (sales.contains(order.get("ActionCode")))
				sale += amount;
			else if (refunds.contains(order.get("ActionCode")))
				refund += amount;
		}
		out.add(record("B", "B", totals("Batch", out.size(), orders, total, sale, refund)));
		out.add(record("T", "T", totals("File", out.size(), orders, total, sale, refund)));
		header.put("Function", "END");
		out.add(record("PID=", "PIDRecord", header));
		StringBuilder file = new StringBuilder();
		for (String record : out)
			file.append(file.length() == 0 ? "" : delimiter).append(record);
		return file.append(terminator).toString();
	}

	private static Map<String, String> totals(String prefix, long records, long orders, long total, long sales, long refunds)
	{
		Map<String, String> values = new HashMap<String, String>();
		values.put(prefix + "RecordCount", String.format("%09d", records));
		values.put(prefix + "OrderCount", String.format("%09d", orders));
		values.put(prefix + "AmountTotal", String.format("%014d", total));
		values.put(prefix + "AmountSales", String.format("%014d", sales));
		values.put(prefix + "AmountRefunds", String.format("%014d", refunds));
		return values;
	}

	/** One response record: the record type, then the format laid out, space-filled to 120. */
	private String record(String type, String format, Map<String, String> values)
	{
		StringBuilder record = new StringBuilder(answers.layout(format, values));
		while (record.length() < RECORD_LENGTH)
			record.append(' ');
		return record.replace(0, type.length(), type).toString();
	}

	/** The fields of one record by the response template's layout, trimmed. */
	private Map<String, String> read(String record)
	{
		return answers.readResponse(record.startsWith("PID=") ? "PIDRecord" : record.substring(0, 1), record);
	}
}
