/*
 * Treats null and zero-length strings as empty; whitespace counts as content.
 */
package com.huaban.bizhi.util;

public class StringUtil {

	public static boolean isEmpty(final String s) {
		return s == null || s.length() == 0;
	}
}
