/*
 * Stand-in for the DPS data server that DPSConnector posts to: reads the
 * request body as form fields "name=value&..." and answers one record per
 * field (int64 big-endian name length, name, int64 object length, object
 * bytes), then the end marker of eight 0xFF bytes. A body that is not such
 * fields gets the error form: int64 -L and L message bytes.
 */
package com.dordavan.esti.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DPSServer implements HttpHandler
{
	public static HttpServer start(int port) throws IOException
	{
		return HttpEchoServer.start(port, new DPSServer());
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(HttpEchoServer.readBody(exchange), "UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq <= 0) {
				bytes.reset();
				byte[] msg = ("Invalid field: \"" + field + "\"").getBytes("UTF-8");
				out.writeLong(-msg.length);
				out.write(msg);
				HttpEchoServer.answer(exchange, bytes.toByteArray());
				return;
			}
			byte[] name = URLDecoder.decode(field.substring(0, eq), "UTF-8").getBytes("UTF-8");
			byte[] value = URLDecoder.decode(field.substring(eq + 1), "UTF-8").getBytes("UTF-8");
			out.writeLong(name.length);
			out.write(name);
			out.writeLong(value.length);
			out.write(value);
		}
		out.writeLong(-1L);
		HttpEchoServer.answer(exchange, bytes.toByteArray());
	}
}
