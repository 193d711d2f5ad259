package com.dordavan.esti;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Starts the real web application (src/main/webapp) once per test JVM in an
 * embedded Jetty, with the shipped conf/ files copied to target/test-conf so
 * that tests may change them, and the GreenMail SMTP server that
 * conf/admin.xml names.
 */
public final class TestServer
{
	public static final String PASSWORD = "secret";
	public static final String NS = "http://www.dordavan.com/xrpc41";
	public static final File CONF = new File("target/test-conf");

	private static String s_url;
	private static boolean s_standIns;
	private static GreenMail s_mail;

	private TestServer() {}

	/** Returns the XRPC URL of the running web application, starting it on first use. */
	public static synchronized String url() throws Exception
	{
		if (s_url == null) {
			start();
		}
		return s_url;
	}

	public static GreenMail mail() throws Exception
	{
		url();
		return s_mail;
	}

	private static void start() throws Exception
	{
		CONF.mkdirs();
		for (File f : new File("conf").listFiles()) {
			Files.copy(f.toPath(), new File(CONF, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Properties init = new Properties();
		InputStream in = new FileInputStream("conf/esti.properties");
		init.load(in);
		in.close();
		init.setProperty("server.config.dir", CONF.getPath());
		File initFile = new File(CONF, "esti.properties");
		OutputStream out = new FileOutputStream(initFile);
		init.store(out, null);
		out.close();

		s_mail = new GreenMail(ServerSetupTest.SMTP);
		s_mail.start();

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		new EnvEntry(server, "esti/initFilePath", initFile.getPath(), true);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/esti");
		webapp.setParentLoaderPriority(true);
		webapp.setConfigurations(new Configuration[] {
			new WebInfConfiguration(), new WebXmlConfiguration(),
			new EnvConfiguration(), new PlusConfiguration() });
		// JSP support for demo.jsp, as jetty:run has it
		webapp.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(
			new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		s_url = "http://127.0.0.1:" + port + "/esti/xrpc";
	}

	/** Starts the stand-in servers of stubs/ on the ports conf/connectors.xml names, once. */
	public static synchronized void standIns() throws Exception
	{
		if (!s_standIns) {
			com.dordavan.esti.stubs.HttpEchoServer.start(18081);
			com.dordavan.esti.stubs.DPSServer.start(18082);
			com.dordavan.esti.stubs.TNSServer.start(18083);
			s_standIns = true;
		}
	}

	/** Creates a context of the running runtime, as a component sees it; the caller cleans it up. */
	public static ESTIContext context() throws Exception
	{
		url();
		return ESTIServletContextFactory.newContext(System.currentTimeMillis());
	}

	/** Returns a service that the running registry hands out. */
	public static Object service(Class type) throws Exception
	{
		ESTIContext ctx = context();
		try {
			return ctx.getService(type);
		}
		finally {
			ctx.cleanup();
		}
	}

	/** POSTs the calls every 100 ms, for up to five seconds, until the answer contains the text. */
	public static boolean waitFor(String calls, String answer) throws Exception
	{
		for (int i = 0; i < 50; i++) {
			if (post(request(calls)).contains(answer)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits up to ten seconds for a mail whose subject and body contain the texts. */
	public static MimeMessage awaitMail(String subject, String body) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		do {
			for (MimeMessage m : mail().getReceivedMessages()) {
				if (m.getSubject().contains(subject) && ((String) m.getContent()).contains(body)) {
					return m;
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("No mail: " + subject);
	}

	/** Writes a file of the test configuration with every "from" replaced by "to"; returns the old text. */
	public static String rewrite(String name, String from, String to) throws Exception
	{
		url();
		File f = new File(CONF, name);
		String old = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		write(name, old.replace(from, to));
		return old;
	}

	/** Writes a file of the test configuration, with a modification time later than the last one. */
	public static void write(String name, String text) throws Exception
	{
		File f = new File(CONF, name);
		long last = f.lastModified();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		if (f.lastModified() <= last) {
			f.setLastModified(last + 1000);
		}
	}

	/** Wraps calls ("fn" elements) into an XRPC request document. */
	public static String request(String calls)
	{
		return "<request xmlns=\"" + NS + "\">" + calls + "</request>";
	}

	/** Returns one "fn" element calling api with the given string values. */
	public static String fn(String api, String... values)
	{
		StringBuilder sb = new StringBuilder("<fn name=\"" + api + "\"><list>");
		for (String v : values) {
			sb.append("<val>").append(v).append("</val>");
		}
		return sb.append("</list></fn>").toString();
	}

	/** POSTs a request document, with header name/value pairs, and returns the open connection. */
	public static HttpURLConnection open(String body, String... headers) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url()).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		for (int i = 0; i + 1 < headers.length; i += 2) {
			if (headers[i].equals("Content-Type")) {
				conn.setRequestProperty(headers[i], headers[i + 1]);
			} else {
				conn.addRequestProperty(headers[i], headers[i + 1]);
			}
		}
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return conn;
	}

	/** POSTs a request document and returns the response body. */
	public static String post(String body, String... headers) throws Exception
	{
		return read(open(body, headers));
	}

	/** GETs the XRPC URL with a query string and returns the response body. */
	public static String get(String query) throws Exception
	{
		return read((HttpURLConnection) new URL(url() + query).openConnection());
	}

	public static String read(HttpURLConnection conn) throws Exception
	{
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
