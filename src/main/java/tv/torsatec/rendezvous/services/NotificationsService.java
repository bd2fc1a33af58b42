/*
 * Runs as an IntentService whose onCreate starts a background Timer task, and offers a static
 * helper that posts a notification leading to SplashScreen. The task waits until DataFactory's
 * singleton exists and its alerts list is non-empty. onHandleIntent does nothing with incoming
 * intents.
 */
package tv.torsatec.rendezvous.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.activities.SplashScreen;
import tv.torsatec.rendezvous.factories.DataFactory;

public class NotificationsService extends IntentService {

	public static final String TAG = "NotificationsService";
	
	public NotificationsService() {
		super("Notifications locales");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "service started");
		
		TimerTask timer = new TimerTask() {
			
			@Override
			public void run() {
				// Polls once a second on the Timer thread until the DataFactory instance exists
				// and its alerts list is non-null and non-empty. The task then returns.
				while (DataFactory.getInstance() == null || DataFactory.getInstance().alerts == null || DataFactory.getInstance().alerts.size() == 0) {
					Log.d(TAG, "wait for Alert to be not null");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		
		// Runs the task once after a 100 ms delay on a new Timer thread, so onCreate returns
		// without waiting.
		new Timer().schedule(timer, 100);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "service stopped");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}
	
	/**
	 * Posts a notification that opens SplashScreen with the given extras (a push's routing extras).
	 */
	 public static void generateNotification(Context context, String message, long when, Bundle extras) {
        int icon = R.drawable.icon;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, SplashScreen.class);
        // If SplashScreen is already on top, it receives the intent instead of a new instance
        // starting, and any activities above it are cleared.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(extras);
        // UPDATE_CURRENT puts this call's extras in place of those of an earlier pending one.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        notification.setLatestEventInfo(context, title, message, intent);
        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Every call uses id 0, so a new notification replaces the one already shown.
        notificationManager.notify(0, notification);
    }
}
