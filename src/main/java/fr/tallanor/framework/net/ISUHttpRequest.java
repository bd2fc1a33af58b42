/*
 * Builds and runs one HTTP call off the main thread as an Android AsyncTask. Callers configure it
 * through setters and the add methods, then call execute(). onPreExecute turns that state into a
 * request with its query string, body, headers and optional WSSE credentials. doInBackground sends
 * the request, unwraps gzip and reads text or JSON bodies into result, and onPostExecute reports
 * to the listener. Text results can be served from and stored in the shared ISUHttpRequestCache
 * under the key url plus query. Fields are set on the UI thread before execution and read back by
 * the listener after completion.
 */
package fr.tallanor.framework.net;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.client.cache.CachingHttpClient;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import fr.tallanor.framework.ISUTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ISUHttpRequest extends AsyncTask<Void, Void, Void> {

	/* Members */
	String				url;
	/**
	 * Built in onPreExecute from the method, URL and query; it stays null until then.
	 */
	HttpUriRequest		httpRequest;
	HttpResponse		response;
	/**
	 * String params go into both nameValuePairs and entity, so whichever body POST picks holds
	 * them. entity is chosen only once a File has been added, which sets addEntity.
	 */
	List<NameValuePair>	nameValuePairs	= null;
	ISUSimpleMultipartEntity	entity			= null;
	/**
	 * Stays open and non-null only when the body's content type is neither text nor JSON. Callers
	 * then read it through getInputStream, and onPostExecute counts it as success.
	 */
	InputStream			is				= null;
	String				result			= null;
	String				error			= null;
	Method				method			= null;
	HashMap<String, String> headers		= null;
	String				username		= null;
	String				password		= null;
	String				query			= null;
	Map<String, Object>	getParams		= null;
	HttpClient			httpclient		= null;
	JSONObject			jsonResult		= null;
	boolean				addEntity		= false;
	boolean				simultaneousExecution	= true;
	/**
	 * Zero here and in socketTimeout means doInBackground uses its 5000 ms default.
	 */
	int					connectTimeout	= 0;
	int					socketTimeout	= 0;
	boolean				canUseCache		= false;
	boolean				isFromCache		= false;
	boolean				asyncJSONParsing= false;

	/* Listeners */
	private ISUHttpRequestListener listener;
	private ISUAsyncProcessingListener asyncProcessinglistener;

	/* Cache */
	ISUHttpRequestCache			requestCache	= ISUHttpRequestCache.getInstance();
	
	/* Enumeration */
	/**
	 * GET : à utiliser pour récupérer une ressource du serveur.  
	 * POST : à utiliser pour demander une modification de l'état du serveur. 
	 * PUT : à utiliser pour ajouter une entité dans le serveur, en donnant un nom choisir par le client à cette entité pour l'URI (client à l'initiative). 
	 * DELETE : à utiliser pour supprimer une entité du serveur.
	 */
	public enum Method {
		GET, POST, PUT, DELETE
	}
	
	/**
	 * Defaults to GET with no params, headers or credentials. The listener must be set before
	 * execute, because the callbacks call it without a null check.
	 */
	public ISUHttpRequest(String url)
	{
		this.url = url;
		nameValuePairs = new ArrayList<NameValuePair>(2);
		entity = new ISUSimpleMultipartEntity();
		method = Method.GET;
		headers = new HashMap<String, String>();
	}

	public interface ISUHttpRequestListener
	{
		public void onISUHttpRequestCompleted(ISUHttpRequest request);
		public void onISUHttpRequestFailed(String error);
	}
	
	public interface ISUAsyncProcessingListener
	{
		void doAsyncProcessingWhenCompleted(ISUHttpRequest request);
	}
	
	public void addPostParam(String name, String value)
	{
		// url-encoded form parameters
		nameValuePairs.add(new NameValuePairParameter(name, value).getBasicNameValuePair());

		// multipart entity
		entity.addPart(name, value);
	}

	public void addPostParam(String name, File value)
	{
		entity.addPart(name, value);
		addEntity = true;
	}

	@SuppressWarnings("unchecked")
	public void addPostParams(HashMap<String, Object> params)
	{
		Set<String> keys = params.keySet();
		for (String key : keys) {
			Object param = params.get(key);
			// Files are detected by simple class name. A null value becomes the text "null"
			// through string concatenation, so {id=null} sends id=null.
			if (param != null && param.getClass().getSimpleName().compareTo("File") == 0) {
				addPostParam(key, (File)param);
			} else {
				addPostParam(key, new String("" + param));
			}
		}
	}

	public void setGetParams(Map<String, Object> params)
	{
		getParams = params;
	}

	public void setConnectTimeout(int time)
	{
		connectTimeout = time;
	}

	public void setSocketTimeout(int soTime)
	{
		socketTimeout = soTime;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public String getResult()
	{
		return result;
	}

	/**
	 * Returns -1 until a response has arrived, for example after a connection failure.
	 */
	public int getStatusCode()
	{
		int statusCode = -1;  
		if (response != null) {
			statusCode = response.getStatusLine().getStatusCode();
		}
		return statusCode;
	}
	
	public boolean isFromCache()
	{
		return isFromCache;
	}

	public void canUseCache(boolean can)
	{
		canUseCache = can;
	}
	
	public boolean canUseCache()
	{
		return canUseCache;
	}
	
	@Override
	protected void onPreExecute()
	{
		// set url parameters
		query = "";
		// A '?' is only added when GET params exist and the URL does not already end with one;
		// params are appended with their values encoded, in the map's iteration order. A '%' is
		// kept, so that values a caller has already encoded go out unchanged.
		if (!url.endsWith("?") && getParams != null) {
			// Example: with params {a=1, b=x y} and a URL not ending in '?', query becomes
			// ?a=1&b=x%20y. A URL that already ends in '?' gets a=1&b=x%20y directly.
			query = "?";
		}
		if (getParams != null) {
			Boolean withAnd = false;
			for (Map.Entry<String, Object> entry : getParams.entrySet()) {
				if (withAnd) {
					query += "&";
				}
				query += entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue()), "%");
				withAnd = true;
			}
		}

		// If the method is GET and cache is activated, attempt to get the result from cache
		if (method == Method.GET && requestCache != null && canUseCache) {
			// A hit reports completion at once with isFromCache true. The request below is still
			// built and run, so onPostExecute calls the listener a second time with isFromCache
			// reset to false.
			result = requestCache.get(url + query);
			if (result != null) {
				isFromCache = true;
				listener.onISUHttpRequestCompleted(this);
			}
		}
		
		// Create httpRequest
		switch (method) {
			case GET :
				httpRequest = new HttpGet(url + query);
				break;
			case POST :
				httpRequest = new HttpPost(url + query);
				// A multipart body is used only when a File part exists; otherwise the same string
				// params go out as UTF-8 form data.
				if (addEntity) {
					((HttpPost) httpRequest).setEntity(entity);
				} else {
					try {
						((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
			case PUT :
				httpRequest = new HttpPut(url + query);
				break;
			case DELETE :
				httpRequest = new HttpDelete(url + query);
			default :
				break;
		}
		
		// Add header and gzip capabilities
		Set<String> keys = headers.keySet();
		for (String key : keys) {
			httpRequest.addHeader(key, headers.get(key));
		}
		
		// gzip is only requested here; doInBackground unwraps the body when the reply's
		// Content-Encoding says gzip.
		httpRequest.addHeader("Accept-Encoding", "gzip");
		
		// Add Authorization header
		if (username != null && password != null) {
			httpRequest.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");
			httpRequest.addHeader("X-Wsse", WSSEAuthHeaders());
		}
	}
	
	public void addHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
	}

	/**
	 * Builds the WSSE UsernameToken value. The nonce is Base64 of the MD5 of a random int's
	 * decimal text. PasswordDigest is Base64 of SHA-1 over nonce + created +
	 * Base64(SHA-1(password)). Each Base64.DEFAULT result ends with a line break, which the
	 * substring calls strip. Returns null if a digest algorithm is unavailable.
	 */
	private String WSSEAuthHeaders()
	{
		String httpHeader = null;
		int n = new SecureRandom().nextInt();
		try {
			String nonce = Base64.encodeToString(computeMD5(new String("" + n).getBytes()), Base64.DEFAULT);
			nonce = nonce.substring(0, nonce.length() - 1);

			// Created carries seconds and a numeric zone offset such as +0100.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
			String created = formatter.format(new Date());

			String digest = Base64.encodeToString(computeSHA1(password.getBytes()), Base64.DEFAULT);
			digest = digest.substring(0, digest.length() - 1);

			String passwordDigest = new String(nonce + created + digest);
			String passwordDigest64 = Base64.encodeToString(computeSHA1(passwordDigest.getBytes()), Base64.DEFAULT);
			passwordDigest64 = passwordDigest64.substring(0, passwordDigest64.length() - 1);

			httpHeader = new String("UsernameToken Username=\"" + username + "\", PasswordDigest=\"" + passwordDigest64 + "\", Nonce=\"" + nonce + "\", Created=\"" + created + "\"");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return httpHeader;
	}

	private byte[] computeSHA1(byte[] input) throws NoSuchAlgorithmException
	{
		MessageDigest dg = MessageDigest.getInstance("SHA-1");
		return dg.digest(input);
	}

	private byte[] computeMD5(byte[] input) throws NoSuchAlgorithmException
	{
		MessageDigest dg = MessageDigest.getInstance("MD5");
		return dg.digest(input);
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public InputStream getInputStream()
	{
		return is;
	}
	
	public void canExecuteSimulteanously(boolean can)
	{
		simultaneousExecution = can;
	}
	
	public boolean canExecuteSimulteanously()
	{
		return simultaneousExecution;
	}
	
	public void parseJSONAsynchronously(boolean value)
	{
		asyncJSONParsing = value;
	}
	
	public boolean isJSONParsedAsynchronously()
	{
		return asyncJSONParsing;
	}
	
	public JSONObject getJSONResult()
	{
		return jsonResult;
	}
	
	@Override
	protected Void doInBackground(Void... v)
	{
		result = null;
		// A new client is built for each run, so the timeouts below apply only to this request.
		httpclient  = new CachingHttpClient();
		HttpParams httpParams = httpclient.getParams();
		if (connectTimeout != 0) {
			HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		} else {
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		}
			
		if (socketTimeout != 0) {
			HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		} else {
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
		}
		
		try {
			response = httpclient.execute(httpRequest);
			
			// detect gzip content
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The check here only logs; the unwrapping happens once the entity's stream is opened
            // below.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            	Log.d("ISUHttpRequest", "content is gzipped");
            } else {
            	Log.d("ISUHttpRequest", "content is not gzipped");
            }
			
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				is = entity.getContent();
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}
				String contentType = entity.getContentType().getValue();
				if (contentType.startsWith("text") || contentType.startsWith("application/json")) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf8"), 1024 * 5);
					StringBuilder sb = new StringBuilder();
					// Line breaks are dropped between lines; an empty body gives an empty result.
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					is.close();
					result = sb.toString();
					is = null;
				}
			} else {
				int statusCode = response.getStatusLine().getStatusCode();
				// With no body, statuses 201 to 399 count as success with an empty result, for
				// example 204. A 200 or an error status sets the error text instead.
				if (statusCode > 200 && statusCode < 400) {
					result = "";
				}else {
					this.error = "Server did not respond (Connection timed out)";
				}
			}
		} catch (ClientProtocolException e) {
			// Each failure leaves result null and keeps the exception message for onPostExecute.
			// That message can be null.
			this.error = e.getMessage();
		} catch (IOException e) {
			this.error = e.getMessage();
		} catch (Exception e) {
			this.error = e.getMessage();
		}
		
		/* Parse JSON asynchronously */
		if (result != null && asyncJSONParsing) {
			try {
				jsonResult = new JSONObject(result);
			} catch (JSONException e) {
				this.error = e.getMessage();
			}
		}
		
		/* Cache the result if available */
		if (result != null && requestCache != null && canUseCache) {
			requestCache.set(url + query, result);
		}
		
		// Runs on the background thread after parsing and caching, whether or not the call
		// succeeded.
		if (asyncProcessinglistener != null) {
			asyncProcessinglistener.doAsyncProcessingWhenCompleted(ISUHttpRequest.this);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void pe)
	{
		// Failure means neither a text result nor an open stream.
		if (result == null && is == null) {
			listener.onISUHttpRequestFailed(this.error);
		} else {
			isFromCache = false;
			listener.onISUHttpRequestCompleted(this);
		}
	}

	@SuppressLint("NewApi")
	public void execute()
	{
		// On Honeycomb and later, requests allowed to run simultaneously use the shared thread
		// pool; otherwise AsyncTask's default executor runs them.
		if (ISUTools.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB && simultaneousExecution) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			super.execute();
		}
	}

	/* Gets & Setters */
	public void setISUHttpRequestListener(ISUHttpRequestListener listener)
	{
		this.listener = listener;
	}
	
	public ISUHttpRequestListener getISUHttpRequestListener()
	{
		return listener;
	}
	
	public void setISUAsyncProcessingListener(ISUAsyncProcessingListener listener)
	{
		asyncProcessinglistener = listener;
	}
	
	public ISUAsyncProcessingListener getISUAsyncProcessingListener()
	{
		return asyncProcessinglistener;
	}

}
