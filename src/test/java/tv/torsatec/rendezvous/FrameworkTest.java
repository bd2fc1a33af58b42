/*
 * Exercises the framework's cloud clients, RSS parser, social requests, location tracking, HTTP
 * request cache and cache manager under Robolectric, each call made against the replacement server
 * that Host.prepare starts before every test. Each call is asynchronous: its listener drops the
 * answer into a one-slot array or appends to a list. The test then idles the main looper through
 * Host.runUntil until the slot is filled or the list reaches a count, and asserts on the result.
 * Several tests then change the replacement server's data, or set a "replacement.broken." system
 * property, and call the client again to see what it keeps or replaces.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import com.activeandroid.query.Select;

import fr.tallanor.framework.ISUCacheManager;
import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.cloud.ISUCloudFingerprinting;
import fr.tallanor.framework.cloud.ISUCloudPointsClient;
import fr.tallanor.framework.cloud.ISUCloudShortMessageClient;
import fr.tallanor.framework.cloud.ISUCloudUserClient;
import fr.tallanor.framework.cloud.ISUCloudZoningClient;
import fr.tallanor.framework.cloud.models.Point;
import fr.tallanor.framework.cloud.models.ShortMessage;
import fr.tallanor.framework.cloud.models.User;
import fr.tallanor.framework.cloud.models.Zone;
import fr.tallanor.framework.foursquare.Foursquare;
import fr.tallanor.framework.location.LocationFactory;
import fr.tallanor.framework.models.RssEntry;
import fr.tallanor.framework.net.ISUFoursquareRequest;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.net.ISUHttpRequestCache;
import fr.tallanor.framework.net.ISUTwitterRequest;
import fr.tallanor.framework.rss.RssKeyConfig;
import fr.tallanor.framework.rss.RssParser;
import replacement.server.ReplacementServer;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The framework calls that no screen makes (issue 16), each made as a caller would, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	/**
	 * Refreshed before each test, so every call needing a Context uses this run's application.
	 */
	private Application app;

	@Before
	public void prepare() throws Exception {
		// Must come first: it resets the singletons Host lists (the user client, request cache and
		// location factory among them) and reruns the application's onCreate before anything here
		// touches them.
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	/** Idles until box[0] is set. */
	private static Object await(final Object[] box) throws Exception {
		// The boolean runUntil returns is ignored here; a timeout after 20 s is caught by the
		// assertNotNull below, which fails with "no answer".
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return box[0] != null;
			}
		}, 20000);
		assertNotNull("no answer", box[0]);
		return box[0];
	}

	/**
	 * The condition is never true, so this always runs the looper for the whole ms; it gives
	 * background work time to finish, or to show that it did nothing.
	 */
	private static void idle(long ms) throws Exception {
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	@Test
	public void userIsPostedAndInstallFingerprintedOnceWithItsCampaign() throws Exception {
		// One slot per listener: user gets the Boolean success, print gets a space-joined string
		// of four of the callback's values.
		final Object[] user = new Object[1], print = new Object[1];
		ISUCloudUserClient.getInstance().setOnISUCloudUserListener(new ISUCloudUserClient.OnISUCloudUserListener() {
			public void onISUCloudUserUpdateCompleted(boolean isSuccess) {
				user[0] = isSuccess;
			}
		});
		// The birthday goes in as month/day/year; the check below expects the server to hold it as
		// an ISO instant at midnight UTC, "1990-03-21T00:00:00Z".
		ISUCloudUserClient.getInstance().updateUser(new User(new JSONObject(
				"{\"id\":\"4242\",\"first_name\":\"Léa\",\"last_name\":\"Martin\",\"email\":\"lea@example.com\",\"birthday\":\"03/21/1990\"}")));
		assertEquals(true, await(user));
		// The replacement server keys its subscribers by the user's id string, so "4242" finds the
		// one just posted.
		Map<String, Object> posted = ReplacementServer.cloud().getSubscribers().get("4242");
		assertEquals("Léa", posted.get("first_name"));
		assertEquals("1990-03-21T00:00:00Z", posted.get("birthday"));

		// No start call is made before the await below, so the first fingerprint comes from
		// createInstance itself; the listener, set afterwards, still hears it because the answer
		// is delivered only while await idles the looper.
		ISUCloudFingerprinting fingerprinting = ISUCloudFingerprinting.createInstance(app, "key");
		fingerprinting.setOnISUCloudFingerprintListener(new ISUCloudFingerprinting.OnISUCloudFingerprintListener() {
			public void onISUCloudFingerprintCompleted(boolean success, int userId, int campaignId, String identifier, String channel, String name) {
				print[0] = success + " " + campaignId + " " + identifier + " " + channel;
			}
		});
		assertEquals("true 12 rdv-android-launch facebook", await(print));
		// Install count taken after the first fingerprint; the second startFingerprinting plus 500
		// ms of idling must leave it unchanged, so a device is recorded once.
		int installs = ReplacementServer.cloud().getInstalls().size();
		// The server's installs map is keyed by the device's UDID and holds the user id that the
		// client received.
		assertEquals(fingerprinting.getUserId(), (int) ReplacementServer.cloud().getInstalls().get(fingerprinting.getUDID()));
		fingerprinting.startFingerprinting();
		idle(500);
		assertEquals(installs, ReplacementServer.cloud().getInstalls().size());
	}

	@Test
	public void pointsAreStoredAndALaterUpdateAppliesTheChange() throws Exception {
		// Each callback is logged as "success/cacheUsed", so the order of cached and network
		// answers can be compared as one string.
		final List<String> calls = new ArrayList<String>();
		ISUCloudPointsClient client = ISUCloudPointsClient.getInstance("points-key");
		client.addListener(new ISUCloudPointsClient.ISUCloudPointsRequestListener() {
			public void onISUCloudPointsRequestCompleted(boolean success, boolean cacheUsed) {
				calls.add(success + "/" + cacheUsed);
			}
		});
		// Nothing is stored yet, so the first update gives one call only, a network answer with
		// cacheUsed false.
		client.update(false);
		awaitCalls(calls, 1);
		assertEquals("[true/false]", calls.toString());
		assertEquals(3, client.getList().points().size());
		Point first = client.getPOI(1);
		assertEquals("Exposition photo", first.getTitle());
		assertEquals("Expositions", first.getCategory().getLabel());
		assertEquals(2, first.tags().size());
		assertEquals(1, first.pictos().size());
		assertEquals("http://media.example/cloud/point1_200x200.png", first.pictures().get(0).getNormalPictureUrl());

		// The same one-entry list is used both as point 2's new tags and as its new pictograms.
		Map<String, Object> tag = new HashMap<String, Object>();
		tag.put("id", 9);
		tag.put("label", "Nouveau");
		ReplacementServer.cloud().updatePoint(2, "tags", Arrays.asList(tag));
		ReplacementServer.cloud().updatePoint(2, "pictos", Arrays.asList(tag));
		ReplacementServer.cloud().updatePoint(2, "title", "Projection reportée");
		// Now a list is stored, so the client first answers with it (true/true) and then with the
		// network reply (true/false); two more calls, which is why the wait below is for 3.
		client.update(false);
		awaitCalls(calls, 3);
		assertEquals("[true/false, true/true, true/false]", calls.toString());
		assertEquals("Projection reportée", client.getPOI(2).getTitle());
		assertEquals("Nouveau", client.getPOI(2).tags().get(0).getLabel());
		assertEquals("Nouveau", client.getPOI(2).pictos().get(0).getLabel());
		// Point 1 is unchanged and the count is still 3, so the update replaced point 2 in place
		// rather than adding a copy.
		assertEquals("Exposition photo", client.getPOI(1).getTitle());
		assertEquals(3, client.getList().points().size());
	}

	/**
	 * Unlike await, this does not assert; callers check the list's contents afterwards.
	 */
	private static void awaitCalls(final List<String> calls, final int count) throws Exception {
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return calls.size() >= count;
			}
		}, 20000);
	}

	@Test
	public void shortMessagesAndZonesWithTheirPointsAreStored() throws Exception {
		final Object[] messages = new Object[1], zones = new Object[1];
		ISUCloudShortMessageClient.getInstance("messages-key").addListener(new ISUCloudShortMessageClient.ISUCloudShortMessagesRequestListener() {
			public void onISUCloudShortMessagesRequestCompleted(boolean success, boolean cacheUsed, List<ShortMessage> list) {
				messages[0] = list;
			}
		});
		ISUCloudShortMessageClient.getInstance("messages-key").update(false);
		// Holds the first list the message client hands over.
		List<?> stored = (List<?>) await(messages);
		assertEquals(3, stored.size());
		assertEquals("Posez vos questions pendant le direct.", ((ShortMessage) stored.get(1)).getContent());

		ISUCloudZoningClient.getInstance("zoning-key").addListener(new ISUCloudZoningClient.ISUCloudZoningRequestListener() {
			public void onISUCloudZoningRequestCompleted(boolean success, boolean isCache, List<Zone> list) {
				zones[0] = list;
			}
		});
		ISUCloudZoningClient.getInstance("zoning-key").update(false);
		List<?> zoneList = (List<?>) await(zones);
		assertEquals(2, zoneList.size());
		Zone paris = (Zone) zoneList.get(0);
		assertEquals("Paris centre", paris.getTitle());
		assertEquals(4, paris.points().size());
		// Compared with a 1e-9 tolerance, since latitudes are doubles.
		assertEquals(48.87, paris.points().get(0).getLatitude(), 1e-9);
		// A Zone built straight from JSON, with no request, to check the constructor reads its
		// points from "zone_points".
		Zone lyon = new Zone(new JSONObject("{\"id\":3,\"title\":\"Lyon\",\"zone_points\":[{\"id\":1,\"latitude\":45.76,\"longitude\":4.83}]}"), "zoning-key");
		assertEquals(45.76, lyon.points().get(0).getLatitude(), 1e-9);
	}

	@Test
	public void aReplyWithoutItsListFailsAndKeepsTheStoredOne() throws Exception {
		final List<String> calls = new ArrayList<String>();
		ISUCloudZoningClient zoning = ISUCloudZoningClient.getInstance("zoning-kept");
		// the network's answers only: a client first hands its stored list as a cached answer
		zoning.addListener((success, isCache, list) -> {
			// A listener that ignores every answer where isCache is true only logs network
			// replies, so each update adds exactly one entry.
			if (!isCache)
				calls.add("zones " + success);
		});
		ISUCloudShortMessageClient messages = ISUCloudShortMessageClient.getInstance("messages-kept");
		messages.addListener((success, cacheUsed, list) -> {
			if (!cacheUsed)
				calls.add("messages " + success);
		});
		ISUCloudPointsClient points = ISUCloudPointsClient.getInstance("points-kept");
		points.addListener((success, cacheUsed) -> {
			if (!cacheUsed)
				calls.add("points " + success);
		});
		// The first pass sees normal replies; in the second the property makes the replacement
		// server break its cloud answers, so every network reply fails.
		for (int i = 0; i < 2; i++) {
			if (i == 1)
				System.setProperty("replacement.broken.cloud.service.example", "200");
			try {
				zoning.update(true);
				// Waits for entries one by one (1, 2, 3 in the first pass; 4, 5, 6 in the second)
				// so the three clients log in a fixed order.
				awaitCalls(calls, 3 * i + 1);
				messages.update(true);
				awaitCalls(calls, 3 * i + 2);
				points.update(true);
				awaitCalls(calls, 3 * i + 3);
			} finally {
				// Cleared in finally so a failed wait cannot leave the cloud host broken for later
				// tests.
				System.clearProperty("replacement.broken.cloud.service.example");
			}
		}
		assertEquals("[zones true, messages true, points true, zones false, messages false, points false]", calls.toString());
		// Read straight from the database table by api_key: the 2 zones from the first pass are
		// still stored after the failed reply.
		assertEquals(2, new Select().from(Zone.class).where("api_key = ?", "zoning-kept").execute().size());
		assertEquals(3, messages.getMessages().size());
		assertEquals(3, points.getList().points().size());
	}

	private RssParser rss(String url, final Object[] box) {
		// Maps each RssEntry field to the feed's element name, RSS or Dublin Core; DATE_FORMAT
		// parses dc:date with a numeric zone offset.
		RssKeyConfig keys = new RssKeyConfig();
		keys.KEY_TITLE = "title";
		keys.KEY_LINK = "link";
		keys.KEY_DESCRIPTION = "description";
		keys.KEY_CONTENT = "content:encoded";
		keys.KEY_CREATOR = "dc:creator";
		keys.KEY_DATE = "dc:date";
		keys.KEY_LANGUAGE = "dc:language";
		keys.DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
		// The parser reports through exactly one of these two callbacks, so box ends up holding
		// "received" or "failed".
		return new RssParser(url, keys, new RssParser.RssListener() {
			public void onRssReceived(RssParser parser) {
				box[0] = "received";
			}

			public void onRssFailed(RssParser parser) {
				box[0] = "failed";
			}
		});
	}

	@Test
	public void rssFeedGivesItsEntries() throws Exception {
		Object[] box = new Object[1];
		RssParser parser = rss("http://rss.example/feed.xml", box);
		parser.start();
		assertEquals("received", await(box));
		assertEquals(3, parser.getEntries().size());
		RssEntry entry = parser.getEntries().get(0);
		assertEquals("Nouvelle expédition en Colombie", entry.getTitle());
		assertEquals("La rédaction", entry.getCreator());
		assertTrue(entry.getContent().contains("deux semaines"));
		// The first entry's date lies between 23 and 25 hours before now (82,800,000 to 90,000,000
		// ms), which leaves an hour of slack either way.
		long age = System.currentTimeMillis() - entry.getDate().getTime();
		assertTrue(age > 23 * 3600000L && age < 25 * 3600000L);
		// An entry map with a title and no date key: getDate must give null rather than fail.
		HashMap<String, String> undated = new HashMap<String, String>();
		undated.put("title", "Sans date");
		RssKeyConfig keys = new RssKeyConfig();
		keys.KEY_TITLE = "title";
		keys.DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
		assertNull(new RssEntry(undated, keys).getDate());

		// Emptied so that await waits for the second parser instead of returning the first one's
		// answer.
		box[0] = null;
		parser = rss("http://rss.example/feed.rss", box);
		parser.start();
		assertEquals("received", await(box));
		assertEquals("Le coffret DVD est disponible", parser.getEntries().get(0).getTitle());
	}

	@Test
	public void rssTransportFailureReachesOnRssFailed() throws Exception {
		Object[] box = new Object[1];
		// A host no other test uses, so the request fails in transport and must reach onRssFailed,
		// not hang.
		rss("http://unknown-host.example/feed.xml", box).start();
		assertEquals("failed", await(box));
	}

	@Test
	public void tweetCarriesTheShortenedLink() throws Exception {
		// twitter4j is given fixed credentials and a REST base URL, so the status update goes to
		// that address, where the replacement server answers.
		ConfigurationBuilder conf = new ConfigurationBuilder().setOAuthConsumerKey("consumer").setOAuthConsumerSecret("consumer-secret")
				.setOAuthAccessToken("777-token").setOAuthAccessTokenSecret("token-secret").setRestBaseURL("https://api.twitter.com/1.1/");
		final Object[] box = new Object[1];
		// The current time makes the text differ on every run, so the last stored tweet can be
		// matched to this request.
		String message = "Ce soir sur RDV " + System.currentTimeMillis();
		ISUTwitterRequest request = new ISUTwitterRequest(new TwitterFactory(conf.build()).getInstance(), message,
				new ISUTwitterRequest.ISUTwitterListener() {
					public void onRequestCompleted(String result) {
						box[0] = result;
					}

					public void onRequestFailed(String error) {
						box[0] = "failed " + error;
					}
				});
		request.setLink("http://rss.example/news/3");
		request.setGoogleShortenerApiKey("google-key");
		request.execute();
		String tweeted = (String) await(box);
		// The result is the message, a space, then the short URL: for a 30-character message the
		// URL starts at index 31.
		String shortUrl = tweeted.substring(message.length() + 1);
		assertEquals(message + " " + shortUrl, tweeted);
		// The replacement server maps each short URL back to its long link, proving the link that
		// was shortened is the one set above.
		assertEquals("http://rss.example/news/3", ReplacementServer.twitter().getShortUrls().get(shortUrl));
		List<Map<String, Object>> tweets = ReplacementServer.twitter().getTweets();
		assertEquals(tweeted, tweets.get(tweets.size() - 1).get("text"));
	}

	@Test
	public void foursquareRequestGivesTheBody() throws Exception {
		final Object[] box = new Object[1];
		Bundle params = new Bundle();
		// Latitude and longitude as one comma-joined value, as the venues search takes it.
		params.putString("ll", "48.8566,2.3522");
		params.putString("v", "20130101");
		new ISUFoursquareRequest(new Foursquare(), "venues/search", params, new ISUFoursquareRequest.ISUFoursquareListener() {
			public void onRequestCompleted(String jsonString) {
				box[0] = jsonString;
			}

			public void onRequestFailed(String error) {
				box[0] = "failed " + error;
			}
		}).execute();
		// The listener receives the raw body, so it is parsed here before its meta code and venues
		// are checked.
		JSONObject body = new JSONObject((String) await(box));
		assertEquals(200, body.getJSONObject("meta").getInt("code"));
		assertTrue(body.getJSONObject("response").getJSONArray("venues").length() > 0);
	}

	@Test
	public void locationTrackingHandsOnlyFarFixes() throws Exception {
		// Permission and provider must be set before tracking starts, or no fix would reach the
		// factory.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationFactory.createInstance(app, 0, 100);
		final List<Location> fixes = new ArrayList<Location>();
		LocationFactory.getInstance().addLocationFactoryListener(new LocationFactory.LocationFactoryListener() {
			public void onLocationChanged(Location newLocation) {
				fixes.add(newLocation);
			}
		});
		LocationFactory.getInstance().startLocationTracking();
		// The second point is about 44 m north of the first (0.0004 degrees) and the third about
		// 1.1 km (0.01 degrees), so only the first and third are expected through.
		double[][] path = { { 48.8566, 2.3522 }, { 48.8570, 2.3522 }, { 48.8666, 2.3522 } };
		for (double[] p : path) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(p[0]);
			fix.setLongitude(p[1]);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(fix);
			// Idles between fixes so each one is delivered before the next is simulated.
			idle(100);
		}
		assertEquals(2, fixes.size());
		assertEquals(48.8666, fixes.get(1).getLatitude(), 1e-9);
		// The current location is the last fix handed on, not the skipped near one.
		assertEquals(fixes.get(1), LocationFactory.getInstance().getCurrentLocation());
	}

	@Test
	public void requestCacheAnswersFirstThenTheNetwork() throws Exception {
		ISUHttpRequestCache.createInstance(app, 10);
		final List<String> answers = new ArrayList<String>();
		// The first request finds nothing cached and gives a single network answer; the second
		// gives the cached copy first and then the network one, so the wait goes to 1 and then to
		// 3.
		for (int i = 1; i <= 2; i++) {
			ISUHttpRequest request = new ISUHttpRequest("http://rss.example/feed.xml");
			request.canUseCache(true);
			request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
				public void onISUHttpRequestCompleted(ISUHttpRequest r) {
					// Logs where each answer came from and whether its body holds a word from the
					// feed.
					answers.add(r.isFromCache() + " " + r.getResult().contains("Colombie"));
				}

				public void onISUHttpRequestFailed(String error) {
					answers.add("failed " + error);
				}
			});
			request.execute();
			awaitCalls(answers, i == 1 ? 1 : 3);
		}
		assertEquals("[false true, true true, false true]", answers.toString());
	}

	@Test
	public void getParameterValueWithSpacesAndCommaReachesTheServer() throws Exception {
		ISUHttpRequest request = new ISUHttpRequest("http://maps.googleapis.com/maps/api/geocode/json");
		Map<String, Object> params = new HashMap<String, Object>();
		// The value holds a space and a comma, which must be encoded in the query; the assertion
		// relies on the replacement server answering this address only when it gets the whole
		// value.
		params.put("address", "Place Bellecour, Lyon");
		request.setGetParams(params);
		final Object[] box = new Object[1];
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			public void onISUHttpRequestCompleted(ISUHttpRequest r) {
				box[0] = r.getResult();
			}

			public void onISUHttpRequestFailed(String error) {
				box[0] = "failed " + error;
			}
		});
		request.execute();
		assertTrue(((String) await(box)).contains("\"formatted_address\":\"Lyon, France\""));
	}

	@Test
	public void pictureOrientationIsReadAndItsCursorClosed() throws Exception {
		final boolean[] closed = new boolean[1];
		Uri picture = Uri.parse("content://tv.torsatec.rendezvous.pictures/7");
		// A one-row cursor whose getInt gives 90 for any column, and whose close sets the flag
		// checked after the call.
		shadowOf(app.getContentResolver()).setCursor(picture, new BaseCursor() {
			public int getCount() {
				return 1;
			}

			public boolean moveToFirst() {
				return true;
			}

			public int getInt(int column) {
				return 90;
			}

			public void close() {
				closed[0] = true;
			}
		});
		assertEquals(90, ISUTools.getPictureOrientation(app, picture));
		assertTrue(closed[0]);
	}

	@Test
	public void cacheManagerSavesFilesAndCleansTheOldest() throws Exception {
		ISUCacheManager cache = new ISUCacheManager(app);
		final Object[] saved = new Object[1];
		// Saved in the background under the URL as its name; the listener gets that name back.
		cache.saveFileInBackground("http://media.example/a.json", "{\"kept\":true}", false, new ISUCacheManager.OnDataSaveListener() {
			public void onDataSaved(String name) {
				saved[0] = name;
			}

			public void onDataFailedToSave(String name) {
				saved[0] = "failed";
			}
		});
		assertEquals("http://media.example/a.json", await(saved));
		assertEquals("{\"kept\":true}", cache.getStringContentForUrl("http://media.example/a.json", ISUCacheManager.FileType.FILE));
		// An URL never saved gives null, not an empty string.
		assertNull(cache.getStringContentForUrl("http://media.example/missing.json", ISUCacheManager.FileType.FILE));
		// new char[1000] is all '\0', so the replace gives 1000 'x' characters.
		String big = new String(new char[1000]).replace('\0', 'x');
		cache.saveFile("old.txt", big, false);
		cache.saveFile("new.txt", big, false);
		File dir = app.getCacheDir();
		// The first name is how the cache stores the saved URL, with ':' and '/' replaced by '_'.
		String[] names = { "http___media.example_a.json", "old.txt", "new.txt" };
		long size = 0;
		for (int i = 0; i < names.length; i++) {
			// Modified times of 1,000,000, 2,000,000 and 3,000,000 ms make the saved URL file the
			// oldest, then old.txt, then new.txt.
			new File(dir, names[i]).setLastModified(1000000L * (i + 1));
		}
		// Totals every file in the cache directory, not just these three, so the limit below sits
		// exactly one byte under what is there.
		for (File f : dir.listFiles()) {
			size += f.length();
		}
		// The json file is exempt from cleaning; being the oldest, it shows an exception outranks
		// age.
		cache.addFileTypeException("json");
		cache.setMaxCacheSize((int) size - 1);
		// One byte over the limit: cleaning skips the exempt json file, deletes old.txt as the
		// oldest other file and keeps new.txt.
		cache.cleanCache();
		assertTrue(new File(dir, names[0]).exists());
		assertFalse(new File(dir, "old.txt").exists());
		assertTrue(new File(dir, "new.txt").exists());
	}
}
