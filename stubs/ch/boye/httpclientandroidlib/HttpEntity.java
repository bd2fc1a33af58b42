/*
 * Replacement for httpclientandroidlib: the body of a request or a response.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {

	/** The body; a response body can be read once. */
	InputStream getContent() throws IOException;

	/** The Content-Type header, or null when none was given. */
	Header getContentType();
}
