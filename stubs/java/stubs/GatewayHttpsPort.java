package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in gateway's HTTPS port (HTTPSConnectConfig Port and AuthorizationURI) on TLS. A POST
 * gets 200 with the response in its body; a malformed request gets 412 with Error-Code and
 * Error-Reason headers: 301 no Auth-MID header, 302 a body that fits no request format (SLM or PNS), 303 an
 * Auth-MID that is not the MerchantID of the body.
 */
class GatewayHttpsPort implements Gateway.Port, HttpHandler
{
	private HttpsServer server;
	private GatewayAnswers answers;
	private GatewayPnsAnswers pns;

	public void start(String home, GatewayAnswers answers) throws Exception
	{
		this.answers = answers;
		pns = new GatewayPnsAnswers(home);
		int port = Integer.parseInt(Gateway.config(home, "HTTPSConnect", "Port"));
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(Gateway.tls(home)));
		server.createContext("/" + Gateway.config(home, "HTTPSConnect", "AuthorizationURI"), this);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			body.write(buffer, 0, n);
		String record = new String(body.toByteArray(), "ISO-8859-1");
		String mid = exchange.getRequestHeaders().getFirst("Auth-MID");
		if (mid == null)
		{
			refuse(exchange, 301, "Auth-MID header missing");
			return;
		}
		// a PNS message, an upload (Stateless-Transaction: false) or a stateless transaction whose body
		// has no SLM format indicator, gets the bitmap reply of GatewayPnsAnswers
		if ("false".equals(exchange.getRequestHeaders().getFirst("Stateless-Transaction")) || !answers.fits(record))
		{
			byte[] pnsReply = pns.answerHttps(exchange, body.toByteArray());
			if (pnsReply == null)
			{
				refuse(exchange, 302, "Malformed PNS message");
				return;
			}
			exchange.sendResponseHeaders(200, pnsReply.length);
			exchange.getResponseBody().write(pnsReply);
			exchange.close();
			return;
		}
		String reply;
		try
		{
			Map<String, String> request = answers.read(record);
			if (request.containsKey("MerchantID") && !request.get("MerchantID").equals(mid))
			{
				refuse(exchange, 303, "Auth-MID is not the merchant of the request");
				return;
			}
			reply = answers.answer(record);
		}
		catch (IllegalArgumentException ex)
		{
			refuse(exchange, 302, "Malformed request: " + ex.getMessage());
			return;
		}
		byte[] bytes = reply.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void refuse(HttpExchange exchange, int code, String reason) throws IOException
	{
		exchange.getResponseHeaders().add("Error-Code", Integer.toString(code));
		exchange.getResponseHeaders().add("Error-Reason", reason);
		exchange.sendResponseHeaders(412, -1);
		exchange.close();
	}
}
