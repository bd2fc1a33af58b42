/*
 * Replacement for httpclientandroidlib: a form field holding its name and value.
 */
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

public class BasicNameValuePair implements NameValuePair {

	private final String name;
	private final String value;

	/**
	 * A null name is accepted here, where the library throws IllegalArgumentException.
	 */
	public BasicNameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
