// Stand-in for Countly (ly.count.android.api): sends nothing; it keeps the events and the
// onStart/onStop calls it is given, so that tests can read them back.
package ly.count.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {

	/** One recorded event, as it was given. */
	public static class Event {
		public final String key;
		public final Map<String, String> segmentation;
		public final int count;
		public final double sum;

		Event(String key, Map<String, String> segmentation, int count, double sum) {
			this.key = key;
			this.segmentation = segmentation;
			this.count = count;
			this.sum = sum;
		}
	}

	private static final Countly instance = new Countly();

	private final List<Event> events = new ArrayList<Event>();
	private int startCount;
	private int stopCount;

	public static Countly sharedInstance() {
		return instance;
	}

	/** There is no server to reach, so the settings are not needed. */
	public void init(Context context, String serverURL, String appKey) {
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count) {
		recordEvent(key, segmentation, count, 0);
	}

	public synchronized void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
		// A copy, since callers may change their map afterwards.
		events.add(new Event(key, new HashMap<String, String>(segmentation), count, sum));
	}

	public synchronized void onStart() {
		startCount++;
	}

	public synchronized void onStop() {
		stopCount++;
	}

	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}

	public synchronized int getStartCount() {
		return startCount;
	}

	public synchronized int getStopCount() {
		return stopCount;
	}
}
