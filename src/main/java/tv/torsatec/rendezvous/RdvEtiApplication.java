/*
 * Android Application subclass that, when the process starts, keeps the application context in a
 * static field, creates the statistics, ad, push and cloud client singletons, and registers the
 * ActiveAndroid model classes.
 */
package tv.torsatec.rendezvous;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.cloud.ISUCloudUserClient;
import fr.tallanor.framework.cloud.models.Category;
import fr.tallanor.framework.cloud.models.Picto;
import fr.tallanor.framework.cloud.models.Point;
import fr.tallanor.framework.cloud.models.PointList;
import fr.tallanor.framework.cloud.models.PointPicto;
import fr.tallanor.framework.cloud.models.PointPicture;
import fr.tallanor.framework.cloud.models.PointTag;
import fr.tallanor.framework.cloud.models.ShortMessage;
import fr.tallanor.framework.cloud.models.ShortMessageList;
import fr.tallanor.framework.cloud.models.Tag;
import fr.tallanor.framework.cloud.models.Zone;
import fr.tallanor.framework.cloud.models.ZonePoint;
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
		// Stored before the createInstance calls below, which receive it.
		context = getApplicationContext();

		ISUCountlyUtility.createInstance(context, "http://countly.example", "YOUR_COUNTLY_APP_KEY");
		ISUAdFactory.createInstance(context, "YOUR_APPLICATION_CODE");
		PushDaemon.createInstance(context);
		ISUCloudUserClient.createInstance("YOUR_ISUCLOUD_API_KEY");
		// Only the model classes listed here are registered with ActiveAndroid.
		ActiveAndroid.initialize(context, Zone.class, ZonePoint.class, ShortMessageList.class, ShortMessage.class,
				PointList.class, Category.class, Tag.class, Picto.class, Point.class, PointTag.class, PointPicto.class,
				PointPicture.class);
	}

	/**
	 * Static access for code without a Context; returns null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}
}
