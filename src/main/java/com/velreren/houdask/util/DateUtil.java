/*
 * Formats a date with the given pattern, or yyyy-MM-dd HH:mm when the pattern is null, using a new
 * formatter on each call.
 */
package com.velreren.houdask.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
	}
}
