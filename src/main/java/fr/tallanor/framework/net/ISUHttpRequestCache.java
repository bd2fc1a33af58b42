/*
 * Keeps one process-wide request cache, an ISUDataStorage named "request_cache" that is capped at
 * maxKeys entries. getInstance returns null until createInstance runs, and each later
 * createInstance call replaces the instance.
 */
package fr.tallanor.framework.net;

import android.content.Context;

import fr.tallanor.framework.util.ISUDataStorage;

public class ISUHttpRequestCache extends ISUDataStorage {
	
	static final String TAG = "ISUHttpRequestCache";
	
	/* Statics */
	static ISUHttpRequestCache instance;

	
	/**
	 * Call this before creating ISUHttpRequest objects, since each one captures the instance in a
	 * field initializer.
	 */
	public static ISUHttpRequestCache createInstance(Context context, int maxKeys)
	{
		instance = new ISUHttpRequestCache(context, "request_cache");
		instance.setMaximumAllowedKeys(maxKeys); // maximum allowed keys
		return instance;
	}
	
	public static ISUHttpRequestCache getInstance()
	{
		return instance;
	}
	
	/*  ******************************************************************************* */
	/*  ********************************* Constructor ********************************* */
	/*  ******************************************************************************* */
	
	private ISUHttpRequestCache(Context context, String cacheName)
	{
		super(context, cacheName);
	}
	
}
