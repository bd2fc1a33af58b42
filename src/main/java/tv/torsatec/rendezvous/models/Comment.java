/*
 * Parses one comment from JSON, taking the author's name and id from the nested "from" object.
 */
package tv.torsatec.rendezvous.models;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment model class
 */
public class Comment {

	private static final String kID = "id";
	private static final String kFROM = "from";
	private static final String kMESSAGE = "message";
	private static final String kCREATED_TIME = "created_time";
	private static final String kUSERNAME = "name";

	public String id;
	public String username;
	public String userId;
	public String message;
	public Date publicationDate;

	public Comment(JSONObject jsonComment) {
		if (jsonComment != null) {
			// A missing key or bad date stops parsing at that point; fields read earlier keep
			// their values and the rest stay null.
			try {
				id = jsonComment.getString(kID);
				username = jsonComment.getJSONObject(kFROM).getString(kUSERNAME);
				userId = jsonComment.getJSONObject(kFROM).getString(kID);
				message = jsonComment.getString(kMESSAGE);

				// The unquoted Z parses a numeric offset such as +0200, so the offset in the
				// string fixes the instant: 10:00:00+0200 becomes 08:00 UTC.
				SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
				publicationDate = sdf.parse(jsonComment.getString(kCREATED_TIME));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
