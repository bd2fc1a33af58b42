package tv.torsatec.rendezvous;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import fr.tallanor.framework.push.PushDaemon;

import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.services.NotificationsService;

/**
 * Push service: registers the GCM id with pushd and turns incoming pushes into a notification that
 * opens SplashScreen, which routes on the push's extras.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "GCM registration id : " + registrationId);
		// Each new GCM id is registered with pushd again. A failure is only logged, and nothing
		// here retries it.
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
			// The push is dropped, not kept, so turning notifications back on does not bring it
			// back.
			return;
		}

		// The "message" extra is the text. The whole extras bundle is passed along for
		// SplashScreen's routing.
		NotificationsService.generateNotification(context, intent.getStringExtra("message"), System.currentTimeMillis(),
				intent.getExtras());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "GCM error : " + errorId);
	}
}
