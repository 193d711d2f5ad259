package com.dordavan.esti.util;

import java.util.ArrayList;

/**
 * Implements String's split to a string array method in a faster
 * manner by using indexOf instead of regexp. Also,
 * provides additional split methods for trimming tokens and removing
 * empty tokens from results (split, splitTrimList, splitTrimAll).
 * Also, provides means for continuing from last parsed point, i.e.
 * resetting internal state (start point) to a new splitting problem
 * (e.g. incremental split).
 **/
public class StringSplit {
	public static String[] split(String data, String sep) {
		return new StringSplit(data, sep).split();
	}

	public static String[] splitTrimList(String data, String sep) {
		return new StringSplit(data, sep).splitTrimList();
	}

	public static String[] splitTrimAll(String data, String sep) {
		return new StringSplit(data, sep).splitTrimAll();
	}

	private String m_data;
	private String m_sep;
	private int m_dataLen;
	private int m_sepLen;
	private int m_start;

	public StringSplit() {
	}

	public StringSplit(String data, String sep) {
		reset(data, sep);
	}

	public String next() {
		// m_start may equal the length, which yields a trailing empty token, e.g. "a,b," on ","
		// gives "a", "b", "". An empty data string gives one empty token.
		if (m_start > m_dataLen) {
			return null;
		} else {
			int next_sep = m_data.indexOf(m_sep, m_start);
			if (next_sep < 0) {
				next_sep = m_dataLen;
			}
			String token = m_data.substring(m_start, next_sep);
			// After the last token m_start moves past the length by the separator length, which
			// ends iteration.
			m_start = next_sep + m_sepLen;
			return token;
		}
	}

	/**
	 * The position just after the last separator consumed. It exceeds the data length once all
	 * tokens are read.
	 */
	public int getStartIndex() {
		return m_start;
	}

	/**
	 * Allows reuse for a new string. Both data and sep must be non-null.
	 */
	public void reset(String data, String sep) {
		m_data = data;
		m_sep = sep;
		m_dataLen = data.length();
		m_sepLen = sep.length();
		m_start = 0;
	}

	public String[] split() {
		ArrayList list = new ArrayList();
		String token;
		while ((token = next()) != null) {
			list.add(token);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Drops empty tokens only. Whitespace inside tokens is kept.
	 */
	public String[] splitTrimList() {
		ArrayList list = new ArrayList();
		String token;
		while ((token = next()) != null) {
			if (token.length() > 0) {
				list.add(token);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Trims each token first, so tokens of only whitespace are dropped too.
	 */
	public String[] splitTrimAll() {
		ArrayList list = new ArrayList();
		String token;
		while ((token = next()) != null) {
			token = token.trim();
			if (token.length() > 0) {
				list.add(token);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}
}
