package com.dordavan.esti.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executes an HTTP/POST call.
 * <p>
 * The URL must be specified on the command line. The HTTP request content itself
 * is read from the standard input.
 * <p>
 * The connect and read timeout options may be specified as system properties.
 */
public class HTTPPost
{
    /**
     * The HTTP header user agent property.
     */
    private static final String HTTP_USER_AGENT = "User-Agent";

    /**
     * The HTTP header accept property.
     */
    private static final String HTTP_ACCEPT = "Accept";

    /**
     * The HTTP header content type property.
     */
    private static final String HTTP_CONTENT_TYPE = "Content-Type";

    /**
     * The user agent string used for this request.
     */
    private static final String USER_AGENT = "ESTI HTTPPost";

    /**
     * The accept header types used for this request.
     */
    private static final String ACCEPT_TYPES = "text/xml, text/html, text/plain";

    /**
     * The content type used for this request.
     */
    private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";

    /**
     * The size of block used for reading and writing streams.
     */
    private static final int IO_BLOCK = 1024;

    /**
     * The IO buffer.
     */
    private static byte[] s_buffer = new byte[IO_BLOCK];

    /**
     * Program entrypoint.
     * 
     * @param args  the command line arguments.
     */
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("Use: java HTTPPost URL < request");
            System.out.println("     connect timeout: -Dsun.net.client.defaultConnectTimeout=10000");
            System.out.println("        read timeout: -Dsun.net.client.defaultReadTimeout=20000");
            System.exit(1);
        }

        URL server = null;

        try
        {
            server = new URL(args[0]);
        }
        catch (Exception ex)
        {
            System.out.println("Error: invalid URL (" + args[0] + "): " + ex);
            System.exit(1);
        }

        int num_read = 0;
        int size = 0;

        try
        {
            while (num_read >= 0)
            {
                size += num_read;

                if (s_buffer.length - size < IO_BLOCK)
                {
                    byte[] new_buffer = new byte[s_buffer.length << 1];
                    System.arraycopy(s_buffer, 0, new_buffer, 0, size);
                    s_buffer = new_buffer;
                }

                num_read = System.in.read(s_buffer, size, IO_BLOCK);
            }
        }
        catch (Exception ex)
        {
            System.out.println("Error: failed to read request: " + ex);
            System.exit(1);
        }

        HttpURLConnection conn = null;

        try
        {
            conn = (HttpURLConnection) server.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty(HTTP_CONTENT_TYPE, CONTENT_TYPE);
            conn.setRequestProperty(HTTP_ACCEPT, ACCEPT_TYPES);
            conn.setRequestProperty(HTTP_USER_AGENT, USER_AGENT);

            conn.connect();
        }
        catch (Exception ex)
        {
            System.out.println("Error: failed to connect: " + ex);
            System.exit(1);
        }

        OutputStream os = null;

        try
        {
            os = conn.getOutputStream();
            os.write(s_buffer, 0, size);
            os.close();
        }
        catch (Exception ex)
        {
            System.out.println("Error: failed to write request: " + ex);
            System.exit(1);
        }

        try
        {
            int response_code = conn.getResponseCode();

            if (response_code != HttpURLConnection.HTTP_OK)
            {
                System.out.println("Error: HTTP " + response_code + " " + conn.getResponseMessage());
                System.exit(1);
            }
        }
        catch (Exception ex)
        {
            System.out.println("Error: failed to get HTTP response code: " + ex);
            System.exit(1);
        }

        num_read = 0;
        size = 0;

        try
        {
            InputStream is = conn.getInputStream();

            while (num_read >= 0)
            {
                size += num_read;

                if (s_buffer.length - size < IO_BLOCK)
                {
                    byte[] new_buffer = new byte[s_buffer.length << 1];
                    System.arraycopy(s_buffer, 0, new_buffer, 0, size);
                    s_buffer = new_buffer;
                }

                num_read = is.read(s_buffer, size, IO_BLOCK);
            }

            is.close();
        }
        catch (Exception ex)
        {
            System.out.println("Error: failed to read response: " + ex);
            System.exit(1);
        }

        try
        {
            System.out.write(s_buffer, 0, size);
        }
        catch (Exception ex)
        {
            System.out.println("Error: failed to write response: " + ex);
            System.exit(1);
        }

        System.exit(0);
    }
}
