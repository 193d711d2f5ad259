/*
 * Tests the API security rules and request header filters of the running web application by
 * posting XRPC calls and reading the reply codes and error texts. Class setup registers
 * SecureProbe and swaps security.xml for the RULES template. Teardown writes back the text
 * captured before the swap and waits until that file is loaded again. useRules is the shared way
 * to load new rules: it writes the file and polls ESTIAPISecurityService until the new ACLs are
 * visible. For that reason any test that changes the proxy address restores it in a finally block.
 * securityService asks the service directly through a context it creates itself.
 */
package com.dordavan.esti.security;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIRuntime;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.ESTIServletContextFactory;
import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponentBase;

/** API security rules and request header filters of the running web application. */
public class SecurityTest
{
	/** Shows a request context's secure flag over XRPC; the test adds it to the registry. */
	public static class SecureProbe extends ESTIComponentBase
	{
		public String getComponentName() { return "SecureProbe"; }
		public ESTIAPIHandler[] getAPIHandlers() { return new ESTIAPIHandler[] { new ESTIAPIHandler("secure", false) }; }
		/**
		 * Returns the secure flag of the context the current call runs in, so the XRPC reply
		 * carries 1 or 0 as secureHeader checks.
		 */
		public boolean secure() throws ESTIServerException { return BLC.getCurrentContext().isSecure(); }
	}

	private static final String RULES =
		"<security-config>"
		+ "<rule type=\"IP\">com.dordavan.esti.security.IPAddressRule</rule>"
		+ "<rule type=\"Service\">com.dordavan.esti.security.ServiceNameRule</rule>"
		+ "<acl name=\"proxies\"><allow type=\"IP\" op=\"=\">%s</allow></acl>"
		+ "<acl name=\"loopback\"><allow type=\"IP\" op=\"=\">127.0-0.0-9.*</allow>"
		+ "<allow type=\"IP\" op=\"=\">10.1.2.3</allow></acl>"
		+ "<acl name=\"viaRef\"><acl name=\"loopback\"/></acl>"
		+ "<blc name=\"*\"><api name=\"*\"><acl name=\"viaRef\"/></api></blc>"
		+ "<blc name=\"Admin\">"
		+ "<api name=\"*\"><allow type=\"IP\" op=\"=\">127.0.0.1</allow></api>"
		+ "<api name=\"echoString\"><deny type=\"IP\" op=\"=\">127.0.0.1</deny><allow type=\"IP\" op=\"=\">127.0.0.1</allow></api>"
		+ "<api name=\"getServerVersion\"><allow type=\"IP\" op=\"=\">10.0.0.1</allow></api>"
		+ "<api name=\"getServerStatus\"><allow type=\"Service\" op=\"=\">XRPC</allow></api>"
		+ "<api name=\"getRequestHeader\"><allow type=\"Service\" op=\"!=\">XRPC</allow></api>"
		+ "<api name=\"getRequestCookie\"><deny type=\"Service\" op=\"!=\">XRPC</deny><allow type=\"IP\" op=\"=\">127.0.0.*</allow></api>"
		+ "<api name=\"getThreads\"><allow type=\"IP\" op=\"=\">127.0.0.2-9</allow></api>"
		+ "</blc>%s</security-config>";

	/**
	 * Holds the security.xml text as it was before this class ran. shipped() writes it back, and
	 * unknownComponentOrApiIsRefused uses it as the base for its bad variants.
	 */
	private static String s_shipped;

	@BeforeClass
	public static void rules() throws Exception
	{
		// SecureProbe is added while the shipped rules are still in force, and waitFor polls until
		// its call answers OK, so the component is loaded before any test uses it.
		rewrite("registry.xml", "</registry>", "<component class=\"" + SecureProbe.class.getName() + "\"/>\n</registry>");
		assertTrue(waitFor(fn("SecureProbe.secure"), "rc=\"OK\""));
		// The text returned here is kept so the file can be restored later.
		s_shipped = rewrite("security.xml", "", "");
		useRules("127.0.0.1", "");
	}

