/*
 * Tests core services of the running web application. It posts Admin calls and edits conf files
 * under CONF, then checks replies, status values and the mails that awaitMail catches. A test that
 * edits a file keeps the text returned by its first rewrite and writes it back in finally, so
 * later tests see the shipped settings. Other checks build objects directly: CoreServices and
 * ESTIAdmin validate configs without a server. The async queue test uses the server's
 * AsyncTaskQueue, then starts an in-process runtime whose queue it can shut down.
 */
package com.dordavan.esti.services;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.dordavan.esti.ESTIComponentConfig;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIRegistryConfig;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.admin.ESTIAdmin;
import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.util.ESTISimpleContextFactory;

/** Core services, e-mail alerts and configuration hot reload in the running web application. */
public class CoreServicesTest
{
	/** A component that a test adds to the registry file while the server runs. */
	public static class Probe extends ESTIComponentBase
	{
		public String getComponentName() { return "Probe"; }
		public ESTIAPIHandler[] getAPIHandlers() { return new ESTIAPIHandler[] { new ESTIAPIHandler("ping", false) }; }
		public String ping() { return "pong"; }
	}

	private static String statusValue(String path) throws Exception
	{
		// The regex keeps only the text of the val named Value, and (?s) lets .* run across lines.
		// If that element is missing, replaceAll finds no match and the whole reply is returned.
		return post(request(fn("Admin.getStatusValue", PASSWORD, path)))
			.replaceAll("(?s).*<val name=\"Value\">([^<]*)</val>.*", "$1");
	}

