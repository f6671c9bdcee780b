package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The stand-in gateway's TCP port (TCPConnectConfig Port), spoken by the SDK's sockets and by the
 * proxy's SLM Destination: each message both ways is a 4-byte big-endian length and the body (the
 * proxy's SLM header, 00 00 and a 2-byte length, is the same bytes). A record that fits a request
 * format gets the computed answer (GatewayAnswers); any other record, e.g. a proxy command "!H..."
 * sent straight to the gateway, gets "T1"; a zero length is skipped.
 */
class GatewayTcpPort extends GatewaySocketPort
{
	private GatewayAnswers answers;

	public void start(String home, GatewayAnswers answers) throws Exception
	{
		this.answers = answers;
		listen("tcp", Integer.parseInt(Gateway.config(home, "TCPConnect", "Port")));
	}

	/** Answers each message on one connection until the peer closes it. */
	protected void serve(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true)
			{
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (body.length == 0)
					continue;
				String record = new String(body, "ISO-8859-1");
				String reply;
				try
				{
					reply = answers.answer(record);
				}
				catch (IllegalArgumentException ex)
				{
					reply = "T1";
				}
				byte[] bytes = reply.getBytes("ISO-8859-1");
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			}
		}
		catch (IOException ex)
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
}
