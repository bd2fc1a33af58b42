package tv.torsatec.rendezvous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.torsatec.rendezvous.activities.SplashScreen;
import tv.torsatec.rendezvous.factories.Preferences;

/**
 * The start (see README): launches SplashScreen with the launcher intent against the replacement
 * server, follows each screen that the app starts, prints its visible texts and saves a PNG of it
 * under target/screens/. -Dstart.helpSeen=true starts on a device where the help was already seen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		// Boolean.getBoolean is true only when the property is "true", ignoring case.
		if (Boolean.getBoolean("start.helpSeen")) {
			Preferences.getInstance().hasViewedHelper(true);
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("tv.torsatec.rendezvous", SplashScreen.class.getName());
		SplashScreen splash = (SplashScreen) Host.open(launcher);
		Activity screen = splash;
		// The walk stops when Host.next gives null.
		for (int step = 1; screen != null; step++) {
			show(screen, step);
			runStartedServices();
			// Host.next waits 5 s once the splash has finished and 60 s before that.
			screen = Host.next(splash.isFinishing() ? 5000 : 60000);
		}
	}

	/** Runs the intent services that the app started (GCM registration hands its id to GCMIntentService). */
	@SuppressWarnings("unchecked")
	private static void runStartedServices() throws Exception {
		Intent service;
		// This drains every started service, including ones started while earlier ones were
		// handled.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			System.out.println("Service: " + service.getComponent().getShortClassName() + " " + service.getAction());
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
			Robolectric.buildIntentService(type, service).create().handleIntent();
		}
	}

	private static void show(Activity activity, int step) throws Exception {
		// The condition is never true, so this just runs the app for 1.5 s to let the screen
		// settle.
		Host.runUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 1500);
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen " + step + ": " + activity.getClass().getSimpleName());
		System.out.println("  " + Host.texts(root));
		// Bitmap.createBitmap throws on a zero width or height, so each side is at least 1 px.
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  saved " + file);
	}
}
