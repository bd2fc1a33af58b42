/*
 * Checks the side menu that opens from the header and the Parameters screen under Robolectric.
 * setUp resets Host, clears leftover nineoldandroids animators and creates DataFactory for the
 * application context. open() then starts a screen through Host, and tap() clicks a menu row and
 * reports which activity it started. The Parameters test logs in through DataFactory, then reads
 * LiveService's private users map by reflection to check the located flag that the server keeps
 * for a user. Animations and server answers are awaited with Host.runUntil and a limit in
 * milliseconds.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.server.LiveService;
import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.BonusList;
import tv.torsatec.rendezvous.activities.ExpeditionsList;
import tv.torsatec.rendezvous.activities.FanMap;
import tv.torsatec.rendezvous.activities.Goodies;
import tv.torsatec.rendezvous.activities.MyAlbum;
import tv.torsatec.rendezvous.activities.Parameters;
import tv.torsatec.rendezvous.activities.PartnersList;
import tv.torsatec.rendezvous.activities.PreFanMap;
import tv.torsatec.rendezvous.activities.QuestionsList;
import tv.torsatec.rendezvous.activities.RendezVousList;
import tv.torsatec.rendezvous.activities.TopicsList;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.views.HeaderView;
import tv.torsatec.rendezvous.views.SideMenu;

/** Issue 13: the side menu from the header, and the Parameters screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Animators that an earlier test left running would keep nineoldandroids from scheduling frames.
		ValueAnimator.clearAllAnimations();
		context = RuntimeEnvironment.getApplication();
		// Created before any screen opens, because the tests later reach it through
		// DataFactory.getInstance().
		DataFactory.createInstance(context);
	}

	private Activity open(Class<? extends Activity> screen) throws Exception {
		return Host.open(new Intent(context, screen));
	}

	private static SideMenu menu(Activity screen) {
		return (SideMenu) screen.findViewById(R.id.sideMenu);
	}

	/** Taps row ROW of the menu and returns the activity it starts, or null. */
	private String tap(Activity screen, int row) {
		// The row view is built from the adapter, and the row index is passed as both position and
		// id. getNextStartedActivity removes what it returns, so each tap sees only the activities
		// started since the last read.
		ListView list = (ListView) screen.findViewById(R.id.menuList);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void sideMenuOpensOverFortyPercentOpensEachModuleAndBackLeavesWhenOpen() throws Exception {
		final Activity screen = open(Parameters.class);
		final SideMenu menu = menu(screen);
		final View content = screen.findViewById(R.id.contentContainer);
		final int width = screen.getWindowManager().getDefaultDisplay().getWidth();
		View overlay = screen.findViewById(R.id.overlayButton);

		// While the menu is closed, back opens the menu instead of leaving the screen.
		screen.onBackPressed();
		assertTrue(menu.isOpen());
		// The width uses integer arithmetic: a 480-pixel display gives 40 * 480 / 100 = 192. The
		// content must then slide to 0.4f * 480 = 192.0 while the menu's translation reaches 0.
		assertEquals(40 * width / 100, menu.getLayoutParams().width);
		assertTrue(Host.runUntil(() -> content.getTranslationX() == 0.4f * width && menu.getTranslationX() == 0, 5000));
		// Clicking the overlay must both close the menu and hide the overlay.
		overlay.performClick();
		assertFalse(menu.isOpen());
		assertEquals(View.GONE, overlay.getVisibility());

		// Row 9 starts nothing but still closes the menu. Of the next two presses of back, the
		// first reopens the menu and the second, with the menu open, finishes the screen.
		screen.onBackPressed();
		assertNull(tap(screen, 9));
		assertFalse(menu.isOpen());
		screen.onBackPressed();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		// Rows 0 to 8 must start these activities in this order. The adapter holds 10 rows, and
		// the tenth is the row 9 tapped above.
		Class<?>[] modules = { ExpeditionsList.class, RendezVousList.class, PreFanMap.class, MyAlbum.class, TopicsList.class,
				QuestionsList.class, PartnersList.class, BonusList.class, Goodies.class };
		assertEquals(10, ((ListView) screen.findViewById(R.id.menuList)).getAdapter().getCount());
		for (int row = 0; row < modules.length; row++) {
			assertEquals(modules[row].getName(), tap(screen, row));
		}
		// Row 2 leads to PreFanMap by default. Once locating is allowed and an access token is
		// set, the same row must start FanMap instead.
		Preferences.getInstance().setCanLocateUser(true);
		DataFactory.getInstance().facebookInstance.setAccessToken("token");
		assertEquals(FanMap.class.getName(), tap(screen, 2));
	}

	@Test
	public void parametersToggleNotificationsConnectFacebookAndDisconnectIt() throws Exception {
		Activity screen = open(Parameters.class);
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.notificationsToggleButton);
		final TextView name = (TextView) screen.findViewById(R.id.fbName);
		final ImageView picture = (ImageView) screen.findViewById(R.id.profilePicture);
		final TextView label = (TextView) screen.findViewById(R.id.facebookLabel);
		// The notifications toggle starts checked, and one click must clear the stored permission.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(Preferences.getInstance().hasUserAllowedNotifications());

		// Tapping the row starts the connection. The wait ends only when the name, the profile
		// picture and the "DÉCONNEXION" label are all in place.
		screen.findViewById(R.id.facebookLayout).performClick();
		assertTrue(Host.runUntil(() -> name.getText().length() > 0 && picture.getDrawable() != null
				&& label.getText().toString().equals("DÉCONNEXION"), 10000));
		String token = DataFactory.getInstance().facebookInstance.getAccessToken();
		assertEquals(ReplacementServer.graph().userFor(token).get("name"), name.getText().toString());
		final String fbId = Preferences.getInstance().getFacebookId();
		assertEquals(ReplacementServer.graph().userFor(token).get("id"), fbId);

		// Logs in directly with fixed coordinates and an empty listener. Turning on locating
		// afterwards must lead the live server to mark this user _located.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fb_id", fbId);
		params.put("lat", 48.85);
		params.put("lon", 2.35);
		DataFactory.getInstance().login(params, new DataFactory.LoginListener() {
			public void onLoggedIn() {
			}

			public void onFailedToLogin() {
			}
		});
		Preferences.getInstance().setCanLocateUser(true);
		assertTrue(Host.runUntil(() -> Boolean.TRUE.equals(user(fbId).get("_located")), 10000));

		// Disconnecting must end the session and clear the stored id, token and locate flag. The
		// server must then mark the user as not located, and the label must return to "CONNEXION".
		screen.findViewById(R.id.facebookDisconnectButton).performClick();
		assertTrue(Host.runUntil(() -> !DataFactory.getInstance().facebookInstance.isSessionValid(), 10000));
		assertNull(Preferences.getInstance().getFacebookId());
		assertNull(Preferences.getInstance().getFacebookAccessToken());
		assertFalse(Preferences.getInstance().canLocateUser());
		assertEquals(Boolean.FALSE, user(fbId).get("_located"));
		assertTrue(Host.runUntil(() -> label.getText().toString().equals("CONNEXION"), 5000));
	}

	/** The fan zone's record of a user on the live server. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> user(String fbId) throws Exception {
		// Reads LiveService's private users map, keyed by fb id, by reflection. An unknown user
		// yields an empty map, so get("_located") returns null and a polling check keeps waiting
		// instead of throwing.
		Field users = LiveService.class.getDeclaredField("users");
		users.setAccessible(true);
		Map<String, Object> user = ((Map<String, Map<String, Object>>) users.get(ReplacementServer.live())).get(fbId);
		return user == null ? new HashMap<String, Object>() : user;
	}

	@Test
	public void headerMenuButtonClosesAnOpenMenu() throws Exception {
		// The header's menu button must toggle the menu on both screens. The simple class name
		// labels any failure.
		for (Class<? extends Activity> type : new Class[] { Parameters.class, FanMap.class }) {
			Activity screen = open(type);
			View button = ((HeaderView) screen.findViewById(R.id.header)).getMenuButton();
			button.performClick();
			assertTrue(type.getSimpleName(), menu(screen).isOpen());
			button.performClick();
			assertFalse(type.getSimpleName(), menu(screen).isOpen());
		}
	}

	@Test
	public void tappingTheNotificationsRowTogglesTheSwitch() throws Exception {
		Activity screen = open(Parameters.class);
		// Tapping the whole row must flip the switch and the stored preference, just as tapping
		// the toggle does.
		screen.findViewById(R.id.notificationsLayout).performClick();
		assertFalse(((ToggleButton) screen.findViewById(R.id.notificationsToggleButton)).isChecked());
		assertFalse(Preferences.getInstance().hasUserAllowedNotifications());
	}
}
