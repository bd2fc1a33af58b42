/*
 * Maps one JSON object to a picture's legend, image and thumbnail URLs, sort order and premium
 * flag, and tags it with the expedition id the caller passes in.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture{
	public final static String kSORT_ORDER = "sort_order";
	public final static String kLEGEND = "legend";
	public final static String kIMAGE_URL = "image_url";
	public final static String kIS_PREMIUM = "is_premium";
	public final static String kTHUMB_URL = "thumb_url";
		
	public String legend;
	public String imageUrl;
	public int sortOrder;
	public boolean isPremium;
	public String thumbUrl;
	public int expeditionId;
	
	
	public Picture(JSONObject jsonPicture, int expeditionId) {
		
		// A null object returns early, so expeditionId stays 0 instead of taking the given value.
		if (jsonPicture == null) return;
		
		try {
			this.legend = jsonPicture.getString(kLEGEND);
			this.imageUrl = jsonPicture.getString(kIMAGE_URL);
			this.sortOrder = jsonPicture.getInt(kSORT_ORDER);
			this.isPremium = jsonPicture.getBoolean(kIS_PREMIUM);
			this.thumbUrl = jsonPicture.getString(kTHUMB_URL);
			// This is assigned last, so any JSONException above also leaves it at 0.
			this.expeditionId = expeditionId;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