	@AfterClass
	public static void shipped() throws Exception
	{
		write("security.xml", s_shipped);
		// Under RULES getServerVersion is refused from this host, so an OK reply shows that the
		// restored file has been loaded.
		assertTrue(waitFor(fn("Admin.getServerVersion"), "rc=\"OK\""));
	}

	private static void useRules(String proxy, String extra) throws Exception
	{
		write("security.xml", String.format(RULES, proxy, extra));
		ESTIAPISecurityService s = (ESTIAPISecurityService) service(ESTIAPISecurityService.class);
		// Polls up to 50 times at 100 ms, about 5 s. The viaRef check alone would already pass on
		// the old file when only the proxy changes, so the proxies list must also show "Allow IP =
		// " plus the new address.
		for (int i = 0; i < 50 && (s.getACLRules("viaRef").length == 0
				|| !Arrays.asList(s.getACLRules("proxies")).contains("Allow IP = " + proxy)); i++) {
			Thread.sleep(100);
		}
	}

	private static String call(String api, String... headers) throws Exception
	{
		return post(request(fn(api)), headers);
	}

	private static String callArg(String api, String arg, String... headers) throws Exception
	{
		return post(request(fn(api, arg)), headers);
	}

	@Test
	public void rulesAllowAndDeny() throws Exception
	{
		assertTrue(post(request(fn("Admin.getStatusValue", PASSWORD, "/Server/Runtime.NodeID"))).contains("rc=\"OK\""));
		String resp = callArg("Admin.echoString", "x");
		// The reason after the API name gives the rule type and the address the deny matched.
		assertTrue(resp, resp.contains("<error code=\"Server.authorization\">Denied access to Admin.echoString (IP: 127.0.0.1)</error>"));
		assertTrue(call("Admin.getServerVersion").contains("Denied access to Admin.getServerVersion (No applicable allow)"));
		assertTrue(callArg("Admin.getServerStatus", PASSWORD).contains("rc=\"OK\""));
		// getRequestHeader is allowed only for services other than XRPC, so an XRPC call is
		// refused.
		assertTrue(callArg("Admin.getRequestHeader", "X").contains("rc=\"Server.authorization\""));
		// The deny matches only non-XRPC services, so this XRPC call passes it and then meets the
		// 127.0.0.* allow.
		assertTrue(callArg("Admin.getRequestCookie", "X").contains("rc=\"OK\""));
		assertTrue(callArg("Admin.getThreads", PASSWORD).contains("rc=\"Server.authorization\""));
		// SecureProbe has no entry of its own, so it falls to viaRef, and 127.0-0.0-9.* there
		// covers 127.0.0.1.
		assertTrue(call("SecureProbe.secure").contains("rc=\"OK\""));
	}

	@Test
	public void forwardedClientAddress() throws Exception
	{
		assertTrue(call("SecureProbe.secure", "X-Forwarded-For", "10.1.2.3").contains("rc=\"OK\""));
		assertTrue(call("SecureProbe.secure", "X-Forwarded-For", "10.9.9.9").contains("rc=\"Server.authorization\""));
		// System.ClientIP in the status reply shows the forwarded value, not the connection's
		// address.
		assertTrue(callArg("Admin.getServerStatus", PASSWORD, "X-Forwarded-For", "10.1.2.3")
			.contains("<val name=\"System.ClientIP\">10.1.2.3</val>"));
		String resp = call("SecureProbe.secure", "X-Forwarded-For", "10.1.2.3", "X-Forwarded-For", "10.1.2.4");
		// Two values of the header are refused outright rather than one of them being picked.
		assertTrue(resp, resp.contains("<error code=\"Server.unauthorizedRequest\">Duplicate header X-Forwarded-For</error>"));
		try {
			useRules("10.0.0.1", "");
			resp = call("SecureProbe.secure", "X-Forwarded-For", "10.1.2.3");
			assertTrue(resp, resp.contains("<error code=\"Server.unauthorizedRequest\">Header \"X-Forwarded-For\", ACL=proxies"));
		}
		finally {
			useRules("127.0.0.1", "");
		}
	}

