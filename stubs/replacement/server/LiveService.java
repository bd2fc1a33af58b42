/*
 * Replacement for live-service.example: the live questions (api/last_questions, submit_question, vote_question), the
 * fan zone (api/login, find_nearby, unsubscribe) and the one-to-one chat (chat/list_threads, list_messages,
 * post_message, add_blacklist, remove_blacklist). Users, questions and the live window come from
 * stubs/data/live.json; every call needs the WSSE headers made from the live-service credentials.
 */
package replacement.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes"})
public class LiveService extends Service {
	private final Map credentials;
	private final Map<String, Object> live;
	private final double radiusKm;
	private final String shareUrl;
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	/** "a b": a has blacklisted b. */
	private final Set<String> blacklist = new HashSet<String>();
	private int nextUser = 1, nextQuestion = 1, nextMessage = 1;

	LiveService() {
		Map data = (Map) load("live.json");
		credentials = (Map) data.get("wsse");
		live = (Map) data.get("live");
		// The window is relative to now; it starts today at the earliest.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		if (((Date) live.get("start")).before(midnight.getTime()))
			live.put("start", midnight.getTime());
		radiusKm = ((Number) data.get("nearby_radius_km")).doubleValue();
		shareUrl = (String) data.get("share_url");
		for (Map<String, Object> user : list(data.get("users"))) {
			Map<String, Object> u = user((String) user.get("fb_id"));
			u.putAll(user);
			u.put("_located", true);
		}
		for (Map<String, Object> question : list(data.get("questions"))) {
			Map<String, Object> q = question((String) question.get("fb_id"), (String) question.get("content"));
			((Set) q.get("_voters")).addAll((List) question.get("voters"));
			q.put("votes_count", ((Set) q.get("_voters")).size());
		}
	}

	/** Sets the live window (tests). */
	public synchronized void setLiveWindow(Date start, Date end) {
		live.put("start", start);
		live.put("end", end);
	}

	public synchronized List<Map<String, Object>> getQuestions() {
		return (List) out(questions, ZONED);
	}

	public synchronized List<Map<String, Object>> getUsers() {
		return (List) out(new ArrayList<Object>(users.values()), ZONED);
	}

	public synchronized List<Map<String, Object>> getMessages() {
		return (List) out(messages, ZONED);
	}

	public synchronized Set<String> getBlacklist() {
		return new HashSet<String>(blacklist);
	}

	synchronized void handle(Exchange x) throws IOException {
		if (!checkWsse(x, credentials))
			return;
		String p = x.path;
		Map answer;
		if (p.equals("/api/last_questions"))
			answer = lastQuestions(x.param("fb_id"), integer(x.param("limit"), 0));
		else if (p.equals("/api/submit_question"))
			answer = submitQuestion(x);
		else if (p.equals("/api/vote_question"))
			answer = vote(x);
		else if (p.equals("/api/login"))
			answer = login(x);
		else if (p.equals("/api/find_nearby"))
			answer = findNearby(number(x.param("lat")), number(x.param("lon")), integer(x.param("limit"), 50));
		else if (p.equals("/api/unsubscribe"))
			answer = unsubscribe(x.param("fb_id"));
		else if (p.equals("/chat/list_threads"))
			answer = listThreads(x.param("user_id"));
		else if (p.equals("/chat/list_messages"))
			answer = listMessages(x.param("user_id"), x.param("user2_id"));
		else if (p.equals("/chat/post_message"))
			answer = postMessage(x.param("sender_id"), x.param("receiver_id"), x.param("content"));
		else if (p.equals("/chat/add_blacklist") || p.equals("/chat/remove_blacklist"))
			answer = blacklist(x.param("user_id"), x.param("blacklisted_id"), p.endsWith("add_blacklist"));
		else {
			x.json(404, fail("Unknown method " + p));
			return;
		}
		x.json(200, answer);
	}

	private static Map ok(Object... keysAndValues) {
		Map answer = map(keysAndValues);
		answer.put("success", true);
		return answer;
	}

