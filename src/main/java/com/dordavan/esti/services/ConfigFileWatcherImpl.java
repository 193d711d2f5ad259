/*
 * Watches a set of configuration files for changes by comparing File.lastModified timestamps, and
 * calls the registered listeners of every changed file. Registrations are kept twice under the
 * m_registry lock: a map from path for lookup, and a list that fixes the scan and notification
 * order. A periodic task scheduled on the AsyncTaskQueue by start(), and rescheduled by
 * setInterval(), performs the scan, optionally gated by a separate monitor file. The scan runs
 * inside the lock, but listeners are called outside it on snapshot arrays, with the watcher's
 * context set as current. The first listener failure is rethrown after all listeners have run, and
 * each failure can be sent to administrators.
 */
package com.dordavan.esti.services;

import com.dordavan.esti.BLC;
import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/** This class implements the <CODE>ConfigFileWatcher</CODE> interface and is
 *  basically responsible for monitoring external configuration files and
 *  initiating configuration reload whenever the files are modified.
 */
public class ConfigFileWatcherImpl implements ConfigFileWatcher {

    //----------------------------------------------------------------------------
    //  Static initializers
    //----------------------------------------------------------------------------

    private final static Logger LOG = Logger.getLogger(ConfigFileWatcher.class);

    /**
     * Message name and subject passed to the NotificationService for each listener failure when
     * notifyAdmin is requested.
     */
    private static final String NS_MESSAGE   = "ConfigFileWatcher";
    private static final String NS_SUBJECT   = "Configuration Update Failed";

    //----------------------------------------------------------------------------
    //  Class members
    //----------------------------------------------------------------------------

    private ESTIContext m_ctx;
    /**
     * Queue that runs the periodic ConfigFileWatcherTask; nothing is scheduled on it until start()
     * is called.
     */
    private AsyncTaskQueue m_queue;

    /**
     * Check interval in seconds, forced positive by setInterval (default 60); m_intervalMillis
     * holds the same value in milliseconds for scheduling.
     */
    private int  m_interval;
    private int  m_intervalMillis;

    /**
     * Also serves as the lock object for the registration state, the task reference and the
     * interval fields, including from the inner classes.
     */
    private HashMap<String, FileInfo> m_registry; // lookup table: file path -> file info
    /**
     * Holds the same FileInfo objects as the map values; its order is the order files are scanned,
     * notified and listed.
     */
    private ArrayList<FileInfo> m_files; // registration order

    /**
     * Total listeners over all files, adjusted by every add and remove so it matches the sum of
     * the per-file list sizes.
     */
    private int m_count; // number of listeners

    /**
     * Volatile because getNextCheckTime() and getStatus() read it without the lock while the task
     * writes it on a queue thread.
     */
    private volatile long m_nextCheckTime;

    /**
     * Currently scheduled task, or null while stopped; start() and stop() use it to detect the
     * running state.
     */
    private ConfigFileWatcherTask m_task;

    /**
     * Only blocks useMonitorFile(); setMonitorFile() and the four-argument constructor still
     * replace the monitor.
     */
    private boolean m_monitorFixed;
    /**
     * The monitor file is not in the registry or file list and has no listeners; it only decides
     * whether a periodic scan happens at all.
     */
    private FileInfo m_monitor;

    //----------------------------------------------------------------------------
    //  Constructor - Initialize the configuration watcher state
    //----------------------------------------------------------------------------

    public ConfigFileWatcherImpl(ESTIContext ctx,AsyncTaskQueue queue, int interval) {
        m_ctx      = ctx;
        m_queue    = queue;

        m_registry = new HashMap<String, FileInfo>();
        m_files    = new ArrayList<FileInfo>();

        // m_task is still null here, so setInterval only stores the interval and schedules
        // nothing.
        setInterval(interval);
    }

    public ConfigFileWatcherImpl(ESTIContext ctx,AsyncTaskQueue queue, int interval, String monitor) {
        this(ctx,queue, interval);
        // Goes through setMonitorFile, so the monitor is set even if the fixed flag were already
        // on.
        setMonitorFile(monitor);
    }

