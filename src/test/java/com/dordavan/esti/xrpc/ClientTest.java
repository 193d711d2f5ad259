/*
 * Tests drive the XRPC client and the command-line tools against the running web application,
 * whose address, admin password and helper servers come from the statically imported TestServer.
 * Several tests share the echo helper, which makes one Admin.echoString call and asserts that it
 * succeeds. The tests that run console programs send System.out to a buffer, always put it back in
 * a finally block, and then search the captured text. The connection handler factory is static
 * client state, so the test that changes it restores the Sun factory in a finally block.
 */
package com.dordavan.esti.xrpc;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.commons.logging.LogFactory;

import org.junit.Test;

import com.dordavan.esti.util.ByteArrayDataSource;
import com.dordavan.esti.util.HTTPPost;
import com.dordavan.esti.xrpc.protocol.XRPCBufferedInputStream;
import com.dordavan.esti.xrpc.protocol.XRPCCall;
import com.dordavan.esti.xrpc.protocol.XRPCClient;
import com.dordavan.esti.xrpc.protocol.XRPCConnectionHandlerFactoryApacheHTTP;
import com.dordavan.esti.xrpc.protocol.XRPCConnectionHandlerFactorySunHTTP;
import com.dordavan.esti.xrpc.protocol.XRPCMultiPartInputStream;
import com.dordavan.esti.xrpc.protocol.XRPCRequest;
import com.dordavan.esti.xrpc.protocol.XRPCRequestHeaderHandler;
import com.dordavan.esti.xrpc.protocol.XRPCUtils;

/** The XRPC client side and the command-line tools against the running web application. */
public class ClientTest
{
	/**
	 * Adds the value as one unnamed parameter and uses the client's first error as the failure
	 * message, so a failed call shows its cause.
	 */
	private static String echo(XRPCClient client, String value)
	{
		XRPCCall call = new XRPCCall("Admin.echoString");
		call.addParameter(null, value);
		assertTrue(client.getFirstError(), client.invoke(call));
		return (String) call.getReturnValue();
	}

	@Test
	public void invokeWithBothConnectionHandlers() throws Exception
	{
		// The same checks run once with a Sun HTTP handler and once with an Apache HTTP handler,
		// so each transport is covered.
		for (XRPCClient client : new XRPCClient[] {
				new XRPCClient(new XRPCConnectionHandlerFactorySunHTTP().createHandler()),
				new XRPCClient(new XRPCConnectionHandlerFactoryApacheHTTP().createHandler()) }) {
			client.setURL(url());
			assertEquals("one", echo(client, "one"));
			XRPCCall a = new XRPCCall("Admin.echoString");
			a.addParameter(null, "a");
			XRPCCall bad = new XRPCCall("Admin.nope");
			XRPCCall status = new XRPCCall("Admin.getServerStatus");
			status.addParameter(null, PASSWORD);
			// The middle call names an unknown method, so invoke returns false for the batch, yet
			// the calls before and after it still get their own results, as the asserts below
			// show.
			assertFalse(client.invoke(new XRPCCall[] { a, bad, status }));
			assertEquals("a", a.getReturnValue());
			assertEquals("Server.methodNotFound", bad.getErrorCode());
			assertEquals("node1", ((Map) status.getReturnValue()).get("Runtime.NodeID"));
			assertSame(bad, client.getFirstFailedCall());
		}
		// Clients built from a URL alone take their handler from this static factory, hence the
		// class-name check below.
		XRPCClient.setConnectionHandlerFactory(new XRPCConnectionHandlerFactoryApacheHTTP());
		try {
			XRPCClient client = new XRPCClient(url());
			assertTrue(client.getConnectionHandler().getClass().getName().endsWith("ApacheHTTP"));
			assertEquals("two", echo(client, "two"));
		}
		finally {
			XRPCClient.setConnectionHandlerFactory(new XRPCConnectionHandlerFactorySunHTTP());
		}
	}

