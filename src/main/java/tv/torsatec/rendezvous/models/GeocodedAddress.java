/*
 * Reads the formatted address and geometry.location lat and lng from one geocoding result; unlike
 * the other models, a missing key throws JSONException to the caller.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodedAddress {
	
	public String address;
	public double latitude;
	public double longitude;
	
	public GeocodedAddress(JSONObject geocodedResult) throws JSONException {
		
		address = geocodedResult.getString("formatted_address");
		latitude = geocodedResult.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
		longitude = geocodedResult.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
		
	}
}