    //----------------------------------------------------------------------------
    //  Register the configuration watcher task
    //----------------------------------------------------------------------------

    private void registerTask() {
        // Callers hold the m_registry lock, which keeps the task field and interval consistent
        // with what is scheduled.
        ConfigFileWatcherTask task = new ConfigFileWatcherTask();
        long now = System.currentTimeMillis();
        long startTime = now + m_intervalMillis;
        // Rounds down to a multiple of the interval, so the first check falls within one interval
        // of now, e.g. interval 60000 and now 1,000,030,000 give start 1,000,090,000, remainder
        // 10,000, and a first check at 1,000,080,000; a timeout of 0 selects the queue's own task
        // timeout.
        m_nextCheckTime = startTime - (startTime % m_intervalMillis); /* align the first check
                                                                         to an interval boundary */
        m_queue.schedule(task, "ConfigFileWatcher", m_nextCheckTime, m_intervalMillis, 0, true);
        m_task = task;
    }

    //-------------------------------------------------------------------------------------
    //  Start the configuration watcher task
    //-------------------------------------------------------------------------------------

    public void start() {
        int interval;

        // Starting an already running watcher returns without rescheduling or logging.
        synchronized (m_registry) {
            if (m_task != null) {
                return;
            }

            registerTask();
            // Copied inside the lock so the log line outside it reports the interval actually used
            // for scheduling.
            interval = m_interval;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Started ConfigFileWatcher (interval: " + interval + " sec)");
        }
    }

    //-------------------------------------------------------------------------------------
    //  Stop the configuration watcher task
    //-------------------------------------------------------------------------------------

    public void stop() {
        int count;

        synchronized (m_registry) {
            if (m_task == null) {
                return;
            }

            // Cancelling only sets the task's flag; a run that already passed its cancelled check
            // still completes its scan and notifications.
            m_task.cancel();
            m_task = null;
            count = m_count;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Stopped ConfigFileWatcher (" + count + " listeners)");
        }
    }

    //----------------------------------------------------------------------------
    //  Return status info about all watched files and their listeners
    //----------------------------------------------------------------------------

    private String getFileStatus(FileInfo fi) {
        // Reports the last update result, plus the date of the last seen modification once the
        // file has been counted as modified at least once.
        String s = fi.updateOK?"OK":"FAILED";
        if (fi.updateCount > 0) {
            s += " - " + new Date(fi.updateTime);
        }
        return s;
    }

