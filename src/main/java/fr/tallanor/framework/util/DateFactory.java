package fr.tallanor.framework.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DateFactory {

	/**
	 * Example value: 2014-03-05T10:15:30+0100.
	 */
	public static final String SERVER_DATE_FORMAT_PARIS = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	//Map of <format, sdf>
	static HashMap<String, SimpleDateFormat> hashSdf = new HashMap<String, SimpleDateFormat>();
	
	private static TimeZone timeZone = TimeZone.getDefault();
	
	/***
	 * Returns the cached formatter for this format, creating it if needed.
	 */
	public static SimpleDateFormat getSimpleDateFormatter(String format, Locale locale)
	{
		// Keyed by format only: a later call with another locale gets the formatter first cached
		// for that format.
		if(!hashSdf.containsKey(format))
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
			// The time zone is applied only when the formatter is created, so setTimeZone does not
			// change formatters already cached.
			sdf.setTimeZone(timeZone);
			hashSdf.put(format, sdf);
		}
		return hashSdf.get(format);
	}
	
	/***
	 * Returns the cached formatter for this format, creating it with Locale.US if needed.
	 */
	public static SimpleDateFormat getSimpleDateFormatter(String format)
	{
		if(!hashSdf.containsKey(format))
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setTimeZone(timeZone);
			hashSdf.put(format, sdf);
		}
		return hashSdf.get(format);
	}

	/***
	 * Set the timezone used by formatters created afterwards
	 */
	public static void setTimeZone(TimeZone timeZone) {
		DateFactory.timeZone = timeZone;
	}
}
