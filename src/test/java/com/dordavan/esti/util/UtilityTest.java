/*
 * Checks the helper classes offered to component code, mostly by building objects directly and
 * comparing results and exception messages. Two tests use the running web application:
 * loggingTaskRunsOnTheQueue runs a task on the server's AsyncTaskQueue, and
 * apiCallStatusOfRunningCalls reads the calls in flight while two threads keep Admin.threadSleep
 * busy.
 */
package com.dordavan.esti.util;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.dordavan.esti.ESTIAPICallInfo;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.ESTIServletContextFactory;
import com.dordavan.esti.InvalidInputException;
import com.dordavan.esti.connectors.ByteBuffer;
import com.dordavan.esti.services.AsyncTaskQueue;
import com.dordavan.esti.util.bundle.StringManager;
import com.dordavan.esti.util.bundle.ValidatedString;

/** The utility classes offered to component authors. */
public class UtilityTest
{
	@Test
	public void objectCacheEvictsAndPurgesWithNotice() throws Exception
	{
		ObjectCache<String> cache = new ObjectCache<String>(16, 2, 60000);
		final List<String> purged = new ArrayList<String>();
		cache.setListener(new ObjectCacheListener<String>() {
			public void purgedFromCache(String id, String entry) {
				purged.add(id + "=" + entry);
			}
		});
		long now = System.currentTimeMillis();
		cache.put("a", "1", now - 30000);
		cache.put("b", "2", now - 1000);
		assertEquals("1", cache.get("a"));
		// Adding c evicts b rather than a: the get on a counts as use, although a carries the
		// older time. The listener is told of the eviction as "b=2".
		cache.put("c", "3");
		assertEquals(Collections.singletonList("b=2"), purged);
		assertEquals("1", cache.read("a"));
		assertNull(cache.read("b"));

		cache.put("old", "4", now - 120000);
		// An entry stamped 120 s ago is expired, while a at 30 s old is not, which fits the 60000
		// given at construction. cleanup(0) then removes only "old" and reports it to the
		// listener.
		assertTrue(cache.expired("old"));
		assertEquals(1, cache.cleanup(0));
		assertTrue(purged.contains("old=4"));
		cache.setListener(null);
		// Serializes the cache with the listener cleared.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(cache);
		try {
			cache.put(null, "x");
			fail();
		}
		catch (IllegalArgumentException e) {
			assertEquals("ID = null", e.getMessage());
		}
	}

	@Test
	public void idFactoryLimits() throws Exception
	{
		IDFactory ids = new IDFactory(2);
		// With a limit of 2, ids 1 and 2 are issued and the third request fails.
		assertArrayEquals(new String[] { "1", "2" }, ids.getNextIDs(2));
		try {
			ids.getNextID();
			fail();
		}
		catch (IDLimitException e) {
			assertTrue(e.getMessage().contains("ID limit 2 exceeded"));
		}
		assertEquals(1, ids.incrementDeletedCount());
		// A deletion frees room, but numbering goes on from 3 rather than reusing a freed id.
		assertEquals("3", ids.getNextID());
		assertEquals(2, ids.getActiveCount());
		try {
			ids.getNextIDs(2);
			fail();
		}
		catch (IDLimitException e) {
			// Active 2 plus deleted 1, plus 1, gives 4, the id the refused request would have
			// received next.
			assertEquals("4", String.valueOf(ids.getActiveCount() + ids.getDeletedCount() + 1));
		}
		ids.incrementDeletedCount();
		ids.incrementDeletedCount();
		try {
			ids.incrementDeletedCount();
			fail();
		}
		catch (IDLimitException e) {
			// After three deletions every issued id (1, 2 and 3) has been deleted, so a fourth is
			// refused and the message gives the count 3.
			assertTrue(e.getMessage().contains("Cannot delete beyond active ids - 3"));
		}
	}

	@Test
	public void pendingLockHandsOverToWaiters() throws Exception
	{
		final PendingLock lock = new PendingLock();
		// The first caller for a key gets false and holds the key. A later caller passing a waiter
		// object gets true and waits on that object.
		assertFalse(lock.isPending("k", null));
		final Object waiter = new Object();
		final boolean[] woken = new boolean[1];
		Thread t = new Thread() {
			public void run() {
				synchronized (waiter) {
					if (lock.isPending("k", waiter)) {
						try {
							waiter.wait(5000);
							woken[0] = true;
						}
						catch (InterruptedException e) {
						}
					}
				}
			}
		};
		t.start();
		// The main thread waits for TIMED_WAITING so that removePending runs only after wait(5000)
		// has begun.
		while (t.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		lock.removePending("k");
		t.join(5000);
		assertTrue(woken[0]);
		// After the handover the key is still listed, now held for the woken waiter, so a second
		// removePending is needed to clear it.
		assertEquals(1, lock.getKeyList().length);
		lock.removePending("k");
		assertEquals(0, lock.getKeyList().length);
		try {
			lock.removePending("k");
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage().contains("Object not found in pending queue - k"));
		}
	}

