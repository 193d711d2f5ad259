package com.dordavan.esti.services;

import com.dordavan.esti.ESTIServerException;

/** This interface defines services to be implemented by objects which monitor
  * changes in external configuration files and notify clients whenever such
  * files are modified.
 */
public interface ConfigFileWatcher {

    /* WATCHER registration cycle:
     *   addFileListener ()         -- register a configuration file with listener;
     *   useMonitorFile  ()         -- set a config "monitor" file; the watched
     *                                 files are only scanned when the monitor
     *                                 file has been modified;
     *
     * WATCHER interface:
     *   processUpdatedFiles ()     -- check all watched files (optionally gated
     *                                 by the monitor file) and reload the
     *                                 modified ones;
     *   processUpdatedFile ()      -- check a specific configuration file and
     *                                 load it (and only it) if modified.
     *
     * It is IMPORTANT that the above methods/objects are properly SYNCHRONIZED,
     * to avoid serious concurrency problems!
     */

    boolean addFileListener(String path, ConfigFileListener cfl);
    /**
     * fileIndex places a newly watched file and listenerIndex places the listener among its file's
     * listeners; out-of-range values such as -1 append at the end.
     */
    boolean addFileListener(String path, ConfigFileListener cfl, int fileIndex, int listenerIndex);
    boolean removeFileListener(String path, ConfigFileListener cfl);
    int     removeAllListeners(String path);
    ConfigFileInfo getFileInfo   (String path);
    String[] getWatchedFiles();
    boolean processUpdatedFile(String path, boolean check, boolean notifyAdmin) throws ESTIServerException;
    /**
     * Returns the number of files whose listeners were notified; the first listener failure is
     * thrown only after every listener has run.
     */
    int     processUpdatedFiles(boolean monitor, boolean check, boolean notifyAdmin) throws ESTIServerException;
    /**
     * Returns false when the monitor file is fixed and cannot be replaced.
     */
    boolean useMonitorFile  (String path);
    String  getMonitorFile  ();
}
