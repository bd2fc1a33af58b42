/*
 * Sends an Android client's data to a backoffice HTTP API and reads the replies: saveHits posts a
 * batch of hit records as a JSON array, saveRegistrionId posts a registration id with no body, and
 * getAds fetches a JSON array of ads. Each call builds a fresh DefaultHttpClient and an HttpPost
 * whose query string carries the application code, and for the first two the udid, given at
 * construction. Each call then reads the whole response body line by line. Network and protocol
 * errors are printed to standard output and never rethrown, so callers see failure only as hits
 * left in the shared list or as a null from getAds.
 */
package com.selvobex.performance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class ISUBackofficeRequest {
	private String udid;
	private String applicationCode;
	private String backOfficeUrl;

	/**
	 * Both values are concatenated into the query strings as given; the base URL is fixed here and
	 * each endpoint path is appended to it.
	 */
	public ISUBackofficeRequest(String UDID, String applicationCode) {
		this.udid = UDID;
		this.applicationCode = applicationCode;
		backOfficeUrl = "http://backoffice.example";
	}

	public ISUBackofficeRequest(String applicationCode) {
		// With an empty udid, the saveHits and saveRegistrionId query strings carry "udid=" with
		// no value; getAds does not send the udid at all.
		this("", applicationCode);
	}

	/**
	 * Sends every hit in the shared list in one POST and empties the list; ISUHitsFactory passes
	 * the same list its saveHit adds to under a lock on that list.
	 */
	@SuppressWarnings({ "unchecked" })
	public void saveHits(ArrayList<Hashtable<String, Object>> hits) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(backOfficeUrl + "/api/save_hits?udid=" + this.udid + "&application=" + this.applicationCode);
		// The hits sent are taken out of the shared list, which other threads keep adding to, and
		// put back at its head unless the server took them.
		ArrayList<Hashtable<String, Object>> sent;
		synchronized (hits) {
			// Copying and clearing under one lock means a hit added meanwhile lands either in this
			// batch or in the list for the next one, never in both.
			sent = new ArrayList<Hashtable<String, Object>>(hits);
			hits.clear();
		}
		try {
			// Each Hashtable becomes one JSON object, so three hits give a three-element array of
			// objects.
			String hitsJson = JSONValue.toJSONString(sent);
			System.out.println("HITS : " + hitsJson);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setEntity(new ByteArrayEntity(hitsJson.getBytes("UTF8")));
			HttpResponse response = httpClient.execute(httpPost);
			InputStream responseBodyStream = response.getEntity().getContent();
			InputStreamReader streamReader = new InputStreamReader(responseBodyStream);
			BufferedReader buffer = new BufferedReader(streamReader);
			StringWriter responseBodyWriter = new StringWriter();
			String line = null;
			// readLine drops line breaks, so a multi-line body is joined into one string; here it
			// is only printed.
			while ((line = buffer.readLine()) != null  ) {
				responseBodyWriter.write(line);
			}
			System.out.println("Response : " + responseBodyWriter.toString());
			// For a 204 reply sent is cleared and the finally block re-adds nothing; for a 500
			// reply the batch stays in sent and goes back into the list.
			if (response.getStatusLine().getStatusCode() < 300) {
				sent.clear();
				System.out.println("Send to server done");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} finally {
			synchronized (hits) {
				// Inserting at index 0 keeps re-queued hits ahead of those saved during the
				// request, so the next batch keeps the order the hits were saved in.
				hits.addAll(0, sent);
			}
		}
	}

	/**
	 * The status is not checked, so the success message prints for any response that arrives,
	 * whatever its code.
	 */
	public void saveRegistrionId(String registrationId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				backOfficeUrl + "/api/save_registration_id?udid=" + this.udid 
					+ "&application=" + this.applicationCode
					+ "&registrationId=" + registrationId
					+ "&deviceType=android");

		try {
			httpPost.setHeader("Content-Type", "application/json");
			HttpResponse response = httpClient.execute(httpPost);
			InputStream responseBodyStream = response.getEntity().getContent();
			InputStreamReader streamReader = new InputStreamReader(responseBodyStream);
			BufferedReader buffer = new BufferedReader(streamReader);
			StringWriter responseBodyWriter = new StringWriter();
			String line = null;
			while ((line = buffer.readLine()) != null  ) {
				responseBodyWriter.write(line);
			}
			System.out.println("Response : " + responseBodyWriter.toString());
			System.out.println("Registration Id stored on server");
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Returns null when an I/O or protocol error occurs before the body is parsed.
	 */
	public JSONArray getAds() {
		JSONArray ads = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(backOfficeUrl + "/api/ads?application=" + this.applicationCode);
		try {
			httpPost.setHeader("Content-Type", "application/json");
			HttpResponse response = httpClient.execute(httpPost);
			InputStream responseBodyStream = response.getEntity().getContent();
			InputStreamReader streamReader = new InputStreamReader(responseBodyStream);
			BufferedReader buffer = new BufferedReader(streamReader);
			StringWriter responseBodyWriter = new StringWriter();
			String line = null;
			while ((line = buffer.readLine()) != null  ) {
				responseBodyWriter.write(line);
			}
			String sAds = responseBodyWriter.toString();
			ads = (JSONArray)JSONValue.parse(sAds); 
			System.out.println("Response : " + sAds);
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
		return ads;
	}
}
