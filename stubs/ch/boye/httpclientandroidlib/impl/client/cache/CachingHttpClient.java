/*
 * Replacement for httpclientandroidlib: a synchronous HTTP client on java.net.HttpURLConnection.
 * Host names resolve through the JVM and https uses the default SSLContext. Statuses of 400 and
 * more come back as responses, a response body is handed over as sent (no gunzip), and a response
 * without a body has no entity. The library's HTTP cache lives inside one client instance; the
 * framework makes a new client per request, so it is left out.
 */
package ch.boye.httpclientandroidlib.impl.client.cache;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CachingHttpClient implements HttpClient {

	private final HttpParams params = new HttpParams();

	public HttpParams getParams()
	{
		return params;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException
	{
		HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		connection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params));
		connection.setReadTimeout(HttpConnectionParams.getSoTimeout(params));
		connection.setRequestMethod(request.getMethod());
		for (Header header : request.getAllHeaders()) {
			connection.addRequestProperty(header.getName(), header.getValue());
		}

		HttpEntity body = (request instanceof HttpPost) ? ((HttpPost) request).getEntity() : null;
		if (body != null) {
			connection.setDoOutput(true);
			if (body.getContentType() != null) {
				connection.setRequestProperty("Content-Type", body.getContentType().getValue());
			}
			InputStream in = body.getContent();
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
		}

		int statusCode = connection.getResponseCode();
		if (statusCode == -1) {
			throw new ClientProtocolException("Invalid HTTP response from " + request.getURI());
		}
		List<Header> headers = new ArrayList<Header>();
		for (int i = 0; connection.getHeaderField(i) != null; i++) {
			// The status line comes as a field without a name.
			if (connection.getHeaderFieldKey(i) != null) {
				headers.add(new Header(connection.getHeaderFieldKey(i), connection.getHeaderField(i)));
			}
		}

		final InputStream content = (statusCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
		HttpEntity entity = null;
		if (content != null) {
			if (statusCode == HttpURLConnection.HTTP_NO_CONTENT || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED
					|| "0".equals(connection.getHeaderField("Content-Length"))) {
				content.close();
			} else {
				String type = connection.getHeaderField("Content-Type");
				final Header contentType = (type != null) ? new Header("Content-Type", type) : null;
				entity = new HttpEntity() {
					public InputStream getContent()
					{
						return content;
					}

					public Header getContentType()
					{
						return contentType;
					}
				};
			}
		}
		return new HttpResponse(new StatusLine(statusCode), headers, entity);
	}
}
