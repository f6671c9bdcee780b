package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

/**
 * The stand-in gateway's PNS port (PNSConnectConfig Port; PNSUploadConfig names the same port), for
 * online PNS messages and PNS uploads alike: each message both ways is a 2-byte big-endian length,
 * 4 zero bytes and the body. Every message on a connection gets the computed bitmap reply
 * (GatewayPnsAnswers); a message that fits no template closes the connection. Each arrival is
 * logged on standard output. A message from the proxy's PNS Destination starts with its 17-byte
 * message ID ("$$UPTD008" and 8 hex digits, PNSAddMessageID), which goes back before the reply.
 */
class GatewayPnsPort extends GatewaySocketPort
{
	private GatewayPnsAnswers answers;

	public void start(String home, GatewayAnswers shared) throws Exception
	{
		answers = new GatewayPnsAnswers(home);
		listen("pns", Integer.parseInt(Gateway.config(home, "PNSConnect", "Port")));
	}

	/** Answers each message on one connection until the peer closes it. */
	protected void serve(Socket socket)
	{
		String peer = "pns connection " + socket.getPort();
		log(peer + " opened");
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true)
			{
				byte[] body = new byte[in.readUnsignedShort()];
				in.readInt();
				in.readFully(body);
				if (body.length == 0)
					continue;
				int id = new String(body, "ISO-8859-1").startsWith("$$UPTD008") ? 17 : 0;
				byte[] reply;
				try
				{
					Map<String, String> request = answers.read(Arrays.copyOfRange(body, id, body.length));
					reply = answers.answer(request);
					log(peer + " <- " + request + " -> " + new String(reply, 0, 4, "ISO-8859-1"));
				}
				catch (IllegalArgumentException ex)
				{
					log(peer + " <- " + body.length + " bytes that fit no PNS template: " + ex.getMessage());
					return;
				}
				out.writeShort(id + reply.length);
				out.writeInt(0);
				out.write(body, 0, id);
				out.write(reply);
				out.flush();
			}
		}
		catch (EOFException ex)
		{
		}
		catch (Exception ex)
		{
			log(peer + " failed: " + ex);
		}
		finally
		{
			log(peer + " closed");
			try
			{
				socket.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	static void log(String line)
	{
		System.out.println("[stand-in gateway] " + line);
	}
}