    private ArrayList<String> getListenerNames(FileInfo fi) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<ConfigFileListener> listeners = fi.listeners;
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            names.add(listeners.get(i).getConfigListenerName());
        }
        return names;
    }

    /**
     * Builds a status map sorted by key; the prefix is applied only to top-level keys, counts are
     * returned as strings, and a null prefix is treated as empty.
     */
    public Map getStatus(String prefix) {
        TreeMap<String,Object> status = new TreeMap<String,Object>();
        ArrayList<Object> files = new ArrayList<Object>();

        if (prefix == null) {
            prefix = "";
        }

        int size;
        synchronized (m_registry) {
            size = m_files.size();
            for (int i = 0; i < size; i++) {
                FileInfo fi = m_files.get(i);
                HashMap<String,Object> file = new HashMap<String,Object>();
                file.put("FilePath",      fi.path);
                file.put("FileStatus",    getFileStatus(fi));
                file.put("FileUpdates",   Integer.toString(fi.updateCount));
                file.put("FileListeners", getListenerNames(fi));
                files.add(file);
            }
            // The monitor entry appears only while a monitor file is set.
            FileInfo fi = m_monitor;
            if (fi != null) {
                HashMap<String,Object> file = new HashMap<String,Object>();
                file.put("MonitorPath",    fi.path);
                file.put("MonitorStatus",  getFileStatus(fi));
                file.put("MonitorUpdates", Integer.toString(fi.updateCount));
                status.put(prefix + "MonitorFile", file);
            }
        }

        status.put(prefix + "FileCount", Integer.toString(size));
        // These values are read after the lock is released, so they can differ from the file list
        // taken under the lock if registrations change meanwhile.
        status.put(prefix + "ListenerCount", Integer.toString(m_count));
        status.put(prefix + "CheckInterval", Integer.toString(m_interval));
        status.put(prefix + "NextCheckTime", new Date(m_nextCheckTime).toString());
        status.put(prefix + "WatchedFiles",  files);

        return status;
    }

    //----------------------------------------------------------------------------
    //  Remove all registered listeners for all files
    //----------------------------------------------------------------------------

    public void removeAllListeners() {
        // Clears registrations only; the monitor file and the scheduled task are kept.
        synchronized (m_registry) {
            m_registry.clear();
            m_files.clear();
            m_count = 0;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Removed all listeners");
        }
    }

    //----------------------------------------------------------------------------
    //  Get the number of registered listeners
    //----------------------------------------------------------------------------

    public int getListenerCount() {
        return m_count;
    }

    //----------------------------------------------------------------------------
    //  Get the time of the next configuration file check
    //----------------------------------------------------------------------------

    public long getNextCheckTime() {
        return m_nextCheckTime;
    }

    //----------------------------------------------------------------------------
    //  Get and set the configuration file checking interval (in seconds);
    //----------------------------------------------------------------------------

    public int getInterval() {
        return m_interval;
    }

    public void setInterval(int interval) {
        synchronized (m_registry) {
            // Zero or negative input falls back to 60 seconds, e.g. setInterval(0) gives 60 and
            // 60000 ms.
            m_interval = (interval > 0) ? interval : 60; // default: 1 minute
            m_intervalMillis = m_interval * 1000;
            // If the watcher is running, the old task is cancelled and a new one is scheduled,
            // aligned to the new interval.
            if (m_task != null) {
                m_task.cancel();
                m_task = null;
                registerTask();
            }
        }
    }

    //----------------------------------------------------------------------------
    //  Get and set the "Monitor Fixed" property -- a fixed monitor file cannot
    //  be changed through useMonitorFile();
    //----------------------------------------------------------------------------

    public boolean isMonitorFixed() {
        return m_monitorFixed;
    }

    public void setMonitorFixed(boolean status) {
        m_monitorFixed = status;
    }

    //----------------------------------------------------------------------------
    //  Check if the file date has changed, and update the file info data
    //----------------------------------------------------------------------------

    private boolean fileUpdated(FileInfo fi, boolean checkModified) {
        // File.lastModified returns 0 when the file does not exist or cannot be read, so this case
        // is treated as missing.
        long modified_date = fi.file.lastModified();
        if (modified_date == 0L) {
            LOG.warn("Watched file not found: " + fi.path);
            fi.updateOK = false;
            // Resetting the timestamp to 0 means that when the file reappears its new date
            // differs, and it is reported as modified on the next check.
            fi.updateTime = 0L;
            fi.updateCount = 0;
            return false;
        }

        // With checkModified false the comparison is skipped, so an existing file is always
        // reported and its count still increases.
        if (checkModified && modified_date == fi.updateTime) {
            return false; // not modified!
        }

        // E.g. recorded time 1000 and file time 2000: time becomes 2000, count goes up, true is
        // returned; the next check with time still 2000 returns false.
        fi.updateTime = modified_date; // date of last update
        fi.updateCount++; // update count

        return true;
    }

    //----------------------------------------------------------------------------
    //  Get the list of files which have been modified -- this should be called
    //  while in synchronized(m_registry) block
    //----------------------------------------------------------------------------

    private ArrayList<ModFileInfo> getUpdatedFiles(boolean checkMonitor, boolean checkModified) {
        // The monitor is always compared against its timestamp regardless of checkModified; if it
        // is unchanged or missing, null is returned and no watched file is checked or updated.
        if (checkMonitor && m_monitor != null && !fileUpdated(m_monitor, true)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Checked monitor file: not modified");
            }
            return null;
        }

        // Stays null when nothing changed; notifyListenersImpl treats null as zero updated files.
        ArrayList<ModFileInfo> updated = null;

        int size = m_files.size();
        for (int i = 0; i < size; i++) {
            FileInfo fi = m_files.get(i);
            if (fileUpdated(fi, checkModified)) {
                if (updated == null) {
                    updated = new ArrayList<ModFileInfo>(); // lazy allocation
                }
                // The snapshot is taken while the lock is held, so the notification outside the
                // lock uses a fixed listener array even if registrations change meanwhile.
                updated.add(new ModFileInfo(fi));
            }
        }

        return updated;
    }

    //----------------------------------------------------------------------------
    //  Notify listeners of modified files
    //----------------------------------------------------------------------------

    private int notifyListeners(ArrayList<ModFileInfo> updated, boolean notifyAdmin) throws ESTIServerException {
        // The caller's current context is saved and restored in finally, so listeners run with
        // m_ctx and the caller's context comes back even on an error.
        ESTIContext old_ctx = BLC.getOptionalCurrentContext();
        try {
            BLC.setCurrentContext(m_ctx);
            return notifyListenersImpl(updated, notifyAdmin);
        } finally {
            BLC.setCurrentContext(old_ctx);
        }
    }

    private int notifyListenersImpl(ArrayList<ModFileInfo> updated, boolean notifyAdmin) throws ESTIServerException {
        // Only the first failure is kept for rethrowing; later failures are only logged and
        // optionally sent to administrators.
        ESTIServerException first_error = null;

        if (updated == null) return 0;

        int mfi_size = updated.size();
        for (int i = 0; i < mfi_size; i++) {
            // Notify the listeners of each modified file
            ModFileInfo mfi = updated.get(i);
            // A file's status becomes false if any of its listeners fails; it is stored only after
            // all its listeners have been called.
            boolean status = true;

            File file = mfi.fi.file;
            ConfigFileListener[] listeners = mfi.listeners;
            int size = listeners.length;
            for (int j = 0; j < size; j++) {
                try {
                    long start = System.currentTimeMillis();
                    // Files are processed in m_files order and listeners in list order, so
                    // index-based registration controls reload order.
                    listeners[j].updateConfig(file);
                    long end = System.currentTimeMillis();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Component " + listeners[j].getConfigListenerName() + " [id=" + j + "] updated configuration ("
                                + (end - start) + " ms): " + mfi.fi.path);
                    }
                }
                catch (Throwable error) {
                    // Catching Throwable lets one failing listener not stop the others, including
                    // those of later files.
                    status = false;

                    /* Getting the listener name could itself throw an
                     * exception, which we need to catch and handle!
                     */
                    String name;
                    try {
                        name = listeners[j].getConfigListenerName();
                    }
                    catch (Exception e) {
                        // A failing name lookup is replaced by a placeholder so the failure
                        // message can still be built.
                        name = "???";
                    }

                    String msg = "Component " + name + " [id=" + j + "] "
                            + "failed to update configuration: " + mfi.fi.path + " (" + error + ")";
                    // The message identifies the listener by its position within that file's
                    // listeners, e.g. id=2 for the third listener.
                    if (first_error == null) {
                        first_error = new ESTIServerException(msg, error);
                    }

                    /* Log a warning message */

                    LOG.warn(msg, error);

                    /* Send failure notification to administrators */

                    if (notifyAdmin) {
                        // Sent once per failing listener, so three failures on one check produce
                        // three messages.
                        notifyAdmin(msg);
                    }

                    /* Rethrow this error immediately */

                    if (error instanceof ThreadDeath) {
                        // ThreadDeath is rethrown after logging and notification, abandoning the
                        // remaining listeners without storing this file's status or rethrowing an
                        // earlier failure.
                        throw (ThreadDeath) error;
                    }
                }
            }

            // Written outside the m_registry lock, after this file's listeners have all run.
            mfi.fi.updateOK = status;
        }

        /* Rethrow configuration error */

        if (first_error != null) {
            // Thrown only after every modified file has been processed, so all statuses are
            // already stored.
            throw first_error;            
        }

        /* Return the number of updated configuration files */

        return mfi_size;
    }

    //----------------------------------------------------------------------------
    //  Notify the site administrator about configuration update failures
    //----------------------------------------------------------------------------

    private void notifyAdmin(String msg) {
        // Without a registered notification service the failure is only logged by the caller.
        NotificationService mailer = (NotificationService) m_ctx.getOptionalService(NotificationService.class);
        if (mailer == null) {
            return;
        }

        try {
            // Send failures are logged and swallowed so they do not replace the configuration
            // error being reported.
            mailer.sendMessage(NS_MESSAGE, NS_SUBJECT, msg);
        }
        catch (Exception e) {
            LOG.warn("Failed to send configuration update failure notification", e);
        }
    }

    //----------------------------------------------------------------------------
    //  Add registered listener -- will be notified if the file content changes;
    //  optionally can set fileIndex, listenerIndex for reload order;
    //----------------------------------------------------------------------------

    public boolean addFileListener(String path, ConfigFileListener cfl) {
        // Indices of -1 fall outside any valid range, so both the file and the listener are
        // appended.
        return addFileListener(path, cfl, -1, -1);
    }

    public boolean addFileListener(String path, ConfigFileListener cfl, int fileIndex, int listenerIndex) {
        if (path == null) {
            throw new NullPointerException("path = null");
        }
        if (cfl == null) {
            throw new NullPointerException("ConfigFileListener = null");
        }

        // Duplicates are detected by identity, not equals; the same listener may still be
        // registered for several different files.
        synchronized (m_registry) {
            FileInfo fi = m_registry.get(path);
            if (fi != null) {
                /* Make sure the same listener is not added twice */
                ArrayList<ConfigFileListener> listeners = fi.listeners;
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    if (listeners.get(i) == cfl) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Could not add listener (" + cfl.getConfigListenerName() + ") for file: " + path + " (already registered)");
                        }
                        return false;
                    }
                }

                /* Add the listener at the specified position */
                if (listenerIndex >= 0 && listenerIndex < size) {
                    // An index in [0, size) inserts before the existing entry, e.g. listeners [A,
                    // B] with index 1 give [A, C, B]; index 2 or a negative index appends.
                    listeners.add(listenerIndex, cfl);
                } else {
                    listeners.add(cfl);
                }
            } else {
                // The new FileInfo records the file's current timestamp, so an existing file is
                // not reported as modified on the first checked scan; fileIndex is ignored when
                // the path is already registered.
                fi = new FileInfo(path);

                /* Add the file to the ordered list at the specified position */
                if (fileIndex >= 0 && fileIndex < m_files.size()) {
                    m_files.add(fileIndex, fi);
                } else {
                    m_files.add(fi);
                }

                /* Add the listener and add the file to the lookup table */
                m_registry.put(path, fi);
                fi.listeners.add(cfl);
            }
            // Reached for both an existing and a new file, keeping the total count in step with
            // the lists.
            m_count++;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Added listener (" + cfl.getConfigListenerName() + ") for file: " + path);
        }

        return true;
    }

    //----------------------------------------------------------------------------
    //  Remove registered listener
    //----------------------------------------------------------------------------

    public boolean removeFileListener(String path, ConfigFileListener cfl) {
        if (path == null) {
            throw new NullPointerException("path = null");
        }
        if (cfl == null) {
            throw new NullPointerException("ConfigFileListener = null");
        }

        synchronized (m_registry) {
            /* Remove the listener and remove its file if this is the last one */
            FileInfo fi = m_registry.get(path);
            if (fi != null) {
                ArrayList<ConfigFileListener> listeners = fi.listeners;
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    if (listeners.get(i) == cfl) {
                        // Removing the last listener drops the whole file entry, so a later
                        // registration takes a fresh timestamp baseline.
                        if (size == 1) {
                            m_registry.remove(path);
                            m_files.remove(fi);
                        } else {
                            listeners.remove(i);
                        }
                        m_count--;

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Removed listener (" + cfl.getConfigListenerName() + ") for file: " + path);
                        }
                        return true;
                    }
                }
            }
        }

        // Reached both when the path is not registered and when this listener is not among its
        // listeners.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Could not remove listener (" + cfl.getConfigListenerName() + ") for file: " + path + " (not registered)");
        }

        return false;
    }

    //----------------------------------------------------------------------------
    //  Remove all registered listeners for a file
    //----------------------------------------------------------------------------

    public int removeAllListeners(String path) {
        if (path == null) {
            throw new NullPointerException("path = null");
        }

        int size = 0;

        synchronized (m_registry) {
            // Returns the number of listeners removed, or 0 when the path was not registered.
            FileInfo fi = m_registry.remove(path);
            if (fi != null) {
                m_files.remove(fi);
                size = fi.listeners.size();
                m_count -= size;
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Removed all listeners (" + size + ") for file: " + path);
        }

        return size;
    }

    //----------------------------------------------------------------------------
    //  Get information about registered listeners for a file
    //----------------------------------------------------------------------------

    public ConfigFileInfo getFileInfo(String path) {
        if (path == null) {
            throw new NullPointerException("path = null");
        }

        ConfigFileInfo info;
        synchronized (m_registry) {
            // Returns the live FileInfo; its timestamp, count and status getters read fields
            // without taking the lock.
            info = m_registry.get(path);
        }

        return info;
    }

    //----------------------------------------------------------------------------
    //  Get an ordered array of all watched files
    //----------------------------------------------------------------------------

    public String[] getWatchedFiles() {
        // The array follows registration order, including positions given by fileIndex.
        String[] files;

        synchronized (m_registry) {
            int size = m_files.size();
            files = new String[size];
            for (int i = 0; i < size; i++) {
                files[i] = m_files.get(i).path;
            }
        }

        return files;
    }

    //----------------------------------------------------------------------------
    //  Reconfigure and reinitialize a particular watched file -- throws the first
    //  error encountered
    //----------------------------------------------------------------------------

    public boolean processUpdatedFile(String path, boolean checkModified, boolean notifyAdmin) 
                    throws ESTIServerException {
        if (path == null) {
            throw new NullPointerException("path = null");
        }

        ArrayList<ModFileInfo> updated = null;

        synchronized (m_registry) {
            FileInfo fi = m_registry.get(path);
            // An unregistered path leaves updated null, so nothing is notified and false is
            // returned; with checkModified false an existing file is reloaded unconditionally.
            if (fi != null && fileUpdated(fi, checkModified)) {
                updated = new ArrayList<ModFileInfo>();
                updated.add(new ModFileInfo(fi));
            }
        }

        // True only when the file was reloaded; a listener failure throws instead of returning
        // false.
        return notifyListeners(updated, notifyAdmin) > 0;
    }

    //----------------------------------------------------------------------------
    //  Reconfigure and reinitialize all modified files - classes that implement
    //  ConfigFileListener; if an error occurs, optionally notify the site
    //  administrator and throw the first encountered error;
    //----------------------------------------------------------------------------

    public int processUpdatedFiles(boolean checkMonitor, boolean checkModified, boolean notifyAdmin) 
                    throws ESTIServerException {
        ArrayList<ModFileInfo> updated = null;

        synchronized (m_registry) {
            // Passing checkMonitor false skips the monitor gate and checks every watched file.
            updated = getUpdatedFiles(checkMonitor, checkModified);
        }

        return notifyListeners(updated, notifyAdmin);
    }

    //-------------------------------------------------------------------------------------
    //  Set the monitor file, unless it is fixed; when the monitor is checked, the
    //  watched files are only scanned if the monitor file has been modified.
    //-------------------------------------------------------------------------------------

    public boolean useMonitorFile(String target) {
        // A fixed monitor returns false and leaves the current monitor untouched.
        if (m_monitorFixed) {
            return false;
        }

        setMonitorFile(target);
        return true;
    }

    //----------------------------------------------------------------------------
    //  Set and get the monitor configuration file
    //----------------------------------------------------------------------------

    public void setMonitorFile(String path) {
        // A new FileInfo takes the monitor's current timestamp as baseline, so switching monitors
        // triggers no scan until the new file changes; a null path turns gating off.
        FileInfo fi = (path != null) ? new FileInfo(path) : null;
        m_monitor = fi; // update atomically
    }

    public String getMonitorFile() {
        FileInfo m = m_monitor;
        return (m != null) ? m.path : null;
    }

    //----------------------------------------------------------------------------
    //  Hold information about watched files and their listeners
    //----------------------------------------------------------------------------

    private final class FileInfo implements ConfigFileInfo {
        /**
         * Timestamp and count are changed by fileUpdated under the m_registry lock, while updateOK
         * is also written by notifyListenersImpl outside it.
         */
        public String               path;
        public File                 file;
        public ArrayList<ConfigFileListener> listeners;
        public long                 updateTime;
        public int                  updateCount;
        public boolean              updateOK;

        public FileInfo(String path) {
            this.path = path;
            this.file = new File(path);

            this.listeners = new ArrayList<ConfigFileListener>();

            // Baseline for the first modification check; a missing file gives 0 here.
            this.updateTime = file.lastModified();
            this.updateCount = 0;

            // A file starts as OK until a listener fails or the file is found missing.
            this.updateOK = true;
        }

        public String getFilePath() {
            return path;
        }

        public int getListenerCount() {
            return listeners.size();
        }

        public ConfigFileListener getFileListener(int index) {
            // Listeners are changed under m_registry, so reads take the same lock; out-of-range
            // indexes return null.
            synchronized (m_registry) {
                if (index < 0 || index >= listeners.size()) {
                    return null;
                }
                return listeners.get(index);
            }
        }

        public ConfigFileListener[] getFileListeners() {
            synchronized (m_registry) {
                // Returns a copy, so callers cannot change the registered list through it.
                return listeners.toArray(new ConfigFileListener[listeners.size()]);
            }
        }

        public long getLastUpdateTime() {
            return updateTime;
        }

        public boolean getLastUpdateStatus() {
            return updateOK;
        }

        public int getUpdateCount() {
            return updateCount;
        }
    }

    //----------------------------------------------------------------------------
    //  Refer to modified files and their listeners (for reloading config)
    //----------------------------------------------------------------------------

    private static final class ModFileInfo {
        public FileInfo                fi;
        public ConfigFileListener[]    listeners;

        public ModFileInfo(FileInfo mfi) {
            fi = mfi;
            // Copying the listener list into an array fixes which listeners are called for this
            // update.
            listeners = fi.listeners.toArray(new ConfigFileListener[fi.listeners.size()]);
        }
    }

    //----------------------------------------------------------------------------
    //  Asynchronous configuration file watcher task
    //----------------------------------------------------------------------------

    private final class ConfigFileWatcherTask implements AsyncTask {

        /**
         * Set by cancel(), which this class calls while holding m_registry, and read in run()
         * under the same lock.
         */
        private boolean m_cancelled;

        public ConfigFileWatcherTask() {
            m_cancelled = false;
        }

        /**
         * Each periodic run checks the monitor gate and compares timestamps, then notifies
         * listeners with administrator notification enabled.
         */
        public void run(long scheduledTime) {
            ArrayList<ModFileInfo> updated = null;

            synchronized (m_registry) {
                if (m_cancelled) {
                    return;
                }

                // Computed from the scheduled time, not the actual time, e.g. scheduled
                // 1,000,080,000 with 60000 ms gives 1,000,140,000 even if the run starts late.
                m_nextCheckTime = scheduledTime + m_intervalMillis;
                updated = getUpdatedFiles(true, true);
            }

            if (LOG.isDebugEnabled()) {
                int count = (updated != null) ? updated.size() : 0;
                LOG.debug("Checked watched files: " + count + " modified");
            }

            try {
            	// Only ESTIServerException is caught; its failures were already logged and, when
            	// enabled, sent to administrators for each listener.
            	notifyListeners(updated,true);
            } catch (ESTIServerException e) {
                // failures have already been logged and notified
            }
        }

        public void cancel() {
            m_cancelled = true;
        }

        public boolean isCancelled() {
            return m_cancelled;
        }
    }
}
