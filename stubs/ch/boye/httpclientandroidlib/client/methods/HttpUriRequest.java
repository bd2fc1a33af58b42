/*
 * Replacement for httpclientandroidlib: a request to send, its method, URI and headers.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;

import java.net.URI;
import java.util.List;

public interface HttpUriRequest {

	String getMethod();

	URI getURI();

	void addHeader(String name, String value);

	/** Headers in the order they were added. */
	List<Header> getAllHeaders();
}
