/*
 * Parses a DVD entry from JSON, building a Seller for each object in the "sellers" array.
 */
package tv.torsatec.rendezvous.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DVD model class
 */
public class Dvd {
		
	public static String kTITLE = "title";
	public static String kIMAGE_URL = "image_url";
	public static String kSELLERS = "sellers";
	public static String kDESCRIPTION = "description";
	
	public String title;
	public String imageUrl;
	public String description;
	public ArrayList<Seller> sellers;
	
	public Dvd(JSONObject jsonDvd) {
		try {
			title = jsonDvd.getString(kTITLE);
			imageUrl = jsonDvd.getString(kIMAGE_URL);
			description = jsonDvd.getString(kDESCRIPTION);
			// The list is created only after the array is found, so a missing "sellers" key leaves
			// sellers null; a bad entry stops the loop but keeps the sellers added before it.
			JSONArray jsonSellers =  jsonDvd.getJSONArray(kSELLERS);
			sellers = new ArrayList<Seller>();
			for (int i=0; i<jsonSellers.length(); i++) {
				sellers.add(new Seller(jsonSellers.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
