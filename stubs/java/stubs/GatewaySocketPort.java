package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A plain socket port of the stand-in gateway: listens on loopback and serves each connection on a
 * thread of its own (the TCP, PNS and TCP batch ports).
 */
abstract class GatewaySocketPort implements Gateway.Port, Runnable
{
	private ServerSocket server;
	private String name;

	/** Opens the port and starts accepting on a daemon thread. */
	protected void listen(String name, int port) throws IOException
	{
		this.name = name;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this, "gateway-" + name + "-" + port);
		accept.setDaemon(true);
		accept.start();
	}

	/** Serves one connection, and closes it. */
	protected abstract void serve(Socket socket);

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
				Thread connection = new Thread("gateway-" + name + "-connection")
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
}
