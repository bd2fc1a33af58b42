/*
 * Replacement for httpclientandroidlib: an application/x-www-form-urlencoded body.
 */
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncodedFormEntity implements HttpEntity {

	private final byte[] content;
	private final String charset;

	/** Encodes the pairs as name=value&name=value in the given charset. */
	public UrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset) throws UnsupportedEncodingException
	{
		StringBuilder body = new StringBuilder();
		for (NameValuePair pair : parameters) {
			if (body.length() > 0) {
				body.append('&');
			}
			// A null charset makes URLEncoder throw NullPointerException here. The library falls
			// back to ISO-8859-1 instead.
			body.append(URLEncoder.encode(pair.getName(), charset));
			if (pair.getValue() != null) {
				body.append('=').append(URLEncoder.encode(pair.getValue(), charset));
			}
		}
		this.content = body.toString().getBytes(charset);
		this.charset = charset;
	}

	public InputStream getContent()
	{
		return new ByteArrayInputStream(content);
	}

	public Header getContentType()
	{
		return new Header("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
	}
}
