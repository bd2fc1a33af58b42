/*
 * Replacement for httpclientandroidlib: an HTTP DELETE request.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpDelete extends HttpRequestBase {

	public HttpDelete(String uri)
	{
		super("DELETE", uri);
	}
}
