package com.dordavan.esti.services;

import com.dordavan.esti.ESTIServerException;

import java.io.File;

/** This interface defines services to be implemented by objects which monitor
  * changes in external configuration files and perform required updates 
  * whenever such files are modified.
 */
public interface ConfigFileListener {
	/** This method is called by the <CODE>ConfigFileWatcher</CODE> component
	  * when a configuration file is updated.
	  * @param configFile the configuration file.
	  */
	void updateConfig(File configFile) throws ESTIServerException;
    /**
     * Used in log and failure messages; the watcher tolerates this call throwing while it reports
     * an update failure.
     */
    String getConfigListenerName();
}
