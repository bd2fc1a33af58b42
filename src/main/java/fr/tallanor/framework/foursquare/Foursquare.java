package fr.tallanor.framework.foursquare;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the Foursquare v2 API (https://api.foursquare.com/v2/) and hands back the response body.
 * The credentials and version (oauth_token, v) travel in the arguments like any other parameter.
 */
public class Foursquare
{
	public static final String API_URL = "https://api.foursquare.com/v2/";

	/**
	 * Runs one request on the calling thread. The arguments are sent as the query, or as a form
	 * body when method is exactly "POST". The body is returned even for an HTTP error status, so
	 * the caller gets Foursquare's error JSON; only a transport failure throws.
	 */
	public String request(String path, Bundle arguments, String method) throws IOException
	{
		StringBuilder query = new StringBuilder();
		// Bundle keys have no fixed order, so the order of the parameters may differ between
		// calls.
		for (String key : arguments.keySet())
		{
			if (query.length() > 0)
			{
				query.append('&');
			}
			// String.valueOf turns a null value into the text "null".
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(arguments.get(key)), "UTF-8"));
		}

		// Any other method, null or a lowercase "post" included, goes out as a GET with the query
		// in the URL.
		boolean post = "POST".equals(method);
		String url = API_URL + path;
		if (!post && query.length() > 0)
		{
			url += "?" + query;
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if (post)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body has to be written before getResponseCode, which sends the request.
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}

			// Error statuses carry their body in the error stream, which is null when empty.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					body.write(buffer, 0, read);
				}
				in.close();
			}
			return body.toString("UTF-8");
		}
		finally
		{
			// This runs even when reading throws, so the connection is always released.
			connection.disconnect();
		}
	}
}
