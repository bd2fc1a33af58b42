package tv.torsatec.rendezvous;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import replacement.server.ReplacementServer;

import tv.torsatec.rendezvous.factories.DataFactory;

/**
 * The host's part under Robolectric: the replacement server, the app's singletons reset between
 * runs, and a loop that lets timers, AsyncTasks and animations run while the main looper idles.
 */
public final class Host {

	/**
	 * Static helpers only.
	 */
	private Host() {
	}

	/**
	 * Starts the replacement server, forgets the singletons that an earlier run created and lets
	 * the application create its own again for this run's context.
	 */
	public static void prepare() throws Exception {
		// The server is started before the application recreates its singletons, because they may
		// contact it on creation.
		ReplacementServer.start();
		for (String name : new String[] { "tv.torsatec.rendezvous.factories.Preferences",
				"tv.torsatec.rendezvous.factories.DataFactory", "com.selvobex.performance.ads.ISUAdFactory",
				"com.selvobex.performance.ads.ISUImageCache", "com.selvobex.performance.ISUHitsFactory",
				"fr.tallanor.framework.cloud.ISUCloudUserClient", "fr.tallanor.framework.push.PushDaemon",
				"fr.tallanor.framework.net.ISUHttpRequestCache", "fr.tallanor.framework.location.LocationFactory" }) {
			// Only static fields whose declared type is exactly the class itself are cleared.
			// Other statics keep their values, and a field declared with a supertype would be left
			// set.
			for (Field field : Class.forName(name).getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		((RdvEtiApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** Idles the main looper, 50 ms of clock at a time, until the condition holds; false on timeout. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// The deadline is wall clock. Each pass advances the main looper by 50 ms, then sleeps 20
		// ms so threads outside the looper, such as network work, make progress.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Idles until the condition holds, failing the test after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails with no message; callers that need one assert on runUntil themselves.
		assertTrue(Host.runUntil(condition, 20000));
	}

	/** Loads the feed from data-service into a new DataFactory, as the splash does. */
	public static DataFactory loadFeed() throws Exception {
		final DataFactory data = DataFactory.createInstance(RuntimeEnvironment.getApplication());
		data.updateData(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return data.hasData();
			}
		});
		return data;
	}

	/** Waits for the app to start an activity, and starts that one; null when none comes. */
	public static Activity next(long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so it cannot be read again
				// afterwards.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		return next[0] == null ? null : open(next[0]);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		// The intent must name an explicit component; an implicit intent has none to load.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Posted work from resume runs before the activity is returned.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The texts of the shown TextViews (buttons included) under the view, in layout order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped with its whole subtree, even children that are
		// visible themselves.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons extend TextView, so their labels are collected. Empty texts add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
