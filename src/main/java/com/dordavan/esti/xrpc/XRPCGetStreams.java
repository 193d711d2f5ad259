/*
 * Requests Admin.getStreams with lists of stream sizes and delays, then reads every returned
 * stream to its end, checking its length and optionally its byte pattern. main parses the URL, the
 * request count and two space-separated lists, sends one verified warmup request and then the
 * given number of timed requests. getStreams invokes the call, reads the streams in order through
 * readData, prints per-stream read times when debug is set, and closes the client's response
 * stream on every path.
 */
package com.dordavan.esti.xrpc;

import com.dordavan.esti.xrpc.protocol.XRPCCall;
import com.dordavan.esti.xrpc.protocol.XRPCClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * XRPCGetStreams
 * Retrieves a list of streams returned by an application.
 * In subsequent request we demonstrate reading data in a loop, checking
 * for invalid byte values and validating the data size.
 */
public class XRPCGetStreams
{
    /**
     * Reads in 8192-byte chunks until end of stream and returns the byte count. With verify set,
     * the byte at absolute offset n must be the digit '0'+n%10, so offset 23 must be '3', and
     * total carries the offset across chunks. Mismatches and a wrong total are only printed, never
     * thrown.
     */
    public static int readData(InputStream in, int size, boolean verify)
    throws IOException
    {
        int total = 0;
        byte [] buf = new byte[8192];
        int num_read;
        while ( (num_read = in.read(buf)) >= 0 )
        {
            if ( verify )
            {
                for ( int i = 0 ; i < num_read ; i++ )
                {
                    byte expected = (byte)((total+i)%10+'0');
                    if ( buf[i] != expected )
                        System.out.println("ERROR: Invalid byte for stream size "+
                                            size+" data["+(total+i)+"]: "+
                                            (char)buf[i]+
                                            " (expected: "+(char)expected+")");
                }
            }
            total += num_read;
        }
        if ( total != size )
            System.out.println("ERROR: Invalid stream size: "+total+" (expected: "+size+")");
        return total;
    }

    public static boolean getStreams
        (
            XRPCClient client,
            int [] sizes, int [] delays,
            boolean verify, boolean debug
        )
        throws IOException
    {
        int size = sizes.length;
        long [] times = new long[size];
        XRPCCall get_streams = new XRPCCall("Admin.getStreams");
        // Sizes and delays are sent as parallel int arrays, and the number of streams expected
        // back is the length of sizes.
        get_streams.addParameter("StreamSizes", sizes);
        get_streams.addParameter("StreamDelays", delays);
        try
        {
            long start = System.currentTimeMillis();
            // When invoke fails, the error and any cause are printed and false is returned, and
            // the finally block still closes the response stream.
            if ( !client.invoke(get_streams) )
            {
                System.out.println("XRPC Error: "+client.getFirstError());
                if ( client.getErrorCause() != null )
                    client.getErrorCause().printStackTrace(System.out);
                return false;
            }
            long end = System.currentTimeMillis();
            // The return value is treated as a list of DataHandler objects whose data sources
            // supply the stream contents.
            List<DataHandler> streams = (List)get_streams.getReturnValue();
            if ( streams.size() != size )
            {
                System.out.println("ERROR: getStreams( "+size+" ) returned "+
                                   streams.size()+" streams");
                return false;
            }
            // Streams are read one after another in list order, and times[i] records when stream i
            // was fully read.
            for ( int i = 0 ; i < size ; i++ )
            {
                DataSource ds = streams.get(i).getDataSource();
                InputStream is = ds.getInputStream();
                readData(is, sizes[i], verify);
                times[i] = System.currentTimeMillis();
            }
            if ( debug )
            {
                System.out.println
                (
                    "\nXRPC request: getStreams( "+size+" ): "+(end-start)+" ms"
                );
                // Each printed time is measured from the previous stream's completion, and the
                // first from the end of invoke, so the values are per-stream increments.
                start = end;
                for ( int i = 0 ; i < size ; i++ )
                {
                    System.out.println
                    (
                        "Read stream "+(i+1)+" ("+sizes[i]+" bytes): "+
                        (times[i]-start)+" ms"
                    );
                    start = times[i];
                }
            }
        }
        finally
        {
            // This close runs on every path, including early returns and exceptions.
            client.closeResponseStream();
        }
        // true means only that the call succeeded and returned the expected number of streams;
        // size or byte errors reported by readData do not change it.
        return true;
    }

    public static void main(String [] args)
    throws Exception
    {
        if ( args.length != 4 )
        {
            System.err.println
            (
                "\njava XRPCGetStreams url requests sizes delays\n"
            );
            System.err.println
            (
                "     url      - XRPC URL"
            );
            System.err.println
            (
                "     requests - number of requests after warmup request"
            );
            System.err.println
            (
                "     sizes    - list of space separated stream sizes (bytes)"
            );
            System.err.println
            (
                "     delays   - list of space separated stream delays (ms)"
            );
            System.exit(1);
        }

        XRPCClient client = new XRPCClient(args[0]);
        int requests = Integer.parseInt(args[1]);
        // Sizes and delays are split on single spaces and must have the same count; for example
        // "1000 2000" and "0 50" ask for two streams.
        String [] size_str = args[2].split(" ");
        String [] delay_str = args[3].split(" ");

        int size = size_str.length;
        if ( size != delay_str.length )
        {
            System.err.println("ERROR: "+size+" sizes, "+delay_str.length+" delays");
            System.exit(1);
        }
        int [] sizes = new int[size];
        int [] delays = new int[size];
        for ( int i = 0 ; i < size ; i++ )
        {
            sizes[i] = Integer.parseInt(size_str[i]);
            delays[i] = Integer.parseInt(delay_str[i]);
        }

        // Start with a warmup request to cache resources.
        // We validate the data in the warmup request.
        getStreams(client, new int[]{ 100000, 100000 }, new int[]{ 0, 0 }, true, false);

        // The timed requests skip byte verification but print debug timings, and their boolean
        // results are ignored.
        for ( int i = 0 ; i < requests ; i++ )
            getStreams(client, sizes, delays, false, true);
     }
}