	private static Map fail(String reason) {
		return map("success", false, "reason", reason);
	}

	private boolean onLive() {
		Date now = new Date();
		return !((Date) live.get("start")).after(now) && ((Date) live.get("end")).after(now);
	}

	private Map<String, Object> user(String fbId) {
		Map<String, Object> user = users.get(fbId);
		if (user == null) {
			user = map("id", nextUser++, "fb_id", fbId, "fb_name", fbId, "city", "", "pushd_id", null, "latitude", 0.0, "longitude", 0.0,
					"_located", false);
			users.put(fbId, user);
		}
		return user;
	}

	/** The user named by fb_id, with the name, city and e-mail the request gives. */
	private Map<String, Object> identify(Exchange x) {
		Map<String, Object> user = user(x.param("fb_id"));
		String[][] fields = {{"fb_name", "fb_name"}, {"city", "city"}, {"email", "_email"}};
		for (String[] field : fields)
			if (!blank(x.param(field[0])))
				user.put(field[1], x.param(field[0]));
		return user;
	}

	private Map<String, Object> question(String fbId, String content) {
		Map<String, Object> user = blank(fbId) ? map("id", 0, "fb_id", "", "fb_name", "Anonyme", "city", "", "latitude", 0.0, "longitude", 0.0)
				: user(fbId);
		int id = nextQuestion++;
		Map<String, Object> question = map("id", id, "votes_count", 0, "expedition_id", live.get("expedition_id"), "content", content,
				"fb_id", blank(fbId) ? "" : fbId, "user", user, "share_link", shareUrl + id, "created_at", new Date(), "_voters",
				new HashSet<String>());
		questions.add(question);
		return question;
	}

	private Map lastQuestions(String fbId, int limit) {
		List answer = new ArrayList();
		for (int i = questions.size() - 1; i >= 0 && (limit <= 0 || answer.size() < limit); i--) {
			Map<String, Object> question = questions.get(i);
			Map copy = (Map) out(question, UTC_Z);
			copy.put("user_voted", fbId != null && ((Set) question.get("_voters")).contains(fbId) ? "1" : "0");
			answer.add(copy);
		}
		return ok("live", out(live, UTC_Z), "questions", answer);
	}

	private Map submitQuestion(Exchange x) {
		if (blank(x.param("content")))
			return fail("The question is empty");
		if (!onLive())
			return fail("The live is not on");
		if (!blank(x.param("fb_id")))
			identify(x);
		Map<String, Object> question = question(x.param("fb_id"), x.param("content").trim());
		return ok("id", question.get("id"), "share_link", question.get("share_link"));
	}

	private Map vote(Exchange x) {
		String fbId = x.param("fb_id");
		int id = integer(x.param("id"), -1);
		if (blank(fbId))
			return fail("fb_id is required");
		Map<String, Object> question = null;
		for (Map<String, Object> q : questions)
			if (((Integer) q.get("id")) == id)
				question = q;
		if (question == null)
			return fail("Unknown question " + x.param("id"));
		if (!onLive())
			return fail("The live is not on");
		if (fbId.equals(question.get("fb_id")))
			return fail("A user cannot vote for his own question");
		Set voters = (Set) question.get("_voters");
		if (!voters.add(fbId))
			return fail("Already voted");
		identify(x);
		question.put("votes_count", voters.size());
		return ok("votes_count", voters.size());
	}

	private Map login(Exchange x) {
		if (blank(x.param("fb_id")))
			return fail("fb_id is required");
		Map<String, Object> user = identify(x);
		Double lat = number(x.param("lat")), lon = number(x.param("lon"));
		// FirstLaunchHelp logs in with 0,0: no position.
		if (lat != null && lon != null && (lat != 0 || lon != 0)) {
			user.put("latitude", lat);
			user.put("longitude", lon);
			user.put("_located", true);
		}
		String pushdId = x.param("pushd_id");
		if (!blank(pushdId) && !pushdId.equals("null"))
			user.put("pushd_id", pushdId);
		return ok("user", out(user, UTC_Z));
	}

