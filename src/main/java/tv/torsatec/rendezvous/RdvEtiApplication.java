package tv.torsatec.rendezvous;

import android.app.Application;
import android.content.Context;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.cloud.ISUCloudUserClient;
import fr.tallanor.framework.push.PushDaemon;

/**
 * Application class: keeps the application context and creates the singletons that the screens
 * dereference.
 */
public class RdvEtiApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		ISUCountlyUtility.createInstance(context, "http://countly.example", "YOUR_COUNTLY_APP_KEY");
		ISUAdFactory.createInstance(context, "YOUR_APPLICATION_CODE");
		PushDaemon.createInstance(context);
		ISUCloudUserClient.createInstance("YOUR_ISUCLOUD_API_KEY");
	}

	public static Context getContext() {
		return context;
	}
}
