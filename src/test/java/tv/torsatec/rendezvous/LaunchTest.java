/*
 * Drives the app's launch through SplashScreen, and its push handling through GCMIntentService,
 * under Robolectric with native graphics. Each test starts from Host.prepare, opens the splash
 * with a launcher intent, or hands an intent straight to the service. It then reads what the app
 * did from the shadow application's queue of started activities and services, the notification
 * manager and the replacement server. "replacement.broken." properties make one host answer badly;
 * tearDown clears both hosts used here so no test leaves a broken host behind.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.ChatMessages;
import tv.torsatec.rendezvous.activities.Comments;
import tv.torsatec.rendezvous.activities.ExpeditionsList;
import tv.torsatec.rendezvous.activities.FirstLaunchHelp;
import tv.torsatec.rendezvous.activities.ModalPush;
import tv.torsatec.rendezvous.activities.SplashScreen;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;

/**
 * Issue 6: the splash loads, preloads and routes in every case; a push reaches the app and opens the right screen.
 * Native graphics: the legacy BitmapFactory decodes any missing cache file, so no image would be downloaded or fail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	/**
	 * Prefix for the property keys; the host name is appended, as in the two cleared in tearDown.
	 */
	private static final String BROKEN = "replacement.broken.";

	/**
	 * JUnit makes a new instance for each test, so this holds that run's application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@After
	public void tearDown() {
		System.clearProperty(BROKEN + "data-service.example");
		System.clearProperty(BROKEN + "media.example");
	}

	@Test
	public void launchSavesAndPreloadsTheFeedRoutesToTheHelpThenToTheListFromTheSavedFeed() throws Exception {
		// First launch: the help has not been seen, so the splash must route to FirstLaunchHelp.
		SplashScreen splash = (SplashScreen) Host.open(launcher());
		assertTrue(routesTo(FirstLaunchHelp.class));
		// The splash shows 100% only once its preloading is done.
		assertEquals("100%", ((TextView) splash.findViewById(R.id.loadingText)).getText().toString());
		// The served feed is written to api.json in the files directory, which the second launch
		// reads back.
		assertTrue(new File(app.getFilesDir(), "api.json").exists());
		assertEquals(14, DataFactory.getInstance().expeditions.size());

		// The flag must still read true after Host.prepare drops the Preferences singleton, so the
		// second launch goes to the list.
		Preferences.getInstance().hasViewedHelper(true);
		Host.prepare();
		// Logs cleared so the check below sees only the second launch's DataFactory lines.
		ShadowLog.clear();
		Host.open(launcher());
		assertTrue(routesTo(ExpeditionsList.class));
		// "Using data cache" shows the feed came from the saved file; the count of 14 matches the
		// first launch.
		assertTrue(ShadowLog.getLogsForTag(DataFactory.TAG).toString().contains("Using data cache"));
		assertEquals(14, DataFactory.getInstance().expeditions.size());
	}

	@Test
	public void errorStatusAndBodyNotJsonFallBackToTheBundledFeedAndRoute() throws Exception {
		// An error status, then a body that is not JSON: in both cases the app falls back to the
		// bundled feed of 2 expeditions.
		for (String broken : new String[] { "500", "text" }) {
			System.setProperty(BROKEN + "data-service.example", broken);
			// Prepared after the property is set, so each case launches with fresh singletons and
			// a fresh request.
			Host.prepare();
			Host.open(launcher());
			assertTrue(broken, routesTo(FirstLaunchHelp.class));
			assertEquals(2, DataFactory.getInstance().expeditions.size());
		}
	}

	@Test
	public void failedImagesAreCountedSoTheSplashReaches100() throws Exception {
		// Every image request answers 404; failed images must still count toward the progress so
		// the splash reaches 100% and routes.
		System.setProperty(BROKEN + "media.example", "404");
		SplashScreen splash = (SplashScreen) Host.open(launcher());
		assertTrue(routesTo(FirstLaunchHelp.class));
		assertEquals("100%", ((TextView) splash.findViewById(R.id.loadingText)).getText().toString());
	}

	@Test
	public void registrationGetsThePushdIdThatTheNextStartKeepsAndSubscribesTheBroadcasts() throws Exception {
		Host.open(launcher());
		// The splash's first started service is the registration request, handed to the intent
		// service by hand below.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMBaseIntentService.ACTION_REGISTRATION, registration.getAction());
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		final String token = GCMRegistrar.getRegistrationId(app);
		// A one-slot array, since the anonymous Callable can only capture finals.
		final Map<String, Object>[] subscriber = new Map[1];
		// Polls pushd's subscribers until the one with this token has two events, for at most 10
		// s.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Map<String, Object> s : ReplacementServer.pushd().getSubscribers())
					if (token.equals(s.get("token")))
						subscriber[0] = s;
				return subscriber[0] != null && ((List) subscriber[0].get("events")).size() == 2;
			}
		}, 10000));
		assertTrue(((List) subscriber[0].get("events")).contains("broadcast_android"));
		assertEquals(subscriber[0].get("id"), Preferences.getInstance().getPushdId());

		// A second launch after the reset must keep the stored pushd id rather than take a new
		// one.
		Host.prepare();
		Host.open(launcher());
		assertEquals(subscriber[0].get("id"), Preferences.getInstance().getPushdId());
	}

	@Test
	public void pushPostsANotificationOnlyWhenAllowedWhichOpensTheChat() throws Exception {
		// A received push with a message and the id of the person writing.
		Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Bonjour").putExtra("opponent_id", "42");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		// The notification's content intent opens SplashScreen, which routes on from there.
		Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());

		// Loads the feed so the splash can route at once instead of downloading it.
		DataFactory.createInstance(app).loadData();
		Host.open(open);
		// The splash passes opponent_id on to the chat as "other_user_id".
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatMessages.class.getName(), chat.getComponent().getClassName());
		assertEquals("42", chat.getStringExtra("other_user_id"));

		// Cleared first so the count of 0 below comes only from the second push, sent after
		// notifications are turned off.
		notifications.cancelAll();
		Preferences.getInstance().allowNotification(false);
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void splashOpenedWithEachPushExtraRoutesToItsScreen() throws Exception {
		DataFactory.createInstance(app).loadData();
		// Each push extra picks its screen: fil_id opens Comments, open_live_news and
		// open_modal_url open ModalPush with live true and false, open_url starts a VIEW intent on
		// the URL.
		Intent comments = route("fil_id", "10001");
		assertEquals(Comments.class.getName(), comments.getComponent().getClassName());
		assertEquals("10001", comments.getStringExtra("post_id"));
		Intent live = route("open_live_news", "http://live-service.example/news");
		assertEquals(ModalPush.class.getName(), live.getComponent().getClassName());
		assertEquals("http://live-service.example/news", live.getStringExtra("url"));
		assertTrue(live.getBooleanExtra("live", false));
		Intent modal = route("open_modal_url", "http://media.example/modal.html");
		assertEquals(ModalPush.class.getName(), modal.getComponent().getClassName());
		assertFalse(modal.getBooleanExtra("live", false));
		Intent url = route("open_url", "http://shop.example/coffret");
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://shop.example/coffret", url.getDataString());
	}

	private Intent launcher() {
		// An explicit component plus the MAIN action and LAUNCHER category, as a home-screen
		// launch sends it.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SplashScreen.class.getName());
	}

	private Intent route(String extra, String value) throws Exception {
		// The first activity started after opening is taken as the route; the assert names the
		// extra if none comes.
		Host.open(new Intent(app, SplashScreen.class).putExtra(extra, value));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(extra, next);
		return next;
	}

	/** Waits until the app starts the given activity (others, such as the interstitial, are passed over). */
	private boolean routesTo(final Class<?> type) throws Exception {
		return Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Drains the queue on every poll, skipping intents with no component such as a
				// VIEW intent; false after 20 s with no match.
				for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
					if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
						return true;
				return false;
			}
		}, 20000);
	}
}
