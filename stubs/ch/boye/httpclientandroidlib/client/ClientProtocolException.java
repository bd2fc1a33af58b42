/*
 * Replacement for httpclientandroidlib: the server's reply was not valid HTTP.
 */
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {

	private static final long serialVersionUID = 1L;

	public ClientProtocolException(String message)
	{
		super(message);
	}
}
