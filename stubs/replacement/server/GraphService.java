/*
 * Replacement for the Facebook Graph API (graph.facebook.com, http and https): /me (a user derived from the access
 * token, from the people of stubs/data/graph.json), /<id>/picture, the forum's page posts and their comments, and
 * /me/feed. A post is found under its full id ("19256959651_10001"), the form of the feed's post_id.
 */
package replacement.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked", "rawtypes"})
public class GraphService extends Service {
	// Matches the Graph "fields" form such as "comments.limit(10)", capturing the 10 as the size
	// of the first page of comments.
	private static final Pattern COMMENTS_LIMIT = Pattern.compile("comments\\.limit\\((\\d+)\\)");
	private final List<Map<String, Object>> people;
	private final Map<String, Map<String, Object>> posts = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> feed = new ArrayList<Map<String, Object>>();
	// One counter for seeded comment ids, posted feed ids and posted comment ids, so no two
	// generated ids share a suffix; two seeded comments on "19256959651_10001" become "10001_1"
	// and "10001_2", and the next id made gets 3.
	private int next = 1;

	GraphService() {
		Map data = (Map) load("graph.json");
		people = list(data.get("people"));
		for (Map<String, Object> post : list(data.get("posts"))) {
			String id = (String) post.get("id");
			// The seeded comments are taken out of the post's own "comments" field and kept under
			// "_comments"; handle builds the served "comments" field from that list with paging
			// and a summary.
			List<Map<String, Object>> comments = list(post.remove("comments"));
			for (Map<String, Object> comment : comments)
				comment.put("id", key(id) + "_" + next++);
			post.put("_comments", comments);
			posts.put(id, post);
		}
	}

	/** The comments of a post. */
	public synchronized List<Map<String, Object>> getComments(String postId) {
		Map<String, Object> post = posts.get(postId);
		return post == null ? null : (List) out(post.get("_comments"), ZONED);
	}

	/** The posts made with POST me/feed. */
	public synchronized List<Map<String, Object>> getFeed() {
		return (List) out(feed, ZONED);
	}

	/** The user that an access token names: always the same for one token. */
	public Map<String, Object> userFor(String token) {
		// Clearing the sign bit keeps the index and the id non-negative; a hash of 5 with three
		// people picks person 2 and the id "100000000005". The token must be non-null and people
		// non-empty.
		int hash = token.hashCode() & 0x7fffffff;
		Map<String, Object> person = people.get(hash % people.size());
		String id = String.valueOf(100000000000L + hash);
		String first = (String) person.get("first_name"), last = (String) person.get("last_name");
		String mail = java.text.Normalizer.normalize(first + "." + last, java.text.Normalizer.Form.NFD).replaceAll("[^A-Za-z.]", "");
		return map("id", id, "name", first + " " + last, "first_name", first, "last_name", last, "gender", person.get("gender"),
				"birthday", person.get("birthday"), "email", mail.toLowerCase() + "@example.com", "locale", "fr_FR", "timezone", 1,
				"location", map("id", "1080" + Math.abs(person.get("city").hashCode()), "name", person.get("city")),
				"link", "http://www.facebook.com/" + id, "verified", true);
	}

	// Text after the last underscore; an id without one is returned whole, since lastIndexOf gives
	// -1.
	private static String key(String postId) {
		return postId.substring(postId.lastIndexOf('_') + 1);
	}

	private static Map error(String message, String type, int code) {
		return map("error", map("message", message, "type", type, "code", code));
	}

