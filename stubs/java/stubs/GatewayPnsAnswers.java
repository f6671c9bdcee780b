package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stand-in gateway's answer to a PNS (bitmap) message, read and laid out by the PNS converter
 * templates of <home>/converter: the request is the message type, the primary bitmap and the bit
 * formats of SpectrumOnlinePNSRequest.xml (fixed Length, or a numeric PrefixLength before the
 * data); the response is the message type plus 10, the bitmap and every bit of
 * SpectrumOnlinePNSResponse.xml whose fields have a value: the request field of the same name
 * (echo), else the approval rule's value (GatewayAnswers.decide: ResponseCode, AuthCode).
 */
public class GatewayPnsAnswers
{
	/** bit number -> fields (name, Length, PrefixLength or Position, Type) of the request template */
	private final Map<Integer, List<Element>> requestBits = new TreeMap<Integer, List<Element>>();
	/** bit number -> fields of the response template */
	private final Map<Integer, List<Element>> responseBits = new TreeMap<Integer, List<Element>>();
	private final int typeLength;

	public GatewayPnsAnswers(String home) throws Exception
	{
		Document request = GatewayAnswers.load(home, "SpectrumOnlinePNSRequest.xml");
		Document response = GatewayAnswers.load(home, "SpectrumOnlinePNSResponse.xml");
		for (Element format : GatewayAnswers.children(request.getElementsByTagName("BitMap").item(0)))
			requestBits.put(Integer.valueOf(format.getAttribute("Bit")), GatewayAnswers.children(format));
		String prefix = GatewayAnswers.text(response.getDocumentElement(), "FormatPrefix", null);
		for (Element format : GatewayAnswers.children(response.getElementsByTagName("Response").item(0)))
			if (format.getNodeName().startsWith(prefix))
				responseBits.put(Integer.valueOf(format.getNodeName().substring(prefix.length())), GatewayAnswers.children(format));
		typeLength = Integer.parseInt(GatewayAnswers.text((Element) response.getElementsByTagName("PrimaryBitMap").item(0), "Position", null));
	}

	/**
	 * The fields of one request message by name, MessageType first. Throws
	 * IllegalArgumentException when the message does not fit the request template.
	 */
	public Map<String, String> read(byte[] message)
	{
		try
		{
			String data = new String(message, "ISO-8859-1");
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("MessageType", data.substring(0, typeLength));
			int position = typeLength + 8;
			for (int bit = 2; bit <= 64; bit++)
			{
				if ((message[typeLength + (bit - 1) / 8] & (0x80 >> ((bit - 1) % 8))) == 0)
					continue;
				List<Element> format = requestBits.get(bit);
				if (format == null)
					throw new IllegalArgumentException("bit " + bit + " is not in the request template");
				for (Element field : format)
				{
					int length = number(field, "Length");
					String prefix = GatewayAnswers.text(field, "PrefixLength", null);
					if (prefix != null)
					{
						int digits = Integer.parseInt(prefix);
						length = Integer.parseInt(data.substring(position, position + digits));
						position += digits;
					}
					fields.put(field.getNodeName(), data.substring(position, position + length));
					position += length;
				}
			}
			if (position != message.length)
				throw new IllegalArgumentException((message.length - position) + " bytes left over");
			return fields;
		}
		catch (IllegalArgumentException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("not a PNS message: " + ex, ex);
		}
	}

	/** The response message to one request (as read()). */
	public byte[] answer(Map<String, String> request) throws IOException
	{
		Map<String, String> values = new LinkedHashMap<String, String>(GatewayAnswers.decide(request));
		values.putAll(request);
		byte[] bitmap = new byte[8];
		StringBuilder data = new StringBuilder();
		for (Map.Entry<Integer, List<Element>> bit : responseBits.entrySet())
		{
			StringBuilder format = new StringBuilder();
			for (Element field : bit.getValue())
			{
				String value = values.get(field.getNodeName());
				if (value == null || value.trim().length() == 0)
				{
					format = null;
					break;
				}
				format.append(GatewayAnswers.pad(value.trim(), number(field, "Length"), "N".equals(GatewayAnswers.text(field, "Type", null))));
			}
			if (format == null)
				continue;
			int n = bit.getKey();
			bitmap[(n - 1) / 8] |= 0x80 >> ((n - 1) % 8);
			data.append(format);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(String.format("%0" + typeLength + "d", Integer.parseInt(request.get("MessageType")) + 10).getBytes("ISO-8859-1"));
		out.write(bitmap);
		out.write(data.toString().getBytes("ISO-8859-1"));
		return out.toByteArray();
	}

	/**
	 * The answer to one PNS message that came over HTTPS (an upload or a stateless transaction), or
	 * null when it fits no template; logs the connection and upload headers with the fields.
	 */
	public byte[] answerHttps(HttpExchange exchange, byte[] body) throws IOException
	{
		Headers headers = exchange.getRequestHeaders();
		String arrived = "https connection " + exchange.getRemoteAddress().getPort() + " Header-Record=" + headers.getFirst("Header-Record") + " Stateless-Transaction="
			+ headers.getFirst("Stateless-Transaction") + " Connection=" + headers.getFirst("Connection");
		try
		{
			Map<String, String> request = read(body);
			byte[] reply = answer(request);
			GatewayPnsPort.log(arrived + " <- " + request + " -> " + new String(reply, 0, 4, "ISO-8859-1"));
			return reply;
		}
		catch (IllegalArgumentException ex)
		{
			GatewayPnsPort.log(arrived + " <- " + body.length + " bytes that fit no PNS template: " + ex.getMessage());
			return null;
		}
	}

	private static int number(Element element, String name)
	{
		return Integer.parseInt(GatewayAnswers.text(element, name, null));
	}
}
