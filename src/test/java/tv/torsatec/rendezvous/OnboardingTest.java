/*
 * Drives the FirstLaunchHelp screen under Robolectric and checks what each action leaves behind:
 * the pager and its button bar, the flags in Preferences, the next activity started, and the
 * records that ReplacementServer keeps in its graph, live and cloud services. Each test starts
 * from Host.prepare() and a freshly opened help screen. Page changes are settled by idling the
 * main looper. Animations and server answers are awaited with Host.runUntil, which polls a
 * Callable up to a limit in milliseconds. One test sets a system property so that the login fails,
 * and tearDown clears that property again.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.ExpeditionsList;
import tv.torsatec.rendezvous.activities.FirstLaunchHelp;
import tv.torsatec.rendezvous.activities.SplashScreen;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;

/** Issue 7: the first-launch help, skipping it, and connecting with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	/**
	 * System property that the failing-login test sets to "200"; tearDown clears it after every
	 * test so the setting cannot reach later tests.
	 */
	private static final String BROKEN_LIVE = "replacement.broken.live-service.example";

	private final Application app = RuntimeEnvironment.getApplication();
	private FirstLaunchHelp help;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		help = (FirstLaunchHelp) Host.open(new Intent(app, FirstLaunchHelp.class));
		// Kept in a field because three of the tests move to the last page (index 3) before they
		// click.
		pager = (ViewPager) help.findViewById(R.id.pager);
	}

	@After
	public void tearDown() {
		System.clearProperty(BROKEN_LIVE);
	}

	@Test
	public void fourPagesSwipeAndTheButtonsSlideOutOnTheLastPageAndBackIn() throws Exception {
		final View buttons = help.findViewById(R.id.buttonsLayout);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		assertEquals(4, adapter.getCount());
		// Each page is selected without smooth scrolling, and the looper is idled so that the page
		// fragment's view is attached before isShown is checked.
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page, false);
			ShadowLooper.idleMainLooper();
			assertTrue(adapter.getItem(page).getView().isShown());
		}
		// The loop leaves the pager on page 3. There the connect button shows and the button bar
		// must animate to GONE within 5000 ms; going back to page 2 must bring the bar back to
		// VISIBLE.
		assertTrue(help.findViewById(R.id.facebookButton).isShown());
		assertTrue(Host.runUntil(visibility(buttons, View.GONE), 5000));
		pager.setCurrentItem(2, false);
		assertTrue(Host.runUntil(visibility(buttons, View.VISIBLE), 5000));
	}

	@Test
	public void beginMarksTheHelpSeenOpensTheListAndTheNextLaunchGoesStraightThere() throws Exception {
		// One click has to do three things: set the helper-seen flag, start ExpeditionsList and
		// finish the help screen.
		help.findViewById(R.id.begin).performClick();
		assertTrue(Preferences.getInstance().hasViewedHelper());
		assertEquals(ExpeditionsList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());

		// Simulates a second launch. Host is reset, the data is reloaded and SplashScreen gets the
		// launcher intent. Because the helper-seen flag was set above, the splash must go straight
		// to ExpeditionsList.
		Host.prepare();
		DataFactory.createInstance(app).loadData();
		Host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreen.class));
		assertEquals(ExpeditionsList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closeOnTheLastPageMarksTheHelpSeen() throws Exception {
		pager.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		help.findViewById(R.id.close).performClick();
		assertEquals(ExpeditionsList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Preferences.getInstance().hasViewedHelper());
	}

	@Test
	public void facebookConnectFromTheLastPageLogsInWithTheProfileAndOpensTheList() throws Exception {
		pager.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		help.findViewById(R.id.facebookButton).performClick();
		// Each poll of started() takes the next started intent off the queue, so the wait succeeds
		// only once an ExpeditionsList start has been recorded.
		assertTrue(Host.runUntil(started(ExpeditionsList.class), 10000));
		// The graph service resolves the access token that the app now holds, and the stored id
		// and name must match that user's profile.
		Map<String, Object> me = ReplacementServer.graph().userFor(DataFactory.getInstance().facebookInstance.getAccessToken());
		assertEquals(me.get("id"), Preferences.getInstance().getFacebookId());
		assertEquals(me.get("name"), Preferences.getInstance().getFacebookName());
		assertTrue(Preferences.getInstance().canLocateUser());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The |= accumulates across all live users, so the check passes if any one record carries
		// both the fb_id and the fb_name.
		boolean loggedIn = false;
		for (Map<String, Object> user : ReplacementServer.live().getUsers())
			loggedIn |= me.get("id").equals(user.get("fb_id")) && me.get("name").equals(user.get("fb_name"));
		assertTrue(loggedIn);
		// The cloud subscription keyed by the stored id may arrive after the list has opened, so
		// it is polled for up to 10000 ms.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ReplacementServer.cloud().getSubscribers().containsKey(Preferences.getInstance().getFacebookId());
			}
		}, 10000));
	}

	@Test
	public void loginAnsweredWithoutSuccessClosesTheDialogAndStaysOnTheHelp() throws Exception {
		// With this property set, the live service answers the login without success. The progress
		// dialog must then close, the French error toast must show, no activity may start and the
		// help must stay open.
		System.setProperty(BROKEN_LIVE, "200");
		help.findViewById(R.id.connectFacebook).performClick();
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000));
		assertEquals("Erreur lors de la connexion! Veuillez réessayer!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(help.isFinishing());
	}

	private static Callable<Boolean> visibility(final View view, final int visibility) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == visibility;
			}
		};
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so an intent for another activity is
	 * consumed and dropped on that poll.
	 */
	private Callable<Boolean> started(final Class<?> type) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(app).getNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(type.getName());
			}
		};
	}
}
