/*
 * Loads business components from an XML registry description, keeps everything they register in
 * one RegistryData snapshot, and dispatches API calls to their handlers. getConfig parses the XML
 * into an ESTIRegistryConfig. updateConfig then builds a staging copy of the registry and loads
 * each component into it through loadBLC. Only after every step succeeds does it publish the
 * staged snapshot into m_reg. invoke reads the current snapshot, runs the registered API call
 * filters and then the handler through an APIFilters chain, and records each running call in a
 * hashed table of CallInfo slots. The staging copy shares that table with the live registry, and
 * clear and shutdown destroy the loaded components in reverse load order.
 */
package com.dordavan.esti;

import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponent;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.services.ConfigFileWatcher;
import com.dordavan.esti.services.ConfigStreamListener;
import com.dordavan.esti.services.ConfigStreamListenerAdapter;
import com.dordavan.esti.session.SessionNotActiveException;
import com.dordavan.esti.types.APIDataType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Its state is one RegistryData snapshot reached through m_reg plus a fixed table of call slots;
 * loading installs a new snapshot object rather than editing the one already published.
 */
public class ESTIRegistryImpl implements ESTIRegistry, ConfigStreamListener
{
	private static final Logger LOG = Logger.getLogger(ESTIRegistry.class.getName());
	/**
	 * Named after the registry class with "API" appended; invoke writes one timing line per call
	 * to it at info level.
	 */
	private static final Logger API_LOG = Logger.getLogger(ESTIRegistry.class.getName()+"API");

	/**
	 * Default number of call-table buckets; a thread's bucket is its hash code modulo this size.
	 */
	private static final int CALL_TABLE_SIZE = 101;

	private static final String REGISTRY = "registry";
	private static final String COMPONENT = REGISTRY + "/component";
	private static final String CLASS_ATTR = "class";
	private static final String CONF_ATTR = "conf";

	/**
	 * Fragments of the per-call timing line appended in invoke, giving for example "Context: <cid>
	 * time={12 (9) ms} API: name = OK", where 12 is the whole call and 9 the handler alone.
	 */
	private static final char[] CA_CTX = "Context: ".toCharArray();
	private static final char[] CA_TIME = " time={".toCharArray();
	private static final char[] CA_TSEP = " (".toCharArray();
	private static final char[] CA_API = ") ms} API: ".toCharArray();
	private static final char[] CA_EQ = " = ".toCharArray();
	private static final char[] CA_EQOK = " = OK".toCharArray();

	/**
	 * Volatile so that a snapshot assigned by updateConfig or loadBLC becomes visible to threads
	 * calling invoke and the lookup methods.
	 */
	private volatile RegistryData m_reg;

	/**
	 * Each element heads a singly linked chain of CallInfo slots; heads are created up front, are
	 * never unlinked, and serve as the lock for their chain.
	 */
	private CallInfo m_calls[];
	private int m_size;

	/**
	 * Set by shutdown; once true, updateConfig refuses to load anything.
	 */
	private boolean m_closed;

	public ESTIRegistryImpl()
	{
		this(CALL_TABLE_SIZE);
	}

	/**
	 * size must be at least 1: registerCall takes the thread hash modulo m_size, so zero would
	 * fail with ArithmeticException on the first call.
	 */
	public ESTIRegistryImpl(int size)
	{
		m_reg = new RegistryData();
		m_calls = new CallInfo[size];
		m_size = size;
		for (int i = 0; i < size; i++)
		{
			m_calls[i] = new CallInfo();
		}
	}

	/**
	 * Staging copy used by updateConfig: the snapshot is copied so loading never edits the live
	 * maps, while m_calls is shared so calls made through the staging registry land in the same
	 * call table.
	 */
	private ESTIRegistryImpl(ESTIRegistryImpl src)
	{
		m_reg = new RegistryData(src.m_reg);
		m_calls = src.m_calls;
		m_size = src.m_size;
	}

	/**
	 * Digester rules map the root <registry> to ESTIRegistryConfig and each <registry/component>
	 * to an ESTIComponentConfig, copying its class attribute to className and conf to configPath,
	 * then adding it through addComponent; any parse failure is wrapped, and a null result, such
	 * as when no rule created the root, is rejected.
	 */
	public ESTIRegistryConfig getConfig(InputStream confData) throws ESTIServerException
	{
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate(REGISTRY, ESTIRegistryConfig.class);
		digester.addObjectCreate(COMPONENT, ESTIComponentConfig.class);
		digester.addSetProperties(COMPONENT, CLASS_ATTR, "className");
		digester.addSetProperties(COMPONENT, CONF_ATTR, "configPath");
		digester.addSetNext(COMPONENT, "addComponent");

		ESTIRegistryConfig cf = null;

		try
		{
			// Do not resolve external entities in the configuration data
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource input = new InputSource(confData);
			cf = (ESTIRegistryConfig) digester.parse(input);
		}
		catch (Exception e)
		{
			throw new ESTIServerException(
				"Failed to parse configuration data", e);
		}

		if (cf == null)
		{
			throw new ESTIServerException("Invalid configuration data");
		}

		return cf;
	}

