/*
 * Measures round-trip times of the Admin.echoString XRPC method from several concurrent client
 * threads, then prints per-thread averages and a summary. main parses positional arguments,
 * creates a connection handler factory from a class name, and runs one single-request warmup
 * TestThread before starting the timed threads together and joining them. Each TestThread owns one
 * XRPCClient, sends a string of asterisks, checks the echoed value and records the duration of
 * each successful call in its own array. After the run, main reads each thread's count and times,
 * then estimates client creation cost by building clients in a tight loop.
 */
package com.dordavan.esti.xrpc;

import com.dordavan.esti.xrpc.protocol.XRPCCall;
import com.dordavan.esti.xrpc.protocol.XRPCClient;
import com.dordavan.esti.xrpc.protocol.XRPCConnectionHandler;
import com.dordavan.esti.xrpc.protocol.XRPCConnectionHandlerFactory;

import java.net.MalformedURLException;

/**
 * XRPCEchoBenchmark execute a single multi-threaded benchmark using the
 * Admin.echoString XRPC method. The application defines one
 * TestThread for each benchmark thread. The TestThread performs a set
 * of requests provided to the constructor, and waits a fixed amount of
 * time between subsequent requests.
 */
public class XRPCEchoBenchmark
{
    /**
     * Main application. Defines and runs an XRPCClient benchmark using
     * multiple threads that send Admin.echoString XRPC requests measuring
     * the response times.
     */
    public static void main(String [] args)
    throws Exception
    {
        // With no arguments the usage text is printed and the process exits with status 1; the URL
        // is the only required argument.
        if ( args.length == 0 )
        {
            System.err.println
            (
                "\njava XRPCEchoBenchmark url client threads requests sleep size wait\n"
            );
            System.err.println
            (
                "     url      - XRPC URL"
            );
            System.err.println
            (
                "     client   - HTTP connection factory [S]un, [A]pache, or class name (default: S)"
            );
            System.err.println
            (
                "     threads  - number of threads (default: 1)"
            );
            System.err.println
            (
                "     requests - number of requests sent by each thread (default: 1)"
            );
            System.err.println
            (
                "     sleep    - interval between requests in ms (default: 0)"
            );
            System.err.println
            (
                "     size     - string size in bytes (default: 10)"
            );
            System.err.println
            (
                "     wait     - delay after initial warmup request in ms (default: 5000)\n"
            );
            System.exit(1);
        }

        int argi = 0;
        String url = args[argi++];
        // The remaining arguments are optional and positional, each read only if present, so a
        // later one cannot be given without those before it; for example "url A 4 100" gives the
        // Apache factory, 4 threads, 100 requests, sleep 0, size 10 and a wait of 5000 ms.
        String conn = argi < args.length ? args[argi++] : SUN_HTTP;
        int threads = argi < args.length ? Integer.parseInt(args[argi++]) : 1;
        int requests = argi < args.length ? Integer.parseInt(args[argi++]) : 1;
        int sleep = argi < args.length ? Integer.parseInt(args[argi++]) : 0;
        int size = argi < args.length ? Integer.parseInt(args[argi++]) : 10;
        int iwait = argi < args.length ? Integer.parseInt(args[argi++]) : 5000;

        // The shorthands S and A are replaced by factory class names; any other value is kept and
        // used directly as a class name.
        if ( conn.equals(SUN_HTTP) )
            conn = "com.dordavan.esti.xrpc.protocol.XRPCConnectionHandlerFactorySunHTTP";
        else if ( conn.equals(APACHE_HTTP) )
            conn = "com.dordavan.esti.xrpc.protocol.XRPCConnectionHandlerFactoryApacheHTTP";

        // The factory class is loaded reflectively and needs an accessible no-argument
        // constructor; this one factory instance is shared by the warmup thread and all test
        // threads.
        XRPCConnectionHandlerFactory factory = (XRPCConnectionHandlerFactory)Class.forName(conn).newInstance();
        System.out.println("\nURL: "+url);
        System.out.println("HTTP Client Factory: "+factory.getClass().getName());
        System.out.println("Threads: "+threads+", requests: "+requests+", sleep: "+sleep+", data size: "+size+"\n");

        // Run a warmup call to cache required resources

            TestThread warmup = new TestThread("warmup", url, factory, 1, 0, size);
            warmup.start();
            warmup.join();

        // Run actual test

            if ( threads == 0 || requests == 0 )
            {
                // Stopping after the warmup when threads or requests is zero keeps the later error
                // percentage from being computed with an expected count of zero.
                System.out.println("\n--- DONE ---\n");
                return;
            }
            
            System.out.println("Waiting: "+iwait+" ms\n");
            Thread.sleep(iwait);

            // All threads, and so all their clients, are built before the clock starts, which
            // keeps client creation out of the measured time.
            TestThread [] ts = new TestThread[threads];
            for ( int i = 0 ; i < threads ; i++ )
                ts[i] = new TestThread(Integer.toString(i+1), url, factory, requests, sleep, size);

            // The measured time runs from starting the first thread to the last join, so it covers
            // the whole concurrent run, including each thread's sleep intervals.
            long start = System.currentTimeMillis();
            for ( int i = 0 ; i < threads ; i++ )
                ts[i].start();
            for ( int i = 0 ; i < threads ; i++ )
                ts[i].join();
            long time = System.currentTimeMillis()-start;

            System.out.println("");
            float gtotal = 0.0f;
            int gcount = 0;
            for ( int i = 0 ; i < threads ; i++ )
            {
                float total = 0.0f;
                // getRunCount is the number of requests that completed before the thread stopped,
                // so only the first count entries of the times array hold measurements.
                int count = ts[i].getRunCount();
                long [] times = ts[i].getRunTimes();
                for ( int j = 0 ; j < count ; j++ )
                    total += times[j];
                gtotal += total;
                gcount += count;
                // A thread whose first request failed has count 0 and reports an average of 0
                // instead of dividing by zero.
                System.out.println("Thread "+ts[i].getID()+" ("+count+"): average: "+
                                   (count > 0 ? total/(float)count : 0.0f)+" ms");
            }

            // Guess on the client initialization time
            XRPCClient client = null;
            // count*1000 clients are created, 10000 here; dividing the elapsed ms by count and
            // then by 1000 gives ms per client, so 1234 ms gives 1234/10 = 123 in long arithmetic
            // and then 0.123 ms.
            int count = 10;
            start = System.currentTimeMillis();
            int i = count*1000;
            // The loop always runs at least once, so client is set when its connection handler
            // class is printed below.
            while ( i-- > 0 )
                client = warmup.newClient();
            long end = System.currentTimeMillis();
            float cinit = (end-start)/count/1000.0f;

            System.out.println("\nURL: "+url);
            System.out.println("HTTP Handler: "+client.getConnectionHandler().getClass().getName());
            System.out.println("Threads: "+threads+", requests: "+requests+", sleep: "+sleep+", data size: "+size);
            // The warmup thread made one request, so its time is shown if that request succeeded
            // and "failed" is shown otherwise.
            String w = warmup.getRunCount() > 0 ? ""+warmup.getRunTimes()[0]+" ms" : "failed";
            System.out.println("Warmup request: "+w);
            System.out.println("Client average: "+cinit+" ms");
            System.out.println("Request average: "+(gcount > 0 ? (gtotal/(float)gcount) : 0.0f)+" ms");
            // Throughput is successful requests per second of wall time; for example 400 requests
            // in 2000 ms gives 400*1000/2000 = 200.
            System.out.println("Throughput: "+(gcount > 0 ? gcount*1000/time : 0L)+" req/sec");
            int expected = threads*requests;
            // A thread stops at its first failure, so errors counts the failed request and every
            // request that thread never sent; 2 threads of 50 requests, with one failing at its
            // 10th request, give 100-(50+9) = 41.
            int errors = expected-gcount;
            System.out.println("Errors: "+errors+" ("+(float)errors*100.0f/(float)expected+"%)");
            System.out.println("\n--- DONE ---\n");
    }

