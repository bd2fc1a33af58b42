/*
 * Parses one JSON question with its vote count, expedition id, text, the caller's vote flag and
 * its author, who is built through User from a nested object.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Question {
	
	private final static String kID = "id";
	private final static String kVOTES_COUNT = "votes_count";
	private final static String kEXPEDITION_ID = "expedition_id";
	private final static String kCONTENT = "content";
	private final static String kUSER_VOTED = "user_voted";
	private final static String kFB_ID = "fb_id";
	private final static String kUSER = "user";

	public int id, votesCount, expeditionId;
	public String content;
	public boolean userVoted;
	public String fbId;
	public User user;
	
	public Question(JSONObject jsonQuestion) {
		try {
			if (jsonQuestion != null) {
				this.id = jsonQuestion.getInt(kID);
				this.votesCount = jsonQuestion.getInt(kVOTES_COUNT);
				this.expeditionId = jsonQuestion.getInt(kEXPEDITION_ID);
				this.content = jsonQuestion.getString(kCONTENT);
				
				// Only a present, non-null value whose string form is "1" counts as a vote. A
				// value of 1 or "1" gives true, while "0", true, null or a missing key give false.
				if (!jsonQuestion.isNull(kUSER_VOTED) && jsonQuestion.getString(kUSER_VOTED).compareTo("1") == 0) {
					this.userVoted = true;
				} else {
					this.userVoted = false;
				}

				this.fbId = jsonQuestion.getString(kFB_ID);
				// A missing user object throws here, which leaves user null while the fields above
				// are already set.
				this.user = new User(jsonQuestion.getJSONObject(kUSER));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
