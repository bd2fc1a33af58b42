/*
 * Replacement for OpenUDID: a random 64-bit id in hex, made once per install and kept in
 * SharedPreferences.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID = null;

	/** Loads the stored id, or makes and stores one; isInitialized() is true afterwards. */
	public static synchronized void sync(Context context)
	{
		// Unlike OpenUDID, the id is ready as soon as sync returns, so isInitialized() needs no
		// polling.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = String.format("%016x", new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	public static synchronized boolean isInitialized()
	{
		return openUDID != null;
	}

	/** The id, or null before sync. */
	public static synchronized String getOpenUDID()
	{
		return openUDID;
	}
}
