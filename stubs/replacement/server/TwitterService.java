/*
 * Replacement for Google's URL shortener (www.googleapis.com /urlshortener/v1/url: POST shortens and keeps, GET
 * expands) and Twitter's status update as twitter4j 3.0.3 calls it (api.twitter.com POST /1.1/statuses/update.json,
 * form field status; the author is the user that the OAuth access token names).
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

import org.json.simple.JSONValue;

/**
 * Keeps shortened URLs and posted statuses in memory and answers both services from them. Unlike
 * Twitter, which rejects a status update that lacks a valid OAuth signature, update never checks
 * the signature: it only reads the token to pick the author, and falls back to "anonymous" when
 * there is none.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TwitterService extends Service {
	private static final String TWITTER_DATE = "EEE MMM dd HH:mm:ss Z yyyy";
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private final Map<String, String> shortUrls = new LinkedHashMap<String, String>();
	private final List<Map<String, Object>> tweets = new ArrayList<Map<String, Object>>();
	private long next = 330000000000000000L;

	/** Short URL to long URL. */
	public synchronized Map<String, String> getShortUrls() {
		return new LinkedHashMap<String, String>(shortUrls);
	}

	/** The statuses posted, as answered. */
	public synchronized List<Map<String, Object>> getTweets() {
		return (List) out(tweets, TWITTER_DATE);
	}

	synchronized void handle(Exchange x) throws IOException {
		if (x.host.equals("www.googleapis.com") && x.path.equals("/urlshortener/v1/url"))
			shortener(x);
		else if (x.host.equals("api.twitter.com") && x.path.equals("/1.1/statuses/update.json") && x.method.equals("POST"))
			update(x);
		else
			x.json(404, map("errors", single(map("message", "Sorry, that page does not exist", "code", 34))));
	}

	private void shortener(Exchange x) throws IOException {
		if (x.method.equals("GET")) {
			String longUrl = shortUrls.get(x.param("shortUrl"));
			if (longUrl == null)
				x.json(404, map("error", map("code", 404, "message", "Not Found")));
			else
				x.json(200, map("kind", "urlshortener#url", "id", x.param("shortUrl"), "longUrl", longUrl, "status", "OK"));
			return;
		}
		Object body = JSONValue.parse(new String(x.body, "UTF-8"));
		String longUrl = body instanceof Map ? (String) ((Map) body).get("longUrl") : null;
		if (blank(longUrl)) {
			x.json(400, map("error", map("code", 400, "message", "Required: longUrl")));
			return;
		}
		String id = null;
		for (Map.Entry<String, String> e : shortUrls.entrySet())
			if (e.getValue().equals(longUrl))
				id = e.getKey();
		if (id == null) {
			id = "http://goo.gl/" + Integer.toString(shortUrls.size() + 1000, 36);
			shortUrls.put(id, longUrl);
		}
		x.json(200, map("kind", "urlshortener#url", "id", id, "longUrl", longUrl));
	}

	private void update(Exchange x) throws IOException {
		String status = x.param("status");
		if (blank(status)) {
			x.json(403, map("errors", single(map("message", "Missing required parameter: status", "code", 170))));
			return;
		}
		// This checks the raw String length, whereas Twitter counted each link at a fixed t.co
		// length.
		if (status.length() > 140) {
			x.json(403, map("errors", single(map("message", "Status is over 140 characters.", "code", 186))));
			return;
		}
		// This refuses a duplicate posted by any user, whereas Twitter only refused a repeat of
		// the same account's own status.
		for (Map<String, Object> tweet : tweets)
			if (status.equals(tweet.get("text"))) {
				x.json(403, map("errors", single(map("message", "Status is a duplicate.", "code", 187))));
				return;
			}
		// A Twitter access token starts with its user's id: "<id>-<secret part>".
		Matcher m = OAUTH_TOKEN.matcher(String.valueOf(x.header("Authorization")));
		String token = m.find() ? m.group(1) : "anonymous";
		String userId = token.matches("\\d+-.*") ? token.substring(0, token.indexOf('-')) : String.valueOf(token.hashCode() & 0x7fffffff);
		long id = next++;
		Map<String, Object> tweet = map("id", id, "id_str", String.valueOf(id), "text", status, "created_at", new Date(), "source", "web",
				"truncated", false, "favorited", false, "retweeted", false, "retweet_count", 0,
				"user", map("id", Long.valueOf(userId), "id_str", userId, "name", "Fan " + userId, "screen_name", "fan" + userId,
						"created_at", new Date(0), "followers_count", 0, "friends_count", 0, "statuses_count", tweets.size() + 1));
		tweets.add(tweet);
		x.json(200, out(tweet, TWITTER_DATE));
	}

	private static List single(Object item) {
		List list = new ArrayList();
		list.add(item);
		return list;
	}
}