	public void updateConfig(InputStream confData) throws ESTIServerException
	{
		updateConfig(getConfig(confData));
	}

	/**
	 * Synchronized, so only one update runs at a time and none overlaps clear or shutdown.
	 * Components are loaded into a staging copy while the current context's registry is a proxy to
	 * that copy, so a component calling back during initialisation sees the components loaded
	 * before it in the same batch. On failure the exception propagates and m_reg is left
	 * unchanged.
	 */
	public synchronized void updateConfig(ESTIRegistryConfig conf)
		throws ESTIServerException
	{
		long start = System.currentTimeMillis();
		boolean loaded = false;

		if (m_closed) throw new ESTIServerException("Registry is closed");

		if (LOG.isDebugEnabled())
		{
			LOG.debug("Updating BLC registry...");
		}

		ESTIRegistryImpl new_reg = new ESTIRegistryImpl(this);
		// A current context is required here; its local context keeps the proxy as its registry
		// after the update, and the proxy then forwards to this registry.
		ESTIContextImpl ctx = (ESTIContextImpl) BLC.getCurrentContext().getLocalContext();
		RegistryProxy proxy = new RegistryProxy(new_reg);
		ctx.setRegistry(proxy);

		// The caller's thread context is saved and restored in finally, so it is unchanged whether
		// loading succeeds or throws.
		ESTIContext old_ctx = BLC.getOptionalCurrentContext();
		ESTIComponentInfoImpl new_info[];

		try
		{
			BLC.setCurrentContext(ctx);
			new_info = new_reg.loadConfig(ctx, conf);
			loaded = true;
		}
		finally
		{
			BLC.setCurrentContext(old_ctx);
			// On failure the proxy is pointed back at this registry so the context does not keep
			// reaching the discarded staging copy.
			if (!loaded) proxy.setRegistry(this);
		}

		// loadBLC replaced the staging registry's snapshot once per component, so this one
		// assignment publishes all of them together.
		m_reg = new_reg.m_reg;
		proxy.setRegistry(this);

		// Is configuration monitoring enabled?
		ConfigFileWatcher cfw = m_reg.configWatcher;
		if (cfw != null)
		{
			int size = new_info.length;
			for (int i = 0; i < size; i++)
			{
				ESTIComponentInfoImpl blc_info = new_info[i];
				ESTIComponent new_blc = blc_info.getComponent();
				String cf_path = blc_info.getConfigPath();
				if (cf_path != null && new_blc instanceof ConfigStreamListener)
				{
					cfw.addFileListener(cf_path,
						new ConfigStreamListenerAdapter(
							(ConfigStreamListener) new_blc));
				}
			}
		}

		// Public notification follows publication, and the listener list now includes listeners
		// loaded in this batch; listener errors other than ThreadDeath are logged and ignored, so
		// they cannot undo the update.
		ESTIRegistryUpdateListener listeners[] = m_reg.listeners;
		int size = listeners.length;

		for (int i = 0; i < size; i++)
		{
			try
			{
				listeners[i].publicRegistryUpdate(new_info);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable e)
			{
				LOG.warn("Ignored registry update listener error", e);
			}
		}

		long end = System.currentTimeMillis();

		LOG.info("Updated BLC registry: loaded "+new_info.length+" BLCs"+
			" (total: "+m_reg.components.size()+" BLCs, "+
			m_reg.services.size()+" Services, "+
			m_reg.handlers.size()+" API Handlers): "+
			(end - start)+" ms");
	}

