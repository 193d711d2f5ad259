/*
 * Provides an administrative component that publishes status, thread-dump, configuration,
 * connector, alert, GC, HTTP header/cookie and stream-echo calls, plus a notification service, to
 * the hosting server. initializeComponent first builds the notification handler from the current
 * ESTIContext, then applies the XML configuration, then publishes that handler as the component's
 * only service. Configuration reloads arrive through the ConfigStreamListener
 * updateConfig(InputStream): getConfig parses the XML with Digester into an ESTIAdminConfig, and
 * updateConfig pushes its notification settings into the handler before replacing the stored
 * password and email list. Each method that takes a password checks it with authenticate before
 * doing anything, and most calls read their data from BLC.getCurrentContext().
 */
package com.dordavan.esti.admin;

import com.dordavan.esti.AuthorizationException;
import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIException;
import com.dordavan.esti.ESTIRegistryInfo;
import com.dordavan.esti.ESTIRequestHeaders;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.ESTIServerInfo;
import com.dordavan.esti.ESTIVersion;
import com.dordavan.esti.InvalidInputException;
import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.connectors.DataConnectionFactory;
import com.dordavan.esti.connectors.DataConnectionFactoryAdmin;
import com.dordavan.esti.services.AsyncTaskQueue;
import com.dordavan.esti.services.ConfigFileWatcher;
import com.dordavan.esti.services.ConfigStreamListener;
import com.dordavan.esti.services.NotificationException;
import com.dordavan.esti.services.NotificationMessageConfig;
import com.dordavan.esti.services.NotificationService;
import com.dordavan.esti.services.NotificationServiceConfig;
import com.dordavan.esti.services.NotificationServiceImpl;
import com.dordavan.esti.types.PercentEscape;
import com.dordavan.esti.util.MemoryDataSource;
import com.dordavan.esti.xml.XMLUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.activation.DataHandler;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Acts both as the server component and as the listener the server calls with fresh configuration
 * streams.
 */
public class ESTIAdmin extends ESTIComponentBase implements ConfigStreamListener
{
	private static final Logger LOG = Logger.getLogger (ESTIAdmin.class);

	private static final String BLC_VERSION = "1.2.0.2";
	private static final String BLC_NAME = "Admin";

	/**
	 * Key under which getComponentStatus reports the notification handler status; the dotted
	 * variant below is the prefix passed to that handler's getStatus.
	 */
	private static final String ALERTS_KEY = "Admin.AlertService";
	private static final String ALERTS_KEY_P = "Admin.AlertService.";

	/**
	 * Appending this char array puts ", " between the fields that getThreadInfo joins.
	 */
	private static final char[] CA_SEP = new char [] { ',', ' ' };

	/**
	 * Digester element paths inside the configuration XML, rooted at the admin element; getConfig
	 * attaches its parsing rules to them.
	 */
	private static final String ADMIN = "admin";
	private static final String ADMIN_EMAIL = "admin/email-list";
	private static final String ADMIN_PWD = "admin/password";
	private static final String NOTIFICATION = "admin/notification";
	private static final String SESS_PROPERTY = "admin/notification/session/property";
	private static final String MESSAGE = "admin/notification/message";

	/**
	 * Compared by authenticate and replaced on every successful updateConfig; if the configuration
	 * has no password element it becomes null and every password check then fails.
	 */
	private String            m_password = "secret";	// default
	/**
	 * Email list from the last applied configuration, reported as "Admin.Address" by
	 * getServerStatus.
	 */
	private String            m_addressList;
	/**
	 * Stays null until initializeComponent has applied the first configuration.
	 */
	private ESTIServiceHandler[] m_services;
	private NotificationServiceImpl m_alertHandler;

	/**
	 * Publishes these method names as API calls; only the two DataHandler stream methods get the
	 * extra third argument set to true.
	 */
	public ESTIAPIHandler[] getAPIHandlers ()
	{
		return new ESTIAPIHandler[]
		{
			new ESTIAPIHandler ("getStatus", false),
			new ESTIAPIHandler ("getStatusValue", false),
			new ESTIAPIHandler ("getServerVersion", false),
			new ESTIAPIHandler ("getServerStatus", false),
			new ESTIAPIHandler ("getThreads", false),
			new ESTIAPIHandler ("getThreadTrace", false),
			new ESTIAPIHandler ("getThreadTraces", false),
			new ESTIAPIHandler ("recycleConnectors", false),
			new ESTIAPIHandler ("sendTestAlert", false),
			new ESTIAPIHandler ("refreshConfig", false),
			new ESTIAPIHandler ("threadSleep", false),
			new ESTIAPIHandler ("runGC", false),
			new ESTIAPIHandler ("getRequestHeader", false),
			new ESTIAPIHandler ("getRequestHeaders", false),
			new ESTIAPIHandler ("getRequestCookie", false),
			new ESTIAPIHandler ("addResponseHeaders", false),
			new ESTIAPIHandler ("addResponseCookie", false),

			new ESTIAPIHandler ("echoString", false),
			new ESTIAPIHandler ("echoStream", false, true),
			new ESTIAPIHandler ("getStreams", false, true)
		};
	}

