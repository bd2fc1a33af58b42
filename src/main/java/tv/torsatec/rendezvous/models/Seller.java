/*
 * Reads a seller's name and URL from a JSON object. A null object or a missing key leaves the
 * remaining fields null.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Seller {
	
	private final static String kNAME = "name";
	private final static String kURL = "url";
	
	public String name;
	public String url;
	
	
	public Seller(JSONObject jsonSeller) {
		
		if (jsonSeller == null) return;
		
		try {
			this.name = jsonSeller.getString(kNAME);
			this.url = jsonSeller.getString(kURL);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
