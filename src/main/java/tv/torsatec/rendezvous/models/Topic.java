/*
 * Builds a topic from a JSON post: its numeric id, its post id string, a title taken from the name
 * key, its message and its publication time in UTC.
 */
package tv.torsatec.rendezvous.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic {
	
	private final static String kID = "id";
	private final static String kPOST_ID = "post_id";
	private final static String kNAME = "name";
	private final static String kMESSAGE = "message";
	private final static String kCREATED_TIME = "created_time";

	public int id;
	public String postId, title, message;
	public Date publicationDate;
	public ArrayList<Comment> comments;
	
	public Topic(JSONObject jsonTopic) {
				
		// A null object leaves all fields at their defaults, so the date and the comments list are
		// null.
		if (jsonTopic == null) return;
			
		try {
			this.id = jsonTopic.getInt(kID);
			this.postId = jsonTopic.getString(kPOST_ID);
			this.title = jsonTopic.getString(kNAME);
			this.message = jsonTopic.getString(kMESSAGE);
			// The 'Z' marks UTC, so the timestamp is taken in UTC.
			SimpleDateFormat jsonDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
			jsonDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// An unparsable created_time throws ParseException. publicationDate then stays null,
			// while id, post id, title and message are already set.
			this.publicationDate = jsonDateFormatter.parse(jsonTopic.getString(kCREATED_TIME));
			
			// Comments are never read from this JSON, so the list starts as null.
			this.comments = null;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    }
}