	@Test
	public void stringManagerReadsTheBundle() throws Exception
	{
		StringManager sm = StringManager.getManager("com.dordavan.esti.util.bundle");
		assertTrue(sm.isAvailable());
		assertEquals("Plain text", sm.getString("plain"));
		assertEquals("Hello Ann, you have 3 messages", sm.getFormattedString("greeting", "Ann", 3));
		ValidatedString vs = sm.getValidatedString("plain");
		assertTrue(vs.isValid());
		vs = sm.getValidatedString("missing");
		assertFalse(vs.isValid());
		// A missing key gives the bundle name and key between exclamation marks instead of an
		// exception.
		assertEquals("!com.dordavan.esti.util.bundle.LocalStrings.missing!", vs.getValue());
		assertEquals(java.util.Arrays.asList("greeting", "plain"), sm.getKeys(true));

		StringManager none = StringManager.getManager("com.example.none");
		assertFalse(none.isAvailable());
		assertNotNull(none.getException());
		// A package without a bundle still answers, keeping the load error and returning the same
		// marked form.
		assertEquals("!com.example.none.LocalStrings.plain!", none.getString("plain"));
	}

	@Test
	public void commandArgs() throws Exception
	{
		// v and q are switches that give TRUE or FALSE, and f:: takes the next argument as its
		// value. With the leading ":", "rest" is kept under ARGS_PARAMETER.
		Map args = CommandArgs.getArgs(new String[] { "-v", "-f", "in.txt", "rest" }, ":v:q:f::");
		assertEquals(Boolean.TRUE, args.get("v"));
		assertEquals(Boolean.FALSE, args.get("q"));
		assertEquals("in.txt", args.get("f"));
		assertArrayEquals(new String[] { "rest" }, (String[]) args.get(CommandArgs.ARGS_PARAMETER));
		String[][] bad = { { "rest" }, { "-x" }, { "-v", "-v" }, { "-f" }, { "-" } };
		// The number in parentheses is the 1-based position of the offending argument, for example
		// (2) for the second "-v". Without the leading ":", the plain "rest" is rejected.
		String[] reasons = { "Undefined parameter name (1): \"rest\"", "Undefined parameter name (1): \"x\"",
			"Duplicate parameter name (2): \"v\"", "Parameter name without value (1): \"f\"", "Missing name for parameter (1)" };
		for (int i = 0; i < bad.length; i++) {
			try {
				CommandArgs.getArgs(bad[i], "v:f::");
				fail(reasons[i]);
			}
			catch (IllegalArgumentException e) {
				assertEquals(reasons[i], e.getMessage());
			}
		}
		try {
			// The format itself is checked even when there are no arguments.
			CommandArgs.getArgs(new String[0], "v:v:");
			fail();
		}
		catch (IllegalArgumentException e) {
			assertEquals("Duplicate switch name in format", e.getMessage());
		}
	}

