/*
 * Drives the Admin API of the running web application over XRPC and checks the returned XML text
 * with substring and regular-expression matches. Most tests build a request with TestServer's
 * request and fn helpers through call, post it, and read named values out of the answer with
 * value. The multipart tests split a multipart/related answer with parts and compare the
 * attachment bodies with digits, which rebuilds the expected repeating digit text. All tests share
 * the one server that TestServer starts on first use.
 */
package com.dordavan.esti.admin;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The Admin API over XRPC, through the running web application. */
public class ESTIAdminTest
{
	/**
	 * Sends a single call with string arguments and returns the raw response body; with no values
	 * fn still writes an empty list element, which badInputAnswersTheCodesErrors uses to leave out
	 * a required argument.
	 */
	private static String call(String api, String... values) throws Exception
	{
		return post(request(fn(api, values)));
	}

	private static String value(String resp, String name)
	{
		// Quoting the name makes the dots in keys such as Runtime.Platform match literally; the
		// group stops at the next '<', so a value written as CDATA or markup would not match.
		Matcher m = Pattern.compile("<val name=\"" + Pattern.quote(name) + "\">([^<]*)</val>").matcher(resp);
		// Fails with the whole response in the message when the named value is absent; only the
		// first occurrence is returned.
		assertTrue(name + " in " + resp, m.find());
		return m.group(1);
	}

	@Test
	public void statusHoldsServerXmlAndOneEntryPerComponent() throws Exception
	{
		// Protected Admin calls take the password as their first argument.
		String resp = call("Admin.getStatus", PASSWORD);
		assertTrue(resp, resp.contains("rc=\"OK\""));
		// The check is only by substring, so it proves each named map is present somewhere in the
		// answer, not where it is nested.
		for (String key : new String[] { "Server", "XML", "Components", "BLC-Core", "BLC-XRPCManager", "BLC-Admin" }) {
			assertTrue(key, resp.contains("<map name=\"" + key + "\">"));
		}
	}

	@Test
	public void statusValuePathsWithIndexAndEscapes() throws Exception
	{
		// The escaped %2E decodes to a dot, so this addresses the same key as the plain
		// Runtime.NodeID path in WebAppTest.
		assertEquals("node1", value(call("Admin.getStatusValue", PASSWORD, "/Server/Runtime%2ENodeID"), "Value"));
		// The [0] index selects the first element of a list value, here the first watched file of
		// the core file watcher.
		String watched = "/Components/BLC-Core/Core.FileWatcher/Core.FileWatcher.WatchedFiles[0]/FileStatus";
		assertEquals("OK", value(call("Admin.getStatusValue", PASSWORD, watched), "Value"));
		// A path to a key that does not exist answers a null Value rather than an error.
		assertTrue(call("Admin.getStatusValue", PASSWORD, "/Server/NoSuchKey").contains("<null name=\"Value\"/>"));
		// An empty path returns the whole status tree.
		assertTrue(call("Admin.getStatusValue", PASSWORD, "").contains("<map name=\"Components\">"));
	}

	@Test
	public void defaultGetWithAndWithoutPath() throws Exception
	{
		assertEquals("127.0.0.1", value(get("?PASSWORD=" + PASSWORD + "&PATH=/Server/System.ClientIP"), "Value"));
		String all = get("?PASSWORD=" + PASSWORD);
		assertTrue(all, all.contains("<map name=\"Server\">"));
		// Without a PATH parameter the answer still carries a Key value, which is empty.
		assertTrue(all, all.contains("<val name=\"Key\"></val>"));
	}

	@Test
	public void serverVersionAndStatus() throws Exception
	{
		// The greedy leading .* makes the pattern capture the text of the last val element in the
		// answer.
		String version = call("Admin.getServerVersion").replaceAll("(?s).*<val>([^<]*)</val>.*", "$1");
		assertTrue(version, version.startsWith("ESTI 4.1.0.1 ("));
		String resp = call("Admin.getServerStatus", PASSWORD);
		assertEquals("ESTI 4.1.0.1 (2026-12-17)", value(resp, "Runtime.Platform"));
		assertTrue(value(resp, "Runtime.Version").startsWith("ESTI 4.1.0.1"));
		assertEquals("127.0.0.1", value(resp, "System.ClientIP"));
		// The active call count includes this getServerStatus call itself, so one is expected when
		// no other request is running.
		assertEquals("1", value(resp, "Runtime.ActiveCallCount"));
	}

