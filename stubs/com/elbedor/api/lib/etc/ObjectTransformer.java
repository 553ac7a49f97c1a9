package com.elbedor.api.lib.etc;

/**
 * Stand-in for the portal server's value conversion: request parameters (String) and session attributes (Integer,
 * Boolean); null or what does not parse gives the default.
 */
public class ObjectTransformer {

	public static int getInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static String getString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	public static boolean getBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value != null && ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))) {
			return "true".equalsIgnoreCase(value.toString());
		}
		return defaultValue;
	}
}