	@Test
	public void testAlertIsMailedOncePerInterval() throws Exception
	{
		// The first DEFAULT alert answers 0. The later asserts show that a repeat answers a
		// positive number and that an unknown type answers -1.
		assertTrue(post(request(fn("Admin.sendTestAlert", PASSWORD, "DEFAULT"))).contains("<val>0</val>"));
		MimeMessage m = awaitMail("TEST ALERT: ESTI (node1) - DO NOT RESPOND", "");
		assertEquals("admin@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
		// The test alert goes out with priority 3, while the memory and configuration failure
		// mails in the later tests carry 1.
		assertEquals("3", m.getHeader("X-Priority")[0]);
		String body = (String) m.getContent();
		assertTrue(body, body.contains("alert: \"DEFAULT\"") && body.contains("Inst: " + CONF.getPath()));
		String again = post(request(fn("Admin.sendTestAlert", PASSWORD, "DEFAULT")));
		assertTrue(again, Long.parseLong(again.replaceAll("(?s).*<val>([^<]*)</val>.*", "$1")) > 0);
		assertTrue(post(request(fn("Admin.sendTestAlert", PASSWORD, "NoSuchType"))).contains("<val>-1</val>"));
	}

	@Test
	public void memoryAlertAtTheAdminThreshold() throws Exception
	{
		// The returned text predates both edits, so writing it back in finally undoes the interval
		// change and the threshold change together.
		String old = rewrite("core.xml", "\"mw.watch.interval\">30<", "\"mw.watch.interval\">1<");
		try {
			// Dropping mw.admin.notify from 90 to 1, with the watch interval at 1, is what makes
			// the service mail a memory alert within the test.
			rewrite("core.xml", "\"mw.admin.notify\">90<", "\"mw.admin.notify\">1<");
			MimeMessage m = awaitMail("Memory ", "");
			assertEquals("ops@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("1", m.getHeader("X-Priority")[0]);
		}
		finally {
			write("core.xml", old);
		}
	}

	@Test
	public void changedAdminConfigTakesEffect() throws Exception
	{
		String old = rewrite("admin.xml", "<password>secret<", "<password>changed<");
		try {
			// The new password only works after the edited file is reloaded, so waitFor polls
			// until it does.
			assertTrue(waitFor(fn("Admin.getThreads", "changed"), "rc=\"OK\""));
			// right after a watcher check, so that only refreshConfig can see the next change
			while (System.currentTimeMillis() % 1000 > 300 || System.currentTimeMillis() % 1000 < 100) {
				Thread.sleep(10);
			}
			rewrite("admin.xml", "<password>changed<", "<password>again<");
			// refreshConfig answers 1, and the new password is accepted straight away without
			// waiting for the watcher.
			assertTrue(post(request(fn("Admin.refreshConfig"))).contains("<val>1</val>"));
			assertTrue(post(request(fn("Admin.getThreads", "again"))).contains("rc=\"OK\""));
		}
		finally {
			write("admin.xml", old);
			// Polls until the shipped password works again, so later tests do not race the reload.
			assertTrue(waitFor(fn("Admin.getThreads", PASSWORD), "rc=\"OK\""));
		}
	}

	@Test
	public void componentAddedToTheRegistryIsLoaded() throws Exception
	{
		rewrite("registry.xml", "</registry>", "  <component class=\"" + Probe.class.getName() + "\"/>\n</registry>");
		// waitFor polls until the new component is loaded and answers pong.
		assertTrue(waitFor(fn("Probe.ping"), "<val>pong</val>"));
	}

	@Test
	public void invalidCoreConfigIsRejectedAndReported() throws Exception
	{
		String old = rewrite("core.xml", "", "");
		try {
			// This file makes two changes, one valid (interval 1 to 5) and one invalid (pool size
			// -4).
			write("core.xml", old.replace("\"cfw.watch.interval\">1<", "\"cfw.watch.interval\">5<")
				.replace("\"atm.pool.size\">4<", "\"atm.pool.size\">-4<"));
			MimeMessage m = awaitMail("Configuration Update Failed",
				"failed to update configuration: " + CONF.getPath() + "/core.xml");
			assertEquals("ops@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
			// CheckInterval is still 1, so the valid change in the rejected file was not applied
			// on its own.
			assertEquals("1", statusValue("/Components/BLC-Core/Core.FileWatcher/Core.FileWatcher.CheckInterval"));
		}
		finally {
			write("core.xml", old);
		}
	}

	@Test
	public void requiredConfigValuesAreChecked() throws Exception
	{
		Properties p = new Properties();
		// Starts from the shipped core.xml so that each case differs from a valid config by one
		// key.
		p.loadFromXML(new java.io.FileInputStream("conf/core.xml"));
		p.remove("mw.admin.alert");
		try {
			new CoreServices().updateConfig(p);
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mw.admin.alert"));
		}
		// mw.admin.alert is put back so that the next failure can only come from the negative
		// interval.
		p.setProperty("mw.admin.alert", "MemoryAlert");
		p.setProperty("mw.average.interval", "-1");
		try {
			new CoreServices().updateConfig(p);
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mw.average.interval"));
		}
		ESTIAdmin admin = new ESTIAdmin();
		String noDefault = "<admin><password>x</password><notification>"
			+ "<message type=\"Other\" to=\"a@localhost\"/></notification></admin>";
		try {
			// A notification section without a DEFAULT message type is refused, and the message
			// names DEFAULT.
			admin.updateConfig(admin.getConfig(new ByteArrayInputStream(noDefault.getBytes("UTF-8"))));
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("DEFAULT"));
		}
	}

	/**
	 * A task that counts its runs, sleeps for sleep ms and records whether the sleep was
	 * interrupted. The count is atomic and the flag volatile because queue threads write them and
	 * the test thread reads them.
	 */
	private static class Counter implements AsyncTask
	{
		final AtomicInteger runs = new AtomicInteger();
		volatile boolean interrupted;
		long sleep;
		public void run(long time)
		{
			runs.incrementAndGet();
			try {
				Thread.sleep(sleep);
			}
			catch (InterruptedException e) {
				interrupted = true;
			}
		}
		public void cancel() {}
		public boolean isCancelled() { return false; }
	}

	@Test
	public void asyncTaskQueueSchedulesExecutesAndInterrupts() throws Exception
	{
		AsyncTaskQueue queue = (AsyncTaskQueue) service(AsyncTaskQueue.class);
		Counter repeated = new Counter();
		queue.schedule(repeated, "repeated", System.currentTimeMillis(), 50, 0, false);
		Thread.sleep(500);
		// The check asks only for three runs in the 500 ms, a low bound.
		assertTrue(repeated.runs.get() >= 3);

		Counter once = new Counter();
		once.sleep = 100;
		AsyncTaskHandle handle = queue.execute(once, "once", 0);
		// taskWait returns true when the task finished within 5 s, and after that the handle no
		// longer reports it as running.
		assertTrue(handle.taskWait(5000));
		assertFalse(handle.taskRunning());
		assertEquals(1, once.runs.get());
		// aborted right after it is handed to the pooled idle thread
		Thread.sleep(100);
		handle = queue.execute(once, "again", 0);
		handle.taskAbort();
		// The abort may land before or after the run starts, so only the return of taskWait is
		// checked and not the run count.
		assertTrue(handle.taskWait(5000));

		Counter slow = new Counter();
		slow.sleep = 10000;
		// The 200 is what cuts the 10 s sleep short: taskWait returns within 5 s and the task saw
		// an interrupt.
		handle = queue.execute(slow, "slow", 200);
		assertTrue(handle.taskWait(5000));
		assertTrue(slow.interrupted);

		// shutdown on the queue of an in-process runtime, so that the web app's keeps running
		Properties init = new Properties();
		init.setProperty("server.node.id", "queue");
		init.setProperty("server.version.tag", "unit_test-1.2.3.4");
		ESTIRegistryConfig reg = new ESTIRegistryConfig();
		// Only CoreServices is registered, which is enough for this runtime to offer an
		// AsyncTaskQueue.
		reg.addComponent(new ESTIComponentConfig(CoreServices.class.getName(), "conf/core.xml", null));
		ESTISimpleContextFactory factory = new ESTISimpleContextFactory(init, reg);
		try {
			ESTIContext own = factory.newContext();
			AsyncTaskQueueImpl closing = (AsyncTaskQueueImpl) own.getService(AsyncTaskQueue.class);
			// The context is released before the queue is shut down.
			own.cleanup();
			closing.shutdown();
			closing.waitForShutdown(5000);
			assertTrue(closing.isClosed());
			try {
				// Once closed, the queue refuses new work with IllegalStateException rather than
				// dropping it quietly.
				closing.schedule(new Counter());
				fail();
			}
			catch (IllegalStateException e) {
				assertTrue(e.getMessage().contains("closed"));
			}
		}
		finally {
			factory.shutdown();
		}
	}
}
