/*
 * Replacement for Google's geocoding API (maps.googleapis.com /maps/api/geocode/json) and Foursquare's venue API
 * (api.foursquare.com /v2/venues/search and /v2/venues/<id>), both answered from the places of stubs/data/places.json.
 */
package replacement.server;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
class PlacesService extends Service {
	private final List<Map<String, Object>> places;

	PlacesService() {
		places = list(((Map) load("places.json")).get("places"));
	}

	/** Lower case, without accents. */
	private static String fold(Object s) {
		return Normalizer.normalize(String.valueOf(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
	}

	/** A place matches when the text is part of its address, or its name is part of the text. */
	private List<Map<String, Object>> find(String text) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		String q = fold(text);
		for (Map<String, Object> place : places)
			if (q.length() > 0 && (fold(place.get("formatted_address")).contains(q) || q.contains(fold(place.get("name")))))
				found.add(place);
		return found;
	}

	synchronized void handle(Exchange x) throws IOException {
		if (x.host.equals("maps.googleapis.com"))
			geocode(x);
		else
			foursquare(x);
	}

	// This stub accepts the request without any key parameter, while the Google Geocoding API
	// refuses requests that lack a valid API key.
	private void geocode(Exchange x) throws IOException {
		if (!x.path.equals("/maps/api/geocode/json")) {
			x.json(404, map("status", "NOT_FOUND", "results", new ArrayList()));
			return;
		}
		if (blank(x.param("address"))) {
			x.json(200, map("status", "INVALID_REQUEST", "results", new ArrayList(), "error_message", "address is required"));
			return;
		}
		List results = new ArrayList();
		for (Map<String, Object> place : find(x.param("address")))
			results.add(map("formatted_address", place.get("formatted_address"), "place_id", place.get("id"), "types", place.get("types"),
					"geometry", map("location", map("lat", place.get("lat"), "lng", place.get("lng")), "location_type", "APPROXIMATE")));
		x.json(200, map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
	}

	private Map venue(Map<String, Object> place, Double distance) {
		Map location = map("address", place.get("formatted_address"), "city", place.get("name"), "country", place.get("country"), "lat",
				place.get("lat"), "lng", place.get("lng"));
		if (distance != null)
			location.put("distance", Math.round(distance * 1000));
		return map("id", place.get("id"), "name", place.get("name"), "location", location);
	}

	// No client_id, client_secret or oauth_token is checked here, while the Foursquare v2 API
	// rejects calls that come without credentials.
	private void foursquare(Exchange x) throws IOException {
		String path = x.path.replaceFirst("^/v2/", "");
		Map response = null;
		if (path.equals("venues/search")) {
			String[] ll = String.valueOf(x.param("ll")).split(",");
			final Double lat = ll.length == 2 ? number(ll[0]) : null, lng = ll.length == 2 ? number(ll[1]) : null;
			if ((lat == null || lng == null) && blank(x.param("near"))) {
				x.json(400, map("meta", map("code", 400, "errorType", "param_error", "errorDetail", "Must provide parameter ll or near"),
						"response", map()));
				return;
			}
			List<Map<String, Object>> found = blank(x.param("near")) ? new ArrayList<Map<String, Object>>(places) : find(x.param("near"));
			if (!blank(x.param("query")))
				found.retainAll(find(x.param("query")));
			List venues = new ArrayList();
			for (Map<String, Object> place : found)
				venues.add(venue(place, lat == null ? null : distance(lat, lng, (Double) place.get("lat"), (Double) place.get("lng"))));
			if (lat != null)
				Collections.sort(venues, new Comparator<Map>() {
					public int compare(Map a, Map b) {
						return Long.compare((Long) ((Map) a.get("location")).get("distance"), (Long) ((Map) b.get("location")).get("distance"));
					}
				});
			response = map("venues", venues.subList(0, Math.min(venues.size(), integer(x.param("limit"), 30))));
		} else if (path.startsWith("venues/") && path.indexOf('/', 7) < 0) {
			for (Map<String, Object> place : places)
				if (path.substring(7).equals(place.get("id")))
					response = map("venue", venue(place, null));
		}
		if (response == null)
			x.json(404, map("meta", map("code", 404, "errorType", "endpoint_error", "errorDetail", "Unknown endpoint or venue: " + path),
					"response", map()));
		else
			x.json(200, map("meta", map("code", 200), "response", response));
	}
}