	/**
	 * Returns null if initialization never got past the configuration step.
	 */
	public ESTIServiceHandler[] getServiceHandlers () throws ESTIServerException
	{
		return m_services;
	}

	public String getComponentName ()
	{
		return BLC_NAME;
	}

	public String getComponentVersion ()
	{
		return (BLC_VERSION);
	}

	/**
	 * The handler must exist before updateConfig, because updateConfig forwards the notification
	 * settings to it. The service array is built last, so a configuration failure throws before
	 * any service is published.
	 */
	public void initializeComponent (InputStream confData) throws ESTIServerException
	{
		ESTIContext ctx = BLC.getCurrentContext ();
		AsyncTaskQueue queue = (AsyncTaskQueue) ctx.getService (AsyncTaskQueue.class);
		m_alertHandler = new NotificationServiceImpl (ctx.getServerInfo ().getName (), ctx.getNodeID (), ctx.getConfDirPath (), queue);

		updateConfig (confData);

		m_services = new ESTIServiceHandler []
		{
			new ESTIServiceHandler (NotificationService.class, m_alertHandler)
		};
	}

	/**
	 * The null check covers initialization that failed before the handler was created.
	 */
	public void destroyComponent ()
	{
		if (m_alertHandler != null)
			m_alertHandler.close ();
	}

	/**
	 * The returned map always contains the ALERTS_KEY entry; its value is null when no handler
	 * exists.
	 */
	public Map getComponentStatus ()
	{
		HashMap map = new HashMap ();
		Map ns_status = null;

		if (m_alertHandler != null)
			ns_status = m_alertHandler.getStatus (ALERTS_KEY_P);

		map.put (ALERTS_KEY, ns_status);

		return (map);
	}

	/**
	 * A null password, or any mismatch, is rejected. A null stored password also rejects every
	 * call, because equals(null) is false.
	 */
	private void authenticate (String password) throws AuthorizationException
	{
		// Access control

		if (password == null || !password.equals (m_password))
			throw new AuthorizationException ("Access Denied");
	}

	// Admin configuration API
	// Configuration update or load while server is running
///////////////////////////////////////////////////////////////////////////////////

	public ESTIAdminConfig getConfig (InputStream confData) throws ESTIServerException
	{
		// Rules: the admin root creates an ESTIAdminConfig. The email-list body sets emailList,
		// and the password body sets the property named after the element. The notification
		// element creates a NotificationServiceConfig. Each session property calls addProperty
		// with its name attribute and body text. Each message element becomes a
		// NotificationMessageConfig built from its attributes and added with addMessage. The
		// finished notification config is handed to the admin object through
		// setNotificationConfig.
		Digester d = new Digester ();
		d.setValidating (false);
		d.addObjectCreate (ADMIN, ESTIAdminConfig.class);
		d.addBeanPropertySetter (ADMIN_EMAIL, "emailList");
		d.addBeanPropertySetter (ADMIN_PWD);
		d.addObjectCreate (NOTIFICATION, NotificationServiceConfig.class);
		d.addCallMethod (SESS_PROPERTY, "addProperty", 2);
		d.addCallParam (SESS_PROPERTY, 0, "name");
		d.addCallParam (SESS_PROPERTY, 1);
		d.addObjectCreate (MESSAGE, NotificationMessageConfig.class);
		d.addSetProperties (MESSAGE);
		d.addSetNext (MESSAGE, "addMessage");
		d.addSetNext (NOTIFICATION, "setNotificationConfig");

		ESTIAdminConfig cf = null;

		try
		{
			InputSource input = new InputSource (confData);
			// Digester returns the root object it created, so a document without an admin root
			// yields null; that case is rejected below.
			cf = (ESTIAdminConfig) d.parse (input);
		}
		catch (Exception e)
		{
			// Both I/O failures and rule failures, such as a missing setter, are wrapped in one
			// server exception.
			throw new ESTIServerException ("Failed to parse configuration data", e);
		}

		if (cf == null)
			throw new ESTIServerException ("Invalid configuration data");

		return cf;
	}

