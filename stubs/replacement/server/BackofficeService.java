/*
 * Replacement for the ad backoffice (backoffice.example): POST /api/ads (the ad list of stubs/data/ads.json, dates
 * relative to today), POST /api/save_hits and POST /api/save_registration_id (kept).
 */
package replacement.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BackofficeService extends Service {
	/** The form ISUAdFactory parses the ad dates with. */
	private static final String AD_DATE = "yyyy-MM-dd'T'HH:mm:ss Z";
	private final List<Map<String, Object>> ads;
	private final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> registrations = new ArrayList<Map<String, Object>>();

	BackofficeService() {
		ads = list(((Map) load("ads.json")).get("ads"));
	}

	/** The hits received, each with the udid and application it was sent for. */
	public synchronized List<Map<String, Object>> getHits() {
		return new ArrayList<Map<String, Object>>(hits);
	}

	/** The registration ids received: udid, application, registrationId, deviceType. */
	public synchronized List<Map<String, Object>> getRegistrations() {
		return new ArrayList<Map<String, Object>>(registrations);
	}

	synchronized void handle(Exchange x) throws IOException {
		String application = x.param("application");
		if (!x.method.equals("POST")) {
			x.json(405, map("success", false, "reason", "POST only"));
		} else if (x.path.equals("/api/ads")) {
			// One list for every application; a request that names none gets none.
			x.json(200, blank(application) ? new JSONArray() : out(ads, AD_DATE));
		} else if (x.path.equals("/api/save_hits")) {
			Object received = JSONValue.parse(new String(x.body, "UTF-8"));
			if (!(received instanceof List) || blank(application)) {
				x.json(400, map("success", false, "reason", "application and a JSON array of hits are required"));
				return;
			}
			for (Object hit : (List) received) {
				Map<String, Object> kept = map("udid", x.param("udid"), "application", application);
				kept.putAll((Map) hit);
				hits.add(kept);
			}
			x.json(200, map("success", true, "saved", ((List) received).size()));
		} else if (x.path.equals("/api/save_registration_id")) {
			if (blank(application) || blank(x.param("registrationId"))) {
				x.json(400, map("success", false, "reason", "application and registrationId are required"));
				return;
			}
			registrations.add(map("udid", x.param("udid"), "application", application, "registrationId", x.param("registrationId"),
					"deviceType", x.param("deviceType")));
			x.json(200, map("success", true));
		} else {
			x.json(404, map("success", false, "reason", "Unknown method " + x.path));
		}
	}
}
