/*
 * Replacement for httpclientandroidlib: a response, whatever its status, with its headers in
 * arrival order and its body (null when the response has none).
 */
package ch.boye.httpclientandroidlib;

import java.util.List;

/**
 * The library has an interface, but this is a class.
 */
public class HttpResponse {

	private final StatusLine statusLine;
	private final List<Header> headers;
	private final HttpEntity entity;

	public HttpResponse(StatusLine statusLine, List<Header> headers, HttpEntity entity)
	{
		this.statusLine = statusLine;
		this.headers = headers;
		this.entity = entity;
	}

	public StatusLine getStatusLine()
	{
		return statusLine;
	}

	/** The first header of that name (case-insensitive), or null. */
	public Header getFirstHeader(String name)
	{
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}

	public HttpEntity getEntity()
	{
		return entity;
	}
}