	/**
	 * Synchronized so that concurrent reloads apply one at a time. All checks and the handler
	 * update come before the password and email list are replaced, so a rejected configuration
	 * leaves the previous credentials in force.
	 */
	public synchronized void updateConfig (ESTIAdminConfig acf) throws ESTIServerException
	{
		if (acf == null)
			throw new ESTIServerException ("ESTIAdminConfig = null");

		NotificationServiceConfig nscf = acf.getNotificationConfig ();
		NotificationMessageConfig	def_message;

		// A DEFAULT message type is required; without it the whole update is refused before
		// anything changes.
		if ((def_message = nscf.getDefaultMessage ()) == null)
			throw new ESTIServerException ("Missing required message type: DEFAULT");

		// Default message falls back to the admin email list
		if (def_message.getTo() == null)
			def_message.setTo (acf.getEmailList ());

		try
		{
			// Any NotificationException here aborts the update, and the admin fields below keep
			// their old values.
			m_alertHandler.updateConfig (nscf);
		}
		catch (NotificationException e)
		{
			throw new ESTIServerException ("Failed to update configuration", e);
		}

		// Update admin specific fields

		m_password = acf.getPassword ();
		m_addressList = acf.getEmailList ();
	}

	// ConfigStreamListener API
	public void updateConfig (InputStream confData) throws ESTIServerException
	{
		// Shared by initializeComponent and later reloads. The log line is written only if parsing
		// and applying both succeed.
		updateConfig (getConfig (confData));

		LOG.info ("Updated BLC configuration");
	}

	// Admin configuration and connector control
///////////////////////////////////////////////////////////////////////////////

	public void recycleConnectors (String password) throws ESTIException
	{
		// The service registered under DataConnectionFactory must also implement
		// DataConnectionFactoryAdmin, or the cast below throws ClassCastException.
		authenticate (password);

		ESTIContext ctx = BLC.getCurrentContext ();

		// Invalidate connections
		DataConnectionFactoryAdmin dcf = (DataConnectionFactoryAdmin) ctx.getService (DataConnectionFactory.class);
		dcf.invalidatePools ();
	}

	// Sends a test alert of the given message type
	// Return: result of the notification service send

	public long sendTestAlert (String password, String type) throws ESTIException
	{
		// The type argument selects which configured message is used. The subject and body are
		// built here and passed unchanged to sendMessage, whose return value is the result.
		authenticate (password);

		ESTIContext ctx = BLC.getCurrentContext ();
		NotificationService sender = (NotificationService) ctx.getService (NotificationService.class);
		ESTIServerInfo server = ctx.getServerInfo ();
		String name = server.getName ();
		String subject = "TEST ALERT: " + name + " ($$) - DO NOT RESPOND";

		String body = "\n" +
			"You are successfully registered to receive " + name + " alert: " + "\"" + type  + "\"\n\n" +
			"NodeID: " + ctx.getNodeID () + "\n" +
			"Server: " + server.getVersionName () + "\n" +
			"Client: " + ctx.getClientIP ();

		return (sender.sendMessage (type, subject, body));
	}

	/**
	 * Takes no password. It returns whatever processUpdatedFiles reports when called with all
	 * three flags set to true.
	 */
	public int refreshConfig () throws ESTIException
	{
		ESTIContext ctx = BLC.getCurrentContext ();
		ConfigFileWatcher config = (ConfigFileWatcher) ctx.getService (ConfigFileWatcher.class);

		return (config.processUpdatedFiles (true, true, true));
	}

	// Returns: "ID, NAME, TGROUP, STATE, ALIVE, DAEMON, PRIORITY, CLASS"

	private String getThreadInfo (Thread t)
	{
		// Example output: "12, main, main, RUNNABLE, true, false, 5, java.lang.Thread", with the
		// fields in the order given above.
		StringBuilder sb = new StringBuilder (128);

		sb.append (t.getId ());		sb.append (CA_SEP);
		sb.append (t.getName ());	sb.append (CA_SEP);
		sb.append (t.getThreadGroup ().getName ()); sb.append (CA_SEP);
		sb.append (t.getState ());	sb.append (CA_SEP);
		sb.append (t.isAlive ());	sb.append (CA_SEP);
		sb.append (t.isDaemon ());	sb.append (CA_SEP);
		sb.append (t.getPriority ());	sb.append (CA_SEP);
		sb.append (t.getClass ().getName ());

		return (sb.toString ());
	}

	// Comparator used to sort threads by ID

	public static final class ThreadComparator implements Comparator <Thread>
	{
		/**
		 * Uses the sign of the ID difference. For IDs 3 and 7 the difference is -4, so the result
		 * is -1 and the thread with ID 3 sorts first.
		 */
		public int compare (Thread t1, Thread t2)
		{
			long diff = t1.getId () - t2.getId ();

			if (diff < 0)
				return (-1);
			else
			if (diff > 0)
				return (1);
			else
				return (0);
		}
	}

	// Thread dump utilities
////////////////////////////////////////////////////////////////////////////////

