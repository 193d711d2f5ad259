package com.dordavan.esti.services;

import com.dordavan.esti.ESTIServerException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An adapter for implementations of the <CODE>ConfigStreamListener</CODE>
  * interface.
 */
public class ConfigStreamListenerAdapter implements ConfigFileListener {
	private ConfigStreamListener m_listener;

    /** Creates an adapter for the supplied stream listener 
     * @param listener the stream listener to adapt
     */
    public ConfigStreamListenerAdapter(ConfigStreamListener listener) {
		m_listener = listener;
	}

    /** Provides the listener with an input stream containing the given file
     * @param source the configuration file
     * @throws ESTIServerException if the listener fails to configure itself
     */
    public void updateConfig (File source) throws ESTIServerException {
		InputStream stream = null;
		try {
			// The stream is opened here and closed in finally whether the listener succeeds or
			// throws; the listener must not keep it after returning.
			stream = new BufferedInputStream(new FileInputStream(source));
			m_listener.updateConfig(stream);
		} catch (ThreadDeath td) {
			// ThreadDeath passes through unwrapped.
			throw td;
		} catch (Throwable e) {
			// Everything else, including a missing file, is wrapped with the listener class and
			// the file's absolute path.
			throw new ESTIServerException("Failed to configure component: " + m_listener.getClass().getName() + ", file: " + source.getAbsolutePath(), e);
		}
		finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException ie) { /* ignore */ }
			}
		}
	}

    /** Returns the name of the listener 
     * @return the class name of the stream listener
     */
    public String getConfigListenerName () {
		// Two adapters around listeners of the same class report the same name.
		return m_listener.getClass().getName();
	}
}
