/*
 * Holds one article parsed from JSON and loads its header image, preferring a copy in the app
 * cache directory and falling back to a bundled asset of the same name.
 */
package tv.torsatec.rendezvous.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.tallanor.framework.ISUTools;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {
	
	private static final String kID = "id";
	private static final String kPARTNER_ID = "partner_id";
	private static final String kSORT_ORDER = "sort_order";
	private static final String kTITLE = "title";
	private static final String kSUBTITLE = "subtitle";
	private static final String kCONTENT = "content";
	private static final String kPICTURE_URL = "picture_url";
	
	int id;
	int partnerId;
	int sortOrder;
	String title;
	String subtitle;
	String content;
	String pictureUrl;
	
	/**
	 * Fields are read in order, and the first missing or mistyped key stops parsing, leaving it
	 * and every later field at 0 or null while the object is still built.
	 */
	public Article(JSONObject jsonArticle) {
		try {
			id = jsonArticle.getInt(kID);
			partnerId = jsonArticle.getInt(kPARTNER_ID);
			sortOrder = jsonArticle.getInt(kSORT_ORDER);
			title = jsonArticle.getString(kTITLE);
			subtitle = jsonArticle.getString(kSUBTITLE);
			content = jsonArticle.getString(kCONTENT);
			pictureUrl = jsonArticle.getString(kPICTURE_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getHeader(Context context) {
		BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
		// When ISUTools.getHeapMemory() reports 48 or less, inSampleSize 2 halves each dimension,
		// so an 800x600 file decodes to 400x300, a quarter of the pixels.
		if (ISUTools.getHeapMemory() <= 48) {
			bmfOptions.inSampleSize = 2;
		}
		Bitmap bmp = BitmapFactory.decodeFile(context.getCacheDir().getAbsolutePath()+"/header_article_" + id + ".jpg", bmfOptions);
		// A null from decodeFile means the cached file is absent or could not be decoded; if the
		// asset is missing too, the IOException is swallowed and null is returned.
		if (bmp == null) {
			try {
				bmp = BitmapFactory.decodeStream(context.getAssets().open("image_cache/header_article_" + id + ".jpg"),null, bmfOptions);
			} catch (IOException e) {	}
		}
		return(bmp);
	}

	public int getId() {
		return id;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getContent() {
		return content;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}
	
}