    public static final String APACHE_HTTP = "A";
    public static final String SUN_HTTP = "S";

    /**
     * Defines a benchmark thread used to send echoString requests
     * to a server using a single client. If active the thread sleeps
     * between requests using a fixed interval. It sends the data string
     * to the Admin.echoString API using the provided number of
     * requests using a fixed sleep time between subsequent requests.
     */
    public static class TestThread extends Thread
    {
        private String m_id;
        private String m_url;
        private XRPCClient m_client;
        private XRPCConnectionHandlerFactory m_factory;
        private int m_count;
        private int m_sleep;
        private String m_data;
        /**
         * m_run is both the loop index in run and the count of completed requests returned by
         * getRunCount.
         */
        private int m_run;
        /**
         * Holds one slot per planned request; slots at and after m_run stay zero.
         */
        private long [] m_times;

        public TestThread(String id, String url, XRPCConnectionHandlerFactory factory,
                          int count, int sleep, int size) throws MalformedURLException
        {
            super("TestThread-"+id);
            m_id = id;
            m_url = url;
            m_factory = factory;
            // newClient reads m_url and m_factory, so both must be assigned before this call.
            m_client = newClient();
            m_count = count;
            m_sleep = sleep;
            m_times = new long[count];
            // The payload is size asterisks; a size of 0 sends an empty string.
            StringBuilder sb = new StringBuilder();
            for ( int i = 0 ; i < size ; i++ )
                sb.append('*');
            m_data = sb.toString();
        }

