package com.dordavan.esti.util;

import com.dordavan.esti.types.APIDataType;
import com.dordavan.esti.types.APIObject;

import java.io.Serializable;

/**
 * A key-value pair with a non-null key.
 */
public class KeyValuePair<K, V> implements APIObject, Serializable
{
    /**
	 * The key.
	 */
	private K m_key;

	/**
	 * The value.
	 */
	private V m_value;

	/**
	 * Empty constructor allows creation by configuration file. A properly
	 * initialized key-value pair must include a valid key.
	 * 
	 */
	public KeyValuePair()
	{
	}

	/**
	 * Creates a new key-value pair.
	 * 
	 * @param key
	 *            the key to use.
	 * @param value
	 *            the value to use.
	 */
	public KeyValuePair(K key, V value)
	{
		setKey(key);
		m_value = value;
	}

	/**
	 * Sets the key in the key-value pair.
	 * 
	 * @param key
	 *            the key in the key-value pair.
	 */
	public void setKey(K key)
	{
		if (key == null)
			throw new NullPointerException("Key cannot be null");

		m_key = key;
	}

	/**
	 * Returns the key in the key-value pair.
	 * 
	 * @return the key in the key-value pair.
	 */
	public K getKey()
	{
		return m_key;
	}

	/**
	 * Sets the value in the key-value pair.
	 * 
	 * @param value
	 *            the value in the key-value pair.
	 */
	public void setValue(V value)
	{
		m_value = value;
	}

	/**
	 * Returns the value in the key-value pair.
	 * 
	 * @return the value in the key-value pair.
	 */
	public V getValue()
	{
		return m_value;
	}

	/**
	 * Returns the string representation of the object.
	 * 
	 * @return the string representation of the object.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" key='").append(m_key).append("'")
				.append(" value='").append(m_value).append("'");

		return sb.toString();
	}

	/**
	 * Returns the component data types.
	 *
	 * @return the component data types.
	 */
	@Override
	public APIDataType[] getCompTypes()
	{
		APIDataType key_type = new APIDataType("Key", (m_key != null) ? m_key.getClass() : String.class);
		APIDataType value_type = new APIDataType("Value", (m_value != null) ? m_value.getClass() : String.class);

		return new APIDataType[] { key_type, value_type };
	}

	/**
	 * Gets the component values.
	 *
	 * @return the component values.
	 */
	@Override
	public Object[] getCompValues()
	{
		return new Object[] { m_key, m_value };
	}

	/**
	 * Sets component values that have been retrieved from their string representation
	 * in the registry using the component data types.
	 *
	 * @param values the typed component values.
	 */
	@Override
	public void setCompValues(Object[] values)
	{
		@SuppressWarnings("unchecked")
		K typed_key = (K) values[0];

		if (typed_key == null)
			throw new IllegalArgumentException("Key cannot be null");

		m_key = typed_key;

		@SuppressWarnings("unchecked")
		V typed_value = (V) values[1];
		m_value = typed_value;
	}
}