	private Map findNearby(final Double lat, final Double lon, int limit) {
		if (lat == null || lon == null)
			return fail("lat and lon are required");
		List<Map> found = new ArrayList<Map>();
		for (Map<String, Object> user : users.values()) {
			double d = distance(lat, lon, ((Number) user.get("latitude")).doubleValue(), ((Number) user.get("longitude")).doubleValue());
			if (Boolean.TRUE.equals(user.get("_located")) && d <= radiusKm) {
				Map copy = (Map) out(user, UTC_Z);
				copy.put("distance", Math.round(d * 10) / 10.0);
				found.add(copy);
			}
		}
		Collections.sort(found, new Comparator<Map>() {
			public int compare(Map a, Map b) {
				return Double.compare((Double) a.get("distance"), (Double) b.get("distance"));
			}
		});
		return ok("users", found.subList(0, Math.min(limit, found.size())));
	}

	private Map unsubscribe(String fbId) {
		Map<String, Object> user = fbId == null ? null : users.get(fbId);
		if (user == null)
			return fail("Unknown user " + fbId);
		user.put("_located", false);
		return ok();
	}

	private String name(Object fbId) {
		Map<String, Object> user = users.get(fbId);
		return user == null ? (String) fbId : (String) user.get("fb_name");
	}

	private Map listThreads(String userId) {
		if (blank(userId))
			return fail("user_id is required");
		Map<Object, Map<String, Object>> last = new LinkedHashMap<Object, Map<String, Object>>();
		for (Map<String, Object> m : messages) {
			if (userId.equals(m.get("sender_id")))
				last.put(m.get("receiver_id"), m);
			else if (userId.equals(m.get("receiver_id")))
				last.put(m.get("sender_id"), m);
		}
		List threads = new ArrayList();
		for (Map<String, Object> m : last.values()) {
			Map thread = (Map) out(m, UTC_Z);
			thread.put("sender_name", name(m.get("sender_id")));
			thread.put("receiver_name", name(m.get("receiver_id")));
			threads.add(thread);
		}
		Collections.sort(threads, new Comparator<Map>() {
			public int compare(Map a, Map b) {
				return (Integer) b.get("id") - (Integer) a.get("id");
			}
		});
		return ok("threads", threads);
	}

	private Map listMessages(String userId, String otherId) {
		if (blank(userId) || blank(otherId))
			return fail("user_id and user2_id are required");
		Map<String, Object> friend = users.get(otherId);
		if (friend == null)
			return fail("Unknown user " + otherId);
		List answer = new ArrayList();
		for (Map<String, Object> m : messages)
			if ((userId.equals(m.get("sender_id")) && otherId.equals(m.get("receiver_id")))
					|| (otherId.equals(m.get("sender_id")) && userId.equals(m.get("receiver_id"))))
				answer.add(out(m, UTC_Z));
		return ok("friend", out(friend, UTC_Z), "messages", answer, "blacklisted", blacklist.contains(userId + " " + otherId),
				"opponentBlacklisted", blacklist.contains(otherId + " " + userId));
	}

	private Map postMessage(String senderId, String receiverId, String content) {
		if (blank(senderId) || blank(receiverId) || blank(content))
			return fail("sender_id, receiver_id and content are required");
		if (!users.containsKey(receiverId))
			return fail("Unknown user " + receiverId);
		if (blacklist.contains(receiverId + " " + senderId))
			return fail("This user has blocked you");
		int id = nextMessage++;
		messages.add(map("id", id, "sender_id", senderId, "receiver_id", receiverId, "content", content, "created_at", new Date()));
		return ok("id", id);
	}

	private Map blacklist(String userId, String blacklistedId, boolean add) {
		if (blank(userId) || blank(blacklistedId) || userId.equals(blacklistedId))
			return fail("user_id and a different blacklisted_id are required");
		if (add)
			blacklist.add(userId + " " + blacklistedId);
		else if (!blacklist.remove(userId + " " + blacklistedId))
			return fail("This user is not blacklisted");
		return ok();
	}
}