	// Returns: List <String> (Thread sorted by id)
	// Each thread entry containing: "ID, NAME, TGROUP, STATE, ALIVE, DAEMON, PRIORITY, CLASS"

	public Map getThreads (String password) throws ESTIException
	{
		// Climbs to the top thread group so that every thread in the JVM is listed, not only those
		// in the caller's group. The result is a TreeMap, so its keys come out in the order
		// CurrentThread, NodeID, ThreadCount, Threads.
		authenticate (password);

		TreeMap map = new TreeMap ();
		ESTIContext ctx = BLC.getCurrentContext ();

		map.put ("NodeID", ctx.getNodeID ());

		Thread current = Thread.currentThread ();

		map.put ("CurrentThread", getThreadInfo (current));

		ThreadGroup root;
		// The empty body walks up getParent until it reaches the group that has no parent.
		for (root = current.getThreadGroup (); root.getParent () != null; root = root.getParent ()) {}

		Thread [] threads = new Thread [root.activeCount ()];
		// activeCount is only an estimate. enumerate returns how many slots it actually filled and
		// drops threads that do not fit, so only the first size entries are used.
		int size = root.enumerate (threads);

		map.put ("ThreadCount", Integer.toString (size));

		// The sort is limited to 0..size because slots after size may be null when fewer threads
		// exist than were estimated.
		Arrays.sort (threads, 0, size, new ThreadComparator ());

		ArrayList <String> list = new ArrayList <String> ();

		for (int i = 0; i < size; i++)
		{
			list.add (getThreadInfo (threads [i]));
		}

		map.put ("Threads", list);

		return (map);
	}

	// Thread.State 		StackTraceElement[]
	// NEW 				[]
	// RUNNABLE 			[ClassName.methodName(File.java:Line)]
	// BLOCKED 			[]
	// WAITING 			[Thread.sleep(Native Method), <method>(Native Method)]
	// TIMED_WAITING 		[Thread.sleep(Native Method), <method>(Native Method)]
	// TERMINATED 			[]

	private Map addStackTraceInfo (Map map, Thread t)
	{
		// Writes into the caller's map and returns that same map, so callers can either add to an
		// existing map or pass a fresh one.
		map.put ("Thread", getThreadInfo (t));

		StackTraceElement [] stack = t.getStackTrace ();
		ArrayList <String> list = new ArrayList <String> ();

		for (int i = 0; i < stack.length; i++)
			list.add (stack [i].toString ());

		map.put ("Trace", list);

		return (map);
	}

	// Returns: (thread info and stack trace)

	public Map getThreadTrace (String password, long tid) throws ESTIException
	{
		// Searches the unsorted enumeration for the given ID. If no live thread matches, the
		// result holds only NodeID.
		authenticate (password);

		TreeMap map = new TreeMap ();
		ESTIContext ctx = BLC.getCurrentContext ();

		map.put ("NodeID", ctx.getNodeID ());

		Thread current = Thread.currentThread ();
		ThreadGroup root;
		for (root = current.getThreadGroup (); root.getParent () != null; root = root.getParent ()) {}

		Thread [] threads = new Thread [root.activeCount ()];
		int size = root.enumerate (threads);

		for (int i = 0; i < size; i++)
		{
			current = threads [i];

			if (current.getId () == tid)
			{
				// The cast holds because addStackTraceInfo returns the TreeMap it was given.
				map = (TreeMap) addStackTraceInfo (map, current);
				break;
			}
		}

		return (map);
	}

	// Returns: List <Map> (sorted threads)
	// 	... Thread: (thread info)
	//	... Trace: List <String>  (trace)

	public Map getThreadTraces (String password) throws ESTIException
	{
		// Like getThreads, but each list entry is a separate TreeMap with the keys "Thread" and
		// "Trace", in ascending thread ID order.
		authenticate (password);

		TreeMap map = new TreeMap ();
		ESTIContext ctx = BLC.getCurrentContext ();

		map.put ("NodeID", ctx.getNodeID ());

		Thread current = Thread.currentThread ();
		map.put ("CurrentThread", getThreadInfo (current));

		ThreadGroup root;
		for (root = current.getThreadGroup (); root.getParent () != null; root = root.getParent ()) {}

		Thread [] threads = new Thread [root.activeCount ()];
		int size = root.enumerate (threads);

		map.put ("ThreadCount", Integer.toString (size));

		Arrays.sort (threads, 0, size, new ThreadComparator ());

		ArrayList <Map> list = new ArrayList <Map> ();

		for (int i = 0; i < size; i++)
			list.add (addStackTraceInfo (new TreeMap (), threads [i]));

		map.put ("Threads", list);

		return (map);
	}

	// Status utilities
////////////////////////////////////////////////////////////////////////////////

