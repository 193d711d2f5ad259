/*
 * Stand-in for the TNS server that TNSConnector talks to over raw TCP: reads
 * each message up to its 0x00 terminator and answers it back followed by
 * 0x00, on the same connection, until the client closes it.
 */
package com.dordavan.esti.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TNSServer extends Thread
{
	private final ServerSocket m_server;

	public TNSServer(int port) throws IOException
	{
		m_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		setName("TNSServer-" + port);
	}

	public static TNSServer start(int port) throws IOException
	{
		TNSServer server = new TNSServer(port);
		server.start();
		return server;
	}

	public void close() throws IOException
	{
		m_server.close();
	}

	public void run()
	{
		while (!m_server.isClosed()) {
			try {
				final Socket socket = m_server.accept();
				Thread t = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) {
				// closed
			}
		}
	}

	private static void serve(Socket socket)
	{
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0) {
					msg.write(0);
					out.write(msg.toByteArray());
					out.flush();
					msg.reset();
				} else {
					msg.write(b);
				}
			}
			socket.close();
		}
		catch (IOException e) {
			// connection ended
		}
	}
}
