/*
 * Parses one expedition from JSON into text fields, Picture and Dvd lists and an availability
 * date, then serves related data on demand. Diffusions are filtered lazily from DataFactory's
 * shared list by expedition id and cached. Images are decoded either from the cache directory with
 * an asset fallback or through ISUCacheManager by URL, and are downsampled when the heap is small.
 */
package tv.torsatec.rendezvous.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.tallanor.framework.ISUCacheManager;
import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.util.DateFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.factories.DataFactory;

/**
 * Expedition model class
 */
public class Expedition {
	
	private static final String kHOST_PLACE = "host_place";
	private static final String kFREE_PICTURES = "free_pictures";
	private static final String kPREMIUM_PICTURES = "premium_pictures";
	private static final String kDVDS = "dvds";
	private static final String kID = "id";
	private static final String kIN_APP_PRODUCT = "in_app_product";
	private static final String kFREE_BONUS = "free";
	private static final String kGUEST_NAME = "guest_name";
	private static final String kGUEST_DESCRIPTION = "guest_description";
	private static final String kHOST_DESCRIPTION = "host_description";
	private static final String kDESCRIPTION = "description";
	private static final String kVIDEO_URL = "video_url";
	private static final String kGUEST_PICTURE_URL = "cell_bg_url";
	private static final String kGUEST_PICTURE_FOCUS_URL = "guest_picture_url";
	private static final String kHOST_PICTURE_URL = "host_picture_url";
	private static final String kMAP_URL = "map_url";
	private static final String kBACKGROUND_URL = "header_bg_url";
	private static final String kAVAILABILITY_DATE = "availability_date";
	
	/**
	 * Removed from videoUrl to leave the video id.
	 */
	private static final String YOUTUBE_VIDEO_PREFIX = "http://www.youtube.com/v/";
	
	public int id;
	public String guestName;
	public String guestDescription;
	public String hostDescription;
	public String description;
	public String videoUrl;
	public String videoId;
	public String guestPictureUrl;
	public String guestPictureFocusUrl;
	public String hostPlace;
	public String hostPictureUrl;
	public String mapUrl;
	public Date availabilityDate;
	public String backgroundUrl;
	public boolean freeBonus;
	public String inAppProductId;
	public ArrayList<Picture> freePictures;
	public ArrayList<Picture> premiumPictures;
	public ArrayList<Dvd> dvds;
	
	/**
	 * Filled on the first call to getDiffusions and null until then.
	 */
	private ArrayList<Diffusion> diffusions;
	