	// Returns: String - implementation version date

	public String getServerVersion () throws ESTIException
	{
		// Needs no password and returns only the server's version date string.
		return (BLC.getCurrentContext ().getServerInfo ().getVersionDate ());
	}

	// Parameters:
	//	password	BLC access password

	// Returns: Map (server status info with sorted keys)
	// 		"Memory.TotalKB"
	// 		"Memory.UsedKB"
	// 		"Memory.MaxKB"
	// 		"System.CurrentTime"
	// 		"System.Processors"
	// 		"System.ThreadCount"
	// 		"System.CurrentThread"
	// 		"System.ClientIP"
	// 		"System.JVM.Version"
	// 		"Runtime.StartTime"
	// 		"Runtime.NodeID"
	// 		"Runtime.Platform"
	// 		"Runtime.Version"
	// 		"Runtime.ConfigBase"
	// 		"Runtime.ActiveCallCount"
	// 		"Admin.Address"

	public Map getServerStatus (String password) throws ESTIException
	{
		// Shifting right by 10 converts bytes to KB; for example, 268435456 total bytes become
		// 262144. Used memory is total minus free at the moment of the call. The TreeMap sorts the
		// keys and accepts a null Admin.Address.
		authenticate (password);

		ESTIContext ctx = BLC.getCurrentContext ();
		ESTIServerInfo si = ctx.getServerInfo ();
		ESTIRegistryInfo ri = ctx.getRegistryInfo ();

		Thread current = Thread.currentThread ();
		ThreadGroup root;
		for (root = current.getThreadGroup (); root.getParent () != null; root = root.getParent ()) {}
		Runtime r = Runtime.getRuntime ();
		long total_mem = r.totalMemory ();
		long used_mem = total_mem - r.freeMemory ();

		Map map = new TreeMap ();

		map.put ("Memory.TotalKB", Long.toString (total_mem >> 10));
		map.put ("Memory.UsedKB", Long.toString (used_mem >> 10));
		map.put ("Memory.MaxKB", Long.toString (r.maxMemory () >> 10));
		map.put ("System.CurrentTime", new Date (System.currentTimeMillis ()).toString ());
		map.put ("System.Processors", Integer.toString (r.availableProcessors ()));
		// Like the thread dumps, this counts from the root group, and the figure is an estimate.
		map.put ("System.ThreadCount", Integer.toString (root.activeCount ()));
		map.put ("System.CurrentThread", current.toString ());
		map.put ("System.ClientIP", ctx.getClientIP ());
		map.put ("System.JVM.Version", System.getProperty ("java.version"));
		map.put ("Runtime.StartTime", new Date (ctx.getSystemStartTime ()).toString ());
		map.put ("Runtime.NodeID", ctx.getNodeID ());
		map.put ("Runtime.Platform", ESTIVersion.getVersionDate ());
		map.put ("Runtime.Version", si.getVersionDate ());
		map.put ("Runtime.ConfigBase", ctx.getConfDirPath ());
		map.put ("Runtime.ActiveCallCount", Integer.toString (ri.getActiveCallCount ()));
		map.put ("Admin.Address", m_addressList);

		return (map);
	}

	// Status API
////////////////////////////////////////////////////////////////////////////////

	// Parameters:
	//	password	BLC access password

	// Returns: (map of maps with sorted keys)
	//	"Server"	(map of maps)
	//		see getServerStatus (password)
	//	"XML"
	//		"SAXParser.Cache"
	//		"DOMParser.Cache"
	// 	"Components"		(component status maps)

	public Map getStatus (String password) throws ESTIException
	{
		// The password is checked here and again inside getServerStatus. The "Server" and
		// "Components" entries keep the key order of their own maps, while the "XML" map is a
		// HashMap.
		authenticate (password);

		ESTIContext ctx = BLC.getCurrentContext ();

		ESTIRegistryInfo ri = ctx.getRegistryInfo ();
		Map status = new TreeMap ();

		status.put ("Server", getServerStatus (password));

		Map map = new HashMap ();

		map.put ("SAXParser.Cache", XMLUtilities.getSAXCacheStatus ("SAXParser.Cache"));
		map.put ("DOMParser.Cache", XMLUtilities.getDOMCacheStatus ("DOMParser.Cache"));
		status.put ("XML", map);

		status.put ("Components", ri.getComponentStatus (null, "BLC-"));

		return (status);
	}

	// Status value API
	// Parameters:
	//	password	BLC access password
	//	path		path convention example: /Components/StatusMiltiImport/ESTI/getVersion/QTime

	// Returns: {"Key": String, "NodeID": String, "Value": object}
	// Throws: InvalidInputException - invalid key input