	@Test
	public void secureHeader() throws Exception
	{
		// The reply shows the context's secure flag as 1 for https and 0 for http.
		assertTrue(call("SecureProbe.secure", "X-Forwarded-Proto", "https").contains("<val>1</val>"));
		assertTrue(call("SecureProbe.secure", "X-Forwarded-Proto", "http").contains("<val>0</val>"));
	}

	@Test
	public void securityService() throws Exception
	{
		ESTIContext ctx = ESTIServletContextFactory.newContext(System.currentTimeMillis(), "XRPC", null, "127.0.0.1", false);
		try {
			ESTIAPISecurityService s = (ESTIAPISecurityService) ctx.getService(ESTIAPISecurityService.class);
			// authorizeAPI and authorizeACL return null when access is granted, and otherwise the
			// reason text that appears in the reply errors.
			assertNull(s.authorizeAPI(ctx, "Admin.getStatus"));
			assertEquals("IP: 127.0.0.1", s.authorizeAPI(ctx, "Admin.echoString"));
			assertNull(s.authorizeACL(ctx, "viaRef"));
			ctx.setClientIP("10.0.0.7");
			assertEquals("No applicable allow", s.authorizeACL(ctx, "proxies"));
			// An ACL name that is not configured gives a reason string, not an exception.
			assertEquals("No ACL permissions", s.authorizeACL(ctx, "none"));
			// Rules are listed in configured order, each as action, type, operator and value.
			assertEquals(Arrays.asList("Deny IP = 127.0.0.1", "Allow IP = 127.0.0.1"), Arrays.asList(s.getAPIRules("Admin.echoString")));
			// The ACL reference is resolved, so viaRef lists loopback's own rules.
			assertEquals(Arrays.asList("Allow IP = 127.0-0.0-9.*", "Allow IP = 10.1.2.3"), Arrays.asList(s.getACLRules("viaRef")));
		}
		finally {
			ctx.cleanup();
		}
	}

	@Test
	public void unknownComponentOrApiIsRefused() throws Exception
	{
		// the shipped rules would allow getServerVersion, if either file were taken
		for (String bad : new String[] { "<blc name=\"Nope\"><api name=\"*\"/></blc>",
				"<blc name=\"XRPCManager\"><api name=\"nope\"/></blc>" }) {
			write("security.xml", s_shipped.replace("</security-config>", bad + "</security-config>"));
			// There is no reply change to poll for, so the test waits a fixed 1.5 s. A refused
			// file leaves RULES in force, and getServerVersion then stays denied.
			Thread.sleep(1500);
			assertTrue(call("Admin.getServerVersion").contains("No applicable allow"));
		}
		// Rewrites security.xml with RULES, so the file on disk no longer holds the bad variant.
		useRules("127.0.0.1", "");

		// A new runtime started on a copy of the conf directory must fail at start-up when
		// security.xml names a BLC that is not registered.
		File dir = new File("target/bad-security-conf");
		dir.mkdirs();
		for (File f : CONF.listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.write(new File(dir, "security.xml").toPath(),
			String.format(RULES, "127.0.0.1", "<blc name=\"Nope\"><api name=\"*\"/></blc>").getBytes("UTF-8"));
		Properties init = new Properties();
		init.load(new FileInputStream(new File(CONF, "esti.properties")));
		init.setProperty("server.config.dir", dir.getPath());
		init.setProperty("server.config.monitor", "0");
		try {
			new ESTIRuntime().start(init);
			fail();
		}
		catch (ESTIServerException e) {
			// Walks to the innermost cause, whose message names the missing BLC.
			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			assertTrue(t.getMessage(), t.getMessage().endsWith("Configured BLC Nope does not exist in runtime system"));
		}
	}
}
