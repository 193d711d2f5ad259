package com.dordavan.esti.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides a utility routine to extract switches from a string
 * array where each switch is preceded with a '-' character and optionally
 * followed by a value. Any arguments that are not switches are returned in
 * a string array.
 */
public class CommandArgs {

	private static final String PARAMS_ALLOWED = "parameters allowed";
	private static final String VALUE_REQUIRED = "yes";
	private static final String NO_VALUE_REQUIRED = "no";
	public static final String ARGS_PARAMETER = "args";

	/**
	 * Return a map keyed by switch name containing each switch and its
	 * value if one was supplied.
	 * <p>
	 * If a switch does not have a value, it's corresponding map entry will
	 * be TRUE if it was supplied and FALSE if it was not.  Arguments that
	 * are not switches are returned in a string array keyed by the
	 * value ARGS_PARAMETER.
	 * <p>
	 * The format is a sequence of switch names, each followed by either
	 * ':' (the switch takes no value) or '::' (the switch requires a value
	 * following it on the command line arguments). A leading ':' in the
	 * format allows arguments that are not switches.
	 * <p>
	 * Undefined switch names, duplicate switches, switches without required
	 * values, or arguments that are not switches when not explicitly allowed
	 * in the format are all flagged as errors.
	 */
	public static Map getArgs(String[] args, String format)
			throws IllegalArgumentException {

		if (args == null)
			throw new IllegalArgumentException("Argument array cannot be null");

		// format is required
		if (format == null || format.length() == 0)
			throw new IllegalArgumentException("Format cannot be null or empty");

		// create a hash map containing this command's arguments
		Map args_map = new HashMap();
		List params = new ArrayList();

		// get map with parameter names as the key and values as key
		// values that indicate whether or not the parameter requires
		// a parameter value
		Map formats = parseFormat(format);

		// extend the format map to indicate whether or not unnamed
		// parameters are permitted
		boolean params_allowed = 
				((Boolean)formats.get(PARAMS_ALLOWED)).booleanValue();

		// set up an empty array for parameters to original requestor
		// so we know what we received
		args_map.put(ARGS_PARAMETER, new String[0]);

		// process arguments looking for the '-' switch character
		for (int i = 0; i < args.length; ) {
			// i is incremented before use, so the positions in error messages are 1-based.
			String name = args[i++];

			// skip if not a switch character
			if (!name.startsWith("-")) {
				if (params_allowed)
					params.add(name);
				else
					throw new IllegalArgumentException("Undefined " +
							"parameter name ("+ i +"): \"" + name + "\"");
				continue;
			}
			// must have at least one character after switch
			if (name.length() == 1)
				throw new IllegalArgumentException("Missing name " +
						"for parameter ("+ i +")");
			else
				name = name.substring(1);

			// switch name must be defined in argument map
			if (!formats.containsKey(name))
				throw new IllegalArgumentException("Undefined " +
						"parameter name ("+ i +"): \"" + name + "\"");
			// switch name cannot be already defined in output
			if (args_map.containsKey(name))
				throw new IllegalArgumentException("Duplicate " +
						"parameter name ("+ i +"): \"" + name + "\"");
			// a switch either requires or does not require a value
			String value_required = (String)formats.get(name);
			if (NO_VALUE_REQUIRED.equals(value_required)) {
				args_map.put(name, Boolean.TRUE);
				continue;
			}
			// switch value required - must have a value following switch name
			if (i >= args.length)
				throw new IllegalArgumentException("Parameter name " +
						"without value ("+ i +"): \"" + name + "\"");

			// put value in our map and increment the array counter
			String value = args[i++];

			args_map.put(name, value);
		}

		// Assign values to those arguments that explicitly require a 
		// value or which have parameter values that were not supplied
		for (Iterator i = formats.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry me = (Map.Entry)i.next();
			String format_key = (String)me.getKey();

			// assign any parameters to "args"
			if (format_key.equals(PARAMS_ALLOWED)) {
				String[] param_array = new String[params.size()];

				args_map.put(ARGS_PARAMETER, params.toArray(param_array));
				continue;
			}
			String format_value = (String)me.getValue();

			// has parameter - already assigned it
			if (VALUE_REQUIRED.equals(format_value))
				continue;
			// switch was not in original command args
			if (!args_map.containsKey(format_key))
				args_map.put(format_key, Boolean.FALSE);
		}
		return args_map;
	}

	/**
	 * Parse the format and return a map keyed by switch name with the
	 * value VALUE_REQUIRED when a switch value is required and
	 * NO_VALUE_REQUIRED when it is not. The PARAMS_ALLOWED key holds a
	 * Boolean telling whether arguments that are not switches are allowed.
	 */
	private static Map parseFormat(String format) throws IllegalArgumentException {

		Map format_map = new HashMap();

		// by default parameters that are not switches are NOT permitted
		format_map.put(PARAMS_ALLOWED, Boolean.FALSE);

		int i = 0;

		// A leading ':' in the format indicates that parameters (i.e.
		// arguments that are not switches) ARE allowed in the command arguments
		if (format.substring(0, 1).equals(":")) {
			format_map.put(PARAMS_ALLOWED, Boolean.TRUE);
			i++;
		}
		while (i < format.length()) {
			// Every name must be followed by ':'. offset skips the name and its colon, and the
			// extra i++ below skips a second colon.
			int loc = format.indexOf(":", i);

			// sanity check to ensure that a switch follows format specifier
			if (loc == i) {
				throw new IllegalArgumentException("Invalid format " +
						"string at position " + i);
			}
			String name = format.substring(i, loc);
			int offset = name.length() + 1;
			String required = NO_VALUE_REQUIRED;
	
			// when a parameter IS required for a switch, a second ':' 
			// follows the parameter name
			if (format.length() >= loc + 2 &&
					format.substring(loc + 1, loc + 2).equals(":")) {

				required = VALUE_REQUIRED;
				i++;
			}
			i += offset;
			// put returns the previous mapping, so a non-null result means the name appeared
			// twice.
			String test = (String)format_map.put(name, required);

			// switch names must be unique in ":" separated format string
			if (test != null) {
				throw new IllegalArgumentException("Duplicate switch " +
						"name in format");
			}
		}
		return format_map;
	}
}