	public Map getStatusValue (String password, String path) throws ESTIException
	{
		// A null path is rejected before the password is checked. The full status tree is built
		// first and then walked by parseStatusPath. For example, "/Server/Memory.UsedKB" selects
		// getStatus().get("Server").get("Memory.UsedKB").
		if (path == null)
			throw new InvalidInputException ("Path = null");

		Object value = getStatus (password);
		Map status = new HashMap ();

		status.put ("Key", path);

		ESTIContext ctx = BLC.getCurrentContext ();

		status.put ("NodeID", ctx.getNodeID ());
		status.put ("Value", parseStatusPath (value, path));

		return (status);
	}

	// Parsing helper
	// Returns: value found at path (null = not found)

	public Object parseStatusPath (Object status, String path) throws InvalidInputException
	{
		// Walks the path segment by segment. "/key" looks up a map entry; the key runs up to the
		// next '/' or '[' and is passed through PercentEscape.decode. "[n]" selects list element
		// n. Trace of "/A[2]": the key "A" ends at index 2, the value becomes map.get("A"), then
		// "[2]" takes element 2 and start moves to 5, which ends the loop. An empty path returns
		// the status unchanged. A missing key, a type mismatch or an index past the end yields
		// null.
		Object value = status;

		// Parse path

		int size = path.length ();
		int start = 0;

		while (start < size)
		{
			char cc = path.charAt (start);
		
			if (cc == '[')
			{
				start++;

				int end;

				// An opening '[' with no matching ']' later in the path is a format error, not a
				// missing value.
				if ((end = path.indexOf (']', start)) < 0)
					throw new InvalidInputException ("Missing key index terminator: ]");

				String key = path.substring (start, end);
				int pos = -1;

				// A non-numeric index leaves pos at -1, so it is rejected the same way as a
				// negative one.
				try	{ pos = Integer.parseInt (key); } catch (NumberFormatException e) {}

				if (pos < 0)
					throw new InvalidInputException ("Invalid key index: " + key);

				// Get from ArrayList

				if (value instanceof List && pos < ((List) value).size ())
				{
					value = ((List) value).get (pos);
					// Skips past ']'; the next character must start another '/' or '[' segment, or
					// the path must end.
					start = end + 1;

					continue;
				}

				value = null;
			}
			else
			if (cc == '/')
			{
				start++;

				int mpos, lpos, end;

				if ((mpos = path.indexOf ('/', start)) < 0)
					mpos = size;

				if ((lpos = path.indexOf ('[', start)) < 0)
					lpos = size;

				end = (mpos < lpos) ? mpos : lpos;
				String key = path.substring (start, end);

				// Hex decode key

				try
				{
					key = PercentEscape.decode (key);
				}
				catch (IllegalArgumentException	e)
				{
					throw new InvalidInputException ("Invalid key encoding: " + key);
				}

				// Get from HashMap

				if (value instanceof Map)
				{
					value = ((Map) value).get (key);
					// start stays on the '/' or '[' that ended the key, so the next iteration
					// dispatches on it.
					start = end;

					continue;
				}

				value = null;
			}
			else
				throw new InvalidInputException ("Invalid path separator \"" + cc + "\" at index " + start);

			// Reached only after a failed lookup has set value to null, which stops the walk and
			// returns null.
			break;
		}

		return (value);
	}

	// Get server node for failover
	////////////////////////////////////////

	// cluster format example: "aa bb cc dd ee"
	//	... node names have to have same length

	// Throws: InvalidInputException - invalid parameters

	public Map getFailoverNode (String cluster, String sid) throws InvalidInputException
	{
		// Null inputs are rejected and the sid must be at least 6 characters long. Its first two
		// characters name the entry node, and characters 2 to 5 feed the hash. Cluster names are
		// split on single spaces.
		if (sid == null || cluster == null)
			throw new InvalidInputException ("Null parameter(s)");

		final int route_len = 2;

		if (sid.length () < route_len + 4)
			throw new InvalidInputException ("SID is too short, min size: " + (route_len + 4));

		String node = sid.substring (0, route_len);
		String [] nodes = cluster.split (" ");
		int cluster_size = nodes.length;
		int eindex = -1;

		for (int i = 0; i < cluster_size; i++)
		{
			if (nodes [i].equals (node))
			{
				eindex = i;
				break;
			}
		}

		if (eindex < 0)
			throw new InvalidInputException ("Node \"" + node + "\" does not exist");

		HashMap map = new HashMap ();

		map.put ("SID", sid);
		map.put ("Cluster", cluster);

		// A single node has no failover; two nodes fail over to each other.
		if (cluster_size == 1)
		{
			map.put ("Failover", "N/A");
			return (map);
		}

		if (cluster_size == 2)
		{
			int findex = (eindex == 0) ? 1 : 0;
			map.put ("Failover", nodes [findex]);
			return (map);
		}

		// For a 3 or more node implementation

		// If entry index is odd, assume paired index underneath
		// ... otherwise assume one side node down - drop one

		int ebindex = ((eindex & 1) == 1) ? eindex - 1 : eindex;
		// Nodes are taken as pairs (0,1), (2,3) and so on, and ebindex is the first index of the
		// entry node's pair. The four sid characters are packed into an int. Taking it modulo
		// (size - 2) and adding 2 when the result reaches the pair start skips both members of the
		// pair. Example: cluster "aa bb cc dd" with sid "cc0001" gives eindex 2 and ebindex 2; the
		// hash is 808464433, 808464433 % 2 = 1, and 1 < 2, so the failover node is "bb".
		int hash = sid.charAt (route_len) << 24 | sid.charAt (route_len + 1) << 16 | sid.charAt (route_len + 2) << 8 | sid.charAt (route_len + 3);
		int findex = hash % (cluster_size - 2);
 
		if (findex >= ebindex)
			findex += 2;

		map.put ("Failover", nodes [findex]);

		return (map);
	}