	@Test
	public void streamingCalls() throws Exception
	{
		XRPCClient client = new XRPCClient(url());
		XRPCCall echo = new XRPCCall("Admin.echoStream");
		// 1234 zero bytes go out as an octet-stream attachment, which the server is asked to echo
		// back.
		echo.addParameter(null, new DataHandler(new ByteArrayDataSource("application/octet-stream", new byte[1234], 0, 1234)));
		echo.addParameter(null, 0);
		// With a stream requested, the return value is a DataHandler over the live response, so it
		// must be read before closeResponseStream is called.
		echo.setStreamRequested(true);
		assertTrue(client.getFirstError(), client.invoke(echo));
		InputStream in = ((DataHandler) echo.getReturnValue()).getInputStream();
		assertEquals(1234, XRPCGetStreams.readData(in, 1234, true));
		client.closeResponseStream();

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// Anything printed here would fail the empty-output check below.
			assertTrue(XRPCGetStreams.getStreams(client, new int[] { 10, 70000 }, new int[] { 0, 0 }, true, false));
		}
		finally {
			System.setOut(out);
		}
		assertEquals("", printed.toString());
	}

	@Test
	public void clientErrorCodes() throws Exception
	{
		// Binding to port 0 finds a free port; closing the socket leaves nothing listening there,
		// so the connect fails with CONNECT_ERROR.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		XRPCClient down = new XRPCClient("http://127.0.0.1:" + port + "/esti/xrpc");
		XRPCCall call = new XRPCCall("Admin.echoString");
		call.addParameter(null, "x");
		assertFalse(down.invoke(call));
		assertEquals(XRPCClient.CONNECT_ERROR, down.getErrorCode());

		standIns();
		XRPCClient other = new XRPCClient("http://127.0.0.1:18081/");
		assertFalse(other.invoke(call));
		assertEquals(XRPCClient.RESPONSE_ERROR, other.getErrorCode());
	}

	@Test
	public void clientSessions() throws Exception
	{
		ESTIClient client = new ESTIClient(url());
		Map<String, String> login = new HashMap<String, String>();
		login.put(ESTIClient.AUTH_TYPE_KEY, ESTIClient.USERNAME_AUTH);
		login.put(ESTIClient.AUTH_PRODUCT_KEY, "demo");
		// Session handling is on but there is no ID until the first call logs in. After that the
		// client uses Session.loadSession as its init call and carries the same ID in its name tag
		// for later calls.
		client.manageSession(login);
		assertNull(client.getSessionID());
		assertEquals("x", echo(client, "x"));
		String sid = client.getSessionID();
		assertNotNull(sid);
		assertEquals("Session.loadSession", client.getInitCall().getName());
		assertTrue(client.getNameTag(), client.getNameTag().contains("SID=" + sid));
		assertEquals("y", echo(client, "y"));
		assertEquals(sid, client.getSessionID());

		ESTIClient unknown = new ESTIClient(url());
		// An ID the server never issued makes the ordinary call fail with the server's
		// sessionNotActive code.
		unknown.manageSession("no-such-sid", "demo");
		XRPCCall call = new XRPCCall("Admin.echoString");
		call.addParameter(null, "z");
		assertFalse(unknown.invoke(call));
		assertEquals("Server.sessionNotActive", unknown.getFirstErrorCode());

		// Passing null turns session handling off; plain calls still succeed without an init call.
		client.manageSession(null);
		assertNull(client.getInitCall());
		assertNull(client.getSessionID());
		assertEquals("w", echo(client, "w"));
	}

	private static final String README_REQUEST =
		"<request xmlns=\"http://www.dordavan.com/xrpc41\"><fn name=\"Admin.echoString\"><list><val>hello</val></list></fn></request>";

	@Test
	public void parseAndCompare() throws Exception
	{
		XRPCRequest r1 = XRPCUtils.parseRequest(README_REQUEST);
		XRPCRequest r2 = XRPCUtils.parseRequest(README_REQUEST);
		assertEquals("Admin.echoString", r1.getCalls().get(0).getName());
		assertTrue(XRPCUtils.requestsEqual(r1, r2));
		assertTrue(XRPCUtils.callsEqual(r1.getCalls().get(0), r2.getCalls().get(0)));
		// Changing only the parameter value is enough to make both the requests and the calls
		// compare unequal.
		XRPCRequest r3 = XRPCUtils.parseRequest(README_REQUEST.replace("hello", "other"));
		assertFalse(XRPCUtils.requestsEqual(r1, r3));
		assertFalse(XRPCUtils.callsEqual(r1.getCalls().get(0), r3.getCalls().get(0)));

		// Parsing a response against r1 fills in the return values of r1's own calls.
		XRPCUtils.parseResponse(r1, "<response xmlns=\"http://www.dordavan.com/xrpc41\">"
			+ "<fn name=\"Admin.echoString\" rc=\"OK\"><val>hello</val></fn></response>");
		assertEquals("hello", r1.getCalls().get(0).getReturnValue());

		// a document type whose definition is not at hand is not fetched
		XRPCRequest r4 = XRPCUtils.parseRequest("<!DOCTYPE request SYSTEM \"target/none.dtd\">" + README_REQUEST);
		assertTrue(XRPCUtils.requestsEqual(r2, r4));
	}

	@Test
	public void protocolStreamsAndCookies() throws Exception
	{
		// a part holding boundary text that is no boundary, then the next part
		byte[] body = "\r\n--b\r\nContent-ID: <1>\r\n\r\nA\r\n--bx\r\n--b\r\nContent-ID: <2>\r\n\r\nBC\r\n--b--".getBytes("US-ASCII");
		XRPCMultiPartInputStream root = new XRPCMultiPartInputStream(new ByteArrayInputStream(body),
			"\r\n--b".getBytes("US-ASCII"), 0, LogFactory.getLog(ClientTest.class));
		XRPCMultiPartInputStream part = root.getNextStream(2);
		byte[] buf = new byte[100];
		assertEquals(7, part.read(buf));
		assertEquals("A\r\n--bx", new String(buf, 0, 7, "US-ASCII"));
		part = part.getNextStream(2);
		assertEquals(2L, part.skip(Long.MAX_VALUE));

		// buffered bytes are returned without waiting on a source that has nothing more yet
		for (int len : new int[] { 1000, 2000 }) {
			// The source fails the test if it is read while it has nothing left, so any blocking
			// read on an idle source would show.
			InputStream source = new ByteArrayInputStream(new byte[600]) {
				@Override
				public synchronized int read(byte[] b, int off, int len) {
					assertTrue("read from an idle source", available() > 0);
					return super.read(b, off, len);
				}
			};
			XRPCBufferedInputStream in = new XRPCBufferedInputStream(source, 1024);
			assertEquals(10, in.read(buf, 0, 10));
			// The first read leaves 600 - 10 = 590 buffered bytes. A request for 1000 or 2000
			// bytes must return those 590 without going back to the now empty source.
			assertEquals(590, in.read(new byte[len], 0, len));
		}

		// Slashes and "=" in the value stay intact, and rebuilding from the parsed list gives back
		// only the name=value pair, without the Path attribute.
		List<XRPCRequestHeaderHandler.XRPCHeader> cookies = XRPCRequestHeaderHandler.parseCookieValue(
			new ArrayList<XRPCRequestHeaderHandler.XRPCHeader>(), "SID=a/b==; Path=/", 1);
		assertEquals("a/b==", cookies.get(0).value);
		assertEquals("SID=a/b==", XRPCRequestHeaderHandler.buildCookieValue(cookies));
	}

	@Test
	public void echoBenchmarkReportsNoErrors() throws Exception
	{
		// The run is repeated for each handler code. The captured summary must report zero errors.
		for (String handler : new String[] { "S", "A" }) {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			PrintStream out = System.out;
			System.setOut(new PrintStream(printed, true));
			try {
				XRPCEchoBenchmark.main(new String[] { url(), handler, "2", "3", "0", "20", "0" });
			}
			finally {
				System.setOut(out);
			}
			assertTrue(printed.toString(), printed.toString().contains("Errors: 0 (0.0%)"));
		}
	}

	@Test
	public void getStreamsProgramChecksEveryStream() throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			XRPCGetStreams.main(new String[] { url(), "1", "100 5000", "0 0" });
		}
		finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// With sizes "100 5000", the second stream should be reported at 5000 bytes, and no line
		// should contain ERROR.
		assertTrue(text, text.contains("Read stream 2 (5000 bytes)"));
		assertFalse(text, text.contains("ERROR"));
	}

	@Test
	public void httpPostProgramPrintsTheResponse() throws Exception
	{
		File request = new File("target/echo-request.xml");
		Files.write(request.toPath(), README_REQUEST.getBytes("UTF-8"));
		// HTTPPost runs in its own JVM with the request file as standard input and error output
		// merged into the output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes", HTTPPost.class.getName(), url())
			.redirectInput(request).redirectErrorStream(true).start();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] b = new byte[4096];
		int n;
		// The output is drained until end of stream before waitFor, so the child never blocks on a
		// full pipe.
		while ((n = in.read(b)) > 0) {
			printed.write(b, 0, n);
		}
		assertEquals(0, p.waitFor());
		// The response is expected to put a line break between the fn element and its value.
		assertTrue(printed.toString(), printed.toString().contains("<fn name=\"Admin.echoString\" rc=\"OK\">\n<val>hello</val>"));
	}
}
