/*
 * Registers the device once with the fingerprinting API and keeps the matched campaign and user in
 * private shared preferences. The constructor loads the stored values. A timer then waits for
 * OpenUDID and calls startFingerprinting on its own looper thread, which sends a request only
 * while the stored identifier is still "0". The reply callback writes the preferences, reloads the
 * fields, records a "User Acquisition" event when statsInstance is set and the reply has a
 * campaign, notifies the listener, and ends the looper. The getters return the fields, which keep
 * their stored values until that reload.
 */
package fr.tallanor.framework.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUHttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class ISUCloudFingerprinting
{
	private static final String API_URL = "https://cloud.service.example/api/v1/fingerprinting";
	private static ISUCloudFingerprinting instance = null;
	private Context context;
	private String apiKey;
	private String identifier;
	private String channel;
	private String name;
	private int campaignId = 0;
	private int userId = 0;
	SharedPreferences prefs;
	OnISUCloudFingerprintListener listener;
	ISUCountlyUtility statsInstance;

	/**
	 * Only the first call builds the object; later calls return the same object and ignore their
	 * context and apiKey.
	 */
	public static ISUCloudFingerprinting createInstance(Context context, String apiKey)
	{
		if (instance == null)
			instance = new ISUCloudFingerprinting(context, apiKey);

		return instance;
	}

	public static ISUCloudFingerprinting getInstance()
	{
		return instance;
	}

	private ISUCloudFingerprinting(Context context, String apiKey)
	{
		this.context = context;
		this.apiKey = apiKey;

		final String dataFile = "isuframework_fingerprinting";
		prefs = context.getSharedPreferences(dataFile, Context.MODE_PRIVATE);
		// An identifier of "0" and ids of 0 mean nothing has been stored yet; startFingerprinting
		// decides whether to post by checking for the "0" identifier.
		identifier = prefs.getString("identifier", "0");
		channel = prefs.getString("channel", "0");
		name = prefs.getString("name", "0");
		campaignId = prefs.getInt("campaign_id", 0);
		userId = prefs.getInt("user_id", 0);
		
		OpenUDID_manager.sync(context.getApplicationContext());
		
		// Poll until OpenUDID is ready, then fingerprint once on a looper thread
		task = new TimerTask() {
			@Override
			public void run() {
				// Polls every 300 ms, first after 300 ms. Once the id is ready the timer is
				// cancelled and this timer thread gets a looper. Looper.loop() then keeps the
				// thread alive until the fingerprinting has ended (quitLooper), which the request
				// callbacks and the Toast rely on.
				if (OpenUDID_manager.isInitialized()) {
					Looper.prepare();
					looper = Looper.myLooper();
					timer.cancel();
					startFingerprinting();
					Looper.loop();
				}
			}
		};
		
		timer = new Timer();
		timer.schedule(task, 300, 300);
	}
	
	TimerTask task;
	Timer timer;
	Looper looper;

	/** Ends the timer thread's loop once nothing more is awaited from the fingerprinting. */
	private void quitLooper()
	{
		if (looper != null)
			looper.quit();
	}

	public void startFingerprinting()
	{
		Log.d("ISUFingerprinting", "Identifier : " + identifier);
		Log.d("ISUFingerprinting", "Channel : " + channel);
		Log.d("ISUFingerprinting", "Name : " + name);
		Log.d("ISUFingerprinting", "campaign_id : " + campaignId);
		Log.d("ISUFingerprinting", "user_id : " + userId);
		Log.d("ISUFingerprinting", "System : Android");
		Log.d("ISUFingerprinting", "OS Version : " + Build.VERSION.RELEASE);
		Log.d("ISUFingerprinting", "Timezone : " + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
		Log.d("ISUFingerprinting", "Lang : " + Locale.getDefault().toString());

		// Only a device that has never been fingerprinted posts. Once any reply is stored,
		// including the "-1" marker, later starts skip the request and just end the looper.
		boolean shouldFingerprint = false;
		if (identifier.equalsIgnoreCase("0"))
			shouldFingerprint = true;

		if (shouldFingerprint)
		{
			ISUHttpRequest request = new ISUHttpRequest(API_URL);
			request.setMethod(ISUHttpRequest.Method.POST);
			request.canExecuteSimulteanously(true);
			request.addPostParam("api_key", apiKey);
			request.addPostParam("udid", OpenUDID_manager.getOpenUDID());
			request.addPostParam("system", "Android");
			request.addPostParam("os_version", Build.VERSION.RELEASE);
			// Capitalises the brand's first letter and appends the model; for example, brand "abc"
			// and model "X1" give "Abc X1".
			request.addPostParam("device", Character.toUpperCase(Build.BRAND.charAt(0)) + Build.BRAND.substring(1) + " " + Build.MODEL);
			// Offset from UTC in seconds at the current instant, daylight saving included; for
			// example, UTC+2 gives "7200".
			request.addPostParam("timezone", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 + "");
			request.addPostParam("lang", Locale.getDefault().toString());
			request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener()
			{
				@Override
				public void onISUHttpRequestFailed(String descriptionFailure)
				{
					// Nothing is stored on failure, so the identifier stays "0" and the next start
					// posts again.
					Toast.makeText(context, "Error : " + descriptionFailure, Toast.LENGTH_LONG).show();
					quitLooper();
				}
				
				@Override
				public void onISUHttpRequestCompleted(ISUHttpRequest response)
				{
					SharedPreferences.Editor editor = prefs.edit();
					boolean success = false;
					try
					{
						// The body is parsed before the status is checked. A body that is not JSON
						// jumps to the catch with nothing put in the editor, and the finally block
						// still commits and reloads, so the "0" values stay in place.
						JSONObject jsonResponse = new JSONObject(response.getResult());
						if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
							success = true;

						Log.d("ISUFingerprinting", "Success : " + success);

						if (success)
						{
							JSONObject jsonCampaign = jsonResponse.optJSONObject("campaign");
							if (jsonCampaign != null)
							{
								editor.putString("identifier", jsonCampaign.optString("identifier"));
								editor.putString("channel", jsonCampaign.optString("channel"));
								editor.putString("name", jsonCampaign.optString("name"));
								editor.putInt("campaign_id", jsonCampaign.optInt("id"));

								if (statsInstance != null)
								{
									HashMap<String, String> segmentation = new HashMap<String, String>();
									segmentation.put("Campaign ID", "" + jsonCampaign.optInt("id"));
									segmentation.put("Campaign Channel", jsonCampaign.optString("channel"));
									segmentation.put("Campaign Name", jsonCampaign.optString("name"));
									statsInstance.recordEvent("User Acquisition", segmentation, 1);
								}
							}
							
							JSONObject jsonUser = jsonResponse.optJSONObject("user");
							if (jsonUser != null)
							{
								editor.putInt("user_id", jsonUser.optInt("id"));
							}
						}
						else
						{
							// Any non-200 status with a JSON body stores these markers, so later
							// starts do not post again and isMatched() returns false.
							editor.putString("identifier", "-1");
							editor.putInt("user_id", -1);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					} finally
					{
						// Committing and then reloading keeps the fields equal to what is stored;
						// any key the reply lacked keeps its earlier value.
						editor.commit();

						identifier = prefs.getString("identifier", "0");
						channel = prefs.getString("channel", "0");
						name = prefs.getString("name", "0");
						campaignId = prefs.getInt("campaign_id", 0);
						userId = prefs.getInt("user_id", 0);

						Log.d("ISUFingerprinting", "Identifier : " + identifier);
						Log.d("ISUFingerprinting", "Channel : " + channel);
						Log.d("ISUFingerprinting", "Name : " + name);
						Log.d("ISUFingerprinting", "campaign_id : " + campaignId);
						Log.d("ISUFingerprinting", "user_id : " + userId);

						// Success means userId != 0, so the -1 marker also reports true here;
						// listeners can tell that case apart by userId being -1.
						if (listener != null)
							listener.onISUCloudFingerprintCompleted(userId == 0 ? false : true, userId, campaignId, identifier, channel, name);
						quitLooper();
					}
				}
			});
			request.execute();
		}
		else
			quitLooper();
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public int getCampaignId()
	{
		return campaignId;
	}

	public int getUserId()
	{
		return userId;
	}

	public String getChannel()
	{
		return channel;
	}

	public String getName()
	{
		return name;
	}
	
	public String getUDID()
	{
		return OpenUDID_manager.getOpenUDID();
	}

	/**
	 * True once any reply has stored a user id, whether a real id or the -1 marker.
	 */
	public boolean isFingerprinted()
	{
		return userId == 0 ? false : true;
	}

	/**
	 * True for 0 (not yet fingerprinted) and for positive ids; false for -1 or any other negative
	 * id.
	 */
	public boolean isMatched()
	{
		return userId > -1 ? true : false;
	}

	/**
	 * Must be set before the reply arrives for the acquisition event to be recorded; while it is
	 * null the event is skipped.
	 */
	public void setStatsInstance(ISUCountlyUtility instance)
	{
		statsInstance = instance;
	}

	public void setOnISUCloudFingerprintListener(OnISUCloudFingerprintListener listener)
	{
		this.listener = listener;
	}

	public static interface OnISUCloudFingerprintListener
	{
		public abstract void onISUCloudFingerprintCompleted(boolean success, int userId, int campaignId, String identifier, String channel, String name);
	}
}
