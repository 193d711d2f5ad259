package com.dordavan.esti.services;

/** This interface defines services implemented by classes which store information
  * about watched configuration files and the corresponding listeners. 
 */
public interface ConfigFileInfo {
    String  getFilePath             ();
    int     getListenerCount        ();
    ConfigFileListener getFileListener     (int index);
    ConfigFileListener[] getFileListeners    ();
    /**
     * For the config watcher this is the file's last-modified time, or 0 after the file was found
     * missing.
     */
    long    getLastUpdateTime       ();
    boolean getLastUpdateStatus     ();
    int     getUpdateCount          ();
}