	// Timing development / test
//////////////////////////////////////////////////////////////////////////////

	// Return: (milliseconds sleep time)

	public long threadSleep (String password, long time) throws ESTIException
	{
		// Sleep time must be 0 to 600000 ms, and 0 returns at once. On interrupt, the interrupt
		// flag is restored and the time actually slept is returned.
		authenticate (password);

		if (time < 0 || time > 600000)
			throw new InvalidInputException ("Invalid sleep time: " + time);

		if (time == 0)
			return (0);

		long start = System.currentTimeMillis ();

		try { Thread.sleep (time); } catch (InterruptedException e) { Thread.currentThread ().interrupt (); }

		long end = System.currentTimeMillis ();

		return (end - start);
	}

	// Return: Map (GC times)

	public Map runGC (String password, int maxActive) throws ESTIException
	{
		// When more calls are active than maxActive, GC is skipped and only ActiveCalls is
		// returned. Memory figures are percentages of the maximum heap; for example, 50 MB used of
		// a 200 MB maximum reports "25".
		authenticate (password);

		ESTIContext ctx = BLC.getCurrentContext ();
		int active = ctx.getRegistryInfo ().getActiveCallCount ();
		Map status = new TreeMap ();

		status.put ("ActiveCalls", Integer.toString (active));

		if (active > maxActive)
		{
			return (status);
		}

		Runtime r = Runtime.getRuntime ();
		long max_mem = r.maxMemory ();
		long used_mem1 = r.totalMemory () - r.freeMemory ();

		status.put ("MemUsed1", Long.toString (used_mem1 * 100 / max_mem));

		long start = System.currentTimeMillis ();

		// Finalization runs before gc, so objects released by finalizers can be reclaimed in the
		// same collection.
		System.runFinalization ();
		System.gc ();

		long end = System.currentTimeMillis ();

		status.put ("GCTime", Long.toString (end - start));

		long used_mem2 = r.totalMemory () - r.freeMemory ();

		status.put ("MemUsed2", Long.toString (used_mem2 * 100 / max_mem));

		long collected = (used_mem1 - used_mem2) >> 10;

		// Usage can grow during the call, so a negative difference is reported as "0".
		status.put ("CollectedKB", (collected > 0) ? Long.toString (collected) : "0");

		return (status);
	}

	// HTTP Header and Cookie interface
/////////////////////////////////////////////////////////////////////////////////

	// Returns: List <String> - values (null=none)

	public List <String> getRequestHeader (String name) throws ESTIException
	{
		// Returns null when the call has no HTTP headers or the lookup gives no enumeration.
		// Otherwise it returns a list of values, possibly empty.
		if (name == null)
			throw new InvalidInputException ("name = null");

		ESTIContext ctx = BLC.getCurrentContext ();
		ESTIRequestHeaders headers = ctx.getHeaders ();

		if (headers == null)	// No HTTP headers
			return (null);

		Enumeration ve = headers.getRequestHeaders (name);

		if (ve == null)
			return (null);

		ArrayList <String> values = new ArrayList <String> ();

		while (ve.hasMoreElements ())
			values.add ((String) ve.nextElement ());

		return (values);
	}

	// Returns: Map <String, List <String>>

	public Map <String, List <String>> getRequestHeaders (String [] names) throws ESTIException
	{
		// Iterates the names from last to first and skips null names. A name with no values maps
		// to null, and a repeated name simply overwrites its entry with the same lookup.
		if (names == null)
			throw new InvalidInputException ("names = null");

		Map <String, List <String>> values = new HashMap <String, List <String>> ();
		String name;

		for (int i = names.length; i-- > 0; )
		{
			if ((name = names [i]) == null)
				continue;

			values.put (name, getRequestHeader (name));
		}

		return (values);
	}

