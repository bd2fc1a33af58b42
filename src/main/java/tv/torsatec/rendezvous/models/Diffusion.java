/*
 * Holds one channel listing for an expedition (channel URL, name and a datetime kept as a raw
 * string) parsed from JSON and linked to its Expedition.
 */
package tv.torsatec.rendezvous.models;

import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.factories.DataFactory;

/**
 * Diffusion model class
 */
public class Diffusion {
	
	private static final String kCHANNEL_URL = "channel_url";
	private static final String kCHANNEL_NAME = "channel_name";
	private static final String kDATETIME_DIFF = "datetime_diff";
	private static final String kEXPEDITION_ID = "expedition_id";
	
	public String channelUrl;
	public String channelName;
	public String datetimeDiff;
	public int expeditionId;
	public Expedition expedition;
	
	public Diffusion(JSONObject jsonDiffusion) {
		
		if (jsonDiffusion != null) {
			try {
				
				channelUrl = jsonDiffusion.getString(kCHANNEL_URL);
				channelName = jsonDiffusion.getString(kCHANNEL_NAME);
				datetimeDiff = jsonDiffusion.getString(kDATETIME_DIFF);
				expeditionId = jsonDiffusion.getInt(kEXPEDITION_ID);
				
				// Resolved once here, so DataFactory must already hold the expeditions when
				// diffusions are parsed; a failure reading any key above skips this lookup and
				// leaves expedition null.
				expedition = DataFactory.getInstance().findExpeditionById(expeditionId);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}
