/*
 * Robolectric tests that drive the fan zone screens and the chat screens against a local
 * replacement server, a push server and a simulated GPS. Each test starts from setUp, which
 * prepares the host, grants location permissions, registers for push until a pushd id is stored
 * and turns GPS on. Most tests then sign in through PreFanMap with a fix in Paris and reach
 * FanMap, and check the result both on screen and in the server's users, messages, blacklist and
 * push events. Helpers find the map's markers and the latest dialog, and read private fields by
 * reflection. Chat screens given focus through focus() lose it again in tearDown.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.torsatec.rendezvous.Host.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import fr.tallanor.framework.push.PushDaemon;
import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.ChatMessages;
import tv.torsatec.rendezvous.activities.ChatThreads;
import tv.torsatec.rendezvous.activities.FanMap;
import tv.torsatec.rendezvous.activities.Parameters;
import tv.torsatec.rendezvous.activities.PreFanMap;
import tv.torsatec.rendezvous.adapters.PlacesResultsListAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.ChatMessage;
import tv.torsatec.rendezvous.models.ChatThread;
import tv.torsatec.rendezvous.models.GeocodedAddress;

/** Issue 12: the fan zone (PreFanMap, FanMap) and the chat (ChatThreads, ChatMessages). */
@RunWith(RobolectricTestRunner.class)
public class FanZoneTest {

	/**
	 * Facebook id of Léa Martin, the fan the chat tests write with and block; it is the sender of
	 * the seeded thread and the expected other_user_id in every chat intent.
	 */
	private static final String LEA = "100000000001";
	private Application app;
	private LocationManager locations;
	/**
	 * Every activity passed to focus, so tearDown can take focus back from each one.
	 */
	private final List<Activity> focused = new ArrayList<Activity>();