	@Test
	public void threadsTracesSleepAndGC() throws Exception
	{
		String threads = call("Admin.getThreads", PASSWORD);
		// Thread lines are expected to start with the numeric id followed by the name; the main
		// thread's id is captured for the single-trace call.
		Matcher m = Pattern.compile("<val>(\\d+), main, ").matcher(threads);
		assertTrue(threads, m.find());
		String trace = call("Admin.getThreadTrace", PASSWORD, m.group(1));
		assertTrue(trace, value(trace, "Thread").startsWith(m.group(1) + ", main, "));
		assertTrue(trace, trace.contains("<list name=\"Trace\">"));
		String traces = call("Admin.getThreadTraces", PASSWORD);
		assertTrue(traces, traces.contains("<list name=\"Threads\">") && traces.contains("<list name=\"Trace\">"));
		// threadSleep is expected to return the time actually slept, which is at least the 50
		// asked for.
		String slept = call("Admin.threadSleep", PASSWORD, "50").replaceAll("(?s).*<val>([^<]*)</val>.*", "$1");
		assertTrue(slept, Long.parseLong(slept) >= 50);
		String gc = call("Admin.runGC", PASSWORD, "10");
		assertTrue(gc, gc.contains("<val name=\"GCTime\">"));
		// A GC request with a count of 0 produces no GCTime entry at all.
		assertFalse(call("Admin.runGC", PASSWORD, "0").contains("GCTime"));
	}

	@Test
	public void requestHeadersAndCookies() throws Exception
	{
		// Three calls in one request; the trailing pairs passed to post set an X-Test header and a
		// Cookie header of c1=v1. getRequestHeaders takes a nested list of names, so its call is
		// written by hand because fn only emits flat values.
		String resp = post(request(fn("Admin.getRequestHeader", "X-Test")
				+ "<fn name=\"Admin.getRequestHeaders\"><list><list><val>X-Test</val><val>X-None</val></list></list></fn>"
				+ fn("Admin.getRequestCookie", "c1")), "X-Test", "a", "Cookie", "c1=v1");
		assertTrue(resp, resp.contains("<fn name=\"Admin.getRequestHeader\" rc=\"OK\">\n<list>\n<val>a</val>"));
		assertTrue(resp, resp.contains("<list name=\"X-Test\">\n<val>a</val>"));
		// A header that was not sent answers an empty list, not a null.
		assertTrue(resp, resp.contains("<list name=\"X-None\">\n</list>"));
		assertTrue(resp, resp.contains("<fn name=\"Admin.getRequestCookie\" rc=\"OK\">\n<val>v1</val>"));
	}

	@Test
	public void responseHeadersAndCookie() throws Exception
	{
		// open is used instead of post so the HTTP response headers can still be read after read
		// consumes the body.
		HttpURLConnection conn = open(request(
				"<fn name=\"Admin.addResponseHeaders\"><list><map><val name=\"X-Answer\">42</val></map></list></fn>"
				+ fn("Admin.addResponseCookie", "k", "v")));
		assertTrue(read(conn).contains("rc=\"OK\""));
		assertEquals("42", conn.getHeaderField("X-Answer"));
		// Only the prefix is checked, since the cookie header may carry attributes after k=v.
		assertTrue(conn.getHeaderField("Set-Cookie"), conn.getHeaderField("Set-Cookie").startsWith("k=v"));
	}

	@Test
	public void echoString() throws Exception
	{
		// The request carries an XML-escaped ampersand; after parsing, the value is echoed inside
		// CDATA, so the answer holds a literal &.
		assertTrue(call("Admin.echoString", "a &amp; b").contains("<val><![CDATA[a & b]]></val>"));
	}

	/** Splits a multipart/related answer into its parts' bodies, the XML first. */
	private static String[] parts(HttpURLConnection conn) throws Exception
	{
		String type = conn.getContentType();
		assertTrue(type, type.startsWith("multipart/related"));
		// Takes the quoted boundary parameter out of the content type; if the boundary were
		// unquoted the pattern would not match and the whole type string would be kept.
		String boundary = type.replaceAll(".*boundary=\"([^\"]*)\".*", "$1");
		// Splitting on CRLF, two dashes and the boundary leaves the preamble as the first piece
		// and the closing "--" remainder as the last, which is why the array is two shorter than
		// raw.
		String[] raw = read(conn).split("\r\n--" + Pattern.quote(boundary));
		String[] bodies = new String[raw.length - 2];
		for (int i = 1; i < raw.length - 1; i++) {
			// Each body begins after the blank line that ends the part's MIME headers; the CRLF
			// before the next delimiter was already removed by the split.
			bodies[i - 1] = raw[i].substring(raw[i].indexOf("\r\n\r\n") + 4);
		}
		return bodies;
	}

