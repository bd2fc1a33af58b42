// Stand-in for the old Facebook Android SDK (com.facebook.android): sign-in completes at once with a
// stand-in token; Graph requests are real HTTP calls to graph.facebook.com.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	/** Lifetime of a stand-in token, in seconds. */
	private static final long TOKEN_LIFETIME = 60L * 24 * 3600;

	private String appId;
	private String accessToken;
	/** Expiry in milliseconds since the epoch; 0 means the token never expires. */
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * No sign-in dialog: the session gets the token "standin-<app id>" at once and the listener's
	 * onComplete is called before this returns.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "standin-" + appId;
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;

		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
		listener.onComplete(values);
	}

	/** authorize never starts an activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Synchronous Graph call to https://graph.facebook.com/<path> with the session's token added:
	 * the parameters go in the query, or in a form body when httpMethod is "POST". The body is
	 * returned as text, also for an HTTP error status (Graph's error JSON).
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			appendParam(query, key, String.valueOf(params.get(key)));
		}
		// The token is added whenever it is set, even after expiry. The SDK adds it only while
		// isSessionValid() holds, and also adds format=json.
		if (accessToken != null) {
			appendParam(query, "access_token", accessToken);
		}

		// Every method but "POST", DELETE included, goes out as a GET. The SDK sends each non-GET
		// as a POST with a method parameter.
		boolean post = "POST".equals(httpMethod);
		String url = "https://graph.facebook.com/" + graphPath;
		if (!post && query.length() > 0) {
			url += "?" + query;
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}

			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void appendParam(StringBuilder query, String key, String value) throws IOException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}
}
