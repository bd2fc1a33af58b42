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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		firstEvent = Countly.sharedInstance().getEvents().size();
	}

	/** What the splash does on its timer thread, then a wait for the preloaded pictures. */
	private void loadAds() throws Exception {
		ISUAdFactory.sharedInstance().loadAds();
		assertTrue(Host.runUntil(() -> cached(INTERSTITIAL) && cached(BANNER), 10000));
	}

	private boolean cached(String url) {
		return ISUImageCache.getInstance().drawableFromCache(url, context) != null;
	}

	private String file(String name) throws Exception {
		return new BufferedReader(new InputStreamReader(context.openFileInput(name))).readLine();
	}

	private Intent started(long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		Host.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** The segmentations of the events recorded under KEY since the test began. */
	private List<Map<String, String>> events(String key) {
		List<Countly.Event> all = Countly.sharedInstance().getEvents();
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Countly.Event event : all.subList(firstEvent, all.size())) {
			if (event.key.equals(key))
				found.add(event.segmentation);
		}
		return found;
	}

	/** A Parameters screen that comes back from the background, which asks for an interstitial. */
	private Intent interstitialOnReturn(long timeoutMs) throws Exception {
		ActivityController<Parameters> screen = Robolectric.buildActivity(Parameters.class, new Intent(context, Parameters.class)).setup();
		screen.pause().resume();
		return started(timeoutMs);
	}

	@Test
	public void interstitialIsLoadedCachedShownForItsDelayAndCappedOnTheNextPick() throws Exception {
		loadAds();
		assertEquals(3, ((JSONArray) JSONValue.parse(file("ads.json"))).size());

		Intent intent = interstitialOnReturn(10000);
		assertEquals(ComBoardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(5000, intent.getIntExtra("delay", 0));
		final Activity board = Host.open(intent);
		assertNotNull(((ImageView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
		assertTrue(Host.runUntil(() -> board.isFinishing(), 8000));

		JSONObject uses = (JSONObject) JSONValue.parse(file("uses.json"));
		assertEquals(1, ((JSONArray) ((JSONObject) uses.get("1")).get("display")).size());
		assertNull(interstitialOnReturn(500));
	}

	@Test
	public void bannerSlidesInStaysItsDelaySlidesOutAndATapOpensItsLink() throws Exception {
		loadAds();
		final ImageView banner = (ImageView) Host.open(new Intent(context, RendezVousList.class)).findViewById(R.id.performanceAd);
		assertTrue(Host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 5000));
		assertNotNull(banner.getDrawable());
		long shown = System.currentTimeMillis();

		banner.performClick();
		Intent link = started(1000);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://books.example/livre", link.getDataString());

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
		assertEquals(Arrays.asList(page), events("page_view"));
		assertEquals(Arrays.asList(page), events("tab_view"));

		View picture = ((ViewGroup) Host.open(intent).findViewById(android.R.id.content)).getChildAt(0);
		picture.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("http://shop.example/coffret", started(1000).getDataString());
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

		ISUHitsFactory factory = ISUHitsFactory.createInstance(Host.open(new Intent(context, Parameters.class)), code);
		factory.tagStartApplication();
		factory.tagOpenPush("push-7");
		factory.tagStopApplication();
		List<Map<String, Object>> received = ReplacementServer.backoffice().getHits();
		assertEquals(hits + 3, received.size());
		String actions = "";
		for (Map<String, Object> hit : received.subList(hits, received.size())) {
			actions += hit.get("action") + " ";
			assertEquals(code, hit.get("application"));
			assertEquals("Android", hit.get("deviceType"));
		}
		assertEquals("application.start push.broadcast.open application.stop ", actions);

		new ISUBackofficeRequest(code).saveRegistrionId("reg-42");
		Map<String, Object> registration = ReplacementServer.backoffice().getRegistrations().get(registrations);
		assertEquals("reg-42", registration.get("registrationId"));
		assertEquals(code, registration.get("application"));
		assertEquals("android", registration.get("deviceType"));
	}

	@Test
	public void bannerViewAndClickShareOneTypeName() throws Exception {
		loadAds();
		final ImageView banner = (ImageView) Host.open(new Intent(context, RendezVousList.class)).findViewById(R.id.performanceAd);
		assertTrue(Host.runUntil(() -> banner.hasOnClickListeners(), 5000));
		banner.performClick();
		assertEquals(events("ad_view").get(0).get("Type"), events("ad_selected").get(0).get("Type"));
	}
}
