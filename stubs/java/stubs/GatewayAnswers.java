package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stand-in gateway's answer logic, shared by its ports. It reads a request record by the
 * static formats of a request converter template (a format is known by the Default of its first
 * field, e.g. "AU"; its fields follow one another with their Length), and lays out the response
 * format that the template's MessageFormat names for it, by the Position/Length of each field of
 * the response template. A response field other than the indicator takes the request field of the
 * same name (echo: MerchantOrderNumber, Amount, ...), else the value of the approval rule (decide),
 * else its Default.
 */
public class GatewayAnswers
{
	/** A static format of a template: its fields in order, each with its layout. */
	static class Format
	{
		final List<Element> fields = new ArrayList<Element>();
	}

	private final Map<String, Format> requestFormats = new LinkedHashMap<String, Format>();
	private final Map<String, Format> responseFormats = new HashMap<String, Format>();
	private final Map<String, String> messageFormats = new HashMap<String, String>();
	private final int indicatorLength;
	private final String responseDelimiter;

	/** The online templates of <home>/converter. */
	public GatewayAnswers(String home) throws Exception
	{
		this(home, "SpectrumOnlineRequest.xml", "SpectrumOnlineResponse.xml");
	}

	public GatewayAnswers(String home, String requestTemplate, String responseTemplate) throws Exception
	{
		Document request = load(home, requestTemplate);
		Document response = load(home, responseTemplate);
		indicatorLength = Integer.parseInt(text(request, "FormatIndicatorLength", "0"));
		responseDelimiter = attribute(response, "MessageDelimiter", "Value", "\r");
		for (Element format : formats(request, "Request"))
		{
			Format f = read(format);
			requestFormats.put(text(f.fields.get(0), "Default", ""), f);
		}
		for (Element format : formats(response, "Response"))
			responseFormats.put(format.getNodeName(), read(format));
		NodeList nl = request.getElementsByTagName("MessageFormat");
		if (nl.getLength() > 0)
			for (Element message : children(nl.item(0)))
				messageFormats.put(message.getNodeName(), text(message, "Response", "").split(",")[0]);
	}

	/** Whether the record starts with the format indicator of a request format. */
	public boolean fits(String record)
	{
		return record.length() >= indicatorLength && requestFormats.containsKey(record.substring(0, indicatorLength));
	}

	/**
	 * The fields of one request record by name (text as sent, untrimmed). Throws
	 * IllegalArgumentException when the record fits no request format.
	 */
	public Map<String, String> read(String record)
	{
		if (!fits(record))
			throw new IllegalArgumentException("unknown format indicator");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int position = 0;
		for (Element field : requestFormats.get(record.substring(0, indicatorLength)).fields)
		{
			int length = Integer.parseInt(text(field, "Length", "0"));
			if (position + length > record.length())
				throw new IllegalArgumentException("the record is shorter than format " + record.substring(0, indicatorLength));
			fields.put(field.getNodeName(), record.substring(position, position + length));
			position += length;
		}
		return fields;
	}

	/** The whole response message (with the response template's MessageDelimiter) to one request record. */
	public String answer(String record)
	{
		Map<String, String> request = read(record);
		Map<String, String> values = new HashMap<String, String>(decide(request));
		values.putAll(request);
		return layout(messageFormats.get(record.substring(0, indicatorLength)), values) + responseDelimiter;
	}

	/**
	 * The approval rule: declined unless a test called Gateway.setApprove(true). Gives
	 * ApprovalStatus (A/D), AuthCode, ResponseCode (00/05) and ResponseMessage.
	 */
	public static Map<String, String> decide(Map<String, String> request)
	{
		Map<String, String> values = new HashMap<String, String>();
		if (Gateway.approves())
		{
			String seed = request.get("MerchantOrderNumber") + request.get("Amount");
			values.put("ApprovalStatus", "A");
			values.put("AuthCode", String.format("%06d", (seed.hashCode() & 0x7fffffff) % 1000000));
			values.put("ResponseCode", "00");
			values.put("ResponseMessage", "APPROVED");
		}
		else
		{
			values.put("ApprovalStatus", "D");
			values.put("AuthCode", "");
			values.put("ResponseCode", "05");
			values.put("ResponseMessage", "DECLINED");
		}
		return values;
	}

	/**
	 * One response format laid out from values by field name: each value trimmed, then put at the
	 * field's Position, numbers (Type N) right-justified with zeros, other text left-justified
	 * with spaces, cut to the field's Length; the format indicator (the field at Position 1) and a
	 * field without a value take their Default.
	 */
	public String layout(String responseFormat, Map<String, String> values)
	{
		StringBuilder out = new StringBuilder();
		for (Element field : responseFormats.get(responseFormat).fields)
		{
			int position = Integer.parseInt(text(field, "Position", "1")) - 1;
			int length = Integer.parseInt(text(field, "Length", "0"));
			String value = position == 0 ? null : values.get(field.getNodeName());
			value = value == null ? text(field, "Default", "") : value.trim();
			while (out.length() < position)
				out.append(' ');
			out.replace(position, position + length, pad(value, length, text(field, "Type", "A").equals("N")));
		}
		return out.toString();
	}

	/** Numbers right-justified with zeros, other text left-justified with spaces, cut to length. */
	static String pad(String value, int length, boolean number)
	{
		if (value.length() > length)
			value = value.substring(0, length);
		StringBuilder fill = new StringBuilder();
		while (fill.length() + value.length() < length)
			fill.append(number ? '0' : ' ');
		return number ? fill + value : value + fill;
	}

	/** The fields of one record by a response format's Position and Length, trimmed. */
	public Map<String, String> readResponse(String responseFormat, String record)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (Element field : responseFormats.get(responseFormat).fields)
		{
			int start = Math.min(Integer.parseInt(text(field, "Position", "1")) - 1, record.length());
			int end = Math.min(start + Integer.parseInt(text(field, "Length", "0")), record.length());
			values.put(field.getNodeName(), record.substring(start, end).trim());
		}
		return values;
	}

	private static Format read(Element format)
	{
		Format f = new Format();
		for (Element child : children(format))
			if ("Field".equals(child.getAttribute("Type")))
				f.fields.add(child);
		return f;
	}

	private static List<Element> formats(Document doc, String section)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element child : children(doc.getElementsByTagName(section).item(0)))
			if ("Format".equals(child.getAttribute("Type")))
				list.add(child);
		return list;
	}

	static List<Element> children(Node node)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		return list;
	}

	static Document load(String home, String name) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, "converter/" + name));
	}

	/** Text of the first element of that name under node (a document or an element), or def. */
	static String text(Node node, String name, String def)
	{
		NodeList nl = node instanceof Document ? ((Document) node).getElementsByTagName(name) : ((Element) node).getElementsByTagName(name);
		return nl.getLength() == 0 ? def : nl.item(0).getTextContent().trim();
	}

	private static String attribute(Document doc, String name, String attribute, String def)
	{
		NodeList nl = doc.getElementsByTagName(name);
		return nl.getLength() == 0 ? def : ((Element) nl.item(0)).getAttribute(attribute);
	}
}
