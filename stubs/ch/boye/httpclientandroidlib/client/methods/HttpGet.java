/*
 * Replacement for httpclientandroidlib: an HTTP GET request.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpRequestBase {

	public HttpGet(String uri)
	{
		super("GET", uri);
	}
}
