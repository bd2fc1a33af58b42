/*
 * Builds a product from JSON with its title, description and image URL, plus a list of sellers,
 * each parsed by Seller from the sellers array.
 */
package tv.torsatec.rendezvous.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product{
	// clef json
	private final static String kTITLE = "title";
	private final static String kDESCRIPTION = "description";
	private final static String kIMAGE_URL = "image_url";
	private final static String kSELLERS = "sellers";

	public String title;
	public String description;
	public String imageUrl;
	public ArrayList<Seller> sellers;
	
	public Product(JSONObject jsonProduct){

		try {
	        // With a null object every field stays null, sellers included.
	        if (jsonProduct != null) {
	            this.title = jsonProduct.getString(kTITLE);
	            this.description = jsonProduct.getString(kDESCRIPTION);
	            this.imageUrl = jsonProduct.getString(kIMAGE_URL);
	            // The list is created before the array is read, so a missing sellers key leaves an
	            // empty list rather than null.
	            this.sellers = new ArrayList<Seller>();
	            JSONArray jsonSellers = jsonProduct.getJSONArray(kSELLERS);
	            
	            for (int i = 0; i < jsonSellers.length(); i++) {
	            	this.sellers.add(new Seller(jsonSellers.getJSONObject(i)));
	            }
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
