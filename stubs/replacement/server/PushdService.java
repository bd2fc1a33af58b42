/*
 * Replacement for the pushd server (pushd.push-server.example:10000): subscribers, their event subscriptions, and the
 * events sent (kept with their title, message and params; nothing is delivered).
 */
package replacement.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONValue;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PushdService extends Service {
	private final Map<String, Map<String, Object>> subscribers = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
	private int next = 1;

	/** The events sent: event, title, msg, sound, params (data.extra parsed), subscribers (ids), date. */
	public synchronized List<Map<String, Object>> getEvents() {
		return (List) out(events, ZONED);
	}

	/** The subscribers: id, proto, token, lang, events. */
	public synchronized List<Map<String, Object>> getSubscribers() {
		List answer = new ArrayList();
		for (Map<String, Object> subscriber : subscribers.values())
			answer.add(describe(subscriber));
		return answer;
	}

	private static Map describe(Map<String, Object> subscriber) {
		Map copy = (Map) out(subscriber, ZONED);
		copy.put("events", new ArrayList((Set) subscriber.get("_events")));
		return copy;
	}

	synchronized void handle(Exchange x) throws IOException {
		String[] s = x.path.substring(1).split("/");
		String m = x.method;
		if (s.length == 1 && s[0].equals("subscribers") && m.equals("POST")) {
			register(x);
			return;
		}
		if (s.length == 2 && s[0].equals("event") && (m.equals("POST") || m.equals("DELETE"))) {
			if (m.equals("POST"))
				send(x, s[1]);
			else
				delete(x, s[1]);
			return;
		}
		Map<String, Object> subscriber = s.length >= 2 && s[0].equals("subscriber") ? subscribers.get(s[1]) : null;
		if (subscriber == null) {
			x.json(404, map("error", s[0].equals("subscriber") ? "Subscriber not found" : "Unknown resource " + x.path));
			return;
		}
		Set<String> subscribed = (Set<String>) subscriber.get("_events");
		if (s.length == 2 && m.equals("POST")) {
			// Ping: the subscriber is alive; it may give its language.
			if (!blank(x.param("lang")))
				subscriber.put("lang", x.param("lang"));
			subscriber.put("updated", new Date());
			x.json(200, describe(subscriber));
		} else if (s.length == 2 && m.equals("GET")) {
			x.json(200, describe(subscriber));
		} else if (s.length == 2 && m.equals("DELETE")) {
			subscribers.remove(s[1]);
			x.json(200, map("deleted", s[1]));
		} else if (s.length == 3 && s[2].equals("subscriptions") && m.equals("GET")) {
			Map answer = map();
			for (String event : subscribed)
				answer.put(event, map("ignore_message", false));
			x.json(200, answer);
		} else if (s.length == 4 && s[2].equals("subscriptions") && m.equals("POST")) {
			boolean added = subscribed.add(s[3]);
			x.json(added ? 201 : 200, map("event", s[3], "subscribed", true));
		} else if (s.length == 4 && s[2].equals("subscriptions") && m.equals("DELETE")) {
			if (subscribed.remove(s[3]))
				x.json(200, map("event", s[3], "subscribed", false));
			else
				x.json(404, map("error", "Not subscribed to " + s[3]));
		} else {
			x.json(404, map("error", "Unknown resource " + m + " " + x.path));
		}
	}

	private void register(Exchange x) throws IOException {
		String proto = x.param("proto"), token = x.param("token");
		if (blank(proto) || blank(token)) {
			x.json(400, map("error", "proto and token are required"));
			return;
		}
		for (Map<String, Object> subscriber : subscribers.values())
			if (proto.equals(subscriber.get("proto")) && token.equals(subscriber.get("token"))) {
				x.json(200, describe(subscriber));
				return;
			}
		String id = Integer.toString(next++ * 7919 + 100000, 36);
		Map<String, Object> subscriber = map("id", id, "proto", proto, "token", token, "lang", blank(x.param("lang")) ? "en" : x.param("lang"),
				"created", new Date(), "updated", new Date(), "_events", new LinkedHashSet<String>());
		subscribers.put(id, subscriber);
		x.json(201, describe(subscriber));
	}

	private void send(Exchange x, String event) throws IOException {
		if (blank(x.param("msg"))) {
			x.json(400, map("error", "msg is required"));
			return;
		}
		List<String> to = new ArrayList<String>();
		for (Map<String, Object> subscriber : subscribers.values())
			if (((Set) subscriber.get("_events")).contains(event))
				to.add((String) subscriber.get("id"));
		// Only the data.extra parameter is kept as the payload here, while pushd accepts any
		// data.<key> parameter and passes each one on with the notification.
		String extra = x.param("data.extra");
		Object params = extra == null ? null : JSONValue.parse(extra);
		// The event is only stored in memory for getEvents. Pushd itself would push it to each
		// subscribed device through that device's platform push service.
		events.add(map("event", event, "title", x.param("title"), "msg", x.param("msg"), "sound", x.param("sound"), "params",
				params == null ? extra : params, "subscribers", to, "date", new Date()));
		x.json(200, map("event", event, "subscribers", to.size()));
	}

	private void delete(Exchange x, String event) throws IOException {
		int removed = 0;
		for (Map<String, Object> subscriber : subscribers.values())
			if (((Set) subscriber.get("_events")).remove(event))
				removed++;
		for (Iterator<Map<String, Object>> i = events.iterator(); i.hasNext();)
			if (event.equals(i.next().get("event"))) {
				i.remove();
				removed++;
			}
		if (removed == 0)
			x.json(404, map("error", "Unknown event " + event));
		else
			x.json(200, map("event", event, "deleted", true));
	}
}
