/*
 * Collects app-usage hits on an Android device and sends them to the backoffice in batches.
 * saveHit turns an action and message into a Hashtable of device, app and time details and appends
 * it to a list guarded by its own monitor. A Timer started in the constructor flushes that list
 * every ten seconds through ISUBackofficeRequest.saveHits, and tagStopApplication flushes it at
 * once. createInstance must run before sharedInstance, which otherwise returns null, and
 * tagStartApplication should come before tagStopApplication so the session length has a start
 * time.
 */
package com.selvobex.performance;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ISUHitsFactory
{	
	/**
	 * Shared with the timer thread and with ISUBackofficeRequest.saveHits, which copies, clears
	 * and refills it; each add and bulk change holds this list's lock.
	 */
	private ArrayList<Hashtable<String, Object>> hits = new ArrayList<Hashtable<String, Object>>();
	private String applicationCode;
	protected Activity activity;
	protected String udid;
	private long startTimestamp;
	
	/**
	 * Set by the first createInstance call; later calls return it whatever activity or code they
	 * pass.
	 */
	private static ISUHitsFactory instance;
	
	public ISUHitsFactory(final Activity activity, String pApplicationCode)
	{	
		this.applicationCode = pApplicationCode;
		this.activity = activity;
		// The udid must be set before the timer starts, since each flush sends it.
		udid = getUDID();
		
		Timer timer = new Timer();
		// The first run comes after 10000 ms, then one every 10000 ms; Timer runs the task on its
		// own thread, so the blocking request never holds the UI thread.
		timer.schedule(new TimerTask()
		{	
			public void run()
			{
				if (hits.size() > 0)
				{
					ISUBackofficeRequest backofficeRequest = new ISUBackofficeRequest(udid, applicationCode);
					backofficeRequest.saveHits(hits);
				}
			};
		}, 10000, 10000);
	}
	
	public static ISUHitsFactory createInstance(Activity activity, String pApplicationCode)
	{
		if (instance == null)
		{
			instance = new ISUHitsFactory(activity, pApplicationCode);
		}
		return instance;
	}
	
	public static ISUHitsFactory sharedInstance()
	{
		return instance;
	}
	
	public void saveHit(String action, String msg, float latitude, float longitude)
	{
		// The stamp is local time to the second, in year-month-day hour:minute:second form.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Hashtable rejects null values, so a null message becomes an empty string; the action
		// must be non-null.
		if (msg == null) msg = "";
		
		Hashtable<String, Object> hitInfos = new Hashtable<String, Object>();
		hitInfos.put("action", action);
		hitInfos.put("msg", msg);
		hitInfos.put("latitude", new Float(latitude));
		hitInfos.put("longitude", new Float(longitude));
		hitInfos.put("stamps", dateFormatter.format(new Date()));
		hitInfos.put("deviceType", "Android");
		hitInfos.put("osVersion", Build.VERSION.RELEASE);
		hitInfos.put("appVersion", getApplicationVersion());
		hitInfos.put("lang", activity.getResources().getConfiguration().locale.toString());
		hitInfos.put("orientation", new Integer(getOrientation()));
		synchronized (hits) {
			hits.add(hitInfos);
		}
	}

	/**
	 * Hits saved this way carry 0 for both coordinates.
	 */
	public void saveHit(String action, String msg)
	{					
		saveHit(action, msg, 0, 0);
	}
	
	public void tagStartApplication()
	{
		saveHit("application.start", "");
		startTimestamp = System.currentTimeMillis();
	}
	
	public void tagStopApplication()
	{
		// Whole seconds since tagStartApplication, e.g. 90500 ms gives "90"; without a prior
		// start, startTimestamp is 0 and this counts seconds since the epoch.
		long duration = (System.currentTimeMillis() - startTimestamp) / 1000;
		saveHit("application.stop", new Long(duration).toString());
		// Flushes on the caller's thread, so this call blocks until the request ends.
		if (hits.size() > 0)
		{
			ISUBackofficeRequest backofficeRequest = new ISUBackofficeRequest(udid, applicationCode);
			backofficeRequest.saveHits(hits);
		}
	}

	public void tagOpenPush(String pushId)
	{
		saveHit("push.broadcast.open", pushId);
	}

	public void tagOpenFlood(String floodId)
	{
		saveHit("push.flood.open", floodId);
	}
	
	/**
	 * Builds one UUID from three device identifiers: the Android id's hash fills the high 64 bits,
	 * and the telephony device id and SIM serial hashes fill the low 64 bits. Prefixing "" turns a
	 * null identifier into the string "null" before hashing.
	 */
	protected String getUDID()
	{
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE); 

		final String tmDevice = "" + tm.getDeviceId(); 
		final String tmSerial = "" + tm.getSimSerialNumber(); 
		final String androidId = "" + Settings.Secure.getString(
				activity.getContentResolver(), 
				Settings.Secure.ANDROID_ID);          
		UUID deviceUuid = new UUID(  
		        androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		return deviceUuid.toString();
	}
	
	/**
	 * Returns an empty string if the package lookup throws.
	 */
	protected String getApplicationVersion()
	{
		String version = "";
		try
		{
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e)
		{
			System.out.println("getApplicationVersion Error" + e.getLocalizedMessage());
		}
	    return version;
	}
	
	protected int getOrientation()
	{
		Display getOrient = activity.getWindowManager().getDefaultDisplay();
		// The orientation comes from the configuration: the display only gives its rotation.
		Configuration config = activity.getResources().getConfiguration();
		int orientation = config.orientation;
		// Sometimes you may get undefined orientation Value is 0
		// simple logic solves the problem compare the screen
		// X,Y Co-ordinates and determine the Orientation in such cases
		if(orientation ==Configuration.ORIENTATION_UNDEFINED)
		{
			// Equal sides count as square, e.g. 800x800; 480x800 is portrait and 800x480
			// landscape.
			if(getOrient.getWidth() == getOrient.getHeight())
				orientation = Configuration.ORIENTATION_SQUARE;
			else if(getOrient.getWidth() < getOrient.getHeight()) 
				orientation = Configuration.ORIENTATION_PORTRAIT;
			else orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation; 
	}
}
