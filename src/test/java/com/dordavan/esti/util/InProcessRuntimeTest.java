/*
 * Starts runtimes inside the test's own JVM through ESTISimpleContextFactory, either from the
 * shipped registry and log4j files or from a registry built in code. APIs are then called through
 * a context's invoke without HTTP. Each factory is shut down in finally, a factory that has been
 * shut down refuses new contexts, and a registry naming a class that cannot be found makes the
 * constructor throw.
 */
package com.dordavan.esti.util;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.dordavan.esti.ESTIComponentConfig;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIRegistryConfig;
import com.dordavan.esti.ESTIServerException;

/** ESTISimpleContextFactory runs a runtime in the caller's own process. */
public class InProcessRuntimeTest
{
	@Test
	public void startOnTheShippedConfInvokeAndShutDown() throws Exception
	{
		ESTISimpleContextFactory factory = new ESTISimpleContextFactory("conf/registry.xml", "conf/log4j.xml");
		try {
			ESTIContext ctx = factory.newContext("127.0.0.1");
			try {
				assertEquals("in process", ctx.invoke("Admin.echoString", new Object[] { "in process" }));
				// invoke returns the result as Java objects, here a Map whose Value entry holds
				// the status value.
				Map status = (Map) ctx.invoke("Admin.getStatusValue", new Object[] { "secret", "/Server/Runtime.NodeID" });
				assertEquals("XX", status.get("Value"));
			}
			finally {
				ctx.cleanup();
			}
		}
		finally {
			factory.shutdown();
		}
		try {
			// After shutdown, newContext throws, and its message says the factory is not started.
			factory.newContext();
			fail();
		}
		catch (ESTIServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not started"));
		}
	}

	/**
	 * Node id and version tag are the only properties given. The node id is read back through
	 * getServerInfo.
	 */
	private static Properties init()
	{
		Properties init = new Properties();
		init.setProperty("server.node.id", "code");
		init.setProperty("server.version.tag", "unit_test-1.2.3.4");
		return init;
	}

	@Test
	public void registryBuiltInCode() throws Exception
	{
		ESTIRegistryConfig reg = new ESTIRegistryConfig();
		reg.addComponent(new ESTIComponentConfig("com.dordavan.esti.services.CoreServices", "conf/core.xml", null));
		reg.addComponent(new ESTIComponentConfig("com.dordavan.esti.xrpc.XRPCManagerBLC", "conf/xrpc.xml", null));
		ESTISimpleContextFactory factory = new ESTISimpleContextFactory(init(), reg);
		try {
			assertEquals("code", factory.getServerInfo().getNodeID());
			assertNotNull(factory.getComponent("XRPCManager"));
		}
		finally {
			factory.shutdown();
		}

		reg = new ESTIRegistryConfig();
		reg.addComponent(new ESTIComponentConfig("com.dordavan.esti.services.CoreServices", "conf/core.xml", null));
		reg.addComponent(new ESTIComponentConfig("com.example.NoSuchComponent", null, null));
		try {
			new ESTISimpleContextFactory(init(), reg);
			fail();
		}
		catch (ESTIServerException e) {
			// The greedy regex drops everything up to the last ": Failed", so "X: Y: Failed to
			// load BLC 2: ..." becomes "Failed to load BLC 2: ...". The 2 matches this class being
			// the second component added.
			assertEquals("Failed to load BLC 2: com.example.NoSuchComponent", e.getCause().getMessage().replaceAll("^.*: (Failed)", "$1"));
		}
	}
}
