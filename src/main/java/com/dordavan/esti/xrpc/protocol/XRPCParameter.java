package com.dordavan.esti.xrpc.protocol;

/**
 * Simple holder class for method parameters.
 */

public class XRPCParameter
	{
	private String m_name;
	private Object m_value;

	/**
	 * Create a new parameter without name.
	 *
	 * @param value  the parameter value
	 */

	public XRPCParameter(Object value)
	{
		// The name stays null, so toString prints "null=" followed by the value.
		m_value = value;
	}

	/**
	 * Create a new parameter with specified name and value.
	 *
	 * @param name    the parameter name
	 * @param value   the parameter value
	 */

	public XRPCParameter(String name, Object value)
	{
		m_name = name;
		m_value = value;
	}

	/**
	 * Create a new parameter with specified name and integer value.
	 *
	 * @param name    the parameter name
	 * @param value   the parameter value
	 */

	public XRPCParameter(String name, int value)
	{
		m_name = name;
		// The primitive constructors store boxed values, so getValue returns an Integer, Boolean,
		// Long, Float or Double.
		m_value = new Integer(value);
	}

	/**
	 * Create a new parameter with specified name and value.
	 *
	 * @param name    the parameter name
	 * @param value   the parameter value
	 */

	public XRPCParameter(String name, boolean value)
	{
		m_name = name;
		m_value = Boolean.valueOf(value);
	}

	/**
	 * Create a new parameter with specified name and Long value.
	 *
	 * @param name    the parameter name
	 * @param value   the parameter value
	 */

	public XRPCParameter(String name, long value)
	{
		m_name = name;
		m_value = new Long(value);
	}

	/**
	 * Create a new parameter with specified name and float value.
	 *
	 * @param name    the parameter name
	 * @param value   the parameter value
	 */

	public XRPCParameter(String name, float value)
	{
		m_name = name;
		m_value = new Float(value);
	}

	/**
	 * Create a new parameter with specified name and Double value.
	 *
	 * @param name    the parameter name
	 * @param value   the parameter value
	 */

	public XRPCParameter(String name, double value)
	{
		m_name = name;
		m_value = new Double(value);
	}

	/**
	 * Return the parameter name. Result is <code>null</code> for
	 * nameless parameters.
	 *
	 * @return the name
	 */

	public String getName()
	{
		return m_name;
	}

	/**
	 * Set the parameter name.
	 *
	 * @param name   the new parameter name
	 */

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * Return the parameter value.
	 *
	 * @return the value
	 */

	public Object getValue()
	{
		return m_value;
	}

	/**
	 * Set the parameter value.
	 *
	 * @param value  the new parameter value
	 */

	public void setValue(Object value)
	{
		// Any object, including null, is accepted; nothing ties it to the type of the earlier
		// value.
		m_value = value;
	}

	/**
	 *  Return a string representation of the parameter. The format is name=value.
	 *
	 *  @return a string representation of the parameter
 	 */

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(m_name);
		sb.append('=');
		sb.append(m_value);

		return sb.toString();
	}
}
