/*
 * Tests the live questions screen QuestionsList, the live-news opt-in in its header and the
 * ModalPush screen against the replacement server's live, Graph and pushd parts. setUp opens a
 * live window from one hour ago to two hours ahead and loads the feed, so screens open during a
 * live unless a test moves the window first. Helpers open the screen and wait for its first load,
 * type a question and press a popup button, post questions straight through DataFactory, and
 * register the device with pushd so its subscriptions can be read back.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.torsatec.rendezvous.Host.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.tallanor.framework.push.PushDaemon;
import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.ModalPush;
import tv.torsatec.rendezvous.activities.QuestionsList;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.Live;
import tv.torsatec.rendezvous.models.Question;
import tv.torsatec.rendezvous.views.HeaderView;

/** Issue 10: the live questions, the "Infos +" opt-in and the pushed live news. */
@RunWith(RobolectricTestRunner.class)
public class LiveQuestionsTest {

	/**
	 * One hour in milliseconds, for the live window offsets.
	 */
	private static final long HOUR = 3600000L;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Frames follow the clock, so the refresh icon's 1000 turns don't all run in one idle.
		ShadowChoreographer.setPaused(true);
		// Default window: began an hour ago and ends in two hours, so the live is on.
		liveWindow(-1, 2);
		Host.loadFeed();
	}

	@Test
	public void questionsListShowsTheMessageOutsideTheLiveAndDuringItTheLatestQuestionsWithRefreshAndMore() throws Exception {
		// A window that ended two hours ago: the screen shows the unavailability message and hides
		// the list.
		liveWindow(-3, -2);
		QuestionsList screen = open();
		assertTrue(((TextView) screen.findViewById(R.id.unavailabilityMessage)).getText().toString().startsWith("Les questions live sont ouvertes"));
		assertEquals(View.GONE, screen.findViewById(R.id.questionList).getVisibility());

		liveWindow(-1, 2);
		screen = open();
		ListView list = screen.findViewById(R.id.questionList);
		List<Map<String, Object>> questions = ReplacementServer.live().getQuestions();
		// At most the 10 latest questions, plus the refresh header and the "more" footer: with 7
		// questions, 9 rows.
		assertEquals(Math.min(questions.size(), 10) + 2, list.getCount());
		// Rows run newest first: row i shows questions[size - i], so row 1 shows the last question
		// stored.
		for (int i = 1; i < list.getCount() - 1; i++) {
			Map<String, Object> question = questions.get(questions.size() - i);
			View row = row(list, i);
			assertEquals(question.get("content") + " " + question.get("votes_count"), text(row, R.id.questionContent) + " " + text(row, R.id.nbVote));
		}

		// At least 11 questions, one more than the first page holds, so "more" has something to
		// load.
		while (ReplacementServer.live().getQuestions().size() < 11) {
			ask("Question " + ReplacementServer.live().getQuestions().size(), null);
		}
		row(list, 0).findViewById(R.id.refreshButtonLayout).performClick();
		// Each asked question is named after the count before it was added, so with 11 stored the
		// newest is "Question 10".
		waitFor(() -> ("Question " + (ReplacementServer.live().getQuestions().size() - 1)).equals(content(list, 1)));
		View more = row(list, list.getCount() - 1).findViewById(R.id.moreQuestionsButton);
		// 10 questions plus header and footer.
		assertEquals(12, list.getCount());
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// After "more", up to 20 questions are shown: with 11 stored, 13 rows, and the footer
		// hides since nothing is left.
		waitFor(() -> list.getCount() == Math.min(ReplacementServer.live().getQuestions().size(), 20) + 2);
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void askRefusesAnEmptyQuestionSendsPrivateAndPublicOnesAndSharesTheLinkOnTheWall() throws Exception {
		QuestionsList screen = open();
		ListView list = screen.findViewById(R.id.questionList);
		int before = ReplacementServer.live().getQuestions().size();
		// An empty question closes the dialog without sending anything, and the popup stays open.
		submit(screen, "", R.id.popupPrivateQuestionButton);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before, ReplacementServer.live().getQuestions().size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.popupAskQuestion).getVisibility());

		submit(screen, "Avez-vous eu peur ?", R.id.popupPrivateQuestionButton);
		waitFor(() -> "Avez-vous eu peur ?".equals(content(list, 1)));
		// A private question is stored with an empty fb_id.
		assertEquals("", ReplacementServer.live().getQuestions().get(before).get("fb_id"));
		assertTrue(screen.findViewById(R.id.questionLayout).findViewById(R.id.questionContent).isFocusable());

		submit(screen, "Qu'avez-vous mangé là-bas ?", R.id.popupFacebookButton);
		waitFor(() -> "Qu'avez-vous mangé là-bas ?".equals(content(list, 1)));
		// The Graph user tied to the app's Facebook token: the public question carries its id,
		// name and city.
		Map<String, Object> me = ReplacementServer.graph().userFor(DataFactory.getInstance().facebookInstance.getAccessToken());
		Map<String, Object> asked = ReplacementServer.live().getQuestions().get(before + 1);
		Map<?, ?> user = (Map<?, ?>) asked.get("user");
		assertEquals(me.get("id"), asked.get("fb_id"));
		assertEquals(me.get("name"), user.get("fb_name"));
		assertEquals(((Map<?, ?>) me.get("location")).get("name"), user.get("city"));

		View share = screen.findViewById(R.id.shareQuestionView);
		waitFor(() -> share.getVisibility() == View.VISIBLE);
		// Feed size taken before the tap, so the new post is the one at that index.
		int posts = ReplacementServer.graph().getFeed().size();
		share.findViewById(R.id.shareQuestionButton).performClick();
		waitFor(() -> ReplacementServer.graph().getFeed().size() > posts);
		Map<String, Object> post = ReplacementServer.graph().getFeed().get(posts);
		assertEquals(asked.get("share_link"), post.get("link"));
		assertEquals("Qu'avez-vous mangé là-bas ?", post.get("description"));
	}

	@Test
	public void aFailedFacebookProfileRequestClosesTheLoadingDialog() throws Exception {
		// Sends "Avez-vous eu peur ?" through the Facebook button.
		QuestionsList screen = open();
		((TextView) screen.findViewById(R.id.questionLayout).findViewById(R.id.questionContent)).setText("Avez-vous eu peur ?");
		screen.findViewById(R.id.submitQuestion).performClick();
		// Stopped after the popup opens, so only the Facebook profile request fails; restarted in
		// finally so later tests have a server.
		ReplacementServer.stop();
		try {
			screen.findViewById(R.id.popupAskQuestion).findViewById(R.id.popupFacebookButton).performClick();
			waitFor(() -> "Erreur! Veuillez réessayer!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ReplacementServer.start();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aVoteCountsOnceAndShows() throws Exception {
		// Posted before the screen opens, so its first load shows it at row 1 with 0 votes.
		ask("Avez-vous revu vos hôtes ?", "100000000002");
		ListView list = open().findViewById(R.id.questionList);
		assertEquals("Avez-vous revu vos hôtes ? 0", text(row(list, 1), R.id.questionContent) + " " + text(row(list, 1), R.id.nbVote));
		row(list, 1).findViewById(R.id.like).performClick();
		// Reads the count from the adapter's item, since a row built earlier would not change.
		waitFor(() -> ((Question) list.getItemAtPosition(1)).votesCount == 1);
		View row = row(list, 1);
		assertEquals("Avez-vous revu vos hôtes ? 1", text(row, R.id.questionContent) + " " + text(row, R.id.nbVote));
		// Once voted, the heart has no click listener, so the row cannot vote again.
		assertFalse(row.findViewById(R.id.like).hasOnClickListeners());
	}

	@Test
	public void infosPlusSubscribesAndUnsubscribesTheLiveNews() throws Exception {
		// Without registration pushd has no subscriber for this device to read events from.
		register();
		QuestionsList screen = open();
		HeaderView header = screen.findViewById(R.id.header);
		header.getInfoPlusButton().performClick();
		// Confirming the opt-in sets the preference and subscribes both live-news events.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Preferences.getInstance().hasUserAllowedNotificationsLive() && subscriptions().size() == 2);
		assertTrue(subscriptions().contains("push_news") && subscriptions().contains("push_news_android"));

		// A second tap finds the opt-in already set and offers to unsubscribe; confirming removes
		// both events and clears the preference.
		header.getInfoPlusButton().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Vous êtes déjà abonné"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> subscriptions().isEmpty() && !Preferences.getInstance().hasUserAllowedNotificationsLive());
	}

	@Test
	public void modalPushShowsThePushedPageWithTheLiveHeader() throws Exception {
		// With live true, ModalPush loads the pushed URL and shows the live header with its
		// unsubscribe button.
		ModalPush screen = (ModalPush) Host.open(modalPush("http://media.example/live/infos.html"));
		assertEquals("http://media.example/live/infos.html", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(((HeaderView) screen.findViewById(R.id.header)).getUnsubscribeLiveButton().isShown());
	}

	@Test
	public void refreshIconStopsSpinningAfterAFailedLoad() throws Exception {
		ListView list = open().findViewById(R.id.questionList);
		View header = row(list, 0);
		// The server is down so the refresh fails; restarted in finally.
		ReplacementServer.stop();
		try {
			header.findViewById(R.id.refreshButtonLayout).performClick();
			waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Il y a eu une erreur lors de la réception"));
		} finally {
			ReplacementServer.start();
		}
		// The angle is read after the error toast; with frames paused and following the clock, 300
		// ms of idling would turn the icon if it still spun.
		float angle = header.findViewById(R.id.refreshButton).getRotation();
		Host.runUntil(() -> false, 300);
		assertEquals(angle, header.findViewById(R.id.refreshButton).getRotation(), 0);
	}

	@Test
	public void modalPushLiveUnsubscribeTurnsTheLiveNotificationsPreferenceOff() throws Exception {
		register();
		// Subscribes both events and sets the preference directly, as an earlier opt-in would
		// have.
		PushDaemon.getInstance().subscribeEvent("push_news", null);
		PushDaemon.getInstance().subscribeEvent("push_news_android", null);
		waitFor(() -> subscriptions().size() == 2);
		Preferences.getInstance().allowNotificationLive(true);
		ModalPush screen = (ModalPush) Host.open(modalPush("http://media.example/live/infos.html"));
		((HeaderView) screen.findViewById(R.id.header)).getUnsubscribeLiveButton().performClick();
		// The screen finishes once it has unsubscribed, and pushd then holds no events for this
		// device.
		waitFor(() -> screen.isFinishing() && subscriptions().isEmpty());
		assertFalse(Preferences.getInstance().hasUserAllowedNotificationsLive());
	}

	@Test
	public void leavingWhileAQuestionIsSentSendsItWithoutFailing() throws Exception {
		// The controller is kept so the activity can be paused, stopped and destroyed right after
		// the tap.
		ActivityController<QuestionsList> screen = Robolectric.buildActivity(QuestionsList.class,
				new Intent(RuntimeEnvironment.getApplication(), QuestionsList.class)).setup();
		waitFor(() -> ((ListView) screen.get().findViewById(R.id.questionList)).getAdapter() != null);
		int before = ReplacementServer.live().getQuestions().size();
		// The popup's buttons answer as soon as "send" is tapped, before its slide has ended.
		((TextView) screen.get().findViewById(R.id.questionLayout).findViewById(R.id.questionContent)).setText("Avez-vous eu froid ?");
		screen.get().findViewById(R.id.submitQuestion).performClick();
		screen.get().findViewById(R.id.popupAskQuestion).findViewById(R.id.popupPrivateQuestionButton).performClick();
		// The activity is torn down while the question is in flight; the question must still reach
		// the server, and the next second of idling lets late callbacks run against the destroyed
		// screen.
		screen.pause().stop().destroy();
		waitFor(() -> ReplacementServer.live().getQuestions().size() == before + 1);
		Host.runUntil(() -> false, 1000);
	}

	@Test
	public void liveSentInUtcIsOnLiveOnADeviceInParis() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Paris is one or two hours off UTC, so parsing the UTC times as local wall time would
		// shift the window and could put now outside it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			// Truncated to seconds so each time string has no fraction, only the seconds and the
			// trailing Z.
			Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
			JSONObject live = new JSONObject().put("expedition_id", 1).put("unavailability_message", "")
					.put("start", now.minusSeconds(1800).toString()).put("end", now.plusSeconds(1800).toString());
			assertTrue(new Live(live).isOnLive());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static void liveWindow(int startHours, int endHours) {
		long now = System.currentTimeMillis();
		// Offsets from now: (-1, 2) gives now - 3,600,000 ms to now + 7,200,000 ms.
		ReplacementServer.live().setLiveWindow(new Date(now + startHours * HOUR), new Date(now + endHours * HOUR));
	}

	/** Opens QuestionsList as the side menu does, and waits for its first load. */
	private static QuestionsList open() throws Exception {
		QuestionsList screen = (QuestionsList) Host.open(new Intent(RuntimeEnvironment.getApplication(), QuestionsList.class));
		// Either outcome counts as loaded: the list's adapter during a live, the message outside
		// it.
		waitFor(() -> ((ListView) screen.findViewById(R.id.questionList)).getAdapter() != null
				|| screen.findViewById(R.id.unavailabilityMessage).getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Types the question, taps "send", then the popup's button. */
	private static void submit(QuestionsList screen, String question, int button) throws Exception {
		((TextView) screen.findViewById(R.id.questionLayout).findViewById(R.id.questionContent)).setText(question);
		screen.findViewById(R.id.submitQuestion).performClick();
		View popup = screen.findViewById(R.id.popupAskQuestion);
		// The button is pressed only once the popup shows.
		waitFor(() -> popup.getVisibility() == View.VISIBLE);
		popup.findViewById(button).performClick();
	}

	/** A question sent through DataFactory as QuestionsList sends one: private, or by the Facebook user fbId. */
	private static void ask(String content, String fbId) throws Exception {
		int count = ReplacementServer.live().getQuestions().size();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", Uri.encode(content));
		if (fbId != null) {
			params.put("fb_id", fbId);
		}
		// A proxy listener that returns null for every call and ignores the answer; completion is
		// tracked by the server's count below.
		DataFactory.getInstance().askQuestion(params, (DataFactory.QuestionsListener) Proxy.newProxyInstance(
				LiveQuestionsTest.class.getClassLoader(), new Class<?>[] { DataFactory.QuestionsListener.class }, (p, m, a) -> null));
		waitFor(() -> ReplacementServer.live().getQuestions().size() > count);
	}

	/** The list's row at the position (0 is the refresh header, the last is the "more" footer). */
	private static View row(ListView list, int position) {
		// A null convertView builds a new row on each call, so a row must be fetched again to see
		// updated data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String content(ListView list, int position) {
		return ((Question) list.getItemAtPosition(position)).content;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Registers this device with pushd, as GCMIntentService does after SplashScreen set the server. */
	private static void register() throws Exception {
		PushDaemon push = PushDaemon.getInstance();
		push.setServer("http://pushd.push-server.example", 10000);
		// A token made unique with nanoTime, so each call registers a separate device with pushd.
		push.register("gcm-" + System.nanoTime(), new PushDaemon.OnPushDaemonRegisterListener() {
			public void onPushDaemonRegistered(String id) {
			}

			public void onPushDaemonFailed(String error) {
			}
		});
		// The listener's callbacks do nothing; registration is awaited through getPushdId instead.
		waitFor(() -> push.getPushdId() != null);
	}

	private static List<?> subscriptions() {
		// Matches this device by its pushd id and returns its event list; null when no subscriber
		// has that id.
		for (Map<String, Object> subscriber : ReplacementServer.pushd().getSubscribers()) {
			if (subscriber.get("id").equals(PushDaemon.getInstance().getPushdId())) {
				return (List<?>) subscriber.get("events");
			}
		}
		return null;
	}

	private static Intent modalPush(String url) {
		// The live extra makes ModalPush show the live header.
		return new Intent(RuntimeEnvironment.getApplication(), ModalPush.class).putExtra("url", url).putExtra("live", true);
	}
}