        public long [] getRunTimes()
        {
            return m_times;
        }

        public int getRunCount()
        {
            return m_run;
        }

        public String getID()
        {
            return m_id;
        }

        public XRPCClient getClient()
        {
            return m_client;
        }

        /**
         * Each call creates a fresh handler from the shared factory, points it at the benchmark
         * URL with a read timeout of 30000 and a connect timeout of 10000, and tags the client's
         * source; main also calls this on the warmup thread to time client creation.
         */
        public XRPCClient newClient() throws MalformedURLException
        {
            XRPCConnectionHandler conn = m_factory.createHandler();
            conn.setServerURL(m_url);
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(10000);
            XRPCClient client = new XRPCClient(conn);
            client.setSource("app.id=XRPCEchoBenchmark");
            return client;
        }

        public void run()
        {
            try
            {
                System.out.println("Thread "+m_id+" started...");
                // m_run advances only after the request at that index returns, so an exception
                // leaves it equal to the number of successful requests.
                for ( m_run = 0 ; m_run < m_count ; m_run++ )
                {
                    // No sleep comes before the first request, so a thread with n requests sleeps
                    // n-1 times.
                    if ( m_sleep > 0 && m_run > 0 )
                        Thread.sleep(m_sleep);
                    // The request id joins the thread id with the 1-based request number, such as
                    // "3-7", and is used only in output and error messages.
                    m_times[m_run] = echoString(m_id+'-'+(m_run+1));
                }
            }
            catch (Exception e)
            {
                // Any exception, including an interrupted sleep, ends this thread's remaining
                // requests without a retry.
                System.err.println("Thread "+m_id+" failed: "+e);
                e.printStackTrace();
            }
        }

        public long echoString(String rid) throws Exception
        {
            XRPCCall echo = new XRPCCall("Admin.echoString");
            echo.addParameter(null, m_data);
            // Only the invoke call is timed; building the call and checking the echoed value fall
            // outside the measured interval.
            long start = System.currentTimeMillis();
            // A false return from invoke becomes an exception carrying the client's first error
            // and its cause, which run catches.
            if ( !m_client.invoke(echo) )
            {
                long time = System.currentTimeMillis()-start;
                throw new Exception("Request "+rid+" failed ("+time+" ms): "+
                                    m_client.getFirstError(), m_client.getErrorCause());
            }
            long time = System.currentTimeMillis()-start;
            // A call that succeeds still counts as a failed request when the returned value
            // differs from the string that was sent.
            if ( !m_data.equals(echo.getReturnValue()) )
                throw new Exception("Request "+rid+" failed ("+time+" ms): "+
                                    "invalid return value: "+echo.getReturnValue());
            System.out.println("["+rid+"] echoString("+m_data.length()+"): "+time+" ms");
            return time;
        }
    }
}
