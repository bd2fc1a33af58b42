/*
 * Replacement for the app's servers: what every service of the replacement server shares (data files, relative dates,
 * JSON building, WSSE checking).
 */
package replacement.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings({"unchecked", "rawtypes"})
abstract class Service {

	/** Date form of the feed, live and chat: UTC with a trailing Z. */
	static final String UTC_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/** Date form with a numeric zone (Graph, ISUCloud, pushd). */
	static final String ZONED = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** A date in a data file: "@<n>d", "@<n>h" or "@<n>m" from now, optionally "@<n>d HH:mm" at that time of day. */
	private static final Pattern RELATIVE = Pattern.compile("@([+-]?\\d+)([dhm])(?: (\\d{1,2}):(\\d{2}))?");
	private static final Pattern WSSE_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	abstract void handle(Exchange x) throws IOException;

	/** Reads stubs/data/NAME (or the directory in -Dreplacement.data) and turns its relative dates into Dates. */
	static Object load(String name) {
		File file = new File(System.getProperty("replacement.data", "stubs/data"), name);
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				return dates(new JSONParser().parse(reader));
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + file + ": " + e, e);
		}
	}

	private static Object dates(Object o) {
		if (o instanceof Map) {
			for (Map.Entry e : (Iterable<Map.Entry>) ((Map) o).entrySet())
				e.setValue(dates(e.getValue()));
		} else if (o instanceof List) {
			List list = (List) o;
			for (int i = 0; i < list.size(); i++)
				list.set(i, dates(list.get(i)));
		} else if (o instanceof String) {
			Matcher m = RELATIVE.matcher((String) o);
			if (m.matches()) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				int n = Integer.parseInt(m.group(1).replace("+", ""));
				c.add(m.group(2).equals("d") ? Calendar.DATE : m.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, n);
				if (m.group(3) != null) {
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
					c.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
					c.set(Calendar.SECOND, 0);
				}
				return c.getTime();
			}
		}
		return o;
	}

	/** Deep copy for a response: Dates written in PATTERN, keys starting with "_" (internal state) left out. */
	static Object out(Object o, String pattern) {
		if (o instanceof Map) {
			JSONObject copy = new JSONObject();
			for (Map.Entry e : (Iterable<Map.Entry>) ((Map) o).entrySet())
				if (!((String) e.getKey()).startsWith("_"))
					copy.put(e.getKey(), out(e.getValue(), pattern));
			return copy;
		}
		if (o instanceof List) {
			JSONArray copy = new JSONArray();
			for (Object item : (List) o)
				copy.add(out(item, pattern));
			return copy;
		}
		if (o instanceof Date)
			return format((Date) o, pattern);
		return o;
	}

	static String format(Date date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		if (pattern.equals(UTC_Z))
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	static JSONObject map(Object... keysAndValues) {
		JSONObject map = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static List<Map<String, Object>> list(Object o) {
		return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
	}

	static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	static int integer(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static Double number(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String base64Sha1(String s) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
	}

	/**
	 * Checks the headers that ISUHttpRequest builds: Authorization: WSSE profile="UsernameToken" and
	 * X-Wsse: UsernameToken Username, PasswordDigest = Base64(SHA1(Nonce + Created + Base64(SHA1(password)))), Nonce,
	 * Created. CREDENTIALS holds "username" and "password".
	 */
	static boolean wsse(Exchange x, Map credentials) {
		String token = x.header("X-Wsse");
		if (!"WSSE profile=\"UsernameToken\"".equals(x.header("Authorization")) || token == null || !token.startsWith("UsernameToken "))
			return false;
		Map<String, String> fields = new java.util.HashMap<String, String>();
		Matcher m = WSSE_FIELD.matcher(token);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		if (!credentials.get("username").equals(fields.get("Username")) || fields.get("Nonce") == null || fields.get("Created") == null)
			return false;
		try {
			String digest = base64Sha1(fields.get("Nonce") + fields.get("Created") + base64Sha1((String) credentials.get("password")));
			return digest.equals(fields.get("PasswordDigest"));
		} catch (Exception e) {
			return false;
		}
	}

	/** Answers 401 with a JSON body when the WSSE headers are missing or wrong; true when the request may go on. */
	static boolean checkWsse(Exchange x, Map credentials) throws IOException {
		if (wsse(x, credentials))
			return true;
		x.setHeader("WWW-Authenticate", "WSSE realm=\"" + x.host + "\", profile=\"UsernameToken\"");
		x.json(401, map("success", false, "reason", "WSSE authentication required"));
		return false;
	}
}