	/**
	 * Runs on the staging registry. The first component that fails aborts the batch with a 1-based
	 * position, for example "Failed to load BLC 3: <class>" for the third entry. An exception from
	 * any vetoRegistryUpdate is not caught and also aborts. On any abort, every component created
	 * in this batch is destroyed in reverse order, including one whose own initialisation failed,
	 * because loadBLC lists it before initialising it.
	 */
	private ESTIComponentInfoImpl[] loadConfig(ESTIContext ctx,
		ESTIRegistryConfig conf) throws ESTIServerException
	{
		boolean loaded = false;
		ArrayList<ESTIComponentInfoImpl> new_blcs = new ArrayList<ESTIComponentInfoImpl>();
		ESTIComponentConfig components[] = conf.getComponents();
		ESTIComponentInfoImpl new_info[];
		int i, size;

		try
		{
			size = components.length;

			for (i = 0; i < size; i++)
			{
				try
				{
					loadBLC(ctx, components[i], new_blcs);
				}
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable err)
				{
					String cname = components[i] != null ?
						components[i].getClassName() : null;

					throw new ESTIServerException("Failed to load BLC "+
						(i + 1)+": "+cname, err);
				}
			}

			// The lookup goes through this staging registry, so a watcher service supplied by a
			// component in this batch is found; if monitoring is on and no ConfigFileWatcher
			// service exists, getService throws and the whole batch is rolled back.
			if (m_reg.configWatcher == null && m_reg.monitoredConfig)
			{
				m_reg.configWatcher = (ConfigFileWatcher)
					getService(ConfigFileWatcher.class, null);
			}

			new_info = new_blcs.toArray(
				new ESTIComponentInfoImpl[new_blcs.size()]);

			ESTIRegistryUpdateListener listeners[] = m_reg.listeners;
			size = listeners.length;

			// All veto calls run before any private update, so a veto leaves no listener having
			// seen the private notification.
			for (i = 0; i < size; i++)
			{
				listeners[i].vetoRegistryUpdate(new_info);
			}

			for (i = 0; i < size; i++)
			{
				try
				{
					listeners[i].privateRegistryUpdate(new_info);
				}
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable e)
				{
					LOG.warn("Ignored registry update listener error", e);
				}
			}

