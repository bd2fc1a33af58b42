/*
 * Replacement for httpclientandroidlib: the settings of a client, set through HttpConnectionParams.
 */
package ch.boye.httpclientandroidlib.params;

public class HttpParams {

	/** In milliseconds; 0 waits without limit. */
	int connectionTimeout;
	int soTimeout;
}
