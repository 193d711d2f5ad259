/*
 * Exercises DataConnection pools, both those of the running web application and private factories
 * built from inline XML. The shared factory comes from the service registry and talks to the HTTP,
 * DPS and TNS stub servers that standIns starts once on fixed ports; the private factories from
 * own are built from CONFIG, a one-group, one-pool template whose connector class, URL and other
 * text can be swapped. Connections are taken with getDataConnection or getGroupConnection and
 * handed back with returnToPool, and the tests rely on that pairing to check reuse, recycling,
 * eviction and reaping.
 */
package com.dordavan.esti.connectors;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dordavan.esti.util.KeyValuePair;

/** The DataConnection pools of the running web application against the stand-ins of stubs/. */
public class DataConnectionTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The stub servers must be listening before any test, because conf/connectors.xml points
		// the shared pools at their ports.
		standIns();
	}

	private static DataConnectionFactory factory() throws Exception
	{
		return (DataConnectionFactory) service(DataConnectionFactory.class);
	}

	private static String repeat(char c, int n)
	{
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	@Test
	public void eachConnectorSendsAndReceives() throws Exception
	{
		DataConnectionFactory f = factory();
		DataConnection post = f.getDataConnection("HttpPost");
		post.send("echo", "hello post", null);
		assertEquals("hello post", post.getResponseString());
		int id = post.getID();
		post.returnToPool();
		DataConnection again = f.getDataConnection("HttpPost");
		// A connection that was returned is expected to be handed out again to the next caller, so
		// its id comes back.
		assertEquals(id, again.getID());
		again.returnToPool();

		DataConnection get = f.getDataConnection("HttpGet");
		get.send("query", "a=1&b=two", null);
		assertEquals("a=1&b=two", get.getResponseString());
		get.returnToPool();
		// A private HttpGet pool whose URL already carries a query: the sent query is appended
		// after an ampersand, giving x=1&a=1.
		get = own("HttpGet", "http://127.0.0.1:18081/get?x=1", "", "").getDataConnection("p");
		get.send("query", "a=1", null);
		assertEquals("x=1&a=1", get.getResponseString());

		DataConnection dps = f.getDataConnection("DPS");
		assertEquals(29, dps.ping());
		// A 3000-character field checks that a long value comes back whole.
		String big = repeat('x', 3000);
		dps.send("records", "first=1&big=" + big, null);
		// getResponseObject returns one key/value pair per call and null after the last, so the
		// two fields are read back in the order they were sent.
		KeyValuePair kv = dps.getResponseObject();
		assertEquals("first", kv.getKey());
		assertEquals("1", ((ByteBuffer) kv.getValue()).getStringValue());
		kv = dps.getResponseObject();
		assertEquals("big", kv.getKey());
		assertEquals(big, ((ByteBuffer) kv.getValue()).getStringValue());
		assertNull(dps.getResponseObject());
		dps.returnToPool();

		DataConnection tns = f.getDataConnection("TNS");
		tns.send("echo", "hello tns", null);
		assertEquals("hello tns", tns.getResponseString());
		assertEquals(4, tns.ping());
		tns.returnToPool();
	}

	@Test
	public void groupsDefaultsAndPing() throws Exception
	{
		DataConnectionFactory f = factory();
		DataConnection first = f.getGroupConnection("http");
		DataConnection second = f.getGroupConnection("http");
		// Two group connections held at the same time land on different services of the http
		// group.
		assertFalse(first.getServiceName().equals(second.getServiceName()));
		first.returnToPool();
		second.returnToPool();
		// The default connector for the operation echo is expected to resolve to the HttpPost
		// pool.
		assertEquals("HttpPost", f.getDefaultConnector("echo").getConnectorName());
		DataConnection post = f.getDataConnection(f.getDefaultConnector("echo").getConnectorName());
		assertEquals(4, post.ping());
		post.returnToPool();
	}

	@Test
	public void statusAndRecycleOverXrpc() throws Exception
	{
		String status = post(request(fn("Admin.getStatusValue", PASSWORD,
			"/Components/BLC-DataConnection/DataConnectionFactory/Pools/TNS/TNS.URL.1")));
		// TNS.URL.1 is the first configured address of the TNS pool as the status tree reports it.
		assertTrue(status, status.contains("<val name=\"Value\">127.0.0.1:18083</val>"));
		DataConnectionFactory f = factory();
		DataConnection before = f.getDataConnection("HttpGet");
		before.returnToPool();
		// After recycleConnectors the next connection handed out has a new id yet still sends and
		// receives.
		assertTrue(post(request(fn("Admin.recycleConnectors", PASSWORD))).contains("rc=\"OK\""));
		DataConnection after = f.getDataConnection("HttpGet");
		assertTrue(after.getID() != before.getID());
		after.send("q", "x=1", null);
		assertEquals("x=1", after.getResponseString());
		after.returnToPool();
	}

	@Test
	public void reloadReplacesThePools() throws Exception
	{
		DataConnectionFactory f = factory();
		// rewrite changes the file under target/test-conf and moves its modification time forward
		// so the change is picked up as a newer file.
		String old = rewrite("connectors.xml", "<URL>http://127.0.0.1:18081/get</URL>",
			"<URL>http://127.0.0.1:18081/get2</URL>");
		try {
			// Polls up to 50 times at 100 ms, about five seconds, until the pool no longer reports
			// the old URL.
			for (int i = 0; i < 50 && f.getPoolConfigData("HttpGet").getHost(0).endsWith("/get"); i++) {
				Thread.sleep(100);
			}
			assertEquals("http://127.0.0.1:18081/get2", f.getPoolConfigData("HttpGet").getHost(0));
		}
		finally {
			// Writing the old text back moves the modification time forward again, so the shared
			// pools return to the shipped URL for the other tests.
			write("connectors.xml", old);
		}
	}

	@Test
	public void mockFactoryAndConnector() throws Exception
	{
		MockConnector conn = new MockConnector();
		conn.setServiceName("mock");
		conn.setRequestString("question");
		conn.setResponseString("answer");
		// The mock connector answers its response only when the sent text equals the request
		// string; other text throws an IllegalStateException that names it, as checked below.
		DataConnectionFactory f = new MockDataConnectionFactory(conn);
		DataConnection c = f.getDataConnection("any");
		c.send("op", "question", null);
		assertEquals("answer", c.getResponseString());
		try {
			c.send("op", "other", null);
			fail();
		}
		catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("other"));
		}
	}

	/**
	 * The format arguments are the pool name of the default connector d and the pool URL. The
	 * single pool p allows one connector and one connect error, with a maxMBytes of 1 and timeouts
	 * of 2 and 5.
	 */
	private static final String CONFIG = "<services><reaper sleepPeriod=\"60\"/>"
		+ "<conn-defaults><conn-default name=\"d\" connectorName=\"%s\" envID=\"e\"/></conn-defaults>"
		+ "<group name=\"g\"><connector name=\"p\" className=\"com.dordavan.esti.connectors.HttpPostConnector\""
		+ " min=\"1\" max=\"1\" connectErrorMax=\"1\"><pooling enabled=\"true\"/>"
		+ "<conn-limits maxMBytes=\"1\" connectTimeout=\"2\" readTimeout=\"5\"/>"
		+ "<URL>%s</URL></connector></group></services>";

	/**
	 * Passing a pool name other than p for the default connector makes construction fail, as
	 * connectorErrors checks with nope.
	 */
	private static DataConnectionFactoryImpl own(String pool, String url) throws Exception
	{
		return new DataConnectionFactoryImpl(new ByteArrayInputStream(String.format(CONFIG, pool, url).getBytes("UTF-8")));
	}

	/** A factory whose pool "p" holds connectors of the given type, with config text replaced. */
	private static DataConnectionFactoryImpl own(String type, String url, String from, String to) throws Exception
	{
		// Replacing HttpPost turns HttpPostConnector into the connector class of the given type,
		// and the optional from/to pair edits any other attribute.
		return new DataConnectionFactoryImpl(new ByteArrayInputStream(String.format(CONFIG, "p", url)
			.replace("HttpPost", type).replace(from, to).getBytes("UTF-8")));
	}

	private static int reapers()
	{
		// Counts live threads named ConnectionReaper, so a started reaper shows up as one more
		// than before.
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("ConnectionReaper")) {
				count++;
			}
		}
		return count;
	}

	/** Sends text on a TNS connection to server, answers it and returns the server side stream. */
	private static InputStream exchange(DataConnection conn, ServerSocket server, String text) throws Exception
	{
		// The client connects during send, and the connection waits in the listen backlog until
		// accept below takes it.
		conn.send("op", text, null);
		Socket s = server.accept();
		s.setSoTimeout(5000);
		InputStream in = s.getInputStream();
		// Each message is expected on the wire as its single character followed by a zero byte,
		// and the reply is written in the same form.
		assertEquals(text.charAt(0), in.read());
		assertEquals(0, in.read());
		s.getOutputStream().write(new byte[] { (byte) text.charAt(0), 0 });
		assertEquals(text, conn.getResponseString());
		// The server-side stream is returned so the caller can later read -1 once the pool closes
		// the client socket.
		return in;
	}

	@Test
	public void droppedTnsConnectionsAreClosed() throws Exception
	{
		// An ephemeral loopback port with a five-second accept timeout, so a connection that never
		// arrives fails the test instead of hanging it.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		try {
			DataConnectionFactoryImpl f = own("TNS", "127.0.0.1:" + server.getLocalPort(),
				"readTimeout=\"5\"", "readTimeout=\"5\" nonuseTimeout=\"1\"");
			DataConnection a = f.getDataConnection("p");
			// Taking a second connection goes past max=1, so the pool briefly holds two
			// connectors.
			DataConnection b = f.getDataConnection("p");
			InputStream inA = exchange(a, server, "x");
			InputStream inB = exchange(b, server, "y");
			// returned while the pool is over its max of 1
			b.returnToPool();
			// Reading -1 shows the client side closed the socket, so the connector returned over
			// the limit was closed rather than kept.
			assertEquals(-1, inB.read());
			a.returnToPool();
			Thread.sleep(1100);
			// idle past its nonuse timeout
			f.reapPools();
			// The remaining connector, idle past its timeout, is closed by an explicit reapPools
			// call without a running reaper thread.
			assertEquals(-1, inA.read());

			// a reply cut short leaves the connector invalid
			DataConnection c = f.getDataConnection("p");
			c.send("op", "z", null);
			Socket s = server.accept();
			// Takes the two request bytes, then closes without replying.
			s.getInputStream().read(new byte[2]);
			s.close();
			try {
				c.getResponseString();
				fail();
			}
			catch (ConnectorException e) {
				assertTrue(((DataConnectionAdmin) c).isInvalid());
			}
		}
		finally {
			server.close();
		}
	}

	@Test
	public void connectorErrors() throws Exception
	{
		// Nothing listens on loopback port 1, so the connection is refused and reported with the
		// connection-error code.
		DataConnection down = own("p", "http://127.0.0.1:1/").getDataConnection("p");
		try {
			down.send("op", "x", null);
			fail();
		}
		catch (ConnectionRefusedException e) {
			assertEquals(ConnectorException.CONNECTION_ERROR, e.getCode());
		}

		DataConnection post = factory().getDataConnection("HttpPost");
		// One more than a million characters, so the reply is expected to pass the shared pool's
		// byte limit and reading it fails with the max-bytes code.
		post.send("big", repeat('y', 1000001), null);
		try {
			post.getResponseString();
			fail();
		}
		catch (ConnectorMaxBytesException e) {
			assertEquals(ConnectorException.MAX_BYTES_ERROR, e.getCode());
		}
		post.returnToPool();

		DataConnection dps = factory().getDataConnection("DPS");
		// A reply with no field structure is rejected, and the message quotes the offending text.
		dps.send("bad", "no fields here", null);
		try {
			dps.getResponseObject();
			fail();
		}
		catch (ConnectorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid field: \"no fields here\""));
		}
		dps.returnToPool();

		// A DPS connector pointed at the HTTP stub's post path, so the reply can be shaped through
		// the request text.
		DataConnection cut = own("DPS", "http://127.0.0.1:18081/post", "", "").getDataConnection("p");
		// length 5, then only two bytes of the name
		cut.send("op", "\0\0\0\0\0\0\0\5ab", null);
		try {
			cut.getResponseObject();
			fail();
		}
		catch (ConnectorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("End of stream after 2 of 5 bytes"));
		}

		int before = reapers();
		// Setting reaperEnabled in the reaper element lets startReaper start one ConnectionReaper
		// thread, which the count checks.
		DataConnectionFactoryImpl reaping = own("HttpPost", "http://127.0.0.1:18081/post", "<reaper ", "<reaper reaperEnabled=\"true\" ");
		reaping.startReaper();
		assertEquals(before + 1, reapers());
		reaping.stopReaper();

		try {
			// The default connector d names a pool nope that does not exist, so the constructor
			// refuses the configuration.
			own("nope", "http://127.0.0.1:18081/");
			fail();
		}
		catch (ConnectorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Default connector name not defined: nope"));
		}
	}
}
