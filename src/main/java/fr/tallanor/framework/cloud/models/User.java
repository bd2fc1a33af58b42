/*
 * Holds a user profile parsed from JSON, not a database row, and turns it back into a JSON object
 * or a form-style map for sending, both tagged with platform android. The id comes from fb_id when
 * present, else from id, and is always written back under fb_id. Fields are set in order inside
 * one try, so a missing first_name or last_name stops parsing and leaves the later fields at null,
 * 0 or false.
 */
package fr.tallanor.framework.cloud.models;

import fr.tallanor.framework.ISUTools;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	String id, firstName, lastName, gender, email, locale, location, birthday;
	int timezone;
	boolean optin;

	public User(JSONObject json) {
		try {
			this.id = json.optString("id");
			if (json.has("fb_id")) {
				this.id = json.optString("fb_id");
			}
			// getString throws when the key is absent, unlike the opt calls, which makes both
			// names required.
			this.firstName = json.getString("first_name");
			this.lastName = json.getString("last_name");
			this.gender = json.optString("gender", "");
			this.email = json.optString("email", "");
			this.locale = json.optString("locale", "");
			this.timezone = json.optInt("timezone");
			this.optin = json.optBoolean("optin");
			if (json.has("location")) {
				// The location value must be an object with a name; a present value of any other
				// shape throws and ends parsing here.
				this.location = json.getJSONObject("location").getString(
						"name");
			} else {
				this.location = "";
			}

			// sans fb_id, la date de naissance est au format MM/dd/yyyy
			if (!json.has("fb_id")) {
				// The birthday is reformatted into the pattern with a literal Z only when there is
				// no fb_id; with fb_id it is kept exactly as sent.
				this.birthday = ISUTools.convertDateFormat(
						"MM/dd/yyyy",
						"yyyy-MM-dd'T'HH:mm:ss'Z'",
						json.optString("birthday", ""));
			} else {
				this.birthday = json.optString("birthday", "");
			}

			// A null from the conversion is stored as an empty string, so once parsing reaches
			// this point getBirthday() does not return null.
			if (this.birthday == null) {
				this.birthday = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJSON () {
		JSONObject json = new JSONObject();
		try {
			// org.json drops a key whose value is null, so fields left null by a failed parse are
			// simply absent from the output.
			json.put("fb_id", this.id);
			json.put("first_name", this.firstName);
			json.put("last_name", this.lastName);
			json.put("gender", this.gender);
			json.put("email", this.email);
			json.put("locale", this.locale);
			json.put("timezone", this.timezone);
			json.put("location", this.location);
			json.put("birthday", this.birthday);
			json.put("optin", this.optin);
			json.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getId() {
		return this.id;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getEmail() {
		return this.email;
	}

	public String getBirthday() {
		return this.birthday;
	}

	public String getGender() {
		return this.gender;
	}

	public String getLocation() {
		return this.location;
	}

	public String getLocale() {
		return this.locale;
	}

	public int getTimezone() {
		return this.timezone;
	}

	public boolean getOptinStatus() {
		return this.optin;
	}

	public HashMap<String, Object> toHashMap() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("user[fb_id]", this.id);
		hashMap.put("user[first_name]", this.firstName);
		hashMap.put("user[last_name]", this.lastName);
		hashMap.put("user[gender]", this.gender);
		hashMap.put("user[email]", this.email);
		hashMap.put("user[locale]", this.locale);
		hashMap.put("user[timezone]", this.timezone);
		hashMap.put("user[location]", this.location);
		hashMap.put("user[birthday]", this.birthday);
		hashMap.put("user[optin]", this.optin);
		hashMap.put("platform", "android");
		return hashMap;
	}

	public String toString() {
		return this.toJSON().toString();
	}
}
