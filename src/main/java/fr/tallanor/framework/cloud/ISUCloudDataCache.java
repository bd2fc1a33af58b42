/*
 * Holds the app's single cloud data cache, an ISUDataStorage stored under the name
 * "cloud_data_cache". createInstance builds it, replacing any earlier one, and sets the key limit;
 * getInstance returns it, or null before creation.
 */
package fr.tallanor.framework.cloud;

import android.content.Context;

import fr.tallanor.framework.util.ISUDataStorage;

public class ISUCloudDataCache extends ISUDataStorage
{
	static ISUCloudDataCache instance;
	
	final static String TAG = "ISUCloudDataCache";

	public static ISUCloudDataCache createInstance(Context context, int maxKeys)
	{
		instance = new ISUCloudDataCache(context, "cloud_data_cache");
		instance.setMaximumAllowedKeys(maxKeys);
		return instance;
	}

	public static ISUCloudDataCache getInstance()
	{
		return instance;
	}

	private ISUCloudDataCache(Context context, String fileName)
	{
		super(context, fileName);
	}
}