	// Returns: String - value (null=not present)

	public String getRequestCookie (String name) throws ESTIException
	{
		// Returns null both when the call has no HTTP headers and when the cookie lookup finds
		// nothing.
		if (name == null)
			throw new InvalidInputException ("name = null");

		ESTIContext ctx = BLC.getCurrentContext ();
		ESTIRequestHeaders headers = ctx.getHeaders ();

		if (headers == null)	// No HTTP headers/cookie
			return (null);

		return (headers.getRequestCookie (name));
	}

	// Parameters:
	//	values	HTTP Header value parameters (null values ignored)
	// Returns: void

	public void addResponseHeaders (Map <String, String> values) throws ESTIException
	{
		// A null map is an error, but entries with a null name or value are skipped. Without HTTP
		// headers the call does nothing.
		if (values == null)
			throw new InvalidInputException ("values = null");

		ESTIContext ctx = BLC.getCurrentContext ();
		ESTIRequestHeaders headers = ctx.getHeaders ();

		if (headers == null)	// No HTTP headers
			return;

		for (Map.Entry <String, String> h : values.entrySet ())
		{
			String name = h.getKey ();
			String value = h.getValue ();

			if (name == null || value == null)
				continue;
			
			headers.addResponseHeader (name, value);
		}
	}

	// Parameters:
	// 		name	cookie name
	// 		value	cookie value
	// Returns: void

	public void addResponseCookie (String name, String value) throws ESTIException
	{
		// Both arguments are validated before the header check, so null arguments fail even on
		// calls without HTTP headers.
		if (name == null)
			throw new InvalidInputException ("name = null");

		if (value == null)
			throw new InvalidInputException ("value = null");

		ESTIContext ctx = BLC.getCurrentContext ();
		ESTIRequestHeaders headers = ctx.getHeaders ();

		if (headers == null)	// No HTTP headers
			return;

		headers.addResponseCookie (name, value);
	}

	// Development and test methods
/////////////////////////////////////////////////////////////////////////////////////

	// Returns: String

	public String echoString (String value)
	{
		return (value);
	}

	// Stream utilities
/////////////////////////////////////////////////////////////////////////////////

	public static int getStreamSize (InputStream in) throws IOException
	{
		// Reads to end of stream in 8 KB chunks and returns the byte count. The caller keeps
		// ownership, and the stream is not closed here.
		int total = 0;
		byte [] buf = new byte [8192];
		int num_read;

		while ((num_read = in.read (buf)) >= 0)
		{
			total += num_read;
		}

		return (total);
	}

	/**
	 * Drains the incoming stream only to count its bytes, closing it through try-with-resources.
	 * It returns a new MemoryDataSource built from that count and the given delay. Read failures
	 * are wrapped as ESTIServerException.
	 */
	public DataHandler echoStream (DataHandler in, int delay) throws ESTIException
	{
		int size = 0;

		try (InputStream stream = in.getInputStream ())
		{
			size = getStreamSize (stream);
		}
		catch (IOException e)
		{
			throw new ESTIServerException ("Failed to read stream: " + e.getMessage(), e);
		}

		return (new DataHandler (new MemoryDataSource (size, delay)));
	}

	/**
	 * Sizes and delays are paired by index, so delays must be at least as long as sizes. One
	 * DataHandler is returned per size entry.
	 */
	public DataHandler[] getStreams (int [] sizes, int [] delays)
	{
		int count = sizes.length;
		DataHandler [] streams = new DataHandler [count];

		for (int i = 0; i < count; i++)
			streams [i] = new DataHandler (new MemoryDataSource (sizes [i], delays [i]));

		return (streams);
	}

	////////////////////////////////////////////////////////
	// Configuration
	////////////////////////////////////////////////////////

	public static final class ESTIAdminConfig
	{
		/**
		 * Fields of the bean that getConfig's Digester rules fill: setEmailList, setPassword and
		 * setNotificationConfig are matched by the rule property names. Each field stays null when
		 * its element is absent.
		 */
		private String m_password;
		private String m_emailList;
		private NotificationServiceConfig m_cf;

		public void setEmailList (String list)
		{
			m_emailList = list;
		}

		public String getEmailList ()
		{
			return (m_emailList);
		}

		public void setPassword (String pwd)
		{
			m_password = pwd;
		}

		public String getPassword ()
		{
			return (m_password);
		}

		public void setNotificationConfig (NotificationServiceConfig cf)
		{
			m_cf = cf;
		}

		public NotificationServiceConfig getNotificationConfig ()
		{
			return (m_cf);
		}
	};
}
