/*
 * Replacement for httpclientandroidlib: the status line of a response.
 */
package ch.boye.httpclientandroidlib;

/**
 * Only the code is kept. The library's StatusLine also gives the reason phrase and protocol
 * version.
 */
public class StatusLine {

	private final int statusCode;

	public StatusLine(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