	@Before
	public void setUp() throws Exception {
		ReplacementServer.stop();
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		DataFactory.createInstance(app);
		// The push server is set before registering, and the test waits for the pushd id, because
		// login sends that id to the server, as the first test checks.
		PushDaemon.getInstance().setServer("http://pushd.push-server.example", 10000);
		new GCMIntentService().onRegistered(app, "gcm-fan-zone");
		waitFor(() -> Preferences.getInstance().getPushdId() != null);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Location is on and GPS enabled by default; preFanMapShowsTheLocationDialogOnce turns GPS
		// off again to get the warning dialog.
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Gives the window focus, which starts the chat screens' polling; @After takes it away. */
	private <T extends Activity> T focus(T activity) {
		activity.onWindowFocusChanged(true);
		focused.add(activity);
		return activity;
	}

	@After
	public void tearDown() {
		// Removing focus from each screen given it during the test, so its polling does not run on
		// into later tests.
		for (Activity activity : focused)
			activity.onWindowFocusChanged(false);
	}

	/**
	 * Builds a GPS fix stamped with the current time; its elapsed realtime keeps the default
	 * unless a test sets it, as preFanMapLogsInOnceWhileFixesKeepComing does.
	 */
	private static Location at(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Signs in through PreFanMap with a fix in Paris; FanMap once it shows the fans around. */
	private FanMap login(PreFanMap pre) throws Exception {
		// The locate button is pressed before the fix arrives, so PreFanMap is already waiting for
		// a location when simulateLocation delivers it.
		pre.findViewById(R.id.locateButton).performClick();
		shadowOf(locations).simulateLocation(at(48.86, 2.34));
		// Host.next waits up to 15000 ms for the next started activity, which must be FanMap or
		// the cast fails.
		final FanMap map = (FanMap) Host.next(15000);
		// Four markers is the number of fans the server returns around this Paris fix; the other
		// tests rely on it to know the map has loaded.
		waitFor(() -> markers(map).size() == 4);
		return map;
	}

	private FanMap fanMap() throws Exception {
		return login((PreFanMap) Host.open(new Intent(app, PreFanMap.class)));
	}

	/**
	 * Takes the fans' overlay to be the first overlay of the map view.
	 */
	private static ItemizedOverlay<?> markers(FanMap map) {
		return (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.map)).getOverlays().get(0);
	}

	/**
	 * Latitude is in microdegrees, so the Paris fix 48.86 reads back as 48860000.
	 */
	private static GeoPoint center(FanMap map) {
		return ((MapView) map.findViewById(R.id.map)).getMapCenter();
	}

	/**
	 * Linear scan of the server's users by fb_id; returns null when the user never logged in.
	 */
	private static Map<String, Object> serverUser(String fbId) {
		for (Map<String, Object> user : ReplacementServer.live().getUsers())
			if (fbId.equals(user.get("fb_id")))
				return user;
		return null;
	}

	/**
	 * getDeclaredField looks only at the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Casts the most recent dialog, so it is only valid while the latest dialog is an AlertDialog.
	 */
	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * True while any ProgressDialog that was shown is still showing.
	 */
	private static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/**
	 * Opens the search dialog, types the address and confirms; alert() is read twice because the
	 * search dialog stays the latest dialog until the button is pressed.
	 */
	private static void search(FanMap map, String address) {
		map.findViewById(R.id.searchButton).performClick();
		((EditText) alert().findViewById(R.id.searchInput)).setText(address);
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void preFanMapLogsInWithFacebookAndLocationAndSideMenuThenOpensFanMapDirectly() throws Exception {
		Parameters parameters = (Parameters) Host.open(new Intent(app, Parameters.class));
		((ListView) parameters.findViewById(R.id.menuList)).performItemClick(null, 2, 2);
		FanMap map = login((PreFanMap) Host.next(5000));
		Map<String, Object> me = serverUser(Preferences.getInstance().getFacebookId());
		assertEquals(Preferences.getInstance().getFacebookName(), me.get("fb_name"));
		// The server stores the coordinates of the fix given in login, 48.86 and 2.34.
		assertEquals(48.86, me.get("latitude"));
		assertEquals(2.34, me.get("longitude"));
		assertEquals(Preferences.getInstance().getPushdId(), me.get("pushd_id"));
		assertTrue(Preferences.getInstance().canLocateUser());

		// Same menu item a second time: canLocateUser is now true, so it opens FanMap directly.
		parameters = (Parameters) Host.open(new Intent(app, Parameters.class));
		((ListView) parameters.findViewById(R.id.menuList)).performItemClick(null, 2, 2);
		assertTrue(Host.next(5000) instanceof FanMap);
	}

	@Test
	public void fanMapShowsTheFansAroundMoreFansRaisesTheLimitAndANewFixRefreshes() throws Exception {
		final FanMap map = fanMap();
		assertEquals(48860000, center(map).getLatitudeE6());
		// The map starts centred on the fix at zoom level 17.
		assertEquals(17, ((MapView) map.findViewById(R.id.map)).getZoomLevel());
		View more = map.findViewById(R.id.moreFansButton);
		// Each click raises the limit by 50, to 100 then 150; the third click hides the button.
		more.performClick();
		assertEquals(100, field(map, "limit"));
		more.performClick();
		assertEquals(150, field(map, "limit"));
		more.performClick();
		assertEquals(View.GONE, more.getVisibility());

		// A new fix in Lyon sends a new position to the server and reloads the fans: three markers
		// there.
		shadowOf(locations).simulateLocation(at(45.76, 4.84));
		waitFor(() -> markers(map).size() == 3);
		assertEquals(45.76, serverUser(Preferences.getInstance().getFacebookId()).get("latitude"));
	}

	@Test
	public void searchingAnAddressListsPlacesAndRequeriesAroundTheChosenOneAutourDeMoiGoesBack() throws Exception {
		final FanMap map = fanMap();
		search(map, "Lyon");
		// The places list appears in a new dialog once geocoding returns.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.placesList) != null);
		ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.placesList);
		// "Lyon" gives a single place.
		assertEquals(1, places.getAdapter().getCount());
		places.performItemClick(null, 0, 0);
		// Choosing it reloads the fans around that place: two markers and a centre of 45764043
		// microdegrees.
		waitFor(() -> markers(map).size() == 2 && center(map).getLatitudeE6() == 45764043);

		map.findViewById(R.id.searchButton).performClick();
		// The neutral button goes back to the user's own fix: four markers and a centre of
		// 48860000.
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> markers(map).size() == 4 && center(map).getLatitudeE6() == 48860000);
	}

