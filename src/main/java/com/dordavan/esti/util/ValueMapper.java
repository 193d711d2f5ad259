/*
 * A HashMap that also carries a name; the name is null unless passed to the constructor, and
 * setName rejects null with an InvalidInputException.
 */
package com.dordavan.esti.util;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.InvalidInputException;

import java.util.HashMap;

public class ValueMapper extends HashMap {
	private String m_name;

	public ValueMapper() {
	}

	public ValueMapper(String name) {
		m_name = name;
	}

	public void setName(String name) throws ESTIException {
		if (name == null) {
			throw new InvalidInputException("Name cannot be null");
		} else {
			m_name = name;
		}
	}

	public String getName() {
		return m_name;
	}
}
