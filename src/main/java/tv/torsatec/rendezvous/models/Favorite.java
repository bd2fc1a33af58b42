/*
 * Pairs an expedition id with a picture id; toJson writes the same two keys the JSON constructor
 * reads, so a favorite round-trips through JSON.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorite model class
 */
public class Favorite {
	
	public int expeditionId;
	public int pictureId;
		
	public Favorite(JSONObject jsonFavorite) {
		// A missing key stops parsing and leaves that id and any later one at 0.
		try {
			expeditionId = jsonFavorite.getInt("expedition_id");
			pictureId = jsonFavorite.getInt("picture_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Favorite(int expeditionId, int pictureId) {
		this.expeditionId = expeditionId;
		this.pictureId = pictureId;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("expedition_id", expeditionId);
			json.put("picture_id", pictureId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (json);
	}
	
	/**
	 * Both ids must match, so (3, 7) against (3, 8) is false; a null other throws
	 * NullPointerException.
	 */
	public boolean isEqualTo(Favorite other) {
		return (this.expeditionId == other.expeditionId && this.pictureId == other.pictureId);
	}

}
