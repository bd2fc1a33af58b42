/*
 * Replacement for the servers the app calls (data-service, live-service, pushd, Facebook Graph, backoffice, Google
 * geocoding and URL shortener, ISUCloud, Twitter, Foursquare, an RSS feed and the image hosts): one small server on
 * 127.0.0.1, ports 80 (http), 443 (https) and 10000 (pushd), that answers by Host header from the JSON files in
 * stubs/data (-Dreplacement.data) and from its own state in memory. The app's JVM reaches it with
 * -Djdk.net.hosts.file=stubs/hosts and trusts its certificate with -Djavax.net.ssl.trustStore=stubs/server.p12
 * -Djavax.net.ssl.trustStorePassword=replacement -Djavax.net.ssl.trustStoreType=PKCS12.
 * -Dreplacement.log=true prints one line per request.
 *
 * The key store stubs/server.p12 (-Dreplacement.keystore) was made once, from /work/main, with:
 *   keytool -genkeypair -alias replacement -keyalg RSA -keysize 2048 -validity 36500 -dname CN=replacement.server \
 *     -ext SAN=dns:graph.facebook.com,dns:cloud.service.example,dns:www.googleapis.com,dns:api.twitter.com,\
 *     dns:api.foursquare.com,dns:data-service.example,dns:live-service.example,dns:pushd.push-server.example,\
 *     dns:backoffice.example,dns:maps.googleapis.com,dns:media.example,dns:rss.example,dns:localhost,ip:127.0.0.1 \
 *     -keystore stubs/server.p12 -storetype PKCS12 -storepass replacement -keypass replacement
 */
package replacement.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ReplacementServer implements HttpHandler {
	private static ReplacementServer running;

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private ExecutorService executor;

	final LiveService live = new LiveService();
	final PushdService pushd = new PushdService();
	final GraphService graph = new GraphService();
	final BackofficeService backoffice = new BackofficeService();
	final CloudService cloud = new CloudService();
	final TwitterService twitter = new TwitterService();

	private ReplacementServer() {
		PlacesService places = new PlacesService();
		services.put("data-service.example", new DataService());
		services.put("live-service.example", live);
		services.put("pushd.push-server.example", pushd);
		services.put("graph.facebook.com", graph);
		services.put("backoffice.example", backoffice);
		services.put("maps.googleapis.com", places);
		services.put("api.foursquare.com", places);
		services.put("media.example", new ImageService());
		services.put("cloud.service.example", cloud);
		services.put("www.googleapis.com", twitter);
		services.put("api.twitter.com", twitter);
		services.put("rss.example", new RssService());
	}

	/** Starts the server once (fresh state from the data files); throws IllegalStateException if it cannot bind. */
	public static synchronized void start() {
		if (running != null)
			return;
		ReplacementServer server = new ReplacementServer();
		try {
			server.bind();
		} catch (Exception e) {
			server.close();
			throw new IllegalStateException("The replacement server cannot start: " + e, e);
		}
		running = server;
	}

	public static synchronized void stop() {
		if (running != null)
			running.close();
		running = null;
	}

	public static synchronized boolean isRunning() {
		return running != null;
	}

	/** The state of the running server, for tests. */
	public static LiveService live() {
		return current().live;
	}

	public static PushdService pushd() {
		return current().pushd;
	}

	public static GraphService graph() {
		return current().graph;
	}

	public static BackofficeService backoffice() {
		return current().backoffice;
	}

	public static CloudService cloud() {
		return current().cloud;
	}

	public static TwitterService twitter() {
		return current().twitter;
	}

	private static synchronized ReplacementServer current() {
		if (running == null)
			throw new IllegalStateException("The replacement server is not running");
		return running;
	}

	public static void main(String[] args) {
		start();
		System.out.println("Replacement server listening on 127.0.0.1:80, :443 and :10000");
	}

	private void bind() throws Exception {
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "replacement-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		InetAddress loopback = InetAddress.getByName(System.getProperty("replacement.address", "127.0.0.1"));
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		servers.add(https);
		servers.add(HttpServer.create(new InetSocketAddress(loopback, 80), 50));
		servers.add(HttpServer.create(new InetSocketAddress(loopback, 10000), 50));
		for (HttpServer server : servers) {
			server.createContext("/", this);
			server.setExecutor(executor);
			server.start();
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "replacement".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("replacement.keystore", "stubs/server.p12"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void close() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		if (executor != null)
			executor.shutdownNow();
	}

	public void handle(HttpExchange he) throws IOException {
		Exchange x = null;
		try {
			x = new Exchange(he);
			// All hosts share one address and one certificate, so only the Host header picks the
			// service; the real servers each answer on their own address.
			Service service = services.get(x.host);
			// Tests: -Dreplacement.broken.<host>=<status> answers that status, =text a body that is not JSON.
			String broken = System.getProperty("replacement.broken." + x.host);
			if (service == null)
				x.json(404, Service.map("error", "Unknown host " + x.host));
			else if ("text".equals(broken))
				x.send(200, "text/html", "<html>Maintenance</html>".getBytes("UTF-8"));
			else if (broken != null)
				x.json(Integer.parseInt(broken), Service.map("error", "Broken for a test"));
			else
				service.handle(x);
		} catch (Throwable t) {
			t.printStackTrace();
			if (x != null && x.status == 0)
				x.json(500, Service.map("success", false, "error", String.valueOf(t)));
		} finally {
			if (Boolean.getBoolean("replacement.log"))
				System.out.println("[replacement] " + he.getRequestMethod() + " " + (x == null ? "?" : x.host) + he.getRequestURI()
						+ " -> " + (x == null ? 500 : x.status));
			he.close();
		}
	}
}
