package tv.torsatec.rendezvous;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import fr.tallanor.framework.push.PushDaemon;

import tv.torsatec.rendezvous.activities.SplashScreen;
import tv.torsatec.rendezvous.factories.Preferences;

/**
 * Push service: registers the GCM id with pushd and turns incoming pushes into a notification that
 * opens SplashScreen, which routes on the push's extras.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = "GCMIntentService";

	/** The push extras that SplashScreen reads to choose the screen to open. */
	public static final String[] SPLASH_EXTRAS = { "opponent_id", "fil_id", "open_live_news", "open_url", "open_modal_url" };

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "GCM registration id : " + registrationId);
		PushDaemon.getInstance().register(registrationId, new PushDaemon.OnPushDaemonRegisterListener() {

			@Override
			public void onPushDaemonRegistered(String pId) {
				// A new subscriber has no subscriptions yet.
				PushDaemon.getInstance().subscribeBroadcast();
			}

			@Override
			public void onPushDaemonFailed(String pError) {
				Log.d(TAG, "pushd registration error : " + pError);
			}
		});
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "GCM unregistered : " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The Parameters switch: nothing is posted once the user has turned notifications off.
		if (!Preferences.getInstance().hasUserAllowedNotifications()) {
			return;
		}

		String message = intent.getStringExtra("message");

		Intent notificationIntent = new Intent(context, SplashScreen.class);
		// Without SINGLE_TOP a SplashScreen on top is recreated, so its onCreate reads the extras.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		for (String key : SPLASH_EXTRAS) {
			if (intent.getStringExtra(key) != null) {
				notificationIntent.putExtra(key, intent.getStringExtra(key));
			}
		}
		// UPDATE_CURRENT puts this push's extras in place of those of an earlier pending push.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "GCM error : " + errorId);
	}
}
