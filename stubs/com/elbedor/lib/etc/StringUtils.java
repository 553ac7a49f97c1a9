package com.elbedor.lib.etc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for the portal server's string helpers: only the members that the profiler calls, handed on to commons-lang.
 */
public class StringUtils {

	public static boolean isEmpty(String string) {
		return org.apache.commons.lang.StringUtils.isEmpty(string);
	}

	public static String escapeXML(String string) {
		return StringEscapeUtils.escapeXml(string);
	}

	public static String encodeWithEntities(String string) {
		return StringEscapeUtils.escapeHtml(string);
	}

	public static String simpleStripHTML(String string) {
		return string.replaceAll("<[^>]*>", "");
	}

	public static String encodeURL(String string, String encoding) throws UnsupportedEncodingException {
		return URLEncoder.encode(string, encoding);
	}

	/**
	 * Folds each run of white space, line breaks included, into one space.
	 */
	public static String collapseString(String string) {
		return string.replaceAll("\\s+", " ");
	}

	/**
	 * Pads the string with padding up to length: on the left with direction 1, else on the right.
	 */
	public static String pad(String string, String padding, int length, int direction) {
		if (direction == 1) {
			return org.apache.commons.lang.StringUtils.leftPad(string, length, padding);
		} else {
			return org.apache.commons.lang.StringUtils.rightPad(string, length, padding);
		}
	}
}
