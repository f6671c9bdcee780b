package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * A plain stand-in for the payment gateway, not the real one. It listens on loopback only, on the
 * ports read from <home>/config/<Module>Config.xml, and answers each request with a response laid
 * out by the converter templates of <home>/converter, computed from that request (GatewayAnswers).
 * It declines every authorization unless a test calls setApprove(true).
 * Usage: Gateway <home>
 */
public class Gateway
{
	/** One listener of the stand-in; each port is its own class, listed in start(). */
	interface Port
	{
		void start(String home, GatewayAnswers answers) throws Exception;

		void stop();
	}

	private static volatile boolean approve = false;

	private final List<Port> ports = new ArrayList<Port>();

	public static void setApprove(boolean value)
	{
		approve = value;
	}

	static boolean approves()
	{
		return approve;
	}

	/** Starts every port of the stand-in for this SDK home. */
	public static Gateway start(String home) throws Exception
	{
		Gateway gateway = new Gateway();
		GatewayAnswers answers = new GatewayAnswers(home);
		gateway.ports.add(new GatewayHttpsPort());
		gateway.ports.add(new GatewayTcpPort());
		gateway.ports.add(new GatewayPnsPort());
		gateway.ports.add(new GatewayBatchPort());
		for (int i = 0; i < gateway.ports.size(); i++)
		{
			try
			{
				gateway.ports.get(i).start(home, answers);
			}
			catch (Exception ex)
			{
				// a port that cannot open leaves none of the others open
				for (Port started : gateway.ports.subList(0, i))
					started.stop();
				throw ex;
			}
		}
		return gateway;
	}

	public void stop()
	{
		for (Port port : ports)
			port.stop();
	}

	/** The text of /<module>Config/<element> in <home>/config/<module>Config.xml. */
	static String config(String home, String module, String element) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, "config/" + module + "Config.xml"));
		return XPathFactory.newInstance().newXPath().evaluate("/" + module + "Config/" + element, doc).trim();
	}

	/**
	 * TLS for the stand-in's ports: a self-signed certificate for localhost, made on the first start
	 * with keytool into <home>/config/gateway-tls/ (gateway.p12), with truststore.p12 holding the
	 * certificate for the SDK's TrustStorePath.
	 */
	static synchronized SSLContext tls(String home) throws Exception
	{
		File dir = new File(home, "config/gateway-tls");
		File keys = new File(dir, "gateway.p12");
		if (!keys.exists())
		{
			dir.mkdirs();
			File cert = new File(dir, "gateway.cer");
			keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit");
			keytool("-exportcert", "-rfc", "-alias", "gateway", "-file", cert.getPath(), "-keystore", keys.getPath(), "-storepass", "changeit");
			keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(),
				"-storetype", "PKCS12", "-keystore", new File(dir, "truststore.p12").getPath(), "-storepass", "changeit");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keys);
		try
		{
			store.load(in, "changeit".toCharArray());
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		for (String arg : args)
			command.add(arg);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream out = process.getInputStream();
		while (out.read() != -1)
			;
		if (process.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + command);
	}

	public static void main(String[] args) throws Exception
	{
		start(args[0]);
		System.out.println("Stand-in gateway for " + args[0] + " started on loopback (declines every authorization)");
		Thread.currentThread().join();
	}
}
