/*
 * Wraps the shared Countly analytics instance so that every event carries a "Plateforme" segment
 * set to "Android". createInstance must run first. It initialises Countly with the server URL and
 * app key, and it stores the object that getInstance returns; getInstance returns null before
 * that. The page, tab, push and ad recorders each build a fixed segment map and send one
 * occurrence. The ad recorders choose their event key from the androidSpecificAdTag flag. onStart
 * and onStop pass the session lifecycle calls straight through to Countly.
 */
package fr.tallanor.framework.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class ISUCountlyUtility
{
	/**
	 * Replaced on every createInstance call, and each of those calls runs Countly's init again
	 * with the new arguments.
	 */
	private static ISUCountlyUtility instance;
	
	public final String PLATFORM = "Android";
	/**
	 * When true, ad events go to keys with an "_android" suffix, so "ad_view" becomes
	 * "ad_view_android" and "ad_selected" becomes "ad_selected_android".
	 */
	boolean androidSpecificAdTag = false;

	private ISUCountlyUtility(Context context, String serverURL, String appKey)
	{
		Countly.sharedInstance().init(context, serverURL, appKey);
	}

	public static ISUCountlyUtility createInstance(Context context, String serverURL, String appKey)
	{
		instance = new ISUCountlyUtility(context, serverURL, appKey);
		
		return instance;
	}

	public static ISUCountlyUtility getInstance()
	{
		return instance;
	}
	
	public void useAndroidSpecificAdTag(boolean value)
	{
		androidSpecificAdTag = value;
	}

	public void recordPageView(String name)
	{
		Map<String, String> segments = new HashMap<String, String>();
		segments.put("Plateforme", PLATFORM);
		segments.put("Nom", name);

		Countly.sharedInstance().recordEvent("page_view", segments, 1);
	}

	public void recordTabView(String name)
	{
		Map<String, String> segments = new HashMap<String, String>();
		segments.put("Plateforme", PLATFORM);
		segments.put("Nom", name);

		Countly.sharedInstance().recordEvent("tab_view", segments, 1);
	}
	
	public void recordPushOpening(String message)
	{
		Map<String, String> segments = new HashMap<String, String>();
		segments.put("Plateforme", PLATFORM);
		segments.put("Message", message);

		Countly.sharedInstance().recordEvent("push_opening", segments, 1);
	}

	public void recordAdView(String publisher, String adURL, String type)
	{
		Map<String, String> segments = new HashMap<String, String>();
		segments.put("Plateforme", PLATFORM);
		segments.put("Nom", publisher);
		segments.put("Lien", adURL);
		segments.put("Type", type);

		if (androidSpecificAdTag == true)
			Countly.sharedInstance().recordEvent("ad_view_android", segments, 1);
		else
			Countly.sharedInstance().recordEvent("ad_view", segments, 1);
	}

	public void recordAdSelected(String publisher, String adURL, String type)
	{
		Map<String, String> segments = new HashMap<String, String>();
		segments.put("Plateforme", PLATFORM);
		segments.put("Nom", publisher);
		segments.put("Lien", adURL);
		segments.put("Type", type);

		if (androidSpecificAdTag == true)
			Countly.sharedInstance().recordEvent("ad_selected_android", segments, 1);
		else
			Countly.sharedInstance().recordEvent("ad_selected", segments, 1);
	}

	/**
	 * Sends the key with only the platform segment; count is the number of occurrences Countly
	 * adds for this event.
	 */
	public void recordEvent(String key, int count)
	{
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count);
	}

	/**
	 * Same as the previous method, with sum passed to Countly as the event's summed value; for
	 * example, count 2 and sum 30 add two occurrences totalling 30.
	 */
	public void recordEvent(String key, int count, int sum)
	{
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
	}

	/**
	 * A null map is replaced by a new one. A non-null map is the caller's own map, and this method
	 * writes the "Plateforme" entry into it, overwriting any value already under that key.
	 */
	public void recordEvent(String key, Map<String, String> segmentation, int count)
	{
		if (segmentation == null)
			segmentation = new HashMap<String, String>();

		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count);
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count, int sum)
	{
		if (segmentation == null)
			segmentation = new HashMap<String, String>();

		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
	}

	public void onStart()
	{
		Countly.sharedInstance().onStart();
	}

	public void onStop()
	{
		Countly.sharedInstance().onStop();
	}
}