	private static String digits(int size)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			// Cycles through the digits 0 to 9, so a size of 12 gives 012345678901.
			sb.append((char) ('0' + i % 10));
		}
		return sb.toString();
	}

	@Test
	public void getStreamsAnswersMultipart() throws Exception
	{
		// The answer is expected as the XML part, which refers to its attachments by cid, followed
		// by two attachments of 10 and 20000 digits.
		String[] parts = parts(open(request("<fn name=\"Admin.getStreams\"><list>"
				+ "<list><val>10</val><val>20000</val></list><list><val>0</val><val>0</val></list></list></fn>")));
		assertEquals(3, parts.length);
		assertTrue(parts[0], parts[0].contains("<include href=\"cid:"));
		assertEquals(digits(10), parts[1]);
		assertEquals(digits(20000), parts[2]);
	}

	@Test
	public void echoStreamTakesAnAttachment() throws Exception
	{
		// A hand-built multipart/related body: the start part main holds the XML request, whose
		// include element points by cid to att1, an attachment of 15 letters.
		String body = "\r\n--BB\r\nContent-Id: <main>\r\nContent-Transfer-Encoding: binary\r\n"
			+ "Content-Type: text/xml; charset=UTF-8\r\n\r\n"
			+ request("<fn name=\"Admin.echoStream\"><list><include href=\"cid:att1\"/><val>0</val></list></fn>")
			+ "\r\n--BB\r\nContent-Id: <att1>\r\nContent-Transfer-Encoding: binary\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\nabcdefghijklmno\r\n--BB--\r\n";
		// Naming Content-Type makes open replace its text/xml default instead of adding a second
		// value.
		HttpURLConnection conn = open(body, "Content-Type",
				"multipart/related; boundary=\"BB\"; start=\"<main>\"; type=text/xml");
		String[] parts = parts(conn);
		assertEquals(2, parts.length);
		// The returned attachment is expected to be 15 digits, the same length as the 15 letters
		// sent, not the letters themselves.
		assertEquals(digits(15), parts[1]);
	}

	@Test
	public void failingCallInTheMiddleAndAbort() throws Exception
	{
		// Without abort, the failing call gets its own rc and the call after it still runs and
		// answers b.
		String resp = post(request(fn("Admin.echoString", "a") + fn("Admin.nope") + fn("Admin.echoString", "b")));
		assertTrue(resp, resp.contains("rc=\"Server.methodNotFound\""));
		assertTrue(resp, resp.contains("<val>b</val>"));
		// With abort="1" on the failing call, the call before it keeps its result and the call
		// after it is answered with Server.requestAborted.
		resp = post(request(fn("Admin.echoString", "a") + "<fn name=\"Admin.nope\" abort=\"1\"><list/></fn>"
				+ fn("Admin.echoString", "b")));
		assertTrue(resp, resp.contains("<val>a</val>"));
		assertTrue(resp, resp.contains("<fn name=\"Admin.echoString\" rc=\"Server.requestAborted\">"));
	}

	@Test
	public void wrongPasswordIsDeniedForEachProtectedApi() throws Exception
	{
		// Each row is the API name followed by its arguments with a wrong password first; the loop
		// splits each row into the name and an argument array.
		String[][] calls = {
			{ "Admin.getStatus", "bad" }, { "Admin.getServerStatus", "bad" }, { "Admin.getStatusValue", "bad", "" }, { "Admin.getThreads", "bad" },
			{ "Admin.getThreadTrace", "bad", "1" }, { "Admin.getThreadTraces", "bad" },
			{ "Admin.recycleConnectors", "bad" }, { "Admin.sendTestAlert", "bad", "DEFAULT" },
			{ "Admin.threadSleep", "bad", "1" }, { "Admin.runGC", "bad", "1" } };
		for (String[] c : calls) {
			String[] args = new String[c.length - 1];
			System.arraycopy(c, 1, args, 0, args.length);
			String resp = call(c[0], args);
			// Every listed call must be refused with Server.authorization.
			assertTrue(resp, resp.contains("rc=\"Server.authorization\""));
		}
	}

	@Test
	public void badInputAnswersTheCodesErrors() throws Exception
	{
		// An unknown API answers an error element that names it.
		assertTrue(call("Admin.nope").contains("<error code=\"Server.methodNotFound\">Admin.nope</error>"));
		// A missing argument is reported as Server.invalidRequest, while the bad argument values
		// below give Server.invalidInput.
		assertTrue(call("Admin.echoString").contains("<error code=\"Server.invalidRequest\">"));
		// A path without a leading slash is rejected as invalid input.
		assertTrue(call("Admin.getStatusValue", PASSWORD, "x").contains("rc=\"Server.invalidInput\""));
		assertTrue(call("Admin.getStatusValue", PASSWORD, "/Server[x]").contains("Invalid key index: x"));
		assertTrue(call("Admin.getStatusValue", PASSWORD, "/Server[0").contains("Missing key index terminator"));
		assertTrue(call("Admin.getStatusValue", PASSWORD, "/a%2").contains("Invalid key encoding"));
		// The error echoes the rejected sleep time, one more than 600000; a negative time is
		// rejected too.
		assertTrue(call("Admin.threadSleep", PASSWORD, "600001").contains("Invalid sleep time: 600001"));
		assertTrue(call("Admin.threadSleep", PASSWORD, "-1").contains("rc=\"Server.invalidInput\""));
		// A null element as the header name has to be written by hand, since fn can only pass
		// string values.
		String resp = post(request("<fn name=\"Admin.getRequestHeader\"><list><null/></list></fn>"));
		assertTrue(resp, resp.contains("<error code=\"Server.invalidInput\">name = null</error>"));
	}
}
