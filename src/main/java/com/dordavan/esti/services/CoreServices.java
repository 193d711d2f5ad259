/*
 * Reads a Java properties XML configuration, checks it, and builds three services that share one
 * task queue: the task queue itself, a configuration file watcher and a memory watcher.
 * initializeComponent first loads the settings into fields, then creates and starts the services,
 * and only then publishes them as service handlers. Later calls to updateConfig compare each new
 * value with the stored one and push only the changed ones into the running services.
 * getComponentStatus gathers each service's status map under its own key. destroyComponent stops
 * the two watchers before shutting the queue down.
 */
package com.dordavan.esti.services;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.components.ESTIAPIHandler;
import com.dordavan.esti.components.ESTIComponent;
import com.dordavan.esti.components.ESTIServiceHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CoreServices implements ESTIComponent, ConfigStreamListener
{
	// The BLC component name.
	//
	private static final String BLC_NAME = "Core";
	
	// The BLC component version.
	//
	private static final String BLC_VERSION = "1.3.0.1";
	
	// The BLC status strings.
	//
	private static final String STATUS_QUEUE   = BLC_NAME + ".Queue";
	/**
	 * Together with STATUS_QUEUE these are the top-level keys of the status map. Each one, with a
	 * trailing dot, is also the key prefix for that service's own entries, for example
	 * "Core.FileWatcher.".
	 */
	private static final String STATUS_WATCHER = BLC_NAME + ".FileWatcher";
	private static final String STATUS_MEMORY  = BLC_NAME + ".MemoryWatcher";
	
	// The log4j log instance.
	//
	private static final Logger LOG = Logger.getLogger(CoreServices.class);
	
	// The BLC configuration property names.
	//  * atm.pool.size     = maximum size of the idle ATM pool
	//  * atm.task.timeout  = timeout (in seconds) for each ATM task
	//  * atm.wait.timeout  = wait timeout (in seconds) for the ATM queue
	//  * atm.monitor.interval = number of seconds between each ATM task monitor run
	//  * cfw.watch.interval = interval between each config file check
	//  * cfw.monitor.file  = path (absolute or relative to the configuration directory)
	//                        of the file that the config file monitor watches
	//  * mw.watch.interval = number of seconds between each memory check (specify 0 to disable)
	//  * mw.average.interval = number of seconds to average memory usage across
	//  * mw.listener.notify  = memory usage threshold percent required for listener notification
	//  * mw.admin.notify   = memory usage threshold percent required for admin notification
	//  * mw.admin.alert    = type of alert to send to the admin
	//
	private static final String ATM_TASK_TIMEOUT = "atm.task.timeout";
	/**
	 * The three atm timing values are read in seconds and turned into milliseconds by
	 * updateConfig. The cfw and mw values are passed on unconverted.
	 */
	private static final String ATM_WAIT_TIMEOUT = "atm.wait.timeout";
	private static final String ATM_MONITOR_INTERVAL = "atm.monitor.interval";
	private static final String ATM_POOL_SIZE    = "atm.pool.size";
	private static final String CFW_WATCH_INTERVAL = "cfw.watch.interval";
	private static final String CFW_MONITOR_FILE = "cfw.monitor.file";
	/**
	 * MemoryWatcherImpl.start schedules nothing when this interval is 0. Its sample buffer holds
	 * mw.average.interval / mw.watch.interval values, so 300 / 30 gives 10 samples.
	 */
	private static final String MW_WATCH_INTERVAL = "mw.watch.interval";
	private static final String MW_AVERAGE_INTERVAL = "mw.average.interval";
	private static final String MW_LISTENER_NOTIFY = "mw.listener.notify";
	private static final String MW_ADMIN_NOTIFY  = "mw.admin.notify";
	private static final String MW_ADMIN_ALERT   = "mw.admin.alert";

	// The ATM queue.
	//
	private AsyncTaskQueueImpl m_queue;
	
	// The config file watcher.
	//
	private ConfigFileWatcherImpl m_watcher;
	
	// The system memory watcher.
	//
	private MemoryWatcherImpl m_memory;

	// The BLC services.
	//
	private ESTIServiceHandler[] m_services;
	
	// The BLC configuration directory.
	//
	private String m_confDirPath;
	
	// The current BLC configuration.
	//
	private int m_atmTaskTimeout;
	/**
	 * The atm fields hold milliseconds. m_cfwMonitorFile keeps the raw configured text, not the
	 * resolved path, so a reload can compare like with like.
	 */
	private int m_atmWaitTimeout;
	private int m_atmMonitorInterval;
	private int m_atmPoolSize;
	private int m_cfwWatchInterval;
	private String m_cfwMonitorFile;
	private int m_mwWatchInterval;
	private int m_mwAverageInterval;
	private int m_mwListenerNotify;
	private int m_mwAdminNotify;
	private String m_mwAdminAlert;


	// ESTIComponent INTERFACE METHODS /////////////////////////////////////////

	public String getComponentName()
	{
		return BLC_NAME;
	}

	
	public String getComponentVersion()
	{
		return BLC_VERSION;
	}
	

	/**
	 * The configuration directory must be read before the settings are parsed, because
	 * getMonitorFilePath resolves relative paths against it.
	 */
	public void initializeComponent(InputStream confData)
		throws ESTIServerException
	{
		ESTIContext ctx = BLC.getCurrentContext();
		
		m_confDirPath = ctx.getConfDirPath();

		// m_services is still null here, so updateConfig only stores the values in fields and
		// touches no service.
		updateConfig(confData);
		
		m_queue = new AsyncTaskQueueImpl("ESTI TaskQueue", true,
                                         m_atmTaskTimeout, m_atmWaitTimeout,
                                         m_atmMonitorInterval, m_atmPoolSize);
		m_watcher = new ConfigFileWatcherImpl(ctx, m_queue, m_cfwWatchInterval);
		// An empty cfw.monitor.file resolves to null here.
		m_watcher.setMonitorFile(getMonitorFilePath(m_cfwMonitorFile));
		m_watcher.setMonitorFixed(true);

		m_watcher.start();
		
		m_memory = new MemoryWatcherImpl(ctx, 
		                                 m_queue, 
		                                 m_mwWatchInterval,
		                                 m_mwAverageInterval,
		                                 m_mwListenerNotify,
		                                 m_mwAdminNotify,
		                                 m_mwAdminAlert);
		
		m_memory.start();
		
		// Assigning m_services last is what switches updateConfig from storing values to updating
		// the live services.
		m_services = new ESTIServiceHandler[]{
			new ESTIServiceHandler(AsyncTaskQueue.class, m_queue),
			new ESTIServiceHandler(ConfigFileWatcher.class, m_watcher),
			new ESTIServiceHandler(MemoryWatcher.class, m_memory)
		};
	}
	

	public ESTIAPIHandler[] getAPIHandlers()
		throws ESTIServerException
	{
		return null;
	}
	

	public ESTIServiceHandler[] getServiceHandlers()
		throws ESTIServerException
	{
		return m_services;
	}


	public Map getComponentStatus()
	{
		HashMap status = new HashMap();
		// The fields are copied into locals because this method is not synchronized.
		// destroyComponent may set them to null between the null check and the use.
		AsyncTaskQueueImpl queue  = m_queue;
		ConfigFileWatcherImpl cfw = m_watcher;
		MemoryWatcherImpl mw      = m_memory;
		
		if ( queue != null ) {
			status.put(STATUS_QUEUE, queue.getStatus(STATUS_QUEUE + "."));
		}
		if ( cfw != null ) {
			status.put(STATUS_WATCHER, cfw.getStatus(STATUS_WATCHER + "."));
		}
		if ( mw != null ) {
			status.put(STATUS_MEMORY, mw.getStatus(STATUS_MEMORY + "."));
		}
		return status;
	}


	// CLASS METHODS ///////////////////////////////////////////////////////////
	
	protected String getMonitorFilePath(String path)
	{
		// Empty input yields null. A relative path is joined to the configuration directory:
		// "conf" and "watch.xml" give "conf/watch.xml" with a "/" separator. Absolute paths, or
		// any path when the directory is empty, pass through unchanged.
		if ( path.length() == 0 ) {
			return null;
		}
		else if ( m_confDirPath.length() == 0 ) {
			return path;
		}
		else {
			File file = new File(path);
			if ( file.isAbsolute() ) {
				return path;
			}
			else {
				return m_confDirPath + File.separatorChar + path;
			}
		}
	}


	/**
	 * An empty string counts as present. Only an absent key throws.
	 */
	protected String getRequiredStrProperty(Properties conf, String prop)
		throws ESTIServerException
	{
		String value = conf.getProperty(prop);
		if ( value == null ) {
			throw new ESTIServerException(
				"Missing configuration property: " + prop);
		}
		return value;
	}
	
	
	protected int getRequiredNumProperty(Properties conf, String prop)
		throws ESTIServerException
	{
		String sv = getRequiredStrProperty(conf, prop);
		// -1 serves as a shared failure marker. Unparseable text and negative numbers both end in
		// the same exception. Zero is accepted.
		int value = -1;

		try {
			value = Integer.parseInt(sv);
		}
		catch ( NumberFormatException nfe ) {
			value = -1;
		}
		if ( value < 0 ) {
			throw new ESTIServerException(
				"Invalid value: " + sv + 
				" for configuration property: " + prop);
		}
		return value;
	}
	
	
	/**
	 * All eleven properties are read and checked before any field or service changes. A missing or
	 * invalid property therefore throws and leaves the old configuration fully in place.
	 */
	public synchronized void updateConfig(Properties params)
		throws ESTIServerException
	{
		// Get and validate new parameters.
		//
		int atm_task_timeout = getRequiredNumProperty(params, ATM_TASK_TIMEOUT);
		// Seconds become milliseconds, so 30 becomes 30000.
		atm_task_timeout *= 1000;
		
		int atm_wait_timeout = getRequiredNumProperty(params, ATM_WAIT_TIMEOUT);
		atm_wait_timeout *= 1000;
		
		int atm_monitor_interval = getRequiredNumProperty(params, ATM_MONITOR_INTERVAL);
		atm_monitor_interval *= 1000;

		int atm_pool_size = getRequiredNumProperty(params, ATM_POOL_SIZE);
		
		int cfw_watch_interval =
			getRequiredNumProperty(params, CFW_WATCH_INTERVAL);
		String cfw_monitor_file =
			getRequiredStrProperty(params, CFW_MONITOR_FILE);
		
		int mw_watch_interval =
			getRequiredNumProperty(params, MW_WATCH_INTERVAL);
		int mw_average_interval =
			getRequiredNumProperty(params, MW_AVERAGE_INTERVAL);
		int mw_listener_notify =
			getRequiredNumProperty(params, MW_LISTENER_NOTIFY);
		int mw_admin_notify =
			getRequiredNumProperty(params, MW_ADMIN_NOTIFY);
		String mw_admin_alert =
			getRequiredStrProperty(params, MW_ADMIN_ALERT);
		
		// Check if the services have been initialized.
		//
		if ( m_services != null )
		{
			// Update the services.
			//
			if ( m_atmTaskTimeout != atm_task_timeout ) {
				// Each stored field is updated only after its setter returns. If a setter throws,
				// that value still differs from the stored one and is tried again on the next
				// reload.
				m_queue.setTaskTimeout(atm_task_timeout);
				m_atmTaskTimeout = atm_task_timeout;
			}
			if ( m_atmWaitTimeout != atm_wait_timeout ) {
				m_queue.setWaitTimeout(atm_wait_timeout);
				m_atmWaitTimeout = atm_wait_timeout;
			}
			if ( m_atmMonitorInterval != atm_monitor_interval ) {
				m_queue.setMonitorInterval(atm_monitor_interval);
				m_atmMonitorInterval = atm_monitor_interval;
			}
			if ( m_atmPoolSize != atm_pool_size ) {
				m_queue.setIdlePoolMaxSize(atm_pool_size);
				m_atmPoolSize = atm_pool_size;
			}
			if ( m_cfwWatchInterval != cfw_watch_interval ) {
				m_watcher.setInterval(cfw_watch_interval);
				m_cfwWatchInterval = cfw_watch_interval;
			}
			// The raw strings are compared. A changed path is resolved against the configuration
			// directory captured at initialization.
			if ( !m_cfwMonitorFile.equals(cfw_monitor_file) ) {
				String path = getMonitorFilePath(cfw_monitor_file);
				m_watcher.setMonitorFile(path);
				m_cfwMonitorFile = cfw_monitor_file;
			}
			if ( m_mwWatchInterval != mw_watch_interval ) {
				m_memory.setWatchInterval(mw_watch_interval);
				m_mwWatchInterval = mw_watch_interval;
			}
			if ( m_mwAverageInterval != mw_average_interval ) {
				m_memory.setAverageInterval(mw_average_interval);
				m_mwAverageInterval = mw_average_interval;
			}
			if ( m_mwListenerNotify != mw_listener_notify ) {
				m_memory.setListenerNotify(mw_listener_notify);
				m_mwListenerNotify = mw_listener_notify;
			}
			if ( m_mwAdminNotify != mw_admin_notify ) {
				m_memory.setAdminNotify(mw_admin_notify);
				m_mwAdminNotify = mw_admin_notify;
			}
			if ( !mw_admin_alert.equals(m_mwAdminAlert) ) {
				m_memory.setAdminAlert(mw_admin_alert);
				m_mwAdminAlert = mw_admin_alert;
			}
			
			LOG.info("Updated BLC configuration");
		}
		else
		{
			// Update the current parameters.
			//
			m_atmTaskTimeout      = atm_task_timeout;
			m_atmWaitTimeout      = atm_wait_timeout;
			m_atmMonitorInterval  = atm_monitor_interval;
			m_atmPoolSize         = atm_pool_size;
			m_cfwWatchInterval    = cfw_watch_interval;
			m_cfwMonitorFile      = cfw_monitor_file;
			m_mwWatchInterval     = mw_watch_interval;
			m_mwAverageInterval   = mw_average_interval;
			m_mwListenerNotify    = mw_listener_notify;
			m_mwAdminNotify       = mw_admin_notify;
			m_mwAdminAlert        = mw_admin_alert;
		}
	}


	/**
	 * Parses the stream as Java properties XML. Read or format errors are wrapped in
	 * ESTIServerException, with the cause kept.
	 */
	public void updateConfig(InputStream confData)
		throws ESTIServerException
	{
		Properties params = new Properties();

		try {
			params.loadFromXML(confData);
		}
		catch ( IOException ioe ) {
			throw new ESTIServerException(
				"Failed to load configuration: " + ioe.getMessage(), ioe);
		}
		updateConfig(params);
	}


	/**
	 * The watchers are stopped first because both were handed m_queue, and the memory watcher
	 * schedules its monitor task on it. Removing their listeners drops any references that
	 * registrants still hold.
	 */
	public synchronized void destroyComponent()
	{
		if ( m_memory != null ) {
			m_memory.stop();
			m_memory.removeAllListeners();
			m_memory = null;
		}
		if ( m_watcher != null ) {
			m_watcher.stop();
			m_watcher.removeAllListeners();
			m_watcher = null;
		}
		if ( m_queue != null ) {
			m_queue.shutdown();
			try {
				// Waits at most ten seconds for the queue to finish. If the wait is interrupted,
				// shutdown continues anyway.
				m_queue.waitForShutdown(10 * 1000L);
			}
			catch ( InterruptedException ie ) {
				;
			}
			m_queue = null;
		}
		// With m_services null, a later updateConfig only stores values and does not touch the
		// released services.
		m_services = null;
	}
		
}
