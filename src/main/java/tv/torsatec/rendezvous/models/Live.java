/*
 * Holds a time window parsed from a JSON object and checks it against the device clock. It answers
 * two questions: whether the window is running now, and whether it starts today and has not yet
 * ended.
 */
package tv.torsatec.rendezvous.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Live {
	
	private final static String kEXPEDITION_ID = "expedition_id";
	private final static String kUNAVAILABILITY_MESSAGE = "unavailability_message";
	private final static String kSTART_DATE = "start";
	private final static String kEND_DATE = "end";
	
	public int expeditionId;
	public String unavailabilityMessage;
	public Date startDate, endDate;
	
	public Live(JSONObject jsonLive) {
		
		// A null object leaves every field at its default: id 0, and a null message and null
		// dates.
		if (jsonLive == null) return;
		
		// A missing key or an unparsable date stops parsing at that point, so the later fields
		// keep their defaults.
		try {
			this.expeditionId = jsonLive.getInt(kEXPEDITION_ID);
			this.unavailabilityMessage = jsonLive.getString(kUNAVAILABILITY_MESSAGE);
			// The trailing 'Z' marks UTC, so the time is read in UTC.
			SimpleDateFormat jsonDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
			jsonDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.startDate = jsonDateFormatter.parse(jsonLive.getString(kSTART_DATE));
			this.endDate = jsonDateFormatter.parse(jsonLive.getString(kEND_DATE));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    }
	
	public boolean isOnLive() {
		Date now = new Date();
		
		// The start is inclusive and the end exclusive: at exactly the start instant this is true,
		// and at exactly the end instant it is false.
		return (startDate.compareTo(now) <= 0 && endDate.compareTo(now) > 0);
	}
	
	public boolean isLiveToday() {
		Date now = new Date();
		// The day, month and year are taken in the device's default time zone. A start at 23:30
		// UTC, seen from a zone two hours ahead, counts on the following local day.
		return (now.getDate() == startDate.getDate()
							&& now.getMonth() == startDate.getMonth()
							&& now.getYear() == startDate.getYear()
							&& endDate.compareTo(now) > 0);
	}
}
