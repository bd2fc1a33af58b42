/*
 * Replacement for httpclientandroidlib: an HTTP POST request with an optional body.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost extends HttpRequestBase {

	private HttpEntity entity;

	public HttpPost(String uri)
	{
		super("POST", uri);
	}

	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}

	public HttpEntity getEntity()
	{
		return entity;
	}
}
