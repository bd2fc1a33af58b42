/*
 * Replacement for an RSS feed host (rss.example): the feeds of stubs/data/rss.json by path, as RSS 2.0 text/xml, or
 * as the feed's own "type" when it has one.
 * Each item carries title, link, description, pubDate (RFC 822), dc:creator, dc:date (yyyy-MM-dd'T'HH:mm:ssZ) and
 * content:encoded.
 */
package replacement.server;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

@SuppressWarnings({"rawtypes"})
class RssService extends Service {
	private final Map feeds;

	RssService() {
		feeds = (Map) ((Map) load("rss.json")).get("feeds");
	}

	private static String escape(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	void handle(Exchange x) throws IOException {
		Map feed = (Map) feeds.get(x.path);
		if (feed == null) {
			x.send(404, "text/plain; charset=UTF-8", ("No feed at " + x.path).getBytes("UTF-8"));
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n"
				+ "<channel>\n");
		for (String field : new String[] {"title", "link", "description", "language"})
			xml.append("<").append(field).append(">").append(escape(feed.get(field))).append("</").append(field).append(">\n");
		for (Map item : list(feed.get("items"))) {
			Date date = (Date) item.get("date");
			xml.append("<item>\n<title>").append(escape(item.get("title"))).append("</title>\n<link>").append(escape(item.get("link")))
					.append("</link>\n<guid>").append(escape(item.get("link"))).append("</guid>\n<description>")
					.append(escape(item.get("description"))).append("</description>\n<pubDate>")
					.append(format(date, "EEE, dd MMM yyyy HH:mm:ss Z")).append("</pubDate>\n<dc:creator>").append(escape(item.get("creator")))
					.append("</dc:creator>\n<dc:date>").append(format(date, ZONED)).append("</dc:date>\n<content:encoded><![CDATA[")
					.append(item.get("content")).append("]]></content:encoded>\n</item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		x.send(200, feed.containsKey("type") ? (String) feed.get("type") : "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
	}
}
