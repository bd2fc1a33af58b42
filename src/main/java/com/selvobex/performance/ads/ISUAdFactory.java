/*
 * Picks, records and shows in-app ads from a JSON ad list that ISUBackofficeRequest fetches and
 * that is mirrored in the app's private file ads.json. Selection runs in stages.
 * getAdsOfTypesForScreenName keeps the ads whose type, screen, date window and display limits fit.
 * getAdFromAdsForScreen then draws one at random by weight, and saveUseOfAd logs the display in
 * uses.json so later capping checks count it. displayComBoard turns the chosen full-screen ad into
 * an Intent for ComBoardActivity once its image is loaded. displayAdForScreen fills a banner
 * ImageView and drives its show and hide timers and slide animations; one shared instance holds
 * the current activity, banner view and banner settings, so each display call overwrites what the
 * previous one left there.
 */
package com.selvobex.performance.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.selvobex.performance.ISUBackofficeRequest;

import fr.tallanor.framework.R;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The fields below are written by one display call and read later by callbacks, timers and
 * animation listeners on other threads, so they carry the state from one step to the next.
 */
public class ISUAdFactory {

	private String applicationCode;
	/**
	 * Array of entries that each wrap the ad itself under the key "ad"; it stays null until a
	 * cache read or a fetch gives a result.
	 */
	protected JSONArray ads;
	/**
	 * Format of the timestamps kept in uses.json, at second precision in the device's local time.
	 * The writer and the capping parser both use it, so changing it makes older entries
	 * unparsable, and those are then left out of the count.
	 */
	private SimpleDateFormat df;
	
	protected Context context;
	protected Activity activity;
	private ImageView bannerImageView;
	/**
	 * Slide time in seconds, read from the animDuration ad param; only up-down banners set it.
	 */
	private float bannerAnimDuration;
	/**
	 * Seconds an up-down banner stays up after sliding in, taken from the delay param.
	 */
	private int bannerDuration;
	/**
	 * Seconds between filling the banner and showing it. It starts at 0 and keeps the value of the
	 * last up-down banner, since fixed banners never set it.
	 */
	private float bannerDelayBeforeShow;
	private int bannerId;
	
	private String bannerType;
	private String adLink;
	private boolean confirmBeforeExit;
	
	private static ISUAdFactory instance = null;
	/**
	 * Display log keyed by ad id as a string, each value holding lastSeen and a display array of
	 * timestamps; it is reloaded from uses.json before every read or write.
	 */
	protected JSONObject uses;
	
	private String mainActivityClassName;
	private String screenName;
	private Drawable adDrawable;
	
	private HashMap<String, Object> extras;
	/**
	 * Built by displayComBoard and started by comboardCallback once the image is loaded.
	 */
	private Intent nextActivityIntent;
	
	/**
	 * Reads the cached ads at once, so filtering works from the last saved list even before
	 * loadAds has run.
	 */
	public ISUAdFactory(Context _context, String _applicationCode) {
		applicationCode = _applicationCode;
		context = _context;
		
		df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		loadAdsFromCache();
	}
	
	/**
	 * Only the first call builds the instance; later calls return it and ignore their arguments.
	 * sharedInstance returns null until this has run.
	 */
	public static ISUAdFactory createInstance(Context context, String applicationCode) {
		if (instance == null)
			instance = new ISUAdFactory(context, applicationCode);
		
		return instance;
	}
	
	public static ISUAdFactory sharedInstance() {
		return instance;
	}
	
	/**
	 * Runs the request on the calling thread, then replaces the cache and starts image preloading
	 * in the background. If the request gives null, ads.json keeps its old content, but ads in
	 * memory becomes null.
	 */
	public void loadAds() {
		ISUBackofficeRequest backofficeRequest = new ISUBackofficeRequest("", applicationCode);
		ads = backofficeRequest.getAds();
		writeAdsInCache();
		preloadImagesInCache();
	}
	
	/**
	 * Only logs; the loads go through ISUImageCache, which displayAdForScreen later reads with
	 * drawableFromCache instead of loading.
	 */
	private class PreloadImageCallback implements ISUImageCache.ISUImageCallback {
		@Override
		public void onImageLoaded(Drawable image, String url) {
			System.out.println("Image preloaded : "+url);
		}
	}
	
