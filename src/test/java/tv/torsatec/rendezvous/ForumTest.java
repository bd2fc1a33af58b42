/*
 * Robolectric tests of the forum: the topic list and the Facebook comments of a topic, served by
 * the replacement Graph server. Before each test the host is prepared and the feed loaded, and the
 * tests read the topics from DataFactory. TopicsList shows one row per topic, and tapping one
 * starts Comments with that topic's post id and finishes the list. Comments shows the topic's
 * title as its first row and then the Graph comments, refreshes, refuses a short comment, and
 * connects to Facebook before posting a longer one. The open helper opens Comments as TopicsList
 * does and waits until a comment row has loaded.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.torsatec.rendezvous.Host.waitFor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Instant;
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
import org.robolectric.shadows.ShadowToast;

import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.Comments;
import tv.torsatec.rendezvous.activities.TopicsList;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Topic;
import tv.torsatec.rendezvous.views.HeaderView;

/** Issue 11: the forum's topics and their Facebook comments. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// The feed is loaded before every test; the tests then read DataFactory's topics and
		// findTopicByPostId without loading them.
		Host.loadFeed();
	}

	@Test
	public void topicsListShowsTheFeedTopicsAndOpensCommentsWithTheTappedPostId() throws Exception {
		TopicsList screen = (TopicsList) Host.open(new Intent(RuntimeEnvironment.getApplication(), TopicsList.class));
		ListView list = screen.findViewById(R.id.topicsList);
		List<Topic> topics = DataFactory.getInstance().topics;
		// One list row per topic, with no header row.
		assertEquals(topics.size(), list.getCount());
		assertTrue(Host.texts(list.getAdapter().getView(1, null, list)).startsWith(topics.get(1).title));

		// Row 1 holds the topic whose post id ends in 10002.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Comments.class.getName(), next.getComponent().getClassName());
		assertEquals("19256959651_10002", next.getStringExtra("post_id"));
		// Opening a topic finishes the list screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void commentsShowTheTitleThenTheGraphCommentsInLeftAndRightRowsAndRefresh() throws Exception {
		String postId = "19256959651_10001";
		Comments screen = open(postId);
		ListView list = screen.findViewById(R.id.commentsList);
		List<Map<String, Object>> comments = ReplacementServer.graph().getComments(postId);
		assertEquals(DataFactory.getInstance().findTopicByPostId(postId).title, ((TextView) screen.findViewById(R.id.question)).getText());
		// Row 0 is the topic's title, so the list has one row more than the comments and comment i
		// is at row i + 1.
		assertEquals(comments.size() + 1, list.getCount());
		for (int i = 0; i < comments.size(); i++) {
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(comments.get(i).get("message"), ((TextView) row.findViewById(R.id.commentMessage)).getText());
			assertEquals(((Map<?, ?>) comments.get(i).get("from")).get("name"), ((TextView) row.findViewById(R.id.username)).getText());
			int[] rules = ((RelativeLayout.LayoutParams) row.findViewById(R.id.profilePicture).getLayoutParams()).getRules();
			// Rows alternate: even comments have the picture aligned to the parent's left, odd
			// ones do not; for example comment 0 left, comment 1 not.
			assertEquals(i % 2 == 0, rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
		}
		// The list opens scrolled to its last row.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());

		Bundle params = new Bundle();
		params.putString("message", "Un autre fan a répondu entre-temps.");
		// Posted straight through the Graph instance, as another fan would, so only the refresh
		// can bring it in.
		DataFactory.getInstance().facebookCommentInstance.request(postId + "/comments", params, "POST");
		((HeaderView) screen.findViewById(R.id.header)).getRefreshButton().performClick();
		// Title row, the earlier comments and the new one: comments.size() + 2.
		waitFor(() -> list.getCount() == comments.size() + 2);
		assertTrue(Host.texts(list.getAdapter().getView(list.getCount() - 1, null, list)).contains("Un autre fan a répondu entre-temps."));
	}

	@Test
	public void aShortCommentIsRefusedAndALongerOneIsPostedAfterConnectingAndShown() throws Exception {
		String postId = "19256959651_10003";
		Comments screen = open(postId);
		ListView list = screen.findViewById(R.id.commentsList);
		EditText edit = screen.findViewById(R.id.editComment);
		int before = ReplacementServer.graph().getComments(postId).size();
		edit.setText("Bravo");
		screen.findViewById(R.id.sendComment).performClick();
		// "Bravo" is refused with a toast before any Facebook session is opened.
		assertEquals("Votre commentaire est trop court!", ShadowToast.getTextOfLatestToast());
		assertFalse(DataFactory.getInstance().facebookInstance.isSessionValid());

		edit.setText("Merci pour ce beau voyage !");
		screen.findViewById(R.id.sendComment).performClick();
		// After connecting and posting, the list holds the title row, the earlier comments and the
		// new one.
		waitFor(() -> list.getCount() == before + 2);
		assertTrue(DataFactory.getInstance().facebookInstance.isSessionValid());
		// The new comment is at index before on the server and at row before + 1 in the list,
		// after the title row.
		Map<String, Object> posted = ReplacementServer.graph().getComments(postId).get(before);
		assertEquals("Merci pour ce beau voyage !", posted.get("message"));
		// Its author is the Graph user tied to the session's access token.
		assertEquals(ReplacementServer.graph().userFor(DataFactory.getInstance().facebookInstance.getAccessToken()).get("name"),
				((Map<?, ?>) posted.get("from")).get("name"));
		assertTrue(Host.texts(list.getAdapter().getView(before + 1, null, list)).contains("Merci pour ce beau voyage !"));
	}

	@Test
	public void thePostInfoTotalAndTheCommentsReadNameTheSamePost() throws Exception {
		String postId = "19256959651_10002";
		Comments screen = open(postId);
		// Reads the private totalComments field by reflection.
		Field total = Comments.class.getDeclaredField("totalComments");
		total.setAccessible(true);
		assertEquals(ReplacementServer.graph().getComments(postId).size(), total.getInt(screen));
		// The total matches the list without its title row.
		assertEquals(total.getInt(screen) + 1, ((ListView) screen.findViewById(R.id.commentsList)).getCount());
	}

	@Test
	public void leavingWhileACommentIsSentPostsItWithoutFailing() throws Exception {
		String postId = "19256959651_10003";
		// Built through a controller so the test can destroy the screen right after the click.
		ActivityController<Comments> screen = Robolectric.buildActivity(Comments.class,
				new Intent(RuntimeEnvironment.getApplication(), Comments.class).putExtra("post_id", postId)).setup();
		ListView list = screen.get().findViewById(R.id.commentsList);
		waitFor(() -> list.getAdapter() != null && list.getCount() > 1);
		int before = ReplacementServer.graph().getComments(postId).size();
		((EditText) screen.get().findViewById(R.id.editComment)).setText("Merci pour ce beau voyage !");
		screen.get().findViewById(R.id.sendComment).performClick();
		// The screen is paused, stopped and destroyed while the comment is still being sent.
		screen.pause().stop().destroy();
		// The comment still reaches the server.
		waitFor(() -> ReplacementServer.graph().getComments(postId).size() == before + 1);
		// A condition that never holds makes runUntil last its full 1000 ms, so callbacks arriving
		// after destroy run while the test is still going.
		Host.runUntil(() -> false, 1000);
	}

	@Test
	public void topicDateIsReadAsUtcOnADeviceInParis() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is Paris for the test and restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			Topic topic = new Topic(new JSONObject("{\"id\": 1, \"post_id\": \"19256959651_10001\", \"name\": \"Himbas\", \"message\": \"\", \"created_time\": \"2014-03-05T10:15:30Z\"}"));
			// created_time ends in Z, so publicationDate must equal the UTC instant.
			assertEquals(Instant.parse("2014-03-05T10:15:30Z").toEpochMilli(), topic.publicationDate.getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Opens Comments with the extra that TopicsList gives it, and waits for the comments. */
	private static Comments open(String postId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comments.class).putExtra("post_id", postId);
		Comments screen = (Comments) Host.open(intent);
		ListView list = screen.findViewById(R.id.commentsList);
		// The adapter is null until the comments load; more than one row means at least one
		// comment follows the title row.
		waitFor(() -> list.getAdapter() != null && list.getCount() > 1);
		return screen;
	}
}
