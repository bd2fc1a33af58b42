/*
 * Keeps one client per API key that downloads a short message list, stores it with ActiveAndroid
 * and holds its messages in memory. The constructor loads any stored list, so update can hand
 * cached messages to listeners before the GET returns. On a 200 reply that contains a list, the
 * completion callback deletes the stored list, saves a new one, and refreshes cachedList and
 * cachedMessages before notifying listeners. Every other outcome notifies listeners with success
 * false and null messages.
 */
package fr.tallanor.framework.cloud;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import fr.tallanor.framework.cloud.models.ShortMessage;
import fr.tallanor.framework.cloud.models.ShortMessageList;
import fr.tallanor.framework.net.ISUHttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ISUCloudShortMessageClient implements ISUHttpRequest.ISUHttpRequestListener
{
	private static final String API_URL = "https://cloud.service.example/api/v1/short_message";

	/**
	 * Keyed by API key; an entry is kept for the rest of the process.
	 */
	static HashMap<String, ISUCloudShortMessageClient> instances = new HashMap<String, ISUCloudShortMessageClient>();

	String apiKey;
	String lang;
	boolean isUpdating = false;
	long startTimestamp;
	long endTimestamp;
	ArrayList<ISUCloudShortMessagesRequestListener> listeners;
	ShortMessageList cachedList;
	/**
	 * Never null after construction: an empty list is used when nothing was stored.
	 */
	List<ShortMessage> cachedMessages;

	private ISUCloudShortMessageClient(String apiKey, String lang)
	{
		this.apiKey = apiKey;
		this.lang = lang;

		listeners = new ArrayList<ISUCloudShortMessageClient.ISUCloudShortMessagesRequestListener>();
		cachedList = new Select().from(ShortMessageList.class).where("api_key = ?", apiKey).executeSingle();
		if (cachedList != null)
		{
			cachedMessages = cachedList.messages();
			Log.d("ISUCloudShortMessageClient", "(constructeur) nb messages => "+cachedMessages.size());
		}
		else
		{
			cachedMessages = new ArrayList<ShortMessage>();
		}
	}

	public static ISUCloudShortMessageClient getInstance(String apiKey)
	{
		ISUCloudShortMessageClient instance = instances.get(apiKey);
		if (instance == null)
		{
			instance = new ISUCloudShortMessageClient(apiKey, Locale.getDefault().getLanguage());
			instances.put(apiKey, instance);
		}

		return instance;
	}

	public void update(boolean forceRefresh)
	{
		isUpdating = true;
		
		// Cached messages go out before the request regardless of forceRefresh, so listeners may
		// be called twice; with an empty cache they hear only the request's outcome.
		if (cachedMessages.size() > 0)
		{
			Log.d("ISUCloudShortMessageClient", "nb messages => "+cachedMessages.size());
			fireListeners(true, true, cachedMessages);
		}
		else
		{
			Log.d("ISUCloudShortMessageClient", "pas de points en cache Oo");
		}
		
		startTimestamp = System.currentTimeMillis();

		ISUHttpRequest request = new ISUHttpRequest(API_URL);
		request.setMethod(ISUHttpRequest.Method.GET);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("api_key", apiKey);
		
		request.setGetParams(params);
		request.canExecuteSimulteanously(true);
		// A forced refresh bypasses the HTTP cache; only api_key is sent, with no lang or
		// last_update parameter.
		request.canUseCache(!forceRefresh);
		request.parseJSONAsynchronously(true);
		request.setISUHttpRequestListener(this);
		request.execute();
	}

	@Override
	public void onISUHttpRequestCompleted(ISUHttpRequest response)
	{
		// Cleared before the outcome is checked, so listeners called below already see
		// isUpdating() return false.
		isUpdating = false;
		endTimestamp = System.currentTimeMillis();
		Log.d("ISUCloudShortMessageClient", "loading time : "+(endTimestamp - startTimestamp));
		
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			// The list is read from either key; a reply with neither is a failure.
			if (response.getJSONResult() != null && (response.getJSONResult().optJSONObject("short_messages_lists") != null
					|| response.getJSONResult().optJSONObject("short_message_list") != null))
			{
				JSONObject jsonObject = response.getJSONResult();
				
				ShortMessageList list = new Select().from(ShortMessageList.class).where("api_key = ?", apiKey).executeSingle();
				ActiveAndroid.setLoggingEnabled(true);
				if (list != null)
				{
					// The old list is deleted and a new row is saved rather than updated in place.
					list.delete();
				}

				list = new ShortMessageList(apiKey, jsonObject);
				list.save();
				
				cachedList = list;
				// Listeners receive the result of a second messages() call, not the cachedMessages
				// object itself.
				cachedMessages = cachedList.messages();
				
				fireListeners(true, response.isFromCache(), list.messages());
			}
			else
			{
				fireListeners(false, false, null);
			}
		}
		else
		{
			fireListeners(false, false, null);
		}
	}

	@Override
	public void onISUHttpRequestFailed(String error)
	{
		isUpdating = false;
		fireListeners(false, false, null);
	}
	
	public ShortMessage getMessage(int id)
	{
		// Matches uid across all stored messages, not only those in this key's list.
		return new Select().from(ShortMessage.class).where("uid = ?", id).executeSingle(); 
	}

	public boolean isUpdating()
	{
		return isUpdating;
	}

	public boolean hasMessages()
	{
		// Reflects the in-memory list, so it stays true during a refresh while the old messages
		// are still held.
		return cachedMessages != null && cachedMessages.size() > 0;
	}

	public ShortMessageList getList()
	{
		return cachedList;
	}
	
	public List<ShortMessage> getMessages()
	{
		return cachedMessages;
	}

	public void addListener(ISUCloudShortMessagesRequestListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ISUCloudShortMessagesRequestListener listener)
	{
		listeners.remove(listener);
	}
	
	public void removeAllListeners()
	{
		listeners.clear();
	}
	
	private void fireListeners(boolean success, boolean fromCache, List<ShortMessage> messages)
	{
		for (ISUCloudShortMessagesRequestListener listener : listeners)
			if (listener != null)
				listener.onISUCloudShortMessagesRequestCompleted(success, fromCache, messages);
	}

	public static interface ISUCloudShortMessagesRequestListener
	{
		public abstract void onISUCloudShortMessagesRequestCompleted(boolean success, boolean cacheUsed, List<ShortMessage> messages);
	}
}
