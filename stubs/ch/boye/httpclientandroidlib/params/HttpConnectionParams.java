/*
 * Replacement for httpclientandroidlib: connection timeouts kept in HttpParams.
 */
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {

	private HttpConnectionParams()
	{
	}

	/** Time allowed to open the connection, in milliseconds; 0 waits without limit. */
	public static void setConnectionTimeout(HttpParams params, int timeout)
	{
		params.connectionTimeout = timeout;
	}

	public static int getConnectionTimeout(HttpParams params)
	{
		return params.connectionTimeout;
	}

	/** Time allowed between two reads of the reply, in milliseconds; 0 waits without limit. */
	public static void setSoTimeout(HttpParams params, int timeout)
	{
		params.soTimeout = timeout;
	}

	public static int getSoTimeout(HttpParams params)
	{
		return params.soTimeout;
	}
}