	@Test
	public void tappingAFanShowsTheProfileWhoseButtonOpensTheChat() throws Exception {
		final FanMap map = fanMap();
		final View profile = map.findViewById(R.id.fbUserView);
		// This point hits Léa's marker, as the name shown in the profile view confirms.
		markers(map).onTap(new GeoPoint(48856600, 2352200), null);
		waitFor(() -> profile.getVisibility() == View.VISIBLE);
		assertEquals("Léa Martin", ((TextView) profile.findViewById(R.id.fbName)).getText().toString());
		profile.findViewById(R.id.showProfile).performClick();
		// The profile button opens a chat with Léa, identified by her Facebook id.
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatMessages.class.getName(), chat.getComponent().getClassName());
		assertEquals(LEA, chat.getStringExtra("other_user_id"));
	}

	@Test
	public void stopSharingTheLocationUnsubscribesAndGoesBackToPreFanMap() throws Exception {
		FanMap map = fanMap();
		map.findViewById(R.id.disconnectButton).performClick();
		// Confirming the stop returns to PreFanMap and clears the right to locate the user.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.next(5000) instanceof PreFanMap);
		assertFalse(Preferences.getInstance().canLocateUser());
	}

	/** Signs in, opens the chats from the map's header and lets Léa write to the user. */
	private ChatThreads chatThreads() throws Exception {
		fanMap().findViewById(R.id.chatButton).performClick();
		ChatThreads threads = focus((ChatThreads) Host.next(5000));
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("sender_id", LEA);
		message.put("receiver_id", Preferences.getInstance().getFacebookId());
		message.put("content", "Salut");
		DataFactory.getInstance().postChatMessage(message, threads);
		final ListView list = (ListView) threads.findViewById(R.id.threadsList);
		waitFor(() -> list.getChildCount() == 1);
		return threads;
	}

	private ChatMessages chatWithLea() throws Exception {
		fanMap();
		ChatMessages chat = focus((ChatMessages) Host.open(new Intent(app, ChatMessages.class).putExtra("other_user_id", LEA)));
		final TextView name = (TextView) chat.findViewById(R.id.username);
		// The header shows this text only once Léa's name is loaded, which marks the chat as
		// ready.
		waitFor(() -> name.getText().toString().equals("Commencez à discuter avec Léa Martin"));
		return chat;
	}

	@Test
	public void chatThreadsListsTheConversationsAndOpensOne() throws Exception {
		ListView list = (ListView) chatThreads().findViewById(R.id.threadsList);
		// Host.texts joins the row's texts with " | ": name, then last message.
		assertEquals("Léa Martin | Salut |", Host.texts(list));
		// Tapping the thread starts ChatMessages with the other party's id.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatMessages.class.getName(), chat.getComponent().getClassName());
		assertEquals(LEA, chat.getStringExtra("other_user_id"));
	}

	@Test
	public void chatMessagesSendsWithAPushBlocksUnblocksAndHidesTheInputOfABlockedUser() throws Exception {
		final ChatMessages chat = chatWithLea();
		final String me = Preferences.getInstance().getFacebookId();
		((EditText) chat.findViewById(R.id.editMessage)).setText("Bonjour Léa");
		chat.findViewById(R.id.sendMessage).performClick();
		final ListView list = (ListView) chat.findViewById(R.id.messagesList);
		waitFor(() -> list.getChildCount() == 1);
		// The message is stored on the server and a push event named sender-to-receiver is sent,
		// here me + "-to-" + LEA.
		assertEquals("Bonjour Léa", ReplacementServer.live().getMessages().get(0).get("content"));
		assertEquals(me + "-to-" + LEA, ReplacementServer.pushd().getEvents().get(0).get("event"));

		chat.findViewById(R.id.blockUserButton).performClick();
		// Blocking needs the dialog's confirmation; the server then keeps the pair as "me LEA" and
		// the screen flags the opponent as blacklisted.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ReplacementServer.live().getBlacklist().contains(me + " " + LEA) && (Boolean) field(chat, "hasBlacklistedOpponent"));
		// The second press unblocks with no dialog, emptying the blacklist.
		chat.findViewById(R.id.blockUserButton).performClick();
		waitFor(() -> ReplacementServer.live().getBlacklist().isEmpty());

		// Léa blocks the user, as her own phone would.
		Preferences.getInstance().setFacebookId(LEA);
		// The Facebook id is switched to Léa's for this one call, then restored so the chat's next
		// poll is read as the user's own.
		DataFactory.getInstance().addUserToBlacklist(me, chat);
		Preferences.getInstance().setFacebookId(me);
		final View input = chat.findViewById(R.id.editMessage);
		// Once blocked by Léa, the message input is hidden and the blocked notice shown.
		waitFor(() -> input.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.blockedMessage).getVisibility());
	}

	@Test
	public void longPressOnAThreadOffersToBlockTheOtherParty() throws Exception {
		ListView list = (ListView) chatThreads().findViewById(R.id.threadsList);
		list.getChildAt(0).performLongClick();
		assertEquals("Que voulez-vous faire?", shadowOf(alert()).getTitle());
		// The first item of the long-press menu blocks the other party of the thread.
		alert().getListView().performItemClick(null, 0, 0);
		waitFor(() -> ReplacementServer.live().getBlacklist().contains(Preferences.getInstance().getFacebookId() + " " + LEA));
	}

	@Test
	public void noResultSearchShowsTheAlertAndClosesTheLoadingDialog() throws Exception {
		final FanMap map = fanMap();
		search(map, "Atlantide");
		// The + "" turns the CharSequence message into a String, so equals can match it against
		// the literal.
		waitFor(() -> "Votre recherche n'a donné aucun résultat".equals(shadowOf(alert()).getMessage() + ""));
		// The loading dialog of the search must be closed once the no-result alert shows.
		assertFalse(loading());
	}

	@Test
	public void choosingAPlaceShowsMoreFansAgain() throws Exception {
		final FanMap map = fanMap();
		View more = map.findViewById(R.id.moreFansButton);
		// Three clicks hide the button, as in
		// fanMapShowsTheFansAroundMoreFansRaisesTheLimitAndANewFixRefreshes.
		for (int i = 0; i < 3; i++)
			more.performClick();
		search(map, "Lyon");
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.placesList) != null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.placesList)).performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void failedSendClosesTheSendingDialog() throws Exception {
		ChatMessages chat = chatWithLea();
		// The server is stopped after the chat has loaded, so this send fails.
		ReplacementServer.stop();
		((EditText) chat.findViewById(R.id.editMessage)).setText("Bonjour");
		chat.findViewById(R.id.sendMessage).performClick();
		// The test passes once no ProgressDialog is left showing.
		waitFor(() -> !loading());
	}

	@Test
	public void fanMapWithoutAFixKeepsNoLoadingDialog() throws Exception {
		// FanMap opened straight, with no login and no fix simulated.
		Host.open(new Intent(app, FanMap.class));
		assertFalse(loading());
	}

	@Test
	public void preFanMapLogsInOnceWhileFixesKeepComing() throws Exception {
		PreFanMap pre = (PreFanMap) Host.open(new Intent(app, PreFanMap.class));
		// Here the fix comes before the button press, the reverse order of login.
		shadowOf(locations).simulateLocation(at(48.86, 2.34));
		pre.findViewById(R.id.locateButton).performClick();
		waitFor(() -> Preferences.getInstance().getFacebookId() != null && serverUser(Preferences.getInstance().getFacebookId()) != null);
		Location later = at(45.76, 4.84);
		// The later fix is 6 seconds newer by elapsed realtime and in Lyon, a distinct fix that
		// must not trigger a second login.
		later.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(6));
		shadowOf(locations).simulateLocation(later);
		assertTrue(Host.next(15000) instanceof FanMap);
		// No second activity is started within 3000 ms.
		assertEquals(null, Host.next(3000));
	}

	@Test
	public void chatThreadsOpenOnTheNewestThreadsAtTheTop() throws Exception {
		fanMap();
		// The user reaches the chats by tapping, as on a device.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ChatThreads threads = (ChatThreads) Host.open(new Intent(app, ChatThreads.class));
		// i from 10 to 21 gives 12 senders, "200000000010" to "200000000021", hence the wait for
		// 12 stored messages.
		for (int i = 10; i < 22; i++) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("sender_id", "2000000000" + i);
			message.put("receiver_id", Preferences.getInstance().getFacebookId());
			message.put("content", "Salut");
			DataFactory.getInstance().postChatMessage(message, threads);
		}
		waitFor(() -> ReplacementServer.live().getMessages().size() == 12);
		// Focus is given only after all messages are stored, so the first load already holds the
		// 12 threads.
		final ListView list = (ListView) focus(threads).findViewById(R.id.threadsList);
		waitFor(() -> list.getChildCount() > 0);
		// The newest threads sit at the top, so the list opens at position 0.
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void aMessageSentBeforeTheFirstLoadIsPostedAndPushed() throws Exception {
		fanMap();
		// The chat is opened without focus, so the send below comes before the first load.
		ChatMessages chat = (ChatMessages) Host.open(new Intent(app, ChatMessages.class).putExtra("other_user_id", LEA));
		((EditText) chat.findViewById(R.id.editMessage)).setText("Bonjour");
		chat.findViewById(R.id.sendMessage).performClick();
		waitFor(() -> !loading() && !ReplacementServer.pushd().getEvents().isEmpty());
		assertEquals(Preferences.getInstance().getFacebookId() + "-to-" + LEA, ReplacementServer.pushd().getEvents().get(0).get("event"));
	}

	@Test
	public void preFanMapShowsTheLocationDialogOnce() throws Exception {
		// With GPS off, opening PreFanMap must show exactly one dialog, the "Attention" warning.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.open(new Intent(app, PreFanMap.class));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Attention", shadowOf(alert()).getTitle());
	}

	@Test
	public void placesListBuildsARowPastTheFiftiethAskedFirst() throws Exception {
		ArrayList<GeocodedAddress> places = new ArrayList<GeocodedAddress>();
		// 52 places, numbered 0 to 51 in their formatted addresses.
		for (int i = 0; i < 52; i++)
			places.add(new GeocodedAddress(new JSONObject("{\"formatted_address\": \"" + i + " rue de la République, Lyon\", \"geometry\": {\"location\": {\"lat\": 45.76, \"lng\": 4.84}}}")));
		// getView(51) must build a row showing the 52nd address.
		assertEquals("51 rue de la République, Lyon |", Host.texts(new PlacesResultsListAdapter(app, places).getView(51, null, null)));
	}

	@Test
	public void loginRefusedByTheLiveServerIsReportedAsFailed() throws Exception {
		// A one-element array lets the anonymous listener set a flag that the lambda below can
		// read.
		final boolean[] failed = new boolean[1];
		// An empty map as the user's data is refused by the live server, which must end in
		// onFailedToLogin.
		DataFactory.getInstance().login(new HashMap<String, Object>(), new DataFactory.LoginListener() {
			public void onLoggedIn() {
			}

			public void onFailedToLogin() {
				failed[0] = true;
			}
		});
		waitFor(() -> failed[0]);
	}

	@Test
	public void chatTimesAreReadAsUtcOnADeviceInParis() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is Paris for the test and restored in finally so other tests keep
		// theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			JSONObject json = new JSONObject("{\"id\": 1, \"sender_id\": \"" + LEA + "\", \"sender_name\": \"Léa Martin\", \"receiver_id\": \"2\","
					+ " \"receiver_name\": \"Paul\", \"content\": \"Salut\", \"created_at\": \"2014-03-05T10:15:30Z\"}");
			long sent = Instant.parse("2014-03-05T10:15:30Z").toEpochMilli();
			// The trailing Z means UTC, so both models must give the same epoch millis as
			// Instant.parse, not one shifted by Paris time.
			assertEquals(sent, new ChatMessage(json).createdAt.getTime());
			assertEquals(sent, new ChatThread(json).createdAt.getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
