/*
 * Replacement for httpclientandroidlib: runs a request synchronously.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;

public interface HttpClient {

	/** Settings read by execute, e.g. the timeouts of HttpConnectionParams. */
	HttpParams getParams();

	/**
	 * Returns the response whatever its status; only a transport failure throws.
	 */
	HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException;
}