			loaded = true;
		}
		finally
		{
			if (!loaded)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Registry update failed: stopping "+
						new_blcs.size()+" BLCs");
				}

				for (i = new_blcs.size(); i-- > 0; )
				{
					try
					{
						ESTIComponent blc = new_blcs.get(i).getComponent();

						blc.destroyComponent();
					}
					catch (ThreadDeath td)
					{
						throw td;
					}
					catch (Throwable e)
					{
						LOG.warn("Failed to stop new BLC ["+i+"]", e);
					}
				}
			}
		}

		return new_info;
	}

	/**
	 * Duplicate class names, in this batch or from earlier updates, are skipped without error
	 * because classes is keyed by class name. The component is built with its no-argument
	 * constructor. Every registration goes into a copy, local_reg, which is assigned to m_reg only
	 * at the end, so a failure part way leaves no entries of this component in the snapshot.
	 */
	private void loadBLC(ESTIContext ctx, ESTIComponentConfig config,
		ArrayList<ESTIComponentInfoImpl> loaded) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			FileNotFoundException, ESTIServerException
	{
		long start = System.currentTimeMillis();
		ESTIComponent blc = null;
		String cname = config.getClassName();

		if (LOG.isDebugEnabled()) LOG.debug("Loading BLC: "+cname);

		if (m_reg.classes.containsKey(cname))
		{
			if (LOG.isDebugEnabled()) LOG.debug("BLC already loaded: "+cname);
			return;
		}

		Class comp_class = Class.forName(cname);
		blc = (ESTIComponent) comp_class.newInstance();

		ESTIComponentInfoImpl blc_info = new ESTIComponentInfoImpl(blc, cname);
		// Listed before initialisation so a rollback in loadConfig also destroys a component whose
		// initialisation throws.
		loaded.add(blc_info);

		String conf_path = config.getConfigPath();
		InputStream conf_data = config.getInputStream();
		InputStream is = null;

		if (conf_path != null)
		{
			File cfile = new File(conf_path);
			if (!cfile.isAbsolute() && ctx.getConfDirPath().length() > 0)
			{
				// A relative path is resolved against the context's conf directory, for example
				// "a.xml" becomes "<confDir>/a.xml"; with no conf directory it is kept as given.
				conf_path = ctx.getConfDirPath()+File.separatorChar+conf_path;
			}
			blc_info.setConfigPath(conf_path);
		}

		try
		{
			// A stream supplied in the configuration takes precedence; the file is opened only
			// when no stream was given, and only that opened file is closed after
			// initializeComponent.
			if (conf_data == null && conf_path != null)
			{
				is = new BufferedInputStream(new FileInputStream(conf_path));
				conf_data = is;
			}

			blc.initializeComponent(conf_data);
		}
		finally
		{
			if (is != null) try { is.close(); } catch (IOException ioe) { }
		}

		// The component name must be non-empty and unique across all registered components,
		// earlier ones in this batch included.
		String comp_name = blc.getComponentName();

		if (comp_name == null || comp_name.length() == 0)
		{
			throw new ESTIServerException("Missing BLC name");
		}

		if (m_reg.components.containsKey(comp_name))
		{
			throw new ESTIServerException(
				"Duplicate BLC name \""+comp_name+'"');
		}

		blc_info.setName(comp_name);

		String version = blc.getComponentVersion();

		if (version == null || version.length() == 0)
		{
			throw new ESTIServerException("Missing BLC version");
		}

		blc_info.setVersion(version);

		RegistryData local_reg = new RegistryData(m_reg);
		ESTIAPIHandler api_handlers[] = blc.getAPIHandlers();
		// All public methods of the component class are passed to each ESTIAPIMethod together with
		// its handler descriptor.
		Method methods[] = comp_class.getMethods();
		int i, size = (api_handlers != null ? api_handlers.length : 0);
		ESTIAPIMethodInfo api_info[] = new ESTIAPIMethodInfo[size];

		for (i = 0; i < size; i++)
		{
			ESTIAPIMethod method = new ESTIAPIMethod(comp_name,
				api_handlers[i], methods, blc);

			String name = method.getFullAPIName();

			// A non-null result from put means some component already registered that full API
			// name; the overwritten entry does not matter because local_reg is discarded when this
			// throws.
			if (local_reg.handlers.put(name, method) != null)
			{
				throw new ESTIServerException("Duplicate API \""+name+'"');
			}

			local_reg.signatures.put(name, method.getInterface());

			if (LOG.isDebugEnabled()) LOG.debug("Loaded API call: "+name);
			api_info[i] = method;
		}

		blc_info.setAPIMethodInfo(api_info);

		ESTIServiceHandler services[] = blc.getServiceHandlers();
		size = (services != null ? services.length : 0);
		String srv_names[] = new String[size];

		// Each descriptor needs an interface and a handler implementing it. The key is the
		// interface name plus "@id" when an id is given, for example "com.x.Foo@a", which is the
		// same form getService looks up.
		for (i = 0; i < size; i++)
		{
			ESTIServiceHandler h = services[i];
			if (h == null)
			{
				throw new ESTIServerException("Missing service descriptor "+i);
			}

			Class service = h.getInterface();
			if (service == null)
			{
				throw new ESTIServerException("Missing service interface "+i);
			}

			Object handler = h.getHandler();
			if (handler == null)
			{
				throw new ESTIServerException("Missing service handler "+i);
			}
			if (!service.isAssignableFrom(handler.getClass()))
			{
				throw new ESTIServerException(
					"Invalid type for service handler "+i);
			}

			String name = service.getName();
			String id = h.getID();
			if (id != null) name += ('@'+id);
			srv_names[i] = name;

			if (local_reg.services.put(name, handler) != null)
			{
				throw new ESTIServerException(
					"Duplicate service \""+name+'"');
			}

			if (LOG.isDebugEnabled()) LOG.debug("Loaded service: "+name);
		}

		blc_info.setServiceNames(srv_names);

		local_reg.classes.put(cname, blc_info);
		local_reg.components.put(comp_name, blc_info);

		// The loaded array grows by one copy per component, preserving load order; clear and
		// rollback destroy components in the reverse of this order.
		size = local_reg.loaded.length;

		ESTIComponentInfoImpl new_loaded[] =
			new ESTIComponentInfoImpl[size + 1];

		System.arraycopy(local_reg.loaded, 0, new_loaded, 0, size);
		new_loaded[size] = blc_info;
		local_reg.loaded = new_loaded;

		if (blc instanceof ESTIRegistryUpdateListener)
		{
			size = local_reg.listeners.length;

			ESTIRegistryUpdateListener new_listeners[] =
				new ESTIRegistryUpdateListener[size + 1];

			System.arraycopy(local_reg.listeners, 0, new_listeners, 0, size);
			new_listeners[size] = (ESTIRegistryUpdateListener) blc;
			local_reg.listeners = new_listeners;
			if (LOG.isDebugEnabled()) LOG.debug(
				"Registered ESTIRegistryUpdateListener: "+cname);
		}

		// Filters are appended in load order, and APIFilters runs them in array order, so the
		// first loaded filter sees each call first.
		if (blc instanceof ESTIAPICallFilter)
		{
			size = local_reg.filtersAPI.length;

			ESTIAPICallFilter filters_api[] =
				new ESTIAPICallFilter[size + 1];

			System.arraycopy(local_reg.filtersAPI, 0, filters_api, 0, size);
			filters_api[size] = (ESTIAPICallFilter) blc;
			local_reg.filtersAPI = filters_api;
			if (LOG.isDebugEnabled()) LOG.debug(
				"Registered ESTIAPICallFilter: "+cname);
		}

		if (blc instanceof ESTIContextFilter)
		{
			size = local_reg.filtersCtx.length;

			ESTIContextFilter filters_ctx[] =
				new ESTIContextFilter[size + 1];

			System.arraycopy(local_reg.filtersCtx, 0, filters_ctx, 0, size);
			filters_ctx[size] = (ESTIContextFilter) blc;
			local_reg.filtersCtx = filters_ctx;
			if (LOG.isDebugEnabled()) LOG.debug(
				"Registered ESTIContextFilter: "+cname);
		}

		if (LOG.isDebugEnabled())
		{
			long end = System.currentTimeMillis();
			LOG.debug("Loaded BLC \""+comp_name+"\" v"+version+
				" ("+cname+"): "+(end - start)+" ms");
		}

		m_reg = local_reg;
	}

	/**
	 * The bucket is chosen from the thread hash masked to non-negative; for example a hash of -7
	 * becomes 2147483641, and 2147483641 % 101 = 27. Under the head's lock, the method takes the
	 * first free slot, meaning one with a null ctx, or appends a new one. If the slot after it is
	 * free, that slot is unlinked, so spare slots are trimmed one per call. The head is never
	 * removed.
	 */
	private CallInfo registerCall(ESTIContext ctx, String name,
		Object[] args, long start)
	{
		Thread thread = Thread.currentThread();
		CallInfo head = m_calls[(thread.hashCode() & 0x7fffffff) % m_size];
		CallInfo curr = head;

		synchronized (head)
		{
			while (curr.ctx != null)
			{
				CallInfo item = curr; curr = curr.next;
				if (curr == null) { curr = new CallInfo(); item.next = curr; break; }
			}

			curr.thread = thread;
			curr.ctx = ctx;
			curr.name = name;
			curr.args = args;
			curr.start = start;

			CallInfo item = curr.next;
			if (item != null && item.ctx == null) { curr.next = item.next; }

			return curr;
		}
	}

	/**
	 * APIFilters is built before the try, so an unknown API name throws MethodNotFoundException
	 * before any context switch, role change, call registration or timing log. It reads m_reg
	 * once, so an update published during the call does not change this call's handler or filters.
	 */
	public Object invoke(ESTIContext ctx, String apiName, Object args[],
		boolean security) throws ESTIException
	{
		long start = System.currentTimeMillis();
		boolean time_info = API_LOG.isInfoEnabled();
		boolean role_reset = false;
		APIFilters filters = new APIFilters(ctx, m_reg, apiName, time_info);
		CallInfo ci = null;
		Throwable error = null;
		ESTIContext old_ctx = BLC.getOptionalCurrentContext();

		try
		{
			BLC.setCurrentContext(ctx);

			// For calls made without security, the LOCAL_CALL role is granted for the duration of
			// the call. It is removed in the finally block only if it was added here.
			if (!security && (ctx.getSecurityRoles() & ESTIContext.LOCAL_CALL) == 0)
			{
				ctx.addSecurityRole(ESTIContext.LOCAL_CALL);
				role_reset = true;
			}

			// The slot is registered only after the role grant; the finally block frees it by
			// clearing thread, args and ctx without taking the bucket lock, and it leaves name and
			// start in place.
			ci = registerCall(ctx, apiName, args, start);
			return filters.executeAPICall(args);
		}
		catch (InvocationTargetException ite)
		{
			// The handler's own exception is unwrapped: an ESTIException is rethrown as is, and
			// anything else is wrapped with the context id, and the logged error is the unwrapped
			// cause.
			error = ite.getCause();
			if (error instanceof ESTIException) throw (ESTIException) error;
			throw new ESTIServerException("Context: "+ctx.getCID()+
				" - Unexpected exception in API handler: "+apiName, error);
		}
		catch (ESTIException ee)
		{
			error = ee;
			throw ee;
		}
		catch (ThreadDeath td)
		{
			error = td;
			throw td;
		}
		catch (Throwable te)
		{
			error = te;
			throw new ESTIServerException("Context: "+ctx.getCID()+
				" - Failed to invoke API handler: "+apiName, error);
		}
		finally
		{
			if (ci != null)
			{
				ci.thread = null;
				ci.args = null;
				ci.ctx = null;
			}

			BLC.setCurrentContext(old_ctx);
			if (role_reset) ctx.removeSecurityRole(ESTIContext.LOCAL_CALL);

			// The timing line is written only if info logging was enabled when the call started;
			// the handler time is 0 when the handler was never reached.
			if (time_info)
			{
				long end = System.currentTimeMillis();
				StringBuilder sb = new StringBuilder(128);
				sb.append(CA_CTX); ctx.appendCID(sb);
				sb.append(CA_TIME); sb.append(end - start);
				sb.append(CA_TSEP); sb.append(filters.getAPITime());
				sb.append(CA_API); sb.append(apiName);

				if (error != null)
				{
					sb.append(CA_EQ);
					sb.append(error.toString());
				}
				else
				{
					sb.append(CA_EQOK);
				}

				API_LOG.info(sb.toString());
			}
		}
	}

	public Object getService(Class service, String id)
		throws ESTIServerException
	{
		String name = service.getName();
		if (id != null) name += ('@'+id);
		Object handler = m_reg.services.get(name);
		if (LOG.isDebugEnabled()) LOG.debug("Requested service: "+name+
			" ("+(handler == null ? "not " : "")+"found)");
		if (handler == null)
		{
			throw new ESTIServerException(
				"Service not found: "+service.getSimpleName(), name);
		}
		return handler;
	}

	/**
	 * Same lookup as getService, but a missing service yields null instead of an exception.
	 */
	public Object getOptionalService(Class service, String id)
	{
		String name = service.getName();
		if (id != null) name += ('@'+id);
		Object handler = m_reg.services.get(name);
		if (LOG.isDebugEnabled()) LOG.debug("Requested service: "+name+
			" ("+(handler == null ? "not " : "")+"found)");
		return handler;
	}

	public ESTIAPIMethodInfo getAPIMethodInfo(String name)
	{
		return (ESTIAPIMethodInfo) m_reg.handlers.get(name);
	}

	public ESTIComponentInfo getComponentInfo(String name)
	{
		return (ESTIComponentInfo) m_reg.components.get(name);
	}

	public ESTIComponentInfo[] getComponentInfo()
	{
		// Returns the snapshot's own array, listed in load order.
		return m_reg.loaded;
	}

	public ESTIAPICallFilter[] getAPICallFilters()
	{
		return m_reg.filtersAPI;
	}

	public ESTIContextFilter[] getContextFilters()
	{
		return m_reg.filtersCtx;
	}

	public Map<String,APIDataType[]> getAPISignatures()
	{
		return m_reg.signatures;
	}

	/**
	 * The TreeMap keeps keys sorted, and each key is prefix plus component name, with a null
	 * prefix treated as empty; a named component that is not registered yields an empty map.
	 */
	public Map getComponentStatus(String compName, String prefix)
	{
		TreeMap stats = new TreeMap();

		if (prefix == null) prefix = "";

		if (compName != null)
		{
			ESTIComponentInfoImpl blc_info = m_reg.components.get(compName);

			if (blc_info != null)
			{
				stats.put(prefix+compName, getBLCStatus(blc_info));
			}

			return stats;
		}

		for (Iterator i = m_reg.components.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			String name = (String) e.getKey();
			ESTIComponentInfoImpl blc_info = (ESTIComponentInfoImpl) e.getValue();
			stats.put(prefix+name, getBLCStatus(blc_info));
		}

		return stats;
	}

	/**
	 * A component whose status call throws gets a map holding only "StatusError" with the
	 * exception text, so one failing component does not spoil the whole report.
	 */
	private Map getBLCStatus(ESTIComponentInfoImpl blc_info)
	{
		Map status;
		ESTIComponent blc = blc_info.getComponent();

		try
		{
			status = blc.getComponentStatus();
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable e)
		{
			status = new HashMap();
			status.put("StatusError", e.toString());
			LOG.error("Failed to get BLC status", e);
		}

		return status;
	}

	public long getStartTime()
	{
		return m_reg.startTime;
	}

	/**
	 * Only the first positive value is kept, and later calls are ignored; this edits the current
	 * snapshot in place, and staging copies made later carry the value over.
	 */
	public void setStartTime(long start)
	{
		if (m_reg.startTime == 0 && start > 0) m_reg.startTime = start;
	}

	public boolean getMonitoredConfig()
	{
		return m_reg.monitoredConfig;
	}

	/**
	 * Read by loadConfig on the next update; turning it off later does not remove a watcher
	 * already found, since configWatcher is only set when null.
	 */
	public void setMonitoredConfig(boolean status)
	{
		m_reg.monitoredConfig = status;
	}

	public ESTIComponent getComponent(String name)
	{
		ESTIComponentInfoImpl blc_info = m_reg.components.get(name);
		return blc_info != null ? blc_info.getComponent() : null;
	}

	/**
	 * Walks the chains without taking the bucket locks, so the count can be off while calls are
	 * starting or ending.
	 */
	public int getActiveCallCount()
	{
		int count = 0;

		for (int i = 0; i < m_size; i++)
		{
			CallInfo curr = m_calls[i];
			while (curr != null)
			{
				if (curr.ctx != null) count++;
				curr = curr.next;
			}
		}

		return count;
	}

	/**
	 * Under each bucket lock, busy slots are copied into new CallInfo objects so the returned list
	 * does not change as slots are reused; thread and ctx are each read once because invoke clears
	 * them without the lock.
	 */
	public List<ESTIAPICallInfo> getActiveCallInfo()
	{
		ArrayList<ESTIAPICallInfo> calls = new ArrayList<ESTIAPICallInfo>();

		for (int i = 0; i < m_size; i++)
		{
			CallInfo head = m_calls[i];
			CallInfo curr = head;

			synchronized (head)
			{
				while (curr != null)
				{
					Thread thread; ESTIContext ctx;

					if ((thread = curr.thread) != null &&
						(ctx = curr.ctx) != null)
					{
						CallInfo item = new CallInfo();
						item.thread = thread;
						item.ctx = ctx;
						item.name = curr.name;
						item.args = curr.args;
						item.start = curr.start;
						calls.add(item);
					}

					curr = curr.next;
				}
			}
		}

		return calls;
	}

	/**
	 * One entry per bucket, then one token per slot: "1-" for busy and "0-" for free, followed by
	 * milliseconds since the slot's last start, or 0 if it never started; with sep ";" this gives
	 * for example "[0] = 0-0;[1] = 1-12 0-40".
	 */
	public String getActiveCallStatus(String sep)
	{
		long time = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder(2048);

		for (int i = 0; i < m_size; i++)
		{
			if (i > 0) sb.append(sep);
			sb.append('['); sb.append(i); sb.append("] =");

			CallInfo head = m_calls[i];
			CallInfo curr = head;

			synchronized (head)
			{
				while (curr != null)
				{
					if (curr.ctx == null)
					{
						if (curr.start == 0) sb.append(" 0-0");
						else { sb.append(" 0-"); sb.append(time - curr.start); }
					}
					else if (curr.start == 0) sb.append(" 1-0");
					else { sb.append(" 1-"); sb.append(time - curr.start); }
					curr = curr.next;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Components are destroyed in reverse load order, with errors logged and skipped. The fresh
	 * snapshot also resets startTime, monitoredConfig and configWatcher.
	 */
	public synchronized void clear()
	{
		ESTIComponentInfoImpl comps[] = m_reg.loaded;

		if (LOG.isDebugEnabled()) LOG.debug(
			"Clearing registry: stopping "+comps.length+" BLCs");

		for (int i = comps.length; i-- > 0; )
		{
			try
			{
				ESTIComponent blc = comps[i].getComponent();
				blc.destroyComponent();
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable e)
			{
				LOG.warn("Failed to stop BLC ["+i+"]", e);
			}
		}

		m_reg = new RegistryData();
	}

	/**
	 * Both methods are synchronized, and the closed flag is set before clearing, so no update can
	 * load components into a registry being shut down.
	 */
	public synchronized void shutdown()
	{
		m_closed = true;
		clear();
	}

	private static final class RegistryData
	{
		private HashMap<String,ESTIComponentInfoImpl> classes;
		private HashMap<String,ESTIComponentInfoImpl> components;
		private HashMap<String,ESTIAPIMethod> handlers;
		private HashMap<String,APIDataType[]> signatures;
		private HashMap<String,Object> services;

		private ESTIComponentInfoImpl[] loaded;
		private ESTIRegistryUpdateListener[] listeners;
		private ESTIAPICallFilter[] filtersAPI;
		private ESTIContextFilter[] filtersCtx;

		private long startTime;
		private boolean monitoredConfig;
		private ConfigFileWatcher configWatcher;

		public RegistryData()
		{
			classes = new HashMap<String,ESTIComponentInfoImpl>();
			components = new HashMap<String,ESTIComponentInfoImpl>();
			handlers = new HashMap<String,ESTIAPIMethod>();
			signatures = new HashMap<String,APIDataType[]>();
			services = new HashMap<String,Object>();
			loaded = new ESTIComponentInfoImpl[0];
			listeners = new ESTIRegistryUpdateListener[0];
			filtersAPI = new ESTIAPICallFilter[0];
			filtersCtx = new ESTIContextFilter[0];
		}

		public RegistryData(RegistryData src)
		{
			classes = new HashMap<String,ESTIComponentInfoImpl>(src.classes);
			components = new HashMap<String,ESTIComponentInfoImpl>(src.components);
			handlers = new HashMap<String,ESTIAPIMethod>(src.handlers);
			signatures = new HashMap<String,APIDataType[]>(src.signatures);
			services = new HashMap<String,Object>(src.services);
			loaded = src.loaded.clone();
			listeners = src.listeners.clone();
			filtersAPI = src.filtersAPI.clone();
			filtersCtx = src.filtersCtx.clone();

			startTime = src.startTime;
			monitoredConfig = src.monitoredConfig;
			configWatcher = src.configWatcher;
		}
	}

	/**
	 * Forwards every call to m_registry, which updateConfig points first at the staging registry
	 * and afterwards at the live one.
	 */
	private static final class RegistryProxy implements ESTIRegistry
	{
		private ESTIRegistry m_registry;

		public RegistryProxy()
		{
		}

		public RegistryProxy(ESTIRegistry registry)
		{
			m_registry = registry;
		}

		public void setRegistry(ESTIRegistry registry)
		{
			m_registry = registry;
		}

		public ESTIRegistry getRegistry()
		{
			return m_registry;
		}

		public ESTIAPIMethodInfo getAPIMethodInfo(String name)
		{
			return m_registry.getAPIMethodInfo(name);
		}

		public ESTIComponentInfo getComponentInfo(String name)
		{
			return m_registry.getComponentInfo(name);
		}

		public ESTIComponentInfo[] getComponentInfo()
		{
			return m_registry.getComponentInfo();
		}

		public Map<String,APIDataType[]> getAPISignatures()
		{
			return m_registry.getAPISignatures();
		}

		public Map getComponentStatus(String compName, String prefix)
		{
			return m_registry.getComponentStatus(compName, prefix);
		}

		public long getStartTime()
		{
			return m_registry.getStartTime();
		}

		public int getActiveCallCount()
		{
			return m_registry.getActiveCallCount();
		}

		public String getActiveCallStatus(String sep)
		{
			return m_registry.getActiveCallStatus(sep);
		}

		public Object invoke(ESTIContext ctx, String apiName, Object[] args,
			boolean security) throws ESTIException
		{
			return m_registry.invoke(ctx, apiName, args, security);
		}

		public Object getService(Class service, String id)
			throws ESTIServerException
		{
			return m_registry.getService(service, id);
		}

		public Object getOptionalService(Class service, String id)
		{
			return m_registry.getOptionalService(service, id);
		}
	}

	/**
	 * One chain per call. Each executeAPICall advances m_next: while filters remain, the next
	 * filter runs and is expected to call back; when m_next equals m_size, the handler runs. With
	 * 2 filters the handler runs on the third call, and a fourth call throws with ID=3. A filter
	 * that does not call back stops the handler from running.
	 */
	private static final class APIFilters implements ESTIAPICallFilterChain
	{
		private ESTIContext m_ctx;
		private ESTIAPIMethod m_handler;
		private ESTIAPICallFilter[] m_filters;
		private int m_size, m_next;
		private boolean m_perf;
		private long m_time;

		public APIFilters(ESTIContext ctx, RegistryData reg, String apiName,
			boolean perf) throws ESTIException
		{
			m_ctx = ctx;
			m_handler = reg.handlers.get(apiName);

			if (m_handler == null)
			{
				throw new MethodNotFoundException(apiName);
			}

			m_filters = reg.filtersAPI;
			m_size = m_filters.length;
			m_next = 0;
			m_perf = perf;
		}

		public Object executeAPICall(Object[] args) throws ESTIException,
			IllegalAccessException, InvocationTargetException
		{
			if (m_next < m_size)
			{
				ESTIAPICallFilter filter = m_filters[m_next++];
				return filter.executeAPICall(m_ctx, m_handler, args, this);
			}

			if (m_next == m_size)
			{
				m_next++;

				// The session check comes after all filters, just before the handler, so filters
				// run even for calls that then fail it.
				if (m_ctx.getSessionID() == null &&
					m_handler.needsSession())
				{
					throw new SessionNotActiveException(
						"Loaded session required");
				}

				long start = 0;
				if (m_perf) start = System.currentTimeMillis();

				try
				{
					return m_handler.invoke(args);
				}
				finally
				{
					// Measured in finally, so m_time holds the handler's own duration even when it
					// throws.
					if (m_perf) m_time = System.currentTimeMillis() - start;
				}
			}

			throw new ESTIServerException(
				"Filter chain size exceeded (ID="+m_next+
				") for API: "+m_handler.getFullAPIName());
		}

		public long getAPITime()
		{
			return m_time;
		}
	}

	/**
	 * A reusable slot in the call table; registerCall fills it under the bucket lock, and a null
	 * ctx marks it free.
	 */
	private static final class CallInfo implements ESTIAPICallInfo
	{
		public Thread thread;
		public ESTIContext ctx;
		public String name;
		public Object[] args;
		public long start;
		public CallInfo next;

		public Thread getThread()
		{
			return thread;
		}

		public ESTIContext getESTIContext()
		{
			return ctx;
		}

		public String getFullAPIName()
		{
			return name;
		}

		public long getStartTime()
		{
			return start;
		}

		/**
		 * Each argument becomes a triple of class name, identity hash in hex and text, with arrays
		 * rendered element by element; for example an int[] of 1 and 2 gives "[I", its hash and
		 * "[1, 2]", and a null argument gives "null", "0", "null".
		 */
		public String[][] getParameterInfo()
		{
			Object params[] = args;
			int i, j, size = (params != null ? params.length : 0);
			String info[][] = new String[size][];

			for (i = 0; i < size; i++)
			{
				Object po = params[i];

				if (po != null)
				{
					String ph = Integer.toHexString(
						System.identityHashCode(po));

					Class pc = po.getClass();

					if (pc.isArray())
					{
						StringBuilder sb = new StringBuilder();
						sb.append('[');
						int length = Array.getLength(po);
						for (j = 0; j < length; j++)
						{
							if (j > 0) sb.append(", ");
							sb.append(Array.get(po, j));
						}
						sb.append(']');
						po = sb;
					}

					info[i] = new String[] { pc.getName(), ph, po.toString() };
				}
				else
				{
					info[i] = new String[] { "null", "0", "null" };
				}
			}

			return info;
		}
	}
}
