package com.dordavan.esti.services;

import com.dordavan.esti.ESTIServerException;

import java.io.InputStream;

/** This interface defines services to be implemented by objects which monitor
  * changes in external configuration files and perform required updates 
  * whenever such files are modified. This is simpler than the more complex
  * <CODE>ConfigFileListener</CODE> interface, in that configuration data
  * is provided directly to the listener as a stream.
 */
public interface ConfigStreamListener {
	/** This method is called by the <CODE>ConfigFileWatcher</CODE> component
	  * when a configuration file is updated.
	  * 
	  * @param confInput the configuration data
	  * @throws ESTIServerException if the configuration update fails
	  */
	void updateConfig(InputStream confInput) throws ESTIServerException;
}
