/*
 * Replacement for httpclientandroidlib: the common part of HttpGet, HttpPost, HttpPut and HttpDelete.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestBase implements HttpUriRequest {

	private final String method;
	private final URI uri;
	private final List<Header> headers = new ArrayList<Header>();

	/** Throws IllegalArgumentException when uri is not a valid URI (e.g. holds a space). */
	HttpRequestBase(String method, String uri)
	{
		this.method = method;
		this.uri = URI.create(uri);
	}

	public String getMethod()
	{
		return method;
	}

	public URI getURI()
	{
		return uri;
	}

	public void addHeader(String name, String value)
	{
		headers.add(new Header(name, value));
	}

	/**
	 * Returns the live list, whereas the library returns the headers as a Header[].
	 */
	public List<Header> getAllHeaders()
	{
		return headers;
	}
}