	@Test
	public void coreUtilsSerializeAndFormat() throws Exception
	{
		ESTICoreUtils.RBAOutputStream out = ESTICoreUtils.serializeObject("list", new ArrayList<String>(Collections.singletonList("x")));
		ByteBuffer bb = new ByteBuffer();
		// The serialized bytes are handed to the ByteBuffer with offset 0 and the stream's length,
		// then read back into an equal list.
		bb.setValues(out.getByteArray(), 0, out.getLength(), null);
		assertEquals(Collections.singletonList("x"), ESTICoreUtils.deserializeObject("list", bb));
		try {
			// Thread is not Serializable, so serializing it fails, and the message carries the
			// label passed in.
			ESTICoreUtils.serializeObject("thread", new Thread());
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage().contains("Failed to serialize object: thread"));
		}
		bb.setValues(new byte[] { 1, 2, 3 }, 0, 3, null);
		try {
			ESTICoreUtils.deserializeObject("junk", bb);
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage().contains("Failed to deserialize object: junk"));
		}
		// 42 is padded on the left with '0' to width 5.
		assertEquals("00042", ESTICoreUtils.packRightJustify(42, 5, '0'));
		assertTrue(ESTICoreUtils.isNumeric("0123") && !ESTICoreUtils.isNumeric("12a") && !ESTICoreUtils.isNumeric(""));
		assertTrue(ESTICoreUtils.getErrorStackTrace(new Exception("boom")).startsWith("java.lang.Exception: boom"));
	}

	@Test
	public void loggingTaskRunsOnTheQueue() throws Exception
	{
		final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		Logger logger = Logger.getLogger("test.LoggingTask");
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getLevel() + " " + event.getMessage());
			}
			public void close() {}
			public boolean requiresLayout() { return false; }
		});
		AsyncTaskQueue queue = (AsyncTaskQueue) service(AsyncTaskQueue.class);
		queue.schedule(new LoggingTask(logger, LoggingTask.LOG_LEVEL_WARN, "queued message", null));
		// The task runs on a queue thread, so the list is synchronized and the test polls up to 50
		// times at 100 ms.
		for (int i = 0; i < 50 && logged.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Collections.singletonList("WARN queued message"), logged);
		try {
			// A log level of 9 and an empty message are both refused when the task is built,
			// before anything is queued.
			new LoggingTask(logger, 9, "x", null);
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage().contains("Invalid log level - 9"));
		}
		try {
			new LoggingTask(logger, LoggingTask.LOG_LEVEL_INFO, "", null);
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage().contains("Message cannot be null or empty string"));
		}
	}

	@Test
	public void quickBufferWriterGrowsAndCloses() throws Exception
	{
		QuickBufferWriter w = new QuickBufferWriter(2);
		w.write("abc");
		w.write('d');
		// Takes 2 chars from offset 1, that is e and f. The buffer, started at 2 chars, has grown
		// to hold all 6.
		w.write(new char[] { 'x', 'e', 'f' }, 1, 2);
		assertEquals("abcdef", w.toString());
		assertEquals(6, w.getLength());
		w.close();
		try {
			w.write('g');
			fail();
		}
		catch (IOException e) {
			assertEquals("Stream closed", e.getMessage());
		}
		// reset empties the buffer and makes it writable again after close.
		w.reset();
		w.write("z");
		assertEquals("z", w.toString());
		try {
			// A length larger than the 2-char array is refused.
			new QuickBufferWriter(new char[2], 3);
			fail();
		}
		catch (IllegalArgumentException e) {
			assertEquals("Invalid length: 3", e.getMessage());
		}
	}

	@Test
	public void valueMapperName() throws Exception
	{
		ValueMapper map = new ValueMapper("first");
		map.put("k", "v");
		map.setName("second");
		assertEquals("second", map.getName());
		assertEquals("v", map.get("k"));
		try {
			map.setName(null);
			fail();
		}
		catch (InvalidInputException e) {
			// The failed setName leaves the earlier name in place.
			assertEquals("second", map.getName());
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			// Each byte becomes one char, which matches the ASCII data used here.
			sb.append((char) c);
		}
		return sb.toString();
	}

	@Test
	public void dataSources() throws Exception
	{
		byte[] bytes = "0123456789".getBytes("US-ASCII");
		ByteArrayDataSource bds = new ByteArrayDataSource("text/plain", bytes, 2, 5);
		assertEquals("text/plain", bds.getContentType());
		// Offset 2 and length 5 of "0123456789" give "23456". Each getInputStream starts again
		// from the beginning.
		assertEquals("23456", readAll(bds.getInputStream()));
		assertEquals("23456", readAll(bds.getInputStream()));

		File file = new File("target/file-data-source.txt");
		Files.write(file.toPath(), bytes);
		FileDataSource fds = new FileDataSource("application/octet-stream", file);
		assertEquals("0123456789", readAll(fds.getInputStream()));
		assertEquals("0123456789", readAll(fds.getInputStream()));
		try {
			// A missing file only fails when the stream is opened, and the message names the file.
			new FileDataSource("text/plain", new File("target/no-such-file")).getInputStream();
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage().contains("no-such-file"));
		}
	}

	@Test
	public void apiCallStatusOfRunningCalls() throws Exception
	{
		url();
		Thread[] calls = new Thread[2];
		for (int i = 0; i < 2; i++) {
			calls[i] = new Thread() {
				public void run() {
					try {
						// Each call keeps a request busy on the server for the 1500 passed as its
						// argument.
						post(request(fn("Admin.threadSleep", PASSWORD, "1500")));
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			calls[i].start();
			// The second call starts 300 ms after the first, so both are still running when
			// sampled and their run times differ.
			Thread.sleep(300);
		}
		List<ESTIAPICallStatus> status = new ArrayList<ESTIAPICallStatus>();
		long now = System.currentTimeMillis();
		for (ESTIAPICallInfo ci : ESTIServletContextFactory.getActiveCallInfo()) {
			if (ci.getFullAPIName().equals("Admin.threadSleep")) {
				status.add(new ESTIAPICallStatus(ci, now, true));
			}
		}
		assertEquals(2, status.size());
		Collections.sort(status, ESTIAPICallStatus.getComparator("Time"));
		// The "Time" comparator puts the call that has run longer first.
		assertTrue(status.get(0).runTime > status.get(1).runTime);
		assertEquals("127.0.0.1", status.get(0).clientIP);
		assertEquals("XRPC", status.get(0).service);
		assertEquals(0, ESTIAPICallStatus.getComparator("APIName").compare(status.get(0), status.get(1)));
		// An unknown comparator name gives null rather than an exception.
		assertNull(ESTIAPICallStatus.getComparator("Nope"));
		for (Thread t : calls) {
			t.join();
		}
	}
}
