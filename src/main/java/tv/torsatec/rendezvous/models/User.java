/*
 * Reads a user's id, fb_id and fb_name, an optional city and pushd_id, and the user's coordinates
 * from JSON.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	private final static String kID = "id";
	private final static String kFB_ID = "fb_id";
	private final static String kFB_NAME = "fb_name";
	private final static String kCITY = "city";
	private final static String kPUSHD_ID = "pushd_id";
	private final static String kLATITUDE = "latitude";
	private final static String kLONGITUDE = "longitude";
	
	public int id;
	public String fbId, fbName;
	public String city, pushdId;
	public double latitude;
	public double longitude;

	public User(JSONObject jsonUser) {
		try {
			if (jsonUser != null) {
				this.id = jsonUser.getInt(kID);
				this.fbId = jsonUser.getString(kFB_ID);
				this.fbName = jsonUser.getString(kFB_NAME);
				// city is read only when the key exists, and pushd_id only when it is present and
				// not JSON null. Otherwise each stays null.
				if (jsonUser.has(kCITY)) this.city = jsonUser.getString(kCITY);
				if (!jsonUser.isNull(kPUSHD_ID)) this.pushdId = jsonUser.getString(kPUSHD_ID);
				// The coordinates are required: a missing one throws and leaves its value at 0.0.
				this.latitude = jsonUser.getDouble(kLATITUDE);
				this.longitude = jsonUser.getDouble(kLONGITUDE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
