/*
 * Replacement for httpclientandroidlib: an HTTP PUT request.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPut extends HttpRequestBase {

	public HttpPut(String uri)
	{
		super("PUT", uri);
	}
}