	private void preloadImagesInCache() {
		
		// Walks every picture of every ad off the calling thread, handing each URL to loadAsync
		// and skipping entries without picture_url.
		new Thread() {
			  public void run() {
				   super.run();
				
					if (ads != null) {
						for (int i=0; i< ads.size(); i++) {
							JSONObject ad = (JSONObject)((JSONObject)ads.get(i)).get("ad");
							JSONArray picture_views = (JSONArray)ad.get("picture_views");
							
							for (int j=0; j<picture_views.size(); j++) {
								String pictureUrl = (String) ((JSONObject)picture_views.get(j)).get("picture_url");
								if (pictureUrl != null) {
									System.out.println("Preload : "+pictureUrl);
									ISUImageCache.getInstance().loadAsync(pictureUrl, new PreloadImageCallback(), context);
								}
							}
						}
					}
			  }
		}.start();
	}
	
	/**
	 * Writes the whole array as one JSON string, replacing any earlier file; nothing is written
	 * when ads is null.
	 */
	private void writeAdsInCache() {
		String FILENAME = "ads.json";
		FileOutputStream fos;
		
		try {
			if (ads != null) {
				fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				
				String sAds = ads.toJSONString();
				fos.write(sAds.getBytes());
				
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves ads null when the file is missing. Only the first line is read, and it holds the
	 * whole array because writeAdsInCache writes it as a single JSON string with no line break.
	 */
	private void loadAdsFromCache() {
		ads = null;
		
		 String FILENAME = "ads.json";

		    try {
				FileInputStream fis = context.openFileInput(FILENAME);

				InputStreamReader inputreader = new InputStreamReader(fis);
				BufferedReader buffreader = new BufferedReader(inputreader);

				String sAds = buffreader.readLine();
				ads = (JSONArray) JSONValue.parse(sAds);
				
				fis.close();
			} catch (FileNotFoundException e) {
				System.out.println("No ads in cache");
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Same single-line scheme as writeAdsInCache, used for the display log in uses.json.
	 */
	private void writeUsesInCache() {
		String FILENAME = "uses.json";
		FileOutputStream fos;
		
		try {
			if (uses != null) {
				fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				
				String sUses = uses.toJSONString();
				fos.write(sUses.getBytes());
				
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets uses to null first, so a missing file means no recorded displays.
	 */
	private void loadUsesFromCache() {
		uses = null;
		
		 String FILENAME = "uses.json";

		    try {
				FileInputStream fis = context.openFileInput(FILENAME);

				InputStreamReader inputreader = new InputStreamReader(fis);
				BufferedReader buffreader = new BufferedReader(inputreader);

				String sUses = buffreader.readLine();
				uses = (JSONObject) JSONValue.parse(sUses);
				fis.close();
			} catch (FileNotFoundException e) {
				System.out.println("No Uses found in cache");
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Lists the screen codes an ad may appear on. A screen with a missing or zero weight is left
	 * out, so a weight of 0 turns the ad off on that screen.
	 */
	protected ArrayList<String> getScreensOfAd(JSONObject ad) {
		ArrayList<String> screens = new ArrayList<String>();
		
		JSONArray ad_screens = (JSONArray)ad.get("ad_screens");
		for (Object ad_screen_not_typed : ad_screens) {
			JSONObject ad_screen = (JSONObject)ad_screen_not_typed;
			String screenCode = (String) ((JSONObject)ad_screen.get("screen")).get("code");
			Double weight = (Double) ad_screen.get("weight");
			if (weight != null && weight > 0) {
				screens.add(screenCode);
			}
		}
		return screens;
	}
	
	/**
	 * Returns true when the ad may be shown again, and an ad never recorded passes. Otherwise two
	 * limits apply in turn: capping, the most displays allowed within the last capping_duration
	 * hours, and timelapse, the minutes that must pass after lastSeen. As a side effect, old
	 * display stamps are dropped from the stored log.
	 */
	protected boolean isCappingTimelapseOfAd(JSONObject ad) {
		boolean cappingTimelapseOK = true;
		Long ad_id = (Long)ad.get("id");
		String sAdId = ad_id.toString();
		// Reloads from disk so that displays saved earlier by saveUseOfAd are counted.
		loadUsesFromCache();
		
		if (uses != null) {
			System.out.println("Check capping");
			JSONObject adUses = (JSONObject) uses.get(sAdId);
			
			if (adUses != null)
			{
				Date now = new Date();
				Long capping = (Long) ad.get("capping");
				Long cappingPeriod = (Long) ad.get("capping_duration");
				
				System.out.println("Ad already used : "+adUses+" - capping : "+capping);
				
				// A capping of 0 or less turns the count check off, leaving only the timelapse
				// check.
				if (capping > 0) {
					JSONArray adDisplay = (JSONArray)adUses.get("display");
					if (adDisplay != null) {
						// Keep only the displays that fall within the capping period
						JSONArray _displayToCount = new JSONArray();
						for (int i=0; i<adDisplay.size(); i++) {
							String sDate  = (String) adDisplay.get(i);
							Date d = null;
							
							try {
								d = df.parse(sDate);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							if (d != null) {
								// Compares the seconds since the display with the window in
								// seconds. With capping_duration 24 the window is 86400 s, so a
								// display made 25 hours ago is dropped.
								if ((now.getTime() - d.getTime()) / 1000L <= 3600L*cappingPeriod) {
									_displayToCount.add(sDate);
								}
							}
						}
						// Writing back the pruned list keeps uses.json from growing with stamps
						// that can no longer count.
						adUses.put("display", _displayToCount);
						
						System.out.println ("Nb d'utilisation : "+_displayToCount.size()+" - capping : "+capping);
						// The ad stays allowed while the count in the window is below capping.
						// With capping 3, two recent displays still pass and three fail, so at
						// most three displays are made in the window.
						// saveUseOfAd runs after this check, so the current display is not yet
						// counted.
						if (_displayToCount.size() < capping)
							cappingTimelapseOK = true;
						else
							cappingTimelapseOK = false;
						
						uses.put(sAdId, adUses);
						writeUsesInCache();
					}
				
				}
				
				 // When capping has already refused the ad, the timelapse is not checked.
				 if (cappingTimelapseOK) {
					 System.out.println("Capping OK");
					 
					Date lastSeen = null;
					try {
						lastSeen = df.parse((String) adUses.get("lastSeen"));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					if (lastSeen != null) {
						Long timelapse = (Long) ad.get("timelapse");
						if (timelapse != null && timelapse > 0) {
							Date dateLimit = new Date();
							// timelapse is in minutes. With 30, the limit is lastSeen plus
							// 1,800,000 ms, and the ad passes only strictly after that.
							dateLimit.setTime(lastSeen.getTime() + timelapse*60*1000);
							cappingTimelapseOK = now.after(dateLimit);
						}
					}
				}
			}
		}
		System.out.println("Capping OK ? "+cappingTimelapseOK);
		return cappingTimelapseOK;
	}
	
	/**
	 * Records one display at the current time. lastSeen is overwritten and a stamp is appended to
	 * display, with both entries created on first use, and then the whole log is saved.
	 */
	protected void saveUseOfAd(JSONObject ad) {
		loadUsesFromCache();
		if (uses == null)
			uses = new JSONObject();
		
		Long ad_id = (Long)ad.get("id");
		String sAdId = ad_id.toString();
		JSONObject adUses = (JSONObject) uses.get(sAdId);
		
		if (adUses == null)
			adUses = new JSONObject();
		
		adUses.put("lastSeen", df.format(new Date()));
		
		JSONArray adDisplay = (JSONArray)adUses.get("display");
		if (adDisplay == null)
			adDisplay = new JSONArray();
		
		adDisplay.add(df.format(new Date()));
		adUses.put("display", adDisplay);
		
		uses.put(sAdId, adUses);
		
		writeUsesInCache();
	}
	
	/**
	 * Builds the list of ads that can be shown now; a null screen skips the screen test. An ad
	 * passes when its type code is in types, the screen is among its weighted screens, now lies
	 * strictly between its start and end dates, and isCappingTimelapseOfAd allows it. Any error
	 * stops the scan, and the ads collected so far are returned.
	 */
	public JSONArray getAdsOfTypesForScreenName(ArrayList<String> types, String screen) {
		JSONArray availableAds = new JSONArray();
		
		try {
			if (ads != null) {
				for (int i=0; i<ads.size(); i++)
				{
					JSONObject _ad = (JSONObject) ((JSONObject)ads.get(i)).get("ad");
					String _ad_type;
					// Entries with no inner ad object are skipped.
					if (_ad != null)
						_ad_type =  (String) ((JSONObject)_ad.get("ad_type")).get("code");
					else
						continue;
					
					if (_ad_type != null) {
						if (types.contains(_ad_type)) {
							ArrayList<String> screens = getScreensOfAd(_ad);
							if ((screen == null) || screens.contains(screen)) {
								String sStartDate = (String) _ad.get("formatted_start_date");
								String sEndDate = (String) _ad.get("formatted_end_date");
								// These dates carry a zone offset and use a different pattern from
								// df; an ad whose date fails to parse is left out.
								SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
								Date startDate = null;
								Date endDate = null;
								
								try {
									startDate = dateFormatter.parse(sStartDate);
									endDate = dateFormatter.parse(sEndDate);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								
								if (startDate != null && endDate != null) {
									Date now = new Date();
									if (now.after(startDate) && now.before(endDate)) {
										if (isCappingTimelapseOfAd(_ad)) {
											availableAds.add(_ad);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return availableAds;
	}
	
	/**
	 * Starts at 1, which is kept when no screen entry matches; with a null screen the ad-level
	 * weight is used instead. Weights are rounded to the nearest int, so 2.6 counts as 3, and when
	 * several entries match, the last one wins. A value that is not a Double is logged, and the
	 * weight found so far is kept.
	 */
	protected int getWeightOfAdForScreen(JSONObject _ad, String screen) { 
		int weight = 1;
		
		try {
			if (screen != null) {
				JSONArray ad_screens = (JSONArray)_ad.get("ad_screens");
				for (int i=0; i<ad_screens.size(); i++) {
					JSONObject ad_screen = (JSONObject)ad_screens.get(i);
					String codeScreen = (String) ((JSONObject)ad_screen.get("screen")).get("code");
					if (codeScreen.equals(screen))
					{
						weight = (int) Math.round((Double)ad_screen.get("weight"));
					}
				}
			}
			else {
				weight = (int) Math.round((Double)_ad.get("weight"));
			}
		}
		catch (ClassCastException e) {
			Log.d("ISUAdFactory", "CastClassException catched : " +e.getMessage()); 
		}
		
		return weight;
	}
	
	/**
	 * Returns null for a null or empty list, and the only ad when the list holds one.
	 */
	public JSONObject getAdFromAdsForScreen(ArrayList<JSONObject> ads ,String screen) {
		if (ads != null && ads.size() != 0) {
			JSONObject object = ads.get(0);
			if (ads.size() > 1) {
				
				// Each ad index is repeated once per weight unit, so a random pick is weighted
				ArrayList<Integer> idxWeight = new ArrayList<Integer>();
				int idxAd = 0;
				double total = 0.0;
				for (Object _ad_not_typed : ads) {
					JSONObject _ad = (JSONObject)_ad_not_typed;
					int weight = getWeightOfAdForScreen(_ad, screen);
					total += weight;
					
					for (int i=0; i<weight; i++)
						idxWeight.add(new Integer(idxAd));
					idxAd++;
				}
				
				
				if (total > 0) {
					
					// round(random * total) yields 0 to total inclusive, one value more than the
					// table holds. With weights 2 and 1 the table is [0,0,1] and total is 3, so a
					// draw of 3 is out of range and the first ad in the list is returned. The
					// first ad is also returned when all weights are 0.
					int randomValue = (int) Math.round(Math.random() * total);
					
					
					if (randomValue < idxWeight.size()) {
						int selectedIdxAd = idxWeight.get(randomValue);
						return ads.get(selectedIdxAd);
					}
				}
			}
			return object;
		}
		else
			return null;
	}
	
	/**
	 * Returns the URL of the first picture whose view type code equals type, or null when none
	 * matches or the ad has no pictures.
	 */
	public String getAdPictureUrlOfType(String type, JSONObject ad) {
		JSONArray picture_views = (JSONArray)ad.get("picture_views");
		
		if (picture_views != null) {
			if (picture_views.size() > 0) {
				for (int i=0; i<picture_views.size(); i++) {
					JSONObject pictureView = (JSONObject) picture_views.get(i);
					String pictureType = (String) ((JSONObject)pictureView.get("picture_view_type")).get("code");
					
					if (pictureType.equals(type)) {
						return (String) pictureView.get("picture_url"); 
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Flattens ad_params into a code-to-value map; a repeated code keeps its last value.
	 */
	public HashMap<String, String> getParamsOfAd(JSONObject ad) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		JSONArray ad_params = (JSONArray)ad.get("ad_params");
		for (int i=0; i<ad_params.size() ; i++) {
			JSONObject param = (JSONObject) ad_params.get(i);
			String param_code = (String) ((JSONObject)param.get("param")).get("code");
			String value = (String) param.get("value");
			
			params.put(param_code, value);
		}
		
		return params;
	}
	
	public String getTypeOfAd(JSONObject ad) {
		return (String) ((JSONObject)ad.get("ad_type")).get("code");
	}
	
	/**
	 * Splash-screen flow: filter full-screen ads for any screen, pick one by weight, log the
	 * display, and record the view with analytics when that is set up. ComBoardActivity starts
	 * only after the ad's image is loaded, through comboardCallback; with no ad available the app
	 * moves straight to mainClass.
	 */
	public void displayComBoard(Activity splashScreenActivity, String mainClass, HashMap<String, Object> extras) {
		mainActivityClassName = mainClass;
		activity = splashScreenActivity;
		this.extras = extras;
		
		ArrayList<String> adTypes = new ArrayList<String>();
		adTypes.add("FLIP_FULLSCREEN_IPHONE_IPAD");
		
		JSONArray availableAds = getAdsOfTypesForScreenName(adTypes, null);
		System.out.println("Available Ads : "+availableAds);
		
		if (availableAds.size() > 0) {
			JSONObject ad = getAdFromAdsForScreen(availableAds, null);
			saveUseOfAd(ad);
			
			String pictureUrl = getAdPictureUrlOfType("FULL_SCREEN_IPHONE_RETINA_PORTRAIT", ad);
			String link = (String)ad.get("link");
			boolean linkAlertRequired = (boolean)(Boolean)ad.get("is_link_alert_required");
			
			HashMap<String, String> params = getParamsOfAd(ad);
			Log.d("ISUAdFactory", "ad name :" + (String)ad.get("name"));
			if(ISUCountlyUtility.getInstance() != null){
				ISUCountlyUtility.getInstance().recordAdView((String)ad.get("name"), link, "Interstitiel");
			}
			
			// The delay param is in seconds and the intent carries milliseconds, so "5" becomes
			// 5000.
			int delay = Integer.parseInt(params.get("delay"));
			
			System.out.println("Chargement de l'image du ComBoard");
			Intent i = new Intent();
			i.setClass(activity, ComBoardActivity.class);
			i.putExtra("name", (String)ad.get("name"));
			i.putExtra("pictureUrl", pictureUrl);
			i.putExtra("delay", delay*1000);	
			i.putExtra("link", link);
			i.putExtra("is_link_alert_required", linkAlertRequired);
			// Kept in a field because the image callback, not this method, starts the activity.
			nextActivityIntent = i;
			ISUImageCache.getInstance().loadAsync(pictureUrl, new comboardCallback(), context);
		}
		else {
			switchToMainActivity(activity);
		}
	}
	
	/**
	 * Same flow with no main class, so the callback leaves the splash activity running under
	 * ComBoardActivity; when no ad is available this overload starts nothing.
	 */
	public void displayComBoard(Activity splashScreenActivity, HashMap<String, Object> extras) {
		mainActivityClassName = null;
		activity = splashScreenActivity;
		this.extras = extras;
		
		ArrayList<String> adTypes = new ArrayList<String>();
		adTypes.add("FLIP_FULLSCREEN_IPHONE_IPAD");
		
		JSONArray availableAds = getAdsOfTypesForScreenName(adTypes, null);
		System.out.println("Available Ads : "+availableAds);
		
		if (availableAds.size() > 0) {
			JSONObject ad = getAdFromAdsForScreen(availableAds, null);
			saveUseOfAd(ad);
			
			String pictureUrl = getAdPictureUrlOfType("FULL_SCREEN_IPHONE_RETINA_PORTRAIT", ad);
			String link = (String)ad.get("link");
			boolean linkAlertRequired = (boolean)(Boolean)ad.get("is_link_alert_required");
			
			HashMap<String, String> params = getParamsOfAd(ad);
			Log.d("ISUAdFactory", "ad name :" + (String)ad.get("name"));
			if(ISUCountlyUtility.getInstance() != null){
				ISUCountlyUtility.getInstance().recordAdView((String)ad.get("name"), link, "Interstitiel");
			}
			
			int delay = Integer.parseInt(params.get("delay"));
			
			System.out.println("Chargement de l'image du ComBoard");
			Intent i = new Intent();
			i.setClass(activity, ComBoardActivity.class);
			i.putExtra("name", (String)ad.get("name"));
			i.putExtra("pictureUrl", pictureUrl);
			i.putExtra("delay", delay*1000);	
			i.putExtra("link", link);
			i.putExtra("is_link_alert_required", linkAlertRequired);
			nextActivityIntent = i;
			ISUImageCache.getInstance().loadAsync(pictureUrl, new comboardCallback(), context);
		}
	}
	
	/**
	 * With a main class, copies the extras whose value is a Boolean, String, Integer or Float into
	 * the intent and skips other types, then starts it and finishes fromActivity. Without one, it
	 * only finishes fromActivity. overridePendingTransition comes right after startActivity or
	 * finish so the flip animations apply to that switch, and activity is cleared at the end.
	 */
	public void switchToMainActivity(Activity fromActivity) {
		if (mainActivityClassName != null) {
			Intent i = new Intent();
			try {
				i.setClass(fromActivity, Class.forName(mainActivityClassName));
				
				if (extras != null) {
					for (String key : extras.keySet()) {
						Object value = extras.get(key);
						if (value.getClass().equals(Boolean.class)) {
							i.putExtra(key, (boolean) (Boolean) value);
						}
						else if (value.getClass().equals(String.class)) {
							i.putExtra(key, (String) value);
						}
						else if (value.getClass().equals(Integer.class)) {
							i.putExtra(key, (Integer) value);
						}
						else if (value.getClass().equals(Float.class)) {
							i.putExtra(key, (Float) value);
						}
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			fromActivity.startActivity(i);
			fromActivity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
			fromActivity.finish();
		}
		else {
			fromActivity.finish();
			fromActivity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		}
		
		activity = null;
	}
	
	/**
	 * Posts the start of nextActivityIntent to the saved activity's UI thread; the splash is
	 * finished only when a main class was given.
	 */
	private class comboardCallback implements ISUImageCache.ISUImageCallback {

		@Override
		public void onImageLoaded(Drawable image, String url) {
			
			System.out.println("Image loaded : "+url);
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					activity.startActivity(nextActivityIntent);
					
					if (mainActivityClassName != null) {
						activity.finish();
					}
				}
			});
		}
	}
	
	/**
	 * Banner flow for one screen, run on a worker thread: filter up-down and fixed portrait
	 * banners for screenName, pick one by weight, log the display, then fill the view with id
	 * bannerId. The image is taken from the cache only, so a banner whose picture is not cached
	 * yet is not shown. Settings go into fields because the UI runnable, the timers and the
	 * animation listeners read them later.
	 */
	public void displayAdForScreen(Activity activity, int bannerId, String screenName) {
		try {
			this.activity = activity;
			this.screenName = screenName;
			this.bannerId = bannerId;
			
			new Thread() {
				public void run() {
					ArrayList<String> adTypes = new ArrayList<String>();
					adTypes.add("UP_DOWN_BANNER_PORTRAIT");
					adTypes.add("FIXED_BANNER_PORTRAIT");
					JSONArray availableAds = getAdsOfTypesForScreenName(adTypes, ISUAdFactory.this.screenName);
					
					if (availableAds.size() > 0) {
						JSONObject ad = getAdFromAdsForScreen(availableAds, ISUAdFactory.this.screenName);
						saveUseOfAd(ad);
						
						bannerType = (String) ((JSONObject)ad.get("ad_type")).get("code");
						confirmBeforeExit = (boolean)(Boolean)ad.get("is_link_alert_required");
						adLink = (String)ad.get("link");
						// Picture types are tried in order: retina iPhone, then iPhone, then iPad.
						String pictureUrl = getAdPictureUrlOfType("FIXED_BANNER_IPHONE_RETINA_PORTRAIT", ad);
						if (pictureUrl == null)
							pictureUrl = getAdPictureUrlOfType("FIXED_BANNER_IPHONE_PORTRAIT", ad);
						if (pictureUrl == null)
							pictureUrl = getAdPictureUrlOfType("FIXED_BANNER_IPAD_PORTRAIT", ad);
						
						if (pictureUrl != null) {
							System.out.println("Banner picture : "+pictureUrl);
							adDrawable = ISUImageCache.getInstance().drawableFromCache(pictureUrl, ISUAdFactory.this.activity);
							
							if (adDrawable != null) {
								if (bannerType.compareTo("UP_DOWN_BANNER_PORTRAIT") == 0) {
									HashMap<String, String> params = getParamsOfAd(ad);
									bannerDuration = Integer.parseInt(params.get("delay"));
									// Commas become dots, so a value written as 0,5 parses as 0.5
									// seconds.
									String duration = params.get("animDuration").replace(",", ".");
									bannerAnimDuration = Float.parseFloat(duration);
									bannerDelayBeforeShow = Float.parseFloat(params.get("delayBeforeShow"));
									if(ISUCountlyUtility.getInstance() != null){
										ISUCountlyUtility.getInstance()
											.recordAdView((String)ad.get("name"), (String)ad.get("link"), "Bannière extensible");
									}
								}
								else if (ISUCountlyUtility.getInstance() != null){
									ISUCountlyUtility.getInstance()
										.recordAdView((String)ad.get("name"), (String)ad.get("link"), "Bannière fixe");
								}
								
								// Views may be touched only on the UI thread, so the rest of the
								// setup runs there.
								ISUAdFactory.this.activity.runOnUiThread(new Runnable() {
									public void run() {
										try
										{
											bannerImageView = (ImageView)ISUAdFactory.this.activity.findViewById(ISUAdFactory.this.bannerId);
											bannerImageView.setImageDrawable(adDrawable);
										}
										catch (Throwable t)
										{
											t.printStackTrace();
										}
										
										// No click handler is set when the link is missing or
										// empty.
										if (ISUAdFactory.this.adLink != null && !ISUAdFactory.this.adLink.equals("")) {
											bannerImageView.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													// When confirmation is required, the click is
													// recorded and the link opened only after the user
													// confirms; choosing no does nothing.
													if (confirmBeforeExit) {
														new AlertDialog.Builder(ISUAdFactory.this.activity)
															.setIcon(android.R.drawable.ic_dialog_alert)
															.setTitle("Quitter l'application")
															.setMessage("Etes-vous sûr de vouloir quitter l'application?")
															.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	try
																	{
																		if (ISUCountlyUtility.getInstance() != null){
																			if (bannerType.compareTo("UP_DOWN_BANNER_PORTRAIT") == 0) {
																				ISUCountlyUtility.getInstance()
																					.recordAdSelected((String)ad.get("name"), (String)ad.get("link"), "Bannière extensible");
																			}
																			else {
																				ISUCountlyUtility.getInstance()
																					.recordAdSelected((String)ad.get("name"), (String)ad.get("link"), "Bannière fixe");
																			}
																		}
																			
																		// The link opens with ACTION_VIEW, so the system
																		// picks the app that handles it.
																		Intent viewIntent =  new Intent("android.intent.action.VIEW", Uri.parse(adLink));
																		ISUAdFactory.this.activity.startActivity(viewIntent);
																	}
																	catch (Exception e) {
																		e.printStackTrace();
																	}
																}
														   }).setNegativeButton(android.R.string.no, null).show();
													}
													else { 
														try
														{
															if (ISUCountlyUtility.getInstance() != null){
																if (bannerType.compareTo("UP_DOWN_BANNER_PORTRAIT") == 0) {
																	ISUCountlyUtility.getInstance()
																		.recordAdSelected((String)ad.get("name"), (String)ad.get("link"), "Bannière extensible");
																}
																else {
																	ISUCountlyUtility.getInstance()
																		.recordAdSelected((String)ad.get("name"), (String)ad.get("link"), "Bannière fixe");
																}
															}
															
															Intent viewIntent =  new Intent("android.intent.action.VIEW", Uri.parse(adLink));
															ISUAdFactory.this.activity.startActivity(viewIntent);
														}
														catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}

										Timer timer = new Timer();
										// delayBeforeShow is in seconds, so 1.5 gives 1500 ms
										// before TaskShowAds runs.
										timer.schedule(new TaskShowAds(), Math.round(1000*bannerDelayBeforeShow));
									}
								});
							}
						}
						else {
							System.out.println("Cette publicité n'a pas les visuels adéquats pour son affichage");
						}
					}
					else {
						System.out.println("Aucune bannière pour l'écran : "+ISUAdFactory.this.screenName);
					}
				}
			}.start();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Timer tasks run on the Timer's own thread, so each hops to the activity's UI thread before
	 * touching the banner.
	 */
	private class TaskShowAds extends TimerTask
    {
        @Override
        public void run()
        {
                activity.runOnUiThread(new Runnable() {
                        public void run() {
                                showBanner();   
                        }
                });
        }

    }

    private class TaskHideAds extends TimerTask
    {
        @Override
        public void run()
        {
                activity.runOnUiThread(new Runnable() {
                        public void run() {
                                hideBanner();
                        }
                });
        }

    }
	
	/**
	 * Slides the banner in from one own height below to its place over animDuration seconds. When
	 * the slide ends, TaskHideAds is scheduled bannerDuration seconds later, so the hide starts
	 * about delayBeforeShow + animDuration + delay seconds after the view is filled.
	 */
	private Animation bannerSlideUp() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,  
	              Animation.RELATIVE_TO_SELF, 0f,
	              Animation.RELATIVE_TO_SELF, 1f, 
	              Animation.RELATIVE_TO_SELF, 0f);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(Math.round(1000.0f*bannerAnimDuration));
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				System.out.println("Slide Up Start");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				System.out.println("Slide Up End");
				
				Timer timer = new Timer();
				timer.schedule(new TaskHideAds(), bannerDuration*1000);
			}
		});
		
		return anim;
	}
	
	/**
	 * Slides the banner down by its own height. The view is set GONE at the end because a
	 * TranslateAnimation without fill-after snaps back to its start, which would bring the banner
	 * back into view.
	 */
	private Animation bannerSlideDown() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,  
	              Animation.RELATIVE_TO_SELF, 0f,
	              Animation.RELATIVE_TO_SELF, 0f, 
	              Animation.RELATIVE_TO_SELF, 1f);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(Math.round(1000.0f*bannerAnimDuration));
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				System.out.println("Slide down Start");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bannerImageView.setVisibility(View.GONE);
				System.out.println("Slide down end");
			}
		});
		return anim;
	}
	
	/**
	 * A fixed banner is only made visible, with no animation and so no hide timer; an up-down
	 * banner starts the slide-in that leads to hiding.
	 */
	private void showBanner() {
		System.out.println("Show Banner");
		bannerImageView.setVisibility(View.VISIBLE);
		if (bannerType.compareTo("UP_DOWN_BANNER_PORTRAIT") == 0) {
			bannerImageView.startAnimation(bannerSlideUp());
		}
	}
	
	/**
	 * Reached only from TaskHideAds, so only up-down banners are hidden.
	 */
	private void hideBanner() {
		System.out.println("Hide Banner");
		bannerImageView.startAnimation(bannerSlideDown());
	}
}
