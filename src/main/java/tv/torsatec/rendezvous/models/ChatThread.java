/*
 * Models one chat thread parsed from JSON and works out which side of it is the other person by
 * comparing the sender id with the Facebook id stored in Preferences.
 */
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
 * Chat Thread model class
 */
public class ChatThread {

	private static final String kID = "id";
	private static final String kSENDER_ID = "sender_id";
	private static final String kSENDER_NAME = "sender_name";
	private static final String kRECEIVER_ID = "receiver_id";
	private static final String kRECEIVER_NAME = "receiver_name";
	private static final String kMESSAGE = "content";
	private static final String kCREATED_AT = "created_at";
	
	public int id;
	public String senderId;
	public String senderName;
	public String receiverId;
	public String receiverName;
	public String message;
	public Date createdAt;
	
	private String facebookId;
	
	public ChatThread(JSONObject jsonThread) {
		if (jsonThread != null) {
			try {
				id = jsonThread.getInt(kID);
				senderId = jsonThread.getString(kSENDER_ID);
				receiverId = jsonThread.getString(kRECEIVER_ID);
				senderName = jsonThread.getString(kSENDER_NAME);
				receiverName = jsonThread.getString(kRECEIVER_NAME);
				message = jsonThread.getString(kMESSAGE);
				// Read once here, after the id and name fields, so a failure above leaves it null
				// and a later change in Preferences does not reach this object.
				facebookId = Preferences.getInstance().getFacebookId();
				
				// The Z marks UTC, so the timestamp is read as UTC.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				// A malformed or missing timestamp leaves only createdAt null; the fields read
				// before it stay set.
				createdAt = sdf.parse(jsonThread.getString(kCREATED_AT));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Get opponent name (if our message we see to the receiver otherwise to the sender)
	 * @return Name
	 */
	public String getOpponentName() {
		// Needs senderId and the stored id to be non-null, else NullPointerException. If the
		// sender is "42" and the stored id is "42", the receiver's name is returned; otherwise the
		// sender's.
		return senderId.compareTo(facebookId) == 0 ? receiverName : senderName;
	}
	
	public String getOpponentId() {
		return senderId.compareTo(facebookId) == 0 ? receiverId : senderId;
	}

}
