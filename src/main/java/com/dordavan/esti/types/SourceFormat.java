package com.dordavan.esti.types;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Escapes and unescapes "source" component to/from a parsable string.
 * Source is a string amenable to being a name-value map and this class
 * escapes commas (',') and percent ('%') characters in the name or 
 * value. Name-value pairs in a map are separated by a comma (',') and 
 * a single name-value is represented as "name=value". In the event 
 * that a map only has names and no values, then a name-value pair is
 * just the name without a separating '='.
 */
public final class SourceFormat {
	/**
	 * Only ',' and '%' are escaped; '=' is not. parseString splits a segment at its first '=', so
	 * a name containing '=' comes back split, with the rest going to the value.
	 */
	private static final char[] ENTITY_CHARS = {',', '%'};
	private static final char[][] ENTITY_MAP = 
			PercentEscape.buildEncodeMap(ENTITY_CHARS);

	private static final char[] APP_ID = "app.id=".toCharArray();

	/**
	 * Escape a source to a string that can be parsed into a map.
	 */
	public static final String escapeString(String str) {
		return PercentEscape.encode(str, ENTITY_MAP);
	}

	/**
	 * Unescape a source string into its original form.
	 */
	public static final String unescapeString(String str) {
		return PercentEscape.decode(str);
	}

	/**
	 * Parse the string representation of a source into a map. Source
	 * names and values are trimmed of whitespace.
	 */
	public static final Map<String, String> parseString(String str) {
		if (str == null)
			return null;

		// parse the map name/values
		Map<String, String> map = new HashMap<String, String>();
		int i = 0, j;
		int len = str.length();

		// Segments are split on raw commas before decoding, so an escaped "%2C" stays inside its
		// name or value. Empty input gives an empty map, a trailing comma adds no entry, and a
		// repeated name keeps its last value.
		while (i < len) {
			String decoded;
			j = str.indexOf(',', i);
			if (j < 0) {
				decoded = PercentEscape.decode(str.substring(i));
				i = len;
			} else {
				decoded = PercentEscape.decode(str.substring(i, j));
				i = j + 1;
			}
			j = decoded.indexOf('=');
			if (j < 0)
				map.put(decoded.trim(), null);
			else
				map.put(decoded.substring(0, j).trim(), 
						decoded.substring(j + 1).trim());
		}
		return map;
	}

	/**
	 * Serialize a map into a format that can be parsed into a map.
	 */
	public static final String serializeMap(Map<String, String> map) {
		if (map == null)
			return null;

		StringBuilder buf = new StringBuilder();
		boolean comma = false;

		for (Iterator<Map.Entry<String, String>> i = map.entrySet().iterator(); 
				i.hasNext(); ) {
			Map.Entry<String, String> e = i.next();
			String name = e.getKey();

			if (name == null)
				throw new NullPointerException("Map key = null");

			String value = e.getValue();

			// A null value serializes as the bare name, which parseString reads back as a null
			// value.
			if (value != null)
				name += '=' + value;
			// parseString's trim drops the space after the comma again.
			if (comma)
				buf.append(", ");
			else
				comma = true;
			buf.append(PercentEscape.encode(name, ENTITY_MAP));
		}
		return buf.toString();
	}

	/**
	 * Append an app ID element to a source string in a specified buffer, 
	 * returning a reference to the buffer. The App ID has the form:
	 * "app.id=app_name.module_name/app_vers" - e.g.
	 * "app.id=WebApp.searchPage/1.3.3" (where "app_name" is "WebApp",
	 * "module_name" is "searchPage" and "app_vers" is "1.3.3").
	 */
	public static final StringBuilder appendAppID(StringBuilder buf,
			String appName, String modName, String appVers) {

		// The name, module and version are appended as given, without escaping.
		buf.append(APP_ID);
		buf.append(appName);
		if (modName != null) {
			buf.append('.');
			buf.append(modName);
		}
		if (appVers != null) {
			buf.append('/');
			buf.append(appVers);
		}
		return buf;
	}
}
