/*
 * Replacement for data-service.example: GET /api.json, the app's content feed (stubs/data/feed.json), for requests
 * that carry the WSSE headers made from the data-service credentials.
 */
package replacement.server;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
class DataService extends Service {
	private final Map credentials;
	private final Map feed;

	DataService() {
		Map data = (Map) load("feed.json");
		credentials = (Map) data.get("wsse");
		feed = (Map) data.get("feed");
	}

	void handle(Exchange x) throws IOException {
		if (!checkWsse(x, credentials))
			return;
		if (!x.path.equals("/api.json") || !x.method.equals("GET")) {
			x.json(404, map("success", false, "reason", "Unknown resource " + x.method + " " + x.path));
			return;
		}
		Map answer = (Map) out(feed, UTC_Z);
		answer.put("success", true);
		x.json(200, answer);
	}
}
