package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The stand-in gateway's TCP port (TCPConnectConfig Port), spoken by the SDK's sockets and by the
 * proxy's SLM Destination: each message both ways is a 4-byte big-endian length and the body (the
 * proxy's SLM header, 00 00 and a 2-byte length, is the same bytes). A record that fits a request
 * format gets the computed answer (GatewayAnswers); any other record, e.g. a proxy command "!H..."
 * sent straight to the gateway, gets "T1"; a zero length is skipped.
 */
class GatewayTcpPort implements Gateway.Port, Runnable
{
	private ServerSocket server;
	private GatewayAnswers answers;

	public void start(String home, GatewayAnswers answers) throws Exception
	{
		this.answers = answers;
		int port = Integer.parseInt(Gateway.config(home, "TCPConnect", "Port"));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this, "gateway-tcp-" + port);
		accept.setDaemon(true);
		accept.start();
	}

	public void stop()
	{
		try
		{
			server.close();
		}
		catch (IOException ex)
		{
		}
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				Thread connection = new Thread("gateway-tcp-connection")
				{
					public void run()
					{
						serve(socket);
					}
				};
				connection.setDaemon(true);
				connection.start();
			}
			catch (IOException ex)
			{
			}
		}
	}

	/** Answers each message on one connection until the peer closes it. */
	private void serve(Socket socket)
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
