/*
 * Replacement for the app's servers: one request to the replacement server, with its parameters (query, form or
 * multipart body) and the ways to answer it.
 */
package replacement.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;

class Exchange {
	private static final java.util.List<String> FORM_ENCODED_QUERIES = java.util.Arrays.asList("graph.facebook.com", "api.foursquare.com",
			"api.twitter.com");
	final HttpExchange exchange;
	final String method, host, path;
	final byte[] body;
	final Map<String, String> query, form = new HashMap<String, String>();
	int status;

	Exchange(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod().toUpperCase();
		String h = exchange.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
		path = exchange.getRequestURI().getPath();
		// The app's own requests put values into their query strings without encoding them, so a "+" there is a plus
		// (e.g. a zone offset); the Facebook, Foursquare and Twitter clients encode forms, where "+" is a space.
		query = parse(exchange.getRequestURI().getRawQuery(), FORM_ENCODED_QUERIES.contains(host));
		body = read(exchange.getRequestBody());
		String type = header("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		else if (type == null || type.startsWith("application/x-www-form-urlencoded"))
			form.putAll(parse(new String(body, "UTF-8"), true));
	}

	/** The form value, else the query value, else null. */
	String param(String name) {
		return form.containsKey(name) ? form.get(name) : query.get(name);
	}

	String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	void setHeader(String name, String value) {
		exchange.getResponseHeaders().set(name, value);
	}

	void json(int code, Object value) throws IOException {
		send(code, "application/json; charset=UTF-8", JSONValue.toJSONString(value).getBytes("UTF-8"));
	}

	void send(int code, String type, byte[] data) throws IOException {
		status = code;
		setHeader("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}

	private static Map<String, String> parse(String text, boolean plusIsSpace) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null)
			return map;
		for (String pair : text.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			map.put(decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace), eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace));
		}
		return map;
	}

	private static String decode(String s, boolean plusIsSpace) {
		try {
			return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The text fields of a multipart/form-data body (file parts are skipped). */
	private void multipart(String boundary) throws IOException {
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String headers = part.substring(0, end);
			if (!headers.contains("name=\"") || headers.contains("filename="))
				continue;
			String name = headers.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
			String value = part.substring(end + 4).replaceFirst("\r\n$", "");
			form.put(name, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
