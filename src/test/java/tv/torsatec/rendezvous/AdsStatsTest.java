/*
 * Robolectric tests for the ad factory, image cache, Countly events and hits factory, checked
 * against ReplacementServer's backoffice and app files. Screens are opened through Host, and each
 * asynchronous step is awaited by asserting that Host.runUntil becomes true within a given number
 * of milliseconds. setUp records the Countly event count so events only sees what the current test
 * recorded. Several tests call loadAds first because the interstitial and banner need their
 * pictures cached.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvobex.performance.ISUBackofficeRequest;
import com.selvobex.performance.ISUHitsFactory;
import com.selvobex.performance.ISUNotificationFactory;
import com.selvobex.performance.ads.ComBoardActivity;
import com.selvobex.performance.ads.ISUAdFactory;
import com.selvobex.performance.ads.ISUImageCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ly.count.android.api.Countly;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.Parameters;
import tv.torsatec.rendezvous.activities.RendezVousList;
import tv.torsatec.rendezvous.factories.DataFactory;

/** Issue 15: the in-house interstitial and banners, the Countly statistics and the other selvobex calls. */
@RunWith(RobolectricTestRunner.class)
public class AdsStatsTest {

	private static final String INTERSTITIAL = "http://media.example/ads/coffret_interstitial_640x960.png";
	private static final String BANNER = "http://media.example/ads/livre_banner_640x100.png";
	private Context context;
	private int firstEvent;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		context = RuntimeEnvironment.getApplication();
		DataFactory.createInstance(context);
		// The Countly shared instance can keep events from earlier tests, so events() starts from
		// this offset.
		firstEvent = Countly.sharedInstance().getEvents().size();
	}

	/** What the splash does on its timer thread, then a wait for the preloaded pictures. */
	private void loadAds() throws Exception {
		ISUAdFactory.sharedInstance().loadAds();
		// Up to 10 s for both pictures to reach the image cache.
		assertTrue(Host.runUntil(() -> cached(INTERSTITIAL) && cached(BANNER), 10000));
	}

	private boolean cached(String url) {
		return ISUImageCache.getInstance().drawableFromCache(url, context) != null;
	}

	private String file(String name) throws Exception {
		// Only the first line is read, so ads.json and uses.json are expected as single-line JSON.
		return new BufferedReader(new InputStreamReader(context.openFileInput(name))).readLine();
	}

	private Intent started(long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		// The lambda stores each polled intent in an array cell, since it cannot assign a local;
		// if nothing starts before the timeout the result is null.
		Host.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** The segmentations of the events recorded under KEY since the test began. */
	private List<Map<String, String>> events(String key) {
		List<Countly.Event> all = Countly.sharedInstance().getEvents();
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Only events after firstEvent are matched, and each matching key adds its segmentation
		// map.
		for (Countly.Event event : all.subList(firstEvent, all.size())) {
			if (event.key.equals(key))
				found.add(event.segmentation);
		}
		return found;
	}

	/** A Parameters screen that comes back from the background, which asks for an interstitial. */
	private Intent interstitialOnReturn(long timeoutMs) throws Exception {
		ActivityController<Parameters> screen = Robolectric.buildActivity(Parameters.class, new Intent(context, Parameters.class)).setup();
		// Pausing then resuming the set-up screen is what asks for the interstitial; the intent it
		// starts is returned.
		screen.pause().resume();
		return started(timeoutMs);
	}

	@Test
	public void interstitialIsLoadedCachedShownForItsDelayAndCappedOnTheNextPick() throws Exception {
		loadAds();
		// The loaded ads.json holds three ads.
		assertEquals(3, ((JSONArray) JSONValue.parse(file("ads.json"))).size());

		Intent intent = interstitialOnReturn(10000);
		assertEquals(ComBoardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(5000, intent.getIntExtra("delay", 0));
		final Activity board = Host.open(intent);
		assertNotNull(((ImageView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
		// The board is expected to finish by itself within 8 s, after its 5000 ms delay.
		assertTrue(Host.runUntil(() -> board.isFinishing(), 8000));

		JSONObject uses = (JSONObject) JSONValue.parse(file("uses.json"));
		// One display is recorded under ad id "1", so a second return within 500 ms starts
		// nothing.
		assertEquals(1, ((JSONArray) ((JSONObject) uses.get("1")).get("display")).size());
		assertNull(interstitialOnReturn(500));
	}

	@Test
	public void bannerSlidesInStaysItsDelaySlidesOutAndATapOpensItsLink() throws Exception {
		loadAds();
		final ImageView banner = (ImageView) Host.open(new Intent(context, RendezVousList.class)).findViewById(R.id.performanceAd);
		// Up to 5 s for the banner to slide in with its picture.
		assertTrue(Host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 5000));
		assertNotNull(banner.getDrawable());
		long shown = System.currentTimeMillis();

		banner.performClick();
		Intent link = started(1000);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://books.example/livre", link.getDataString());

		// The banner must go GONE within 15 s, yet no sooner than 5000 ms after it was seen
		// visible.
		assertTrue(Host.runUntil(() -> banner.getVisibility() == View.GONE, 15000));
		assertTrue(System.currentTimeMillis() - shown >= 5000);
	}

	@Test
	public void statisticsRecordPageTabAdViewAndAdClickWithTheirSegments() throws Exception {
		loadAds();
		Intent intent = interstitialOnReturn(10000);
		Map<String, String> page = new HashMap<String, String>();
		page.put("Plateforme", "Android");
		page.put("Nom", "Paramètres (Android)");
		// Equality with a one-element list also fails if the event was recorded twice.
		assertEquals(Arrays.asList(page), events("page_view"));
		assertEquals(Arrays.asList(page), events("tab_view"));

		View picture = ((ViewGroup) Host.open(intent).findViewById(android.R.id.content)).getChildAt(0);
		picture.performClick();
		// Tapping the interstitial opens a dialog; only its positive button opens the link.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("http://shop.example/coffret", started(1000).getDataString());
		// Ad events keep the page's Plateforme segment and replace Nom with the ad's name.
		Map<String, String> segments = new HashMap<String, String>(page);
		segments.put("Nom", "Coffret DVD – interstitiel");
		segments.put("Lien", "http://shop.example/coffret");
		segments.put("Type", "Interstitiel");
		assertEquals(Arrays.asList(segments), events("ad_view"));
		assertEquals(Arrays.asList(segments), events("ad_selected"));
	}

	@Test
	public void hitsRegistrationIdAndApplicationCodeReachTheBackoffice() throws Exception {
		int hits = ReplacementServer.backoffice().getHits().size();
		int registrations = ReplacementServer.backoffice().getRegistrations().size();
		ISUNotificationFactory.getInstance().setApplicationCode("RDV");
		String code = ISUNotificationFactory.getInstance().getApplicationCode();
		RuntimeEnvironment.setQualifiers("+land");
		// Landscape qualifiers plus a 90° rotation, so every hit must report
		// ORIENTATION_LANDSCAPE.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

		ISUHitsFactory factory = ISUHitsFactory.createInstance(Host.open(new Intent(context, Parameters.class)), code);
		factory.tagStartApplication();
		factory.tagOpenPush("push-7");
		factory.tagStopApplication();
		List<Map<String, Object>> received = ReplacementServer.backoffice().getHits();
		// Three tags give exactly three new hits, checked in order in the action string.
		assertEquals(hits + 3, received.size());
		String actions = "";
		for (Map<String, Object> hit : received.subList(hits, received.size())) {
			actions += hit.get("action") + " ";
			assertEquals(code, hit.get("application"));
			assertEquals("Android", hit.get("deviceType"));
			assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Number) hit.get("orientation")).intValue());
		}
		assertEquals("application.start push.broadcast.open application.stop ", actions);

		new ISUBackofficeRequest(code).saveRegistrionId("reg-42");
		// Index registrations is the first registration added by this test.
		Map<String, Object> registration = ReplacementServer.backoffice().getRegistrations().get(registrations);
		assertEquals("reg-42", registration.get("registrationId"));
		assertEquals(code, registration.get("application"));
		// Registrations carry "android" in lower case, while hits carry "Android".
		assertEquals("android", registration.get("deviceType"));
	}

	@Test
	public void bannerViewAndClickShareOneTypeName() throws Exception {
		loadAds();
		final ImageView banner = (ImageView) Host.open(new Intent(context, RendezVousList.class)).findViewById(R.id.performanceAd);
		// Waits for the click listener rather than visibility, so the tap lands on a wired banner.
		assertTrue(Host.runUntil(() -> banner.hasOnClickListeners(), 5000));
		banner.performClick();
		// Both events must name the same ad type.
		assertEquals(events("ad_view").get(0).get("Type"), events("ad_selected").get(0).get("Type"));
	}

	/** Whether a thread waits to enter the backoffice replacement's handler, i.e. a request is in flight. */
	private static boolean backofficeRequestWaiting() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// A thread BLOCKED inside BackofficeService.handle is taken as an upload in flight,
			// held back by the test's lock on the backoffice.
			if (thread.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(thread.getValue()).contains("BackofficeService.handle"))
				return true;
		}
		return false;
	}

	@Test
	public void aHitAddedWhileHitsAreUploadedGoesWithTheNextUpload() throws Exception {
		int hits = ReplacementServer.backoffice().getHits().size();
		final ISUHitsFactory factory = ISUHitsFactory.createInstance(Host.open(new Intent(context, Parameters.class)), "RDV");
		factory.tagStartApplication();
		Thread upload = new Thread(factory::tagStopApplication);
		// Holding the backoffice's monitor keeps the first upload waiting in the handler while
		// push-8 is tagged.
		synchronized (ReplacementServer.backoffice()) {
			upload.start();
			assertTrue(Host.runUntil(AdsStatsTest::backofficeRequestWaiting, 5000));
			factory.tagOpenPush("push-8");
		}
		upload.join(10000);
		factory.tagStopApplication();
		String actions = "";
		List<Map<String, Object>> received = ReplacementServer.backoffice().getHits();
		for (Map<String, Object> hit : received.subList(hits, received.size()))
			actions += hit.get("action") + " ";
		// The hit added during the first upload goes with the second stop, not the first.
		assertEquals("application.start application.stop push.broadcast.open application.stop ", actions);
	}

	/** The interstitials available once uses.json records displays HOURS_AGO, the last one as last seen. */
	private JSONArray interstitialsAfterDisplays(int... hoursAgo) throws Exception {
		// Dates are written in the format the factory reads back from uses.json.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		JSONArray display = new JSONArray();
		for (int hours : hoursAgo)
			display.add(df.format(new Date(System.currentTimeMillis() - hours * 3600000L)));
		JSONObject ad = new JSONObject();
		ad.put("display", display);
		ad.put("lastSeen", display.get(display.size() - 1));
		JSONObject uses = new JSONObject();
		uses.put("1", ad);
		OutputStream out = context.openFileOutput("uses.json", Context.MODE_PRIVATE);
		out.write(uses.toJSONString().getBytes("UTF-8"));
		out.close();
		// Asks for the available full-screen interstitials with no screen name.
		return ISUAdFactory.sharedInstance().getAdsOfTypesForScreenName(new ArrayList<String>(Arrays.asList("FLIP_FULLSCREEN_IPHONE_IPAD")), null);
	}

	@Test
	public void interstitialShownAsOftenAsItsCappingInThePeriodIsLeftOut() throws Exception {
		loadAds();
		// capping 3 in 24 h, timelapse 30 min
		assertEquals(1, interstitialsAfterDisplays(3, 2).size());
		// Three displays within 24 h reach the capping of 3, so none is left; two displays, the
		// last 2 h ago, are past the 30 min timelapse and leave one.
		assertEquals(0, interstitialsAfterDisplays(3, 2, 1).size());
	}

	@Test
	public void anAdPictureWhoseDownloadBreaksOffIsDownloadedAgainOnTheNextLoad() throws Exception {
		final byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		final ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger answered = new AtomicInteger();
		new Thread(() -> {
			try {
				// Exactly two connections are served, one per load below.
				for (int i = 0; i < 2; i++) {
					Socket socket = server.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Skips the request headers up to the blank line that ends them.
					while (!request.readLine().isEmpty())
						;
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes("UTF-8"));
					// the first answer stops after 16 bytes, and its connection is reset
					out.write(png, 0, i == 0 ? 16 : png.length);
					out.flush();
					if (i == 0) {
						Thread.sleep(300);
						socket.setSoLinger(true, 0);
					}
					socket.close();
					answered.incrementAndGet();
				}
			} catch (Exception e) {
				// closed by the test
			}
		}).start();
		try {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/ads/partner_banner.png";
			final List<Boolean> loaded = Collections.synchronizedList(new ArrayList<Boolean>());
			for (int i = 1; i <= 2; i++) {
				// The callback records whether a drawable came back.
				ISUImageCache.getInstance().loadAsync(url, (drawable, loadedUrl) -> loaded.add(drawable != null), context);
				final int count = i;
				assertTrue(Host.runUntil(() -> loaded.size() == count, 10000));
			}
			// The broken first download yields no drawable, and the second load succeeds.
			assertEquals(Arrays.asList(false, true), loaded);
			// Two answered connections show the second load went back to the network instead of
			// reusing the broken picture.
			assertEquals(2, answered.get());
		} finally {
			// Closing the server makes accept throw, which ends the serving thread.
			server.close();
		}
	}
}
