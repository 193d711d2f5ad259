/*
 * Stand-in for the outside HTTP services that HttpPostConnector and
 * HttpGetConnector call: answers a POST with the body it received and a GET
 * with its query string, status 200.
 */
package com.dordavan.esti.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpEchoServer implements HttpHandler
{
	/** Starts a server on 127.0.0.1 whose every path is answered by the handler. */
	public static HttpServer start(int port, HttpHandler handler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static HttpServer start(int port) throws IOException
	{
		return start(port, new HttpEchoServer());
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		return body.toByteArray();
	}

	public static void answer(HttpExchange exchange, byte[] bytes) throws IOException
	{
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			answer = readBody(exchange);
		} else {
			String query = exchange.getRequestURI().getRawQuery();
			answer = (query == null ? "" : query).getBytes("UTF-8");
		}
		answer(exchange, answer);
	}
}
