package com.dordavan.esti.connectors;

import com.dordavan.esti.util.KeyValuePair;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** Base class for connectors for backend services.  Each service needing 
 * access to a backend data source (web services, databases, etc.) can 
 * create their own interface based on this one.  Connectors should have 
 * features allowing connection pooling and configurable access to facilitate 
 * use with service providers.<br>
 * <br>
 * Example:  If a particular web service requires sending SOAP requests with 
 * special information in the headers (such as session-IDs or protocol flags) 
 * as well as sending a special flag in the query string (such as the SOAP 
 * &quot;action&quot;), the connector would provide methods to set HTTP 
 * headers as well as a send method that allows for a query string.  These 
 * methods don't exist in this interface, but could be added as a 
 * derivative of this one (probably additional extended methods where each 
 * sub-class of data connections could provide it's own interface).
 *
 */
public abstract class AbstractDataConnection implements DataConnectionAdmin
{
	/**
	 * returnToPool puts this encoding back, so an encoding set during one lease never carries over
	 * to the next.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	private int m_id;

	protected Logger m_log;
	
	private boolean m_leased;
	private boolean m_invalid;
	private long m_lastUseTime;
	
	private String m_host;
	private int m_maxBytes;
	private int m_readTimeout;
	private int m_pingTimeout;
	private int m_connectTimeout;
	private int m_operationTimeout;
	private String m_pingValue;
	private String m_pingHeaderTag;
	private String m_pingHeaderValue;
	private String m_serviceName;
	private String m_operation;
	private String m_encoding = DEFAULT_ENCODING;

	protected int m_maxResponseSize;
	protected long m_maxResponseTime;

	private List<KeyValuePair<String,String>> m_props;
	
	private ConnectionPool m_pool;
	private int m_connectErrorMax;

	public AbstractDataConnection()
	{
		// The ID comes from the factory counter at construction, before initialize runs.
		m_id = DataConnectionFactoryImpl.getNextConnectorID();
	}
	
	public int getID()
	{
		return m_id;
	}
	
	/**
	 * m_log is null until this runs, and getByteBufferString logs through it. The logger name uses
	 * the service name and host, so set both before calling initialize.
	 */
	public void initialize() throws ConnectorException
	{
		m_log = Logger.getLogger(this.getClass().getName() + "." +
				getServiceName() + "." + getHost());		
	}
	
	public boolean inUse()
	{
		return m_leased;
	}
	
	public boolean isInvalid()
	{
		return m_invalid;
	}
	
	/**
	 * Once marked invalid, lease always returns false, and nothing in this class clears the flag
	 * again.
	 */
	public void setInvalid()
	{
		m_invalid = true;
		close();
	}
	
	public void setPool(ConnectionPool pool)
	{
		m_pool = pool;
	}
	
	public ConnectionPool getPool()
	{
		return m_pool;
	}
	
	public void setLastUseTime()
	{
		m_lastUseTime = System.currentTimeMillis();
	}
	
	public long getLastUseTime()
	{
		return m_lastUseTime;
	}
	
	/**
	 * Synchronized so that two threads cannot both see the connection as free and lease it. An
	 * invalid connection is never leased.
	 */
	public synchronized boolean lease()
	{
		if (m_leased || m_invalid)
		{
			return false;
		}
		else
		{
			m_leased = true;
			return true;
		}
	}

	/**
	 * Names match case-insensitively. When addRequestProperty has stored duplicates, the first one
	 * added wins. Returns null when no properties exist yet.
	 */
	public String getRequestProperty(String name)
	{
		String value = null;
		
		if (name == null)
		{
			throw new NullPointerException("RequestProperty name = null");
		}

		if (m_props == null)
		{
			return null;
		}
		
		KeyValuePair<String,String> header;
		for (Iterator<KeyValuePair<String,String>> it=m_props.iterator(); it.hasNext(); )
		{
			header = it.next();
			if (header.getKey().equalsIgnoreCase(name))
			{
				value = header.getValue();
				break;
			}
		}
		
		return value;
	}
	
	protected List<KeyValuePair<String,String>> getRequestPropertyList()
	{
		return m_props;
	}

	/**
	 * Removes every entry with this name in any letter case, then adds a single one, so the name
	 * ends up with exactly one value.
	 */
	public void setRequestProperty(String name, String value)
	{
		removeRequestProperty(name);
		addRequestProperty(name, value);
	}
	
	/**
	 * Duplicates are kept; use setRequestProperty to replace a value. A null name or value throws
	 * rather than being stored.
	 */
	public void addRequestProperty(String name, String value)
	{
		if (name == null)
		{
			throw new NullPointerException("RequestProperty name = null");
		}
		
		if (value == null)
		{
			throw new NullPointerException("RequestProperty value = null");
		}
		
		if (m_props == null)
		{
			m_props = new ArrayList<KeyValuePair<String,String>>();
		}
		
		m_props.add(new KeyValuePair<String,String>(name, value));
	}
	
	/**
	 * Removes all matching entries, not just the first, and reports whether any were found.
	 */
	public boolean removeRequestProperty(String name)
	{
		boolean found = false;
		
		if (name == null)
		{
			throw new NullPointerException("RequestProperty name = null");
		}

		if (m_props == null)
		{
			return false;
		}
		
		int size = m_props.size();
		KeyValuePair<String,String> header;
		int i = 0;
		while (i<size)
		{
			header = m_props.get(i);
			if (header.getKey().equalsIgnoreCase(name))
			{
				// the next element shifts into slot i, so stay on it
				m_props.remove(i);
				// The list shrank by one, so the loop bound must shrink too, or get(i) would run
				// past the end.
				size--;
				found = true;
				continue;
			}
			i++;
		}
		
		return found;
	}
	
	public void clearRequestProperties()
	{
		if (m_props != null)
		{
			m_props.clear();
		}
	}

	public String getResponseProperty(String name)
	{
		return null;
	}
	
	public Map<String,List<String>> getResponseProperties()
	{
		return null;
	}
	
	/**
	 * Connectors with object responses must override this; the default always fails.
	 */
	public KeyValuePair getResponseObject() throws ConnectorException
	{
		throw new ConnectorException("Invalid operation for this connector type");
	}
	
	/**
	 * Resets per-lease state (properties, operation, encoding, leased flag) before handing the
	 * connection back. Host, timeouts and ping settings stay as they are. With no pool set, the
	 * connection is only reset.
	 */
	public synchronized void returnToPool()
	{
		clearRequestProperties();
		m_operation = null;
		m_leased = false;		
		m_encoding = DEFAULT_ENCODING;
		if (m_pool != null)
		{
			m_pool.returnToPool(this);
		}
	}
	
	public void setHost(String host)
	{
		m_host = host;
	}
	
	public String getHost()
	{
		return m_host;
	}

	public void setConnectTimeout(int timeout)
	{
		m_connectTimeout = timeout;
	}
	
	public int getConnectTimeout()
	{
		return m_connectTimeout;
	}
	
	public void setReadTimeout(int timeout)
	{
		m_readTimeout = timeout;
	}
	
	public int getReadTimeout()
	{
		return m_readTimeout;
	}

	public void setOperationTimeout(int timeout)
	{
		m_operationTimeout = timeout;
	}
	
	public int getOperationTimeout()
	{
		return m_operationTimeout;
	}

	public void setPingTimeout(int timeout)
	{
		m_pingTimeout = timeout;
	}
	
	public int getPingTimeout()
	{
		return m_pingTimeout;
	}

	public void setPingValue(String pingValue)
	{
		m_pingValue = pingValue;
	}
	
	public String getPingValue()
	{
		return m_pingValue;
	}

	public String getPingHeaderTag()
	{
		return m_pingHeaderTag;
	}

	public void setPingHeaderTag(String tag)
	{
		m_pingHeaderTag = tag;
	}

	public String getPingHeaderValue()
	{
		return m_pingHeaderValue;
	}

	public void setPingHeaderValue(String value)
	{
		m_pingHeaderValue = value;
	}
	
	public void setMaxBytes(int maxBytes)
	{
		m_maxBytes = maxBytes;
	}
	
	public int getMaxBytes()
	{
		return m_maxBytes;
	}
	
	public void setConnectErrorMax(int max)
	{
		m_connectErrorMax = max;
	}
	
	public int getConnectErrorMax()
	{
		return m_connectErrorMax;
	}
	
	public void setServiceName(String serviceName)
	{
		m_serviceName = serviceName;
	}

	public String getServiceName()
	{
		return m_serviceName;
	}
	
	public void setEncoding(String encoding)
	{
		m_encoding = encoding;
	}
	
	public String getEncoding()
	{
		return m_encoding;
	}

	public void setOperation(String operation)
	{
		m_operation = operation;
	}
	
	public String getOperation()
	{
		// Never null; an unset operation reads as an empty string.
		return (m_operation == null ? "" : m_operation);
	}
	
	public int getMaxResponseSize()
	{
		return m_maxResponseSize;
	}

	public long getMaxResponseTime()
	{
		return m_maxResponseTime;
	}

	/**
	 * Send a message to the endpoint that this connection is connected to.
	 * @param operation String indicating which operation to execute.
	 * @param content String containing the content data to send.  The contents of the String is protocol specific.
	 * @param encoding String indicating encoding format for the string data.
	 * @throws ConnectorException
	 */
	public abstract void send(String operation, String content, String encoding) throws ConnectorException;
	
	/**
	 * Send a message to the endpoint that this connection is connected to.
	 * @param operation String indicating which operation to execute.
	 * @param byteArray Byte array containing the content data to send.
	 * @param length Number of bytes to send from byte array.
	 * @throws ConnectorException
	 */
	public abstract void send(String operation, byte[] byteArray, int length) throws ConnectorException;
	
	/**
	 * The service responding to this connection has sent data back to the requester.
	 * The InputStream returned will be empty if no data was sent by the responder.
	 * The caller of this method does not need to close the stream, this is handled
	 * by the connection once a new operation is requested.
	 * @return InputStream Stream containing any data sent by the responder.
	 * @throws ConnectorException
	 */
	public abstract InputStream receive() throws ConnectorException;
	
	/**
	 * Send a message to the endpoint this connection is connected to and wait
	 * for a response.  The InputStream returned will be empty if no data was sent by the responder.
	 * The caller of this method does not need to close the stream, this is handled
	 * by the connection once a new operation is requested.
	 * @param operation String indicating which operation to execute.
	 * @param byteArray Byte array containing the content data to send.
	 * @param length Number of bytes to send from byte array.
	 * @return InputStream Stream containing any data sent by the responder.
	 * @throws ConnectorException
	 */
	public InputStream sendReceive(String operation, byte[] byteArray, int length) throws ConnectorException
	{
		send(operation, byteArray, length);
		return receive();
	}
	
	/**
	 * Send a String to the endpoint this connection is connected to and wait
	 * for a response.  The InputStream returned will be empty if no data was sent by the responder.
	 * The caller of this method does not need to close the stream, this is handled
	 * by the connection once a new operation is requested.
	 * @param content String containing the content data to send.
	 * @param encoding String indicating encoding format for the string data.
	 * @return InputStream Stream containing any data sent by the responder.
	 * @throws ConnectorException
	 */
	public InputStream sendReceive(String operation, String content, String encoding) throws ConnectorException
	{
		send(operation, content, encoding);
		return receive();
	}
	
	/**
	 * Attempts to fetch a whole response from the endpoint given a read of all bytes up to maxResponseSize.
	 * @return String containing the response data.  The contents of the String is protocol specific.
	 * @throws ConnectorException
	 */
	public abstract String getResponseString() throws ConnectorException;
	
	/**
	 * Attempts to fetch a whole response from the endpoint given a read of all bytes up to maxResponseSize.
	 * @return ByteBuffer containing the response data.
	 * @throws ConnectorException
	 */
	public abstract ByteBuffer getResponseBytes() throws ConnectorException;

	public void close()
	{
	}
	
	/**
	 * Swaps the ping timeout in for both the connect and read timeouts, and sets the ping header
	 * if one is configured. The finally block puts them back even when send or the read throws. If
	 * the header had several values, only the first survives the restore.
	 */
	public int ping() throws ConnectorException
	{
		int conn_timeout = getConnectTimeout();
		int read_timeout = getReadTimeout();
		int ping_timeout = getPingTimeout();
		String ping_tag =  getPingHeaderTag();
		String old_value = null;
		
		try
		{
			setConnectTimeout(ping_timeout);
			setReadTimeout(ping_timeout);
			if (ping_tag != null && ping_tag.length() > 0)
			{
				old_value = getRequestProperty(ping_tag);
				setRequestProperty(ping_tag, getPingHeaderValue());
			}

			// Null encoding is passed, so the subclass's send decides how to encode the ping
			// value.
			send("Ping", getPingValue(), null);
			// The result is the response length in bytes, so an empty reply gives 0.
			return getResponseBytes().getLength();
		}
		finally
		{
			setConnectTimeout(conn_timeout);
			setReadTimeout(read_timeout);
			
			if (ping_tag != null && ping_tag.length() > 0)
			{
				if (old_value != null)
				{
					setRequestProperty(ping_tag, old_value);
				}
				else
				{
					// The header did not exist before the ping, so it is removed rather than left
					// with the ping value.
					removeRequestProperty(ping_tag);
				}
			}
		}
	}
	
	/**
	 * Returns null when the buffer holds no array. Encoding failures are logged and rethrown as
	 * ConnectorEncodingException.
	 */
	protected String getByteBufferString(ByteBuffer buffer) throws ConnectorEncodingException
	{
		String data = null;
		
		try
		{
			data = buffer.getStringValue();
		}
		catch (UnsupportedEncodingException uex)
		{
			m_log.error("Connector id " + getID() + " Failed to get string value: " + uex);
			throw new ConnectorEncodingException("Failed to get string value: " + uex.getMessage(), uex);
		}
		
		return data;
	}
}
