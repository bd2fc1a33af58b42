/*
 * Posts a status update through twitter4j off the main thread, optionally appending a link
 * shortened first through the Google URL shortener API. doInBackground shortens the link and then
 * posts the status, recording success along the way. onPostExecute then passes the posted text, or
 * null, to the listener. Only REQUEST_STATUS_UPDATE, which is also the default request type, does
 * any work; any other type reports failure with null.
 */
package fr.tallanor.framework.net;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ISUTwitterRequest extends AsyncTask<Void, Void, String> {
	
	public static final int REQUEST_STATUS_UPDATE = 0;
	
	Twitter twitter;
	String message;
	private String link;
	/**
	 * Filled from the shortener's "id" field. It stays null when no link is set or the reply is
	 * not JSON.
	 */
	private String shortenedLink;
	private String googleShortenerApiKey;
	/**
	 * Starts false and is set only in the status-update branch; onPostExecute uses it to choose
	 * which callback to call.
	 */
	boolean success;
	boolean errorShortening;
	private int requestType;
	ISUTwitterListener listener;
	
	public interface ISUTwitterListener {
		void onRequestCompleted(String result);
		void onRequestFailed(String message);
	}
	
	/**
	 * Constructeur prenant en paramètre un objet ISUTwitterListener s'il ne s'agit que juste d'updater le statut, sinon
	 * utiliser le constructeur par default
	 * @param twitter L'objet Twitter
	 * @param message Le message à envoyer
	 * @param listener L'objet ISUTwitterListener qui sera notifier si l'opération a réussi ou non.
	 */
	public ISUTwitterRequest(Twitter twitter, String message, ISUTwitterListener listener)
	{
		this.twitter = twitter;
		this.message = message;
		this.listener = listener;
	}
	
	/**
	 * Constructeur prenant en paramètre le message à envoyer
	 * @param twitter L'objet Twitter
	 * @param message La message à envoyer
	 */
	public ISUTwitterRequest(Twitter twitter, String message)
	{
		// Leaves the listener null, so setTwitterListener must be called before the task
		// completes.
		this.twitter = twitter;
		this.message = message;
	}
	
	
	/**
	 * Constructeur par default
	 * @param twitter L'objet Twitter
	 */
	public ISUTwitterRequest(Twitter twitter)
	{
		this.twitter = twitter;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public void setLink(String link)
	{
		this.link = link;
	}
	
	public void setGoogleShortenerApiKey(String googleShorternerApiKey)
	{
		googleShortenerApiKey = googleShorternerApiKey;
	}
	
	public void setTwitterListener(ISUTwitterListener listener)
	{
		this.listener = listener;
	}
	
	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
	
	@Override
	protected String doInBackground(Void... param)
	{
		String result = null;
		errorShortening = false;
		
		if (requestType == REQUEST_STATUS_UPDATE) {
			if (link != null) {
				// Shorten Link
				HttpPost shortUrlRequest = new HttpPost("https://www.googleapis.com/urlshortener/v1/url?key=" + googleShortenerApiKey);
				shortUrlRequest.addHeader("Content-Type", "application/json");
				JSONObject json = new JSONObject();
				InputStream is = null;
				HttpClient httpclient  = new DefaultHttpClient();
				try {
					json.put("longUrl", link);
					StringEntity se = new StringEntity(json.toString());
					shortUrlRequest.setEntity(se);
					HttpResponse response = httpclient.execute(shortUrlRequest);
					HttpEntity entity = response.getEntity();
					
					if (entity != null) {
						String line = null;
						is = entity.getContent();
						String contentType = entity.getContentType().getValue();
						// A reply that is not JSON is skipped without error, so the message is
						// posted without a link.
						if (contentType.startsWith("application/json")) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf8"), 8);
							StringBuilder sb = new StringBuilder();
							sb.append(reader.readLine());
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							is.close();
							JSONObject jsonGoogl = new JSONObject(sb.toString());
							shortenedLink = jsonGoogl.getString("id");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorShortening = true;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					errorShortening = true;
				} catch (ClientProtocolException e) {
					errorShortening = true;
					e.printStackTrace();
				} catch (IOException e) {
					errorShortening = true;
					e.printStackTrace();
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
					// Shuts down the client's connections whatever the outcome, since a new client
					// is made for each call.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			// Any shortening failure cancels the post entirely and reports failure with a null
			// result.
			if (!errorShortening) {
				if (shortenedLink != null) {
					// For example, the message "Hello" with short link S is posted as "Hello S".
					message = message + " " + shortenedLink;
				}
				StatusUpdate statusUpdate = new StatusUpdate(message);
				try {
					result = twitter.updateStatus(statusUpdate).getText();
					// An empty returned text leaves success as it was.
					if (result.length() > 0) {
						success = true;
					}
				} catch (TwitterException e) {
					success = false;
				}
			} else {
				success = false;
			}
		}
			
		return result;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		// The listener is called without a null check, so it must have been set beforehand.
		if (success) {
			listener.onRequestCompleted(result);
		} else {
			listener.onRequestFailed(result);
		}
	}
}
