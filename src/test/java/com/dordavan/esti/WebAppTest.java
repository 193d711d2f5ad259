/*
 * Sends three requests to the embedded web application through the TestServer helpers and checks
 * the answer text of each: an echoed string over POST, a status value over GET, and an unparseable
 * document.
 */
package com.dordavan.esti;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class WebAppTest
{
	@Test
	public void postEchoString() throws Exception
	{
		String resp = post(request(fn("Admin.echoString", "hello")));
		assertTrue(resp, resp.contains("rc=\"OK\""));
		assertTrue(resp, resp.contains("<val>hello</val>"));
	}

	@Test
	public void getDefaultApiReadsNodeId() throws Exception
	{
		String resp = get("?PASSWORD=" + PASSWORD + "&PATH=/Server/Runtime.NodeID");
		assertTrue(resp, resp.contains("<val name=\"Value\">node1</val>"));
	}

	@Test
	public void malformedXmlIsARequestError() throws Exception
	{
		// The document stops inside an attribute value, so it cannot be parsed at all; the answer
		// is expected to be a request-level error element rather than an rc on a call.
		String resp = post("<request xmlns=\"" + NS + "\"><fn name=");
		assertTrue(resp, resp.contains("<error code=\"Server.invalidRequest\">"));
	}
}
