package fr.tallanor.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Basic key/value storage backed by SharedPreferences.
 * */
public class ISUDataStorage {
	static final String TAG = "ISUDataStorage";
	
	String dataFile;
	HashMap<String, String> hash;
	SharedPreferences prefs;
	
	//flag set whenever data is changed while editing. If true, a request for sync() is sent.
	//there is a delay between set() (or delete) call and sync() call to avoid multiple syncs when editing multiple keys at once.
	boolean willSync; 
	
	//max allowed keys. If current number of keys exceed this value, keys are removed on sync.
	int maxKeyCount = 25;  
	
	public ISUDataStorage (Context c, String fileName)
	{
		// Prefix keeps these preference files apart from others in the app; the same fileName
		// always maps to the same file.
		dataFile = "isudatastorage_"+fileName;
		prefs = c.getSharedPreferences(dataFile, Context.MODE_PRIVATE);
		hash = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, String> prefMap = (Map<String, String>) prefs.getAll();
		for (String key : prefMap.keySet()) {
			hash.put(key, prefMap.get(key));
		}
		willSync = false;
	}
	
	public synchronized void clear()
	{
		Log.w(TAG,"Clearing data stored in "+dataFile);
		hash.clear();
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}
	
	public synchronized String set(String key, String value)
	{
		// Called before the map changes; the write itself happens at least two seconds later on
		// the timer thread.
		onKeyChanged(key);
		return hash.put(key, value);
	}
	
	public synchronized String get(String key)
	{
		return hash.get(key);
	}
	
	public synchronized void delete(String key)
	{
		hash.remove(key);
		onKeyChanged(key);
	}
	
	public synchronized boolean containsKey(String key)
	{
		// A key stored with a null value counts as absent.
		return hash.get(key) != null;
	}
	
	public void setMaximumAllowedKeys(int keysCount)
	{
		Log.w(TAG,"max allowed keys : "+keysCount);
		maxKeyCount = keysCount;
	}
	
	public int getMaximumAllowedKeys()
	{
		return maxKeyCount;
	}
	
	@SuppressWarnings("unused")
	private synchronized void sync()
	{
		if(prefs != null && hash != null) {
			Log.d(TAG,"Syncing data with "+dataFile);
			SharedPreferences.Editor edit = prefs.edit();
			// The file is rewritten from the map, so keys removed in memory disappear from storage
			// too.
			edit.clear();
			Log.d(TAG,"key count : "+hash.size());
			if(hash.size() > maxKeyCount)
			{
				Log.d(TAG, "hash exceed max key count, removing some elements...");
				while (hash.size()>maxKeyCount)
				{
					// HashMap iteration order is unspecified, so which keys are dropped is
					// arbitrary, not the oldest.
					String key = hash.keySet().iterator().next();
					Log.d(TAG, "removing object for key: "+key);
					hash.remove(key);
				} 
			}
			for (String key : hash.keySet()) {
				edit.putString(key, hash.get(key));
			}
			edit.commit();
			willSync = false;
			Log.d(TAG,"Syncing done");
		}
		else {
			Log.e(TAG,"Syncing error");
		}
	}

	@SuppressWarnings("unused")
	private void onKeyChanged(String key)
	{
		//delay sync to avoid unnecessary syncs when set() is called for a lot of keys...
		Log.d(TAG,"onKeyChanged called for key "+key);
		// Only one sync is pending at a time; changes made before it runs are written by that same
		// sync.
		if(!willSync)
		{
			willSync = true;
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					sync();
					timer.cancel();
				}
			};
			// A new Timer, and with it a new thread, is created for each scheduled sync and ends
			// once that sync has run.
			timer.schedule(task, 2000);
			
		}
	}
}