	public Expedition(JSONObject jsonExpedition) {
		if (jsonExpedition != null) {
			// Text fields use optString, which returns an empty string for a missing key, so
			// absence alone never leaves them null; only id and the three arrays use the throwing
			// getters.
			try {
				guestPictureUrl = jsonExpedition.optString(kGUEST_PICTURE_URL);
				guestName = jsonExpedition.optString(kGUEST_NAME);
				hostPlace = jsonExpedition.optString(kHOST_PLACE);
				backgroundUrl = jsonExpedition.optString(kBACKGROUND_URL);
				freeBonus = jsonExpedition.optBoolean(kFREE_BONUS, false);
				inAppProductId = jsonExpedition.optString(kIN_APP_PRODUCT);
				description = jsonExpedition.optString(kDESCRIPTION);
				// If id is missing, parsing stops here and the later text fields, the lists and
				// availabilityDate stay null.
				id = jsonExpedition.getInt(kID);
				mapUrl = jsonExpedition.optString(kMAP_URL);
				guestDescription = jsonExpedition.optString(kGUEST_DESCRIPTION);
				hostPictureUrl = jsonExpedition.optString(kHOST_PICTURE_URL);
				guestPictureFocusUrl = jsonExpedition.optString(kGUEST_PICTURE_FOCUS_URL);
				hostDescription = jsonExpedition.optString(kHOST_DESCRIPTION);
				videoUrl = jsonExpedition.optString(kVIDEO_URL);
				if (videoUrl != null) {
					// A URL made of the prefix followed by abc gives "abc"; a URL without the
					// prefix is kept whole, and an absent one gives "".
					videoId = videoUrl.replace(YOUTUBE_VIDEO_PREFIX, "");
				}
				
				// The lists are created before the arrays are fetched, so a missing array leaves
				// them empty rather than null, and entries added before a failing one are kept.
				freePictures = new ArrayList<Picture>();
				premiumPictures = new ArrayList<Picture>();
				dvds = new ArrayList<Dvd>();
				
				JSONArray jsonFreePictures = jsonExpedition.getJSONArray(kFREE_PICTURES);
				JSONArray jsonPremiumPictures = jsonExpedition.getJSONArray(kPREMIUM_PICTURES);
				JSONArray jsonDvds = jsonExpedition.getJSONArray(kDVDS);
				
				for (int i=0; i<jsonFreePictures.length(); i++) {
					// Each Picture receives this expedition's id, which is why id has to be parsed
					// before these loops.
					freePictures.add(new Picture(jsonFreePictures.getJSONObject(i), id));
				}
				for (int i=0; i<jsonPremiumPictures.length(); i++) {
					premiumPictures.add(new Picture(jsonPremiumPictures.getJSONObject(i), id));
				}
				for (int i=0; i<jsonDvds.length(); i++) {
					dvds.add(new Dvd(jsonDvds.getJSONObject(i)));
				}
				
				// The Z marks UTC, so the date is read in UTC.
				SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Parsed last, so a malformed date leaves only availabilityDate null.
				availabilityDate = sdf.parse(jsonExpedition.getString(kAVAILABILITY_DATE));
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public ArrayList<Diffusion> getDiffusions() {
		
		// Built only once, so diffusions added to DataFactory later are not picked up; every call
		// returns the same list, so changes made by a caller persist.
		if (diffusions == null) {
			diffusions = new ArrayList<Diffusion>();
			ArrayList<Diffusion> allDiffusions = DataFactory.getInstance().diffusions;
			for (Diffusion d: allDiffusions) {
				if (d.expeditionId == id) {
					diffusions.add(d);
				}
			}
		} 
		
		return (diffusions);
	}
	
	public Bitmap getHeaderExpedition(Context context) {
		BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
		// At 48 or less from ISUTools.getHeapMemory(), inSampleSize 2 halves width and height, as
		// in the other bitmap loaders.
		if (ISUTools.getHeapMemory() <= 48) {
			bmfOptions.inSampleSize = 2;
		}
		Bitmap bmp = BitmapFactory.decodeFile(context.getCacheDir().getAbsolutePath()+"/header_expedition_" + id + ".jpg", bmfOptions);
		// Falls back to the bundled asset when the cache file is absent or cannot be decoded; a
		// missing asset is swallowed and null is returned.
		if (bmp == null) {
			try {
				InputStream is = context.getAssets().open("image_cache/header_expedition_" + id + ".jpg");
				bmp = BitmapFactory.decodeStream(is,null, bmfOptions);
				is.close();
			} catch (IOException e) {	}
		}
		return(bmp);
	}
	
	public Bitmap getGuestPicture(Context context) {
		// A new cache manager is made on each call, and the bitmap is decoded from whatever stream
		// it returns for guestPictureUrl.
		ISUCacheManager cacheManager = new ISUCacheManager(context);
		final InputStream is = cacheManager.getStreamForUrl(guestPictureUrl, ISUCacheManager.FileType.IMAGE);
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (ISUTools.getHeapMemory() <= 48) {
			options.inSampleSize = 2;
		}
		Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
		try {
			// Closed only when a stream was returned; errors while closing are ignored.
			if (is != null) is.close();
		} catch (IOException e) {	}
		return bmp;
	}
	
	public Bitmap getMap(Context context) {
		ISUCacheManager cacheManager = new ISUCacheManager(context);
		// Same steps as getGuestPicture, with mapUrl as the source.
		final InputStream is = cacheManager.getStreamForUrl(mapUrl, ISUCacheManager.FileType.IMAGE);
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (ISUTools.getHeapMemory() <= 48) {
			options.inSampleSize = 2;
		}
		Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
		try {
			if (is != null) is.close();
		} catch (IOException e) {	}
		return bmp;
	}

}
