/*
 * Client for an HTTP push server that works with Google Cloud Messaging (GCM): it sends the
 * device's GCM token to the server and keeps the subscriber id the server returns in shared
 * preferences. With that id it adds and removes event-channel subscriptions, fetches and caches
 * the subscription list, and posts or deletes events. Each request is built on baseUrl, so
 * setServer must run before any of them; while baseUrl is unset, string concatenation puts the
 * text "null" into the URL. Results arrive asynchronously through the listener interfaces. The
 * static instance from createInstance is what checkBaseEventSubscription calls through.
 */
package fr.tallanor.framework.push;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.net.ISUHttpRequest.ISUHttpRequestListener;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDaemon {
	private static final String TAG = "PushDaemon";
	/**
	 * Singleton slot, written only by createInstance and null until then; getInstance simply
	 * returns it.
	 */
	private static PushDaemon instance;
	
	/**
	 * Sent as the "lang" form field by register and ping; requestPushRegistration overwrites this
	 * default with the device locale's language code.
	 */
	String lang = "fr";
	/**
	 * Only stored and reported back through areDebugChannelsAllowed; no request method in this
	 * class reads it.
	 */
	boolean allowDebugChannels = true;
	Context context;
	
	/**
	 * Private preferences file holding "pushd_id" (the server's subscriber id) and
	 * "subscribed_events" (the last subscription JSON fetched).
	 */
	SharedPreferences preferences;

	/**
	 * userUDID is the MD5 hex of the first device account's name. It stays null when there are no
	 * accounts or MD5 is unavailable, and then the "user" channel is never subscribed.
	 */
	public PushDaemon(Context pContext) {
		context = pContext;
		preferences = context.getSharedPreferences("isuframework_settings", Context.MODE_PRIVATE);

		ArrayList<Account> accounts = ISUTools.getDeviceAccounts(pContext);
		if (accounts.size()>0) {
			Account mainAccount = accounts.get(0);
			
			userUDID = md5(mainAccount.name);
			if (userUDID!=null) {
				Log.d(TAG, "user event channel : " + userUDID);
			}
		}
	}

	/**
	 * Each call builds a fresh daemon and replaces any earlier singleton.
	 */
	public static PushDaemon createInstance(Context pContext) {
		instance = new PushDaemon(pContext);

		return instance;
	}

	public static PushDaemon getInstance() {
		return instance;
	}

	String host;
	String endpoint;
	int port;
	/**
	 * Derived by setServer only; setHost and setPort change host and port without rebuilding it.
	 */
	String baseUrl;

	/**
	 * Kept so ping can re-register with GCM when the server rejects the stored subscriber id.
	 */
	String gcmKey;

	String userUDID;
	
	/**
	 * Each digest byte is masked to 0..255 and OR-ed with 0x100 so toHexString always yields three
	 * digits, and substring(1, 3) keeps the last two. Byte 0x0A becomes 0x10A, then "10a", then
	 * "0a", so leading zeros survive. The result is 32 lowercase hex characters, or null if MD5 is
	 * missing. The string bytes use the platform default charset.
	 */
	private String md5(String s) {
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer
						.toHexString(0xFF & messageDigest[i] | 0x100)
						.substring(1, 3));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}

	public void setServer(String pHost, int pPort) {
		host = pHost;
		port = pPort;

		if (endpoint != null) {
			baseUrl = host +":"+port + endpoint;
		} else {
			baseUrl = host +":"+port;
		}

	}

	/**
	 * The endpoint is stored before delegating so the two-argument overload appends it, and it
	 * stays for later two-argument calls.
	 */
	public void setServer(String pHost, int pPort, String pEndpoint) {
		endpoint = pEndpoint;
		setServer(pHost, pPort);
	}

	public void setGCMKey(String pGCMKey) {
		gcmKey = pGCMKey;
	}

	public void setAllowDebugChannels(boolean pAllow) {
		allowDebugChannels = pAllow;
	}

	public boolean areDebugChannelsAllowed() {
		return allowDebugChannels;
	}

	/**
	 * An empty registration id means GCM has no token yet. In that case GCMRegistrar.register
	 * starts registration and pListener is not called from here. With a token, the stored
	 * subscriber id is revalidated by ping and the subscription list is fetched for pListener.
	 */
	public void requestPushRegistration(Context pContext, String pKey,
			OnGetSubscribedEventsListener pListener) {
		setGCMKey(pKey);

		String locale = Locale.getDefault().getLanguage();

		Log.v(TAG, "lang : " + locale);
		setLang(locale);

		GCMRegistrar.checkDevice(pContext);
		GCMRegistrar.checkManifest(pContext);

		final String regId = GCMRegistrar.getRegistrationId(pContext);

		// check if the device was already registered on GCM
		if (regId.equals("")) {
			Log.v(TAG, "Now registering to GCM");
			GCMRegistrar.register(pContext, pKey);
		} else {
			ping(pContext);
			
			requestSubscribedEvents(pListener);
		}
	}

	public static interface OnPushDaemonRegisterListener {
		public void onPushDaemonRegistered(String pId);
		public void onPushDaemonFailed(String pError);
	}
	
	/**
	 * POSTs the token with proto "gcm" and the current lang to /subscribers. A JSON answer without
	 * an "error" key must carry "id", which is stored as the subscriber id before the listener
	 * hears of it. A missing "id" or a body that is not JSON raises JSONException and reports
	 * "Unknown error".
	 */
	public void register(String pId, final OnPushDaemonRegisterListener pListener) {
		String url = baseUrl +"/subscribers";
		
		ISUHttpRequest register = new ISUHttpRequest(url);
		register.addHeader("Content-type", "application/x-www-form-urlencoded");
		register.setMethod(ISUHttpRequest.Method.POST);
		register.addPostParam("proto", "gcm");
		register.addPostParam("token", pId);
		register.addPostParam("lang", lang);
		register.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();

				Log.d(TAG, "register result : " + result);

				try {
					JSONObject json = new JSONObject(result);
					if (json!=null && !json.has("error")) {
						setPushdId(json.getString("id"));
						
						pListener.onPushDaemonRegistered(json.getString("id"));
					} else if (json!=null && json.has("error")) {
						pListener.onPushDaemonFailed(json.getString("error"));
					} else {
						pListener.onPushDaemonFailed("Unknown error");
					}
					
				} catch (JSONException e) {
					pListener.onPushDaemonFailed("Unknown error");
					e.printStackTrace();
				}
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "register error : " + pError);
				pListener.onPushDaemonFailed(pError);
			}
		});

		register.execute();
	}

	public interface OnGetSubscribedEventsListener {
		public void onPushDaemonSubscribedEventsReceived(ArrayList<String> pSubscribedEvents);
		public void onPushDaemonSubscribedEventsFailed(String pError);
	}
	
	/**
	 * Any request path uses the stored subscriber id, which gives "/subscriber/null" before
	 * register has succeeded. Only HTTP 404 triggers action: it marks the device unregistered on
	 * the server and asks GCM to register again with gcmKey, so gcmKey must already be set. Other
	 * status codes and transport failures are ignored.
	 */
	public void ping(final Context pContext) {
		String url = baseUrl + "/subscriber/" + getPushdId();

		ISUHttpRequest register = new ISUHttpRequest(url);
		register.addHeader("Content-type", "application/x-www-form-urlencoded");
		register.setMethod(ISUHttpRequest.Method.POST);
		register.addPostParam("lang", lang);
		register.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				Log.d(TAG, "Ping Status code : " + pRequest.getStatusCode());

				if (pRequest.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					Log.d(TAG, "Le pushd id est invalide");
					GCMRegistrar.setRegisteredOnServer(pContext, false);
					GCMRegistrar.register(pContext, gcmKey);
				}

			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				
			}
		});

		register.execute();
	}

	/**
	 * Runs ping once, 5000 ms later, on a new Timer thread, using the context captured by the
	 * constructor. Each call creates its own Timer.
	 */
	public void pingDelayed() {
		TimerTask tt = new TimerTask() {
			public void run() {
				if (context != null) {
					ping(context);
				}
			}
		};

		Timer t = new Timer();
		t.schedule(tt, 5000);
	}
	
	/**
	 * Fire-and-forget subscriptions with no listener. The per-user channel name is "user" followed
	 * by the 32-character account hash.
	 */
	public void subscribeBroadcast() {
		subscribeEvent("broadcast_push", null);
		subscribeEvent("broadcast_android", null);
		
		if (userUDID!=null) {
			subscribeEvent("user"+userUDID, null);
		}
	}

	public void subscribeBroadcastDebug() {
		subscribeEvent("debug-broadcast_push", null);
		subscribeEvent("debug-broadcast_android", null);
	}
	
	public static interface OnAddEventSubscriptionListener {
		public void onPushDaemonAddedEventSubscription(String pEvent);
		public void onPushDaemonFailedToAddEventSubscription(String pError);
	}
	
	/**
	 * The channel name is the MD5 hex of the email. A null email sends nothing and never calls the
	 * listener.
	 */
	public void subscribeEmailEvent(String pEmail, OnAddEventSubscriptionListener pListener) {
		if (pEmail!=null) {
			String crypted = md5(pEmail);
			
			subscribeEvent(crypted, pListener);
		}
	}
	
	/**
	 * Any non-null response body counts as success; the HTTP status code is not checked.
	 */
	public void subscribeEvent(String pEventName, final OnAddEventSubscriptionListener pListener) {
		final String eventName = pEventName;
		String url = baseUrl + "/subscriber/" + getPushdId() + "/subscriptions/"
				+ eventName;
		
		ISUHttpRequest subscribe = new ISUHttpRequest(url);
		subscribe.addHeader("Content-type", "application/x-www-form-urlencoded");
		subscribe.setMethod(ISUHttpRequest.Method.POST);
		subscribe.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				Log.d(TAG, "subscribe " +eventName + " result : " + result);
				
				if (result!=null) {
					// The listener is optional. A null result counts as failure.
					if (pListener!=null) {
						pListener.onPushDaemonAddedEventSubscription(eventName);
					}
				} else {
					if (pListener!=null) {
						pListener.onPushDaemonFailedToAddEventSubscription("Unknown error");
					}
				} 
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "subscribe " +eventName + " error : " + pError);
				if (pListener!=null) {
					pListener.onPushDaemonFailedToAddEventSubscription(pError);
				}
			}
		});

		subscribe.execute();
	}
	
	public static interface OnDeleteEventSubscriptionListener {
		public void onPushDaemonDeletedEventSubscription(String pEvent);
		public void onPushDaemonFailedToDeleteEventSubscription(String pError);
	}
	
	/**
	 * Sends DELETE to the same URL subscribeEvent POSTs to, and applies the same success rule: a
	 * non-null body.
	 */
	public void unsubscribeEvent(String pEventName, final OnDeleteEventSubscriptionListener pListener) {
		final String eventName = pEventName;
		String url = baseUrl + "/subscriber/" + getPushdId() + "/subscriptions/"
				+ eventName;
		
		ISUHttpRequest subscribe = new ISUHttpRequest(url);
		subscribe.addHeader("Content-type", "application/x-www-form-urlencoded");
		subscribe.setMethod(ISUHttpRequest.Method.DELETE);
		subscribe.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				Log.d(TAG, "unsubscribe " +eventName + " result : " + result);
				
				if (result!=null) {
					if (pListener!=null) {
						pListener.onPushDaemonDeletedEventSubscription(eventName);
					}
				} else {
					if (pListener!=null) {
						pListener.onPushDaemonFailedToDeleteEventSubscription("Unknown error");
					}
				} 
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "unsubscribe  " +eventName + " error : " + pError);
				if (pListener!=null) {
					pListener.onPushDaemonFailedToDeleteEventSubscription(pError);
				}
			}
		});

		subscribe.execute();
	}
	
	/**
	 * Same request as subscribeEvent, but for the subscriber id given by the caller instead of the
	 * stored one.
	 */
	public void subscribeUserToEvent(String pUserId, String pEventName, final OnAddEventSubscriptionListener pListener) {
		final String eventName = pEventName;
		String url = baseUrl + "/subscriber/" + pUserId + "/subscriptions/"
				+ eventName;

		ISUHttpRequest subscribe = new ISUHttpRequest(url);
		subscribe.addHeader("Content-type", "application/x-www-form-urlencoded");
		subscribe.setMethod(ISUHttpRequest.Method.POST);
		subscribe.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				Log.d(TAG, "subscribe " +eventName + " result : " + result);
				
				if (result!=null) {
					if (pListener!=null) {
						pListener.onPushDaemonAddedEventSubscription(eventName);
					}
				} else {
					if (pListener!=null) {
						pListener.onPushDaemonFailedToAddEventSubscription("Unknown error");
					}
				} 
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "subscribe " +eventName + " error : " + pError);
				if (pListener!=null) {
					pListener.onPushDaemonFailedToAddEventSubscription(pError);
				}
			}
		});

		subscribe.execute();
	}

	/**
	 * The server answers with a JSON object whose keys are the subscribed event names; the values
	 * are ignored. A body such as {"broadcast_push":{},"broadcast_android":{}} yields the list
	 * [broadcast_push, broadcast_android] in JSONObject key order.
	 */
	public void requestSubscribedEvents(final OnGetSubscribedEventsListener pListener) {
		String url = baseUrl + "/subscriber/" + getPushdId() + "/subscriptions";

		ISUHttpRequest feed = new ISUHttpRequest(url);
		feed.setMethod(ISUHttpRequest.Method.GET);
		feed.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();

				Log.d(TAG, "request subsribed events result : " + result);
				
				try {
					JSONObject json = new JSONObject(result);
					Iterator<String> it = json.keys();

					ArrayList<String> eventsList = new ArrayList<String>();
					
					while (it.hasNext()) {
						String key = it.next();
						eventsList.add(key);
					}

					// The cache is written only after the body parsed. commit is synchronous, so
					// getSubscribedEvents already returns the new list inside the listener
					// callback.
					Editor editor = preferences.edit();
					editor.putString("subscribed_events", json.toString());
					editor.commit();
					
					pListener.onPushDaemonSubscribedEventsReceived(eventsList);
				} catch (JSONException e) {
					e.printStackTrace();
					pListener.onPushDaemonSubscribedEventsFailed(e.getMessage());
				}
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "request subscribed events error : " + pError);
				pListener.onPushDaemonSubscribedEventsFailed(pError);
			}
		});

		feed.execute();
	}
	
	/**
	 * Reads the cache written by requestSubscribedEvents. Returns an empty list, never null, when
	 * nothing is cached or the cached text fails to parse.
	 */
	public ArrayList<String> getSubscribedEvents() {
		String events = preferences.getString("subscribed_events", null);
		
		ArrayList<String> eventsList = new ArrayList<String>();
		try {
			if (events!=null) {
				JSONObject json = new JSONObject(events);
				
				Iterator<String> it = json.keys();
				while (it.hasNext()) {
					String key = it.next();
					eventsList.add(key);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return eventsList;
	}
	
	/**
	 * If either broadcast channel is missing, subscribeBroadcast resubscribes both, plus the user
	 * channel. The calls go through the static instance rather than this, so createInstance must
	 * have run.
	 */
	public void checkBaseEventSubscription(ArrayList<String> pEvents) {
		if (pEvents.contains("broadcast_push") && pEvents.contains("broadcast_android") ) {
			Log.d(TAG, "Already subscribed to broadcast_push / broadcast_android");
		} else {
			PushDaemon.getInstance().subscribeBroadcast();
			Log.d(TAG, "Subscribe to broadcast_push / broadcast_android");
		}
		
		// The user channel is "user" plus the hash, as subscribeBroadcast registers it.
		if (userUDID!=null && !pEvents.contains("user"+userUDID) ) {
			PushDaemon.getInstance().subscribeEvent("user"+userUDID, null);
		}
	}
	
	/**
	 * Posts msg, title and sound "default" to /event/<event>. pParams becomes JSON indented by two
	 * spaces in the "data.extra" field; if that serialisation throws, the event is sent without
	 * it. The outcome is only logged.
	 */
	public void sendPush(String pEvent, String pTitle, String pMessage, Map<String, Object> pParams) {
		String eventUrl = baseUrl + "/event/" + pEvent;

		ISUHttpRequest event = new ISUHttpRequest(eventUrl);
		event.addHeader("Content-type", "application/x-www-form-urlencoded");
		event.setMethod(ISUHttpRequest.Method.POST);
		event.addPostParam("msg", pMessage);
		event.addPostParam("title", pTitle);
		event.addPostParam("sound", "default");
		
		if (pParams!=null) {
			JSONObject dataJson = new JSONObject(pParams);
			try {
				event.addPostParam("data.extra", dataJson.toString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		event.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();

				Log.d(TAG, "result : " + result + "\nStatus code : " + pRequest.getStatusCode());

				
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "error : " + pError);
			}
		});

		event.execute();
	}

	/**
	 * Targets only the "broadcast_push" channel, not "broadcast_android".
	 */
	public void sendBroadcastPush(String pTitle, String pMessage, Map<String, Object> pParams) {
		sendPush("broadcast_push", pTitle, pMessage, pParams);
	}
	
	/**
	 * The DELETE outcome is only logged; no caller is notified.
	 */
	public void deleteEvent(String pEvent) {
		String eventUrl = baseUrl + "/event/" + pEvent;

		ISUHttpRequest event = new ISUHttpRequest(eventUrl);
		event.addHeader("Content-type", "application/x-www-form-urlencoded");
		event.setMethod(ISUHttpRequest.Method.DELETE);

		event.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();

				Log.d(TAG, "result : " + result + "\nStatus code : " + pRequest.getStatusCode());

				
			}

			@Override
			public void onISUHttpRequestFailed(String pError) {
				Log.d(TAG, "error : " + pError);
			}
		});

		event.execute();
	}
	
	public String getHost() {
		return host;
	}
	
	/**
	 * Only takes effect on requests after a later setServer call, because the request methods read
	 * baseUrl, not host.
	 */
	public void setHost(String pHost) {
		host = pHost;
	}
	
	public int getPort() {
		return port;
	}

	/**
	 * Like setHost, this leaves baseUrl unchanged until setServer runs again.
	 */
	public void setPort(int pPort) {
		port = pPort;
	}

	public String getLang() {
		return lang;
	}

	/**
	 * Affects the "lang" field of later register and ping requests.
	 */
	public void setLang(String pLang) {
		lang = pLang;
	}
	
	public String getUserUDID() {
		return userUDID;
	}

	/**
	 * pushd id 
	 */
	
	public String getPushdId() {
		// Null until a register call has succeeded, or after the preferences are cleared.
		return preferences.getString("pushd_id", null);
	}
	
	public void setPushdId(String pId) {
		Editor editor = preferences.edit();
		
		editor.putString("pushd_id", pId);
		// commit writes synchronously, so the ping and subscription calls that follow see the new
		// id at once.
		editor.commit();
	}
}
