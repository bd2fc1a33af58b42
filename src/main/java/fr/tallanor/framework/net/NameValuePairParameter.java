package fr.tallanor.framework.net;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

/**
 * One form parameter, handed to the URL-encoded body as a NameValuePair.
 */
public class NameValuePairParameter {

	String name;
	String value;

	public NameValuePairParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Builds a new pair on each call from the name and value as they were stored.
	 */
	public NameValuePair getBasicNameValuePair()
	{
		return new BasicNameValuePair(name, value);
	}
}
