/*
 * Posts form fields to demo.jsp, whose address comes from the server URL with /xrpc swapped for
 * /demo.jsp, and checks the returned pages. html mode embeds the XRPC reply in the page, xml mode
 * returns the raw reply and can set a session cookie, and an empty request yields the form.
 */
package com.dordavan.esti.util;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;

/** demo.jsp forwards a typed XRPC request to the XRPC servlet and shows the answer. */
public class DemoPageTest
{
	private static HttpURLConnection submit(String form) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url().replace("/xrpc", "/demo.jsp")).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		// Closing the stream ends the request body; the request is answered when the caller reads
		// the response code or body.
		out.close();
		return conn;
	}

	@Test
	public void typedRequestIsAnswered() throws Exception
	{
		String xrpc = request(fn("Admin.echoString", "typed text"));
		HttpURLConnection conn = submit("mode=html&request=" + URLEncoder.encode(xrpc, "UTF-8"));
		assertEquals(200, conn.getResponseCode());
		String page = read(conn);
		// In html mode "<" is escaped as &lt;, so the reply's val element appears as text inside
		// pre.
		assertTrue(page, page.contains("<pre>") && page.contains("&lt;val>typed text&lt;/val>"));

		conn = submit("mode=xml&cookie=ESTI_SID&request=" + URLEncoder.encode(request(
			"<fn name=\"Session.createSession\"><list><map><val name=\"Type\">UsernameAuth</val>"
			+ "<val name=\"Product\">demo</val></map></list></fn>"), "UTF-8"));
		page = read(conn);
		// The session id is the text of the reply's val element.
		String sid = page.replaceAll("(?s).*<val>([^<]*)</val>.*", "$1");
		assertTrue(conn.getContentType(), conn.getContentType().startsWith("text/xml"));
		// With cookie=ESTI_SID, the page sets that cookie to "demo." followed by the session id.
		assertEquals("ESTI_SID=demo." + sid, conn.getHeaderField("Set-Cookie"));

		conn = submit("mode=html&request=");
		assertEquals(200, conn.getResponseCode());
		assertTrue(read(conn).contains("<form method=\"post\" action=\"demo.jsp\">"));
	}
}
