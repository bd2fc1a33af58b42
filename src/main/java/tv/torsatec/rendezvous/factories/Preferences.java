package tv.torsatec.rendezvous.factories;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import fr.tallanor.framework.push.PushDaemon;

import tv.torsatec.rendezvous.RdvEtiApplication;

/**
 * Process-wide access to the private "settings" preferences file; every setter writes with
 * commit(), so each call blocks until the value is on disk.
 */
public class Preferences {

	private SharedPreferences preferences;
	private static Preferences instance;
	
	/**
	 * Lazily creates the single instance; there is no synchronization, so two threads calling this
	 * first at the same time could each build one.
	 */
	public static Preferences getInstance()
	{
		if (instance == null)
			instance = new Preferences();
		
		return (instance);
	}
	
	private Preferences()
	{
		// Reads the application context, so the application must be created before the first
		// getInstance() call.
		preferences = RdvEtiApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	/**
	 * Resets the user id to 0 and the token expiry to 0, which are the same values the getters
	 * return when nothing is stored, so a cleared session looks like a fresh install.
	 */
	public void clear()
	{
		setUserId(0);
		setFacebookAccessExpires(0);
		setFacebookAccessToken(null);
	}
	
	public void setUserId(int i)
	{
		Editor editor = preferences.edit();
		editor.putInt("user_id", i);
		editor.commit();
	}
	
	/**
	 * Get the user internal id
	 * @return User internal id
	 */
	public int getUserId()
	{
		// 0 means no user id has been stored.
		return (preferences.getInt("user_id", 0));
	}
	
	/**
	 * Set the user facebook id
	 * @param id User facebook id
	 */
	public void setFacebookId(String id)
	{
		Editor editor = preferences.edit();
		editor.putString("fb_id", id);
		editor.commit();
	}
	
	public String getFacebookName()
	{
		return preferences.getString("fb_name", null);
	}
	
	public void setFacebookName(String name)
	{
		Editor editor = preferences.edit();
		editor.putString("fb_name", name);
		editor.commit();
	}
	
	/**
	 * Get the user facebook id
	 * @return User facebook id
	 */
	public String getFacebookId()
	{
		return (preferences.getString("fb_id", null));
	}
	
	/**
	 * Set the last data update
	 * @param i Timestamp
	 */
	public void setLastDataUpdate(long i)
	{
		Editor editor = preferences.edit();
		editor.putLong("data_update", i);
		editor.commit();
	}
	/**
	 * Get the last data update
	 * @return Timestamp
	 */
	public long getLastDataUpdate()
	{
		return (preferences.getLong("data_update", 0));
	}
	
	/**
	 * Set the user's access token
	 * @param i Access token
	 */
	public void setFacebookAccessToken(String i)
	{
		Editor editor = preferences.edit();
		editor.putString("fb_access_token", i);
		editor.commit();
	}
	/**
	 * Get the user's access token
	 * @return Facebook access token
	 */
	public String getFacebookAccessToken()
	{
		return (preferences.getString("fb_access_token", null));
	}
	
	/**
	 * Set the user's access expiration
	 * @param i Date
	 */
	public void setFacebookAccessExpires(long i)
	{
		Editor editor = preferences.edit();
		editor.putLong("fb_access_expires", i);
		editor.commit();
	}
	/**
	 * Get the user's access expiration
	 * @return Facebook Access expiration
	 */
	public long getFacebookAccessExpires()
	{
		return (preferences.getLong("fb_access_expires", 0));
	}
	
	public void setCanLocateUser(boolean i)
	{
		Editor editor = preferences.edit();
		editor.putBoolean("can_locate", i);
		editor.commit();
	}
	
	public boolean canLocateUser()
	{
		return (preferences.getBoolean("can_locate", false));
	}
	
	/**
	 * The product id itself is the preference key, so an id equal to another key here, such as
	 * "can_locate", would share that entry.
	 */
	public void setInAppPurchaseState(String skuId, boolean purchased)
	{
		Editor editor = preferences.edit();
		editor.putBoolean(skuId, purchased);
		editor.commit();
	}
	
	public boolean isInAppPurchased(String skuId)
	{
		return (preferences.getBoolean(skuId, false));
	}
	
	public boolean hasUserAllowedNotifications()
	{
		// Defaults to true, so notifications count as allowed until the user turns them off; live
		// notifications below default to false.
		return (preferences.getBoolean("notifications_allowed", true));
	}
	
	public void allowNotification(boolean allow)
	{
		Editor editor = preferences.edit();
		editor.putBoolean("notifications_allowed", allow);
		editor.commit();
	}
	
	public boolean hasUserAllowedNotificationsLive()
	{
		return (preferences.getBoolean("notifications_live_allowed", false));
	}
	
	public void allowNotificationLive(boolean allow)
	{
		Editor editor = preferences.edit();
		editor.putBoolean("notifications_live_allowed", allow);
		editor.commit();
	}
	
	public boolean hasViewedHelper()
	{
		return (preferences.getBoolean("helper_viewed", false));
	}
	
	/**
	 * Overload of the getter name that acts as a setter.
	 */
	public void hasViewedHelper(boolean viewed)
	{
		Editor editor = preferences.edit();
		editor.putBoolean("helper_viewed", viewed);
		editor.commit();
	}
	
	public void setPushdId(String pushdId)
	{
		Editor editor = preferences.edit();
		editor.putString("pushd_id", pushdId);
		editor.commit();
	}
	
	/**
	 * The pushd id that PushDaemon.register obtained and keeps in its own store.
	 */
	public String getPushdId()
	{
		return (PushDaemon.getInstance().getPushdId());
	}
}
