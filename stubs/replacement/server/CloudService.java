/*
 * Replacement for ISUCloud (https://cloud.service.example/api/v1/...): subscriber (users kept by fb_id),
 * fingerprinting (an id per udid and the campaign that matches the device), list (the points of interest, only those
 * updated after last_update when it is given, with points_ids), short_message and zoning, from stubs/data/cloud.json.
 */
package replacement.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CloudService extends Service {
	private final List<Map<String, Object>> campaigns;
	private final Map<String, Object> list, shortMessages;
	private final List<Map<String, Object>> points, zones;
	private final Map<String, Map<String, Object>> subscribers = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Integer> installs = new LinkedHashMap<String, Integer>();
	private Date listUpdated = new Date(0);

	CloudService() {
		Map data = (Map) load("cloud.json");
		campaigns = list(data.get("campaigns"));
		list = (Map) data.get("list");
		points = list(list.get("points"));
		for (Map<String, Object> point : points)
			if (((Date) point.get("updated_at")).after(listUpdated))
				listUpdated = (Date) point.get("updated_at");
		shortMessages = (Map) data.get("short_message_list");
		zones = list(data.get("zones"));
	}

	/** The users posted to /subscriber, by fb_id (their user[...] fields). */
	public synchronized Map<String, Map<String, Object>> getSubscribers() {
		return new LinkedHashMap<String, Map<String, Object>>(subscribers);
	}

	/** The installs fingerprinted: udid to user id. */
	public synchronized Map<String, Integer> getInstalls() {
		return new LinkedHashMap<String, Integer>(installs);
	}

	/** Changes a field of a point (tests): the point and the list are then updated now. */
	public synchronized void updatePoint(int id, String field, Object value) {
		for (Map<String, Object> point : points)
			if (((Number) point.get("id")).intValue() == id) {
				point.put(field, value);
				point.put("updated_at", listUpdated = new Date());
			}
	}

	/** Removes a point (tests): the list is then updated now. */
	public synchronized void removePoint(int id) {
		for (Iterator<Map<String, Object>> i = points.iterator(); i.hasNext();)
			if (((Number) i.next().get("id")).intValue() == id) {
				i.remove();
				listUpdated = new Date();
			}
	}

	synchronized void handle(Exchange x) throws IOException {
		String p = x.path.replaceFirst("^/api/v1/", "");
		if (blank(x.param("api_key"))) {
			x.json(401, map("error", "api_key is required"));
		} else if (p.equals("subscriber") && x.method.equals("POST")) {
			String fbId = x.param("user[fb_id]");
			if (blank(fbId)) {
				x.json(422, map("error", "user[fb_id] is required"));
				return;
			}
			Map<String, Object> user = map("platform", x.param("platform"));
			for (Map.Entry<String, String> e : x.form.entrySet())
				if (e.getKey().startsWith("user["))
					user.put(e.getKey().substring(5, e.getKey().length() - 1), e.getValue());
			subscribers.put(fbId, user);
			x.json(200, map("success", true, "user", user));
		} else if (p.equals("fingerprinting") && x.method.equals("POST")) {
			fingerprint(x);
		} else if (p.equals("list") && x.method.equals("GET")) {
			x.json(200, points(x.param("last_update")));
		} else if (p.equals("short_message") && x.method.equals("GET")) {
			x.json(200, map("short_message_list", out(shortMessages, ZONED)));
		} else if (p.equals("zoning") && x.method.equals("GET")) {
			x.json(200, map("zones", out(zones, ZONED)));
		} else {
			x.json(404, map("error", "Unknown resource " + x.method + " " + x.path));
		}
	}

	private void fingerprint(Exchange x) throws IOException {
		String udid = x.param("udid");
		if (blank(udid)) {
			x.json(422, map("error", "udid is required"));
			return;
		}
		if (!installs.containsKey(udid))
			installs.put(udid, installs.size() + 1);
		Map answer = map("user", map("id", installs.get(udid)));
		// The first campaign whose "match" fields all equal the device's (case aside) brought the install.
		for (Map<String, Object> campaign : campaigns) {
			boolean matches = true;
			for (Map.Entry e : (Iterable<Map.Entry>) ((Map) campaign.get("match")).entrySet())
				matches &= String.valueOf(e.getValue()).equalsIgnoreCase(x.param((String) e.getKey()));
			if (matches) {
				answer.put("campaign", out(campaign, ZONED));
				((Map) answer.get("campaign")).remove("match");
				break;
			}
		}
		x.json(200, answer);
	}

	private Map points(String lastUpdate) {
		Date since = null;
		try {
			if (lastUpdate != null)
				since = new SimpleDateFormat(ZONED, Locale.US).parse(lastUpdate);
		} catch (Exception e) {
			since = null;
		}
		Map answer = (Map) out(list, ZONED);
		((Map) answer.get("translated_list")).put("updated_at", format(listUpdated, ZONED));
		if (since != null) {
			List changed = new ArrayList(), ids = new ArrayList();
			for (Map<String, Object> point : points) {
				ids.add(point.get("id"));
				if (((Date) point.get("updated_at")).getTime() / 1000 > since.getTime() / 1000)
					changed.add(out(point, ZONED));
			}
			answer.put("points", changed);
			answer.put("points_ids", ids);
		}
		return answer;
	}
}
