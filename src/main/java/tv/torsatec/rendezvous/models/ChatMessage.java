package tv.torsatec.rendezvous.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.factories.Preferences;

/**
 * Chat Message model class
 */
public class ChatMessage {

	private static final String kID = "id";
	private static final String kSENDER_ID = "sender_id";
	private static final String kRECEIVER_ID = "receiver_id";
	private static final String kMESSAGE = "content";
	private static final String kCREATED_AT = "created_at";
	
	public int id;
	public String senderId;
	public String receiverId;
	public String message;
	public Date createdAt;
	
	private String facebookId;
	
	/**
	 * A null or malformed object leaves the remaining fields unset, with no error reported.
	 */
	public ChatMessage(JSONObject jsonMessage) {
		if (jsonMessage != null) {
			try {
				id = jsonMessage.getInt(kID);
				senderId = jsonMessage.getString(kSENDER_ID);
				receiverId = jsonMessage.getString(kRECEIVER_ID);
				message = jsonMessage.getString(kMESSAGE);
				// Captures the logged-in Facebook id at parse time; a later login change does not
				// update it.
				facebookId = Preferences.getInstance().getFacebookId();
				
				// The trailing Z marks UTC, so the time is parsed in UTC.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				createdAt = sdf.parse(jsonMessage.getString(kCREATED_AT));
			} catch (JSONException | ParseException e) {}
		}
	}
	
	/**
	 * Get opponent Id (if our message we see to the receiver otherwise to the sender)
	 * @return Id
	 */
	public String getOpponentId() {
		// Throws NullPointerException if senderId or the stored Facebook id is null, for example
		// after a failed parse or before login.
		return senderId.compareTo(facebookId) == 0 ? receiverId : senderId;
	}

}