	synchronized void handle(Exchange x) throws IOException {
		// An optional version prefix is dropped, so "/v2.3/me/feed" splits into ["me", "feed"].
		String[] s = x.path.replaceFirst("^/(v\\d+\\.\\d+/)?", "").split("/");
		// A "method" parameter overrides the HTTP verb, so a GET with method=post is handled as a
		// POST.
		String method = blank(x.param("method")) ? x.method : x.param("method").toUpperCase();
		String token = x.param("access_token");
		Map<String, Object> me = blank(token) ? null : userFor(token);
		// Pictures are answered before the token check and need none; "large" is 200, "normal"
		// 100, anything else 50, each overridden by width and height.
		if (s.length == 2 && s[1].equals("picture")) {
			int size = "large".equals(x.param("type")) ? 200 : "normal".equals(x.param("type")) ? 100 : 50;
			x.send(200, "image/png", ImageService.png("graph/" + s[0], integer(x.param("width"), size), integer(x.param("height"), size)));
			return;
		}
		// This check is what lets the branches below read me without a null test: they all run
		// either under "me" or for a POST.
		boolean needsUser = s[0].equals("me") || method.equals("POST");
		if (needsUser && me == null) {
			x.json(400, error("An active access token must be used to query information about the current user.", "OAuthException", 2500));
			return;
		}
		String owner = s[0].equals("me") ? (String) me.get("id") : s[0];
		Map<String, Object> post = posts.get(s[0]);
		if (s.length == 1 && s[0].equals("me")) {
			x.json(200, me);
		} else if (s.length == 2 && s[1].equals("feed") && method.equals("POST")) {
			if (blank(x.param("message")) && blank(x.param("link"))) {
				x.json(400, error("(#100) Missing message or attachment", "OAuthException", 100));
				return;
			}
			String id = owner + "_" + next++;
			Map<String, Object> item = map("id", id, "from", map("id", me.get("id"), "name", me.get("name")), "created_time", new Date());
			for (String field : new String[] {"message", "link", "name", "caption", "description", "picture"})
				if (x.param(field) != null)
					item.put(field, x.param(field));
			feed.add(item);
			x.json(200, map("id", id));
		} else if (s.length == 2 && s[1].equals("feed")) {
			List data = new ArrayList();
			for (Map<String, Object> item : feed)
				if (owner.equals(((Map) item.get("from")).get("id")))
					data.add(0, out(item, ZONED));
			x.json(200, map("data", data));
		} else if (post == null) {
			x.json(404, error("(#803) Some of the aliases you requested do not exist: " + s[0], "OAuthException", 803));
		} else if (s.length == 1) {
			// With no fields parameter String.valueOf gives "null", which does not match, so the
			// page size falls back to 25.
			Matcher m = COMMENTS_LIMIT.matcher(String.valueOf(x.param("fields")));
			List comments = (List) post.get("_comments");
			Map answer = (Map) out(post, ZONED);
			answer.put("comments", map("data", page(comments, m.find() ? Integer.parseInt(m.group(1)) : 25, 0), "summary",
					map("total_count", comments.size(), "order", "chronological")));
			// The seeded likes_count moves into the summary; a post without one gets a null total.
			answer.put("likes", map("data", new ArrayList(), "summary", map("total_count", answer.remove("likes_count"))));
			x.json(200, answer);
		} else if (s.length == 2 && s[1].equals("comments") && method.equals("POST")) {
			if (blank(x.param("message"))) {
				x.json(400, error("(#100) A comment needs a message", "OAuthException", 100));
				return;
			}
			String id = key(s[0]) + "_" + next++;
			((List) post.get("_comments")).add(map("id", id, "from", map("id", me.get("id"), "name", me.get("name")), "message",
					x.param("message"), "created_time", new Date(), "like_count", 0));
			x.json(200, map("id", id));
		} else if (s.length == 2 && s[1].equals("comments")) {
			x.json(200, map("data", page((List) post.get("_comments"), integer(x.param("limit"), 25), integer(x.param("offset"), 0))));
		} else {
			x.json(400, error("Unsupported " + method + " request", "GraphMethodException", 100));
		}
	}

	// A negative offset counts as 0; a limit of 0 or less, or an offset past the end, gives an
	// empty page.
	private static List page(List<Map<String, Object>> comments, int limit, int offset) {
		List data = new ArrayList();
		for (int i = Math.max(offset, 0); i < comments.size() && data.size() < limit; i++)
			data.add(out(comments.get(i), ZONED));
		return data;
	}
}
