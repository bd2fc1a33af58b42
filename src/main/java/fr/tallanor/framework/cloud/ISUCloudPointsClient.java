/*
 * Keeps one client per API key that downloads a translated list of points and stores it with
 * ActiveAndroid. update sends a GET, adding the last stored update time when a list is cached. The
 * async processing step saves the reply into the PointList table, and the completion callback
 * re-reads that row and notifies listeners. hasPoints and getPOI query the database through the
 * cached list's id. isUpdating stays true from update until a completion or failure callback.
 */
package fr.tallanor.framework.cloud;

import android.util.Log;

import com.activeandroid.query.Select;

import fr.tallanor.framework.cloud.models.Point;
import fr.tallanor.framework.cloud.models.PointList;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.util.DateFactory;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ISUCloudPointsClient implements ISUHttpRequest.ISUHttpRequestListener, ISUHttpRequest.ISUAsyncProcessingListener
{
	private static final String API_URL = "https://cloud.service.example/api/v1/list";

	/**
	 * Keyed by API key; getInstance reuses an existing entry, so the language is the device
	 * language at the time the key was first seen.
	 */
	static HashMap<String, ISUCloudPointsClient> instances = new HashMap<String, ISUCloudPointsClient>();

	String apiKey;
	String lang;
	boolean isUpdating = false;
	long startTimestamp;
	long endTimestamp;
	ArrayList<ISUCloudPointsRequestListener> listeners;
	PointList cachedList;
	List<Point> cachedPoints;

	private ISUCloudPointsClient(String apiKey, String lang)
	{
		this.apiKey = apiKey;
		this.lang = lang;

		listeners = new ArrayList<ISUCloudPointsClient.ISUCloudPointsRequestListener>();
		
		// Null when nothing is stored for this key; update then sends no last_update parameter.
		cachedList = new Select().from(PointList.class).where("api_key = ?", apiKey).executeSingle();
	}

	public static ISUCloudPointsClient getInstance(String apiKey)
	{
		ISUCloudPointsClient instance = instances.get(apiKey);
		if (instance == null)
		{
			instance = new ISUCloudPointsClient(apiKey, Locale.getDefault().getLanguage());
			instances.put(apiKey, instance);
		}

		return instance;
	}

	public void update(boolean forceRefresh)
	{
		isUpdating = true;
		
		// When points are stored and the refresh is not forced, listeners hear about the cached
		// data at once and again when the request ends, so they can get two callbacks for one
		// update.
		if (hasPoints() && !forceRefresh)
			fireListeners(true, true);

		startTimestamp = System.currentTimeMillis();
		
		ISUHttpRequest request = new ISUHttpRequest(API_URL);
		request.setMethod(ISUHttpRequest.Method.GET);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("api_key", apiKey);
		params.put("lang", lang);
		if (cachedList != null)
		{
			// The pattern writes the time with a numeric zone offset such as +0100, and the fixed
			// locale keeps the output the same whatever the device language.
			SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
			String lastUpdate = sdf.format(cachedList.getUpdatedAt());
			if (lastUpdate != null)
				params.put("last_update", lastUpdate);
		}
		
		request.setGetParams(params);
		// A forced refresh skips the HTTP cache; a cached reply reaches listeners with fromCache
		// taken from response.isFromCache().
		request.canUseCache(!forceRefresh);
		request.canExecuteSimulteanously(true);
		request.parseJSONAsynchronously(true);
		request.setISUHttpRequestListener(this);
		request.setISUAsyncProcessingListener(this);
		request.execute();
	}
	
	public boolean isUpdating()
	{
		return isUpdating;
	}

	public boolean hasPoints()
	{
		// Looks for one point row whose list_id matches the cached list; with no cached list the
		// result is false.
		Point point = null;
		if (cachedList != null)
			point = new Select().from(Point.class).where("list_id = ?", cachedList.getId()).limit(1).executeSingle();

		return point == null ? false : true;
	}

	public PointList getList()
	{
		return cachedList;
	}

	public Point getPOI(int id)
	{
		// cachedList must be set, since its id is read here; id is matched against each point's
		// uid within that list.
		return new Select().from(Point.class).where("list_id = ? and uid = ?", cachedList.getId(), id).executeSingle(); 
	}

	public void addListener(ISUCloudPointsRequestListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ISUCloudPointsRequestListener listener)
	{
		listeners.remove(listener);
	}
	
	public void removeAllListeners()
	{
		listeners.clear();
	}
	
	private void fireListeners(boolean success, boolean fromCache)
	{
		for (ISUCloudPointsRequestListener listener : listeners)
			if (listener != null)
				listener.onISUCloudPointsRequestCompleted(success, fromCache);
	}

	public static interface ISUCloudPointsRequestListener
	{
		public abstract void onISUCloudPointsRequestCompleted(boolean success, boolean cacheUsed);
	}
	
	@Override
	public void doAsyncProcessingWhenCompleted(ISUHttpRequest response)
	{
		// Logs the time since update was called, and later the time spent saving.
		long innerStartLoadingTime = System.currentTimeMillis();
		Log.d("ISUCloudPointsClient", "loading time (async start) : "+(innerStartLoadingTime - startTimestamp));
		
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			if (response.getJSONResult() != null && response.getJSONResult().optJSONObject("translated_list") != null)
			{
				JSONObject jsonObject = response.getJSONResult();
				
				PointList list = new Select().from(PointList.class).where("api_key = ?", apiKey).executeSingle();
				if (list != null)
				{
					// An existing row for this key is updated in place rather than replaced;
					// otherwise a new list is built from the reply.
					list.update(jsonObject);
				}
				else
				{
					list = new PointList(apiKey, jsonObject);
				}
				
				list.save();
				
				long innerEndLoadingTime = System.currentTimeMillis();
				Log.d("ISUCloudPointsClient", "loading time async : "+(innerEndLoadingTime - innerStartLoadingTime));
			}
		}
	}

	@Override
	public void onISUHttpRequestCompleted(ISUHttpRequest response)
	{
		isUpdating = false;
		endTimestamp = System.currentTimeMillis();
		Log.d("ISUCloudPointsClient", "loading time : "+(endTimestamp - startTimestamp));
		
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			if (response.getJSONResult() != null && response.getJSONResult().optJSONObject("translated_list") != null)
			{
				// Re-reads the stored row instead of parsing the reply, so cachedList picks up
				// what the async step saved, including a list created on the first download.
				cachedList = new Select().from(PointList.class).where("api_key = ?", apiKey).executeSingle();
				cachedPoints = null;
				
				fireListeners(true, response.isFromCache());
			}
			else
			{
				fireListeners(false, false);
			}
		}
		else
		{
			fireListeners(false, false);
		}
	}

	@Override
	public void onISUHttpRequestFailed(String error)
	{
		isUpdating = false;
		fireListeners(false, false);
	}
}
