/*
 * Turns one JSON object into a partner record with its nested articles, and loads its header image
 * from files named by its id. The constructor builds each Article from the articles array, and
 * findArticleById then searches that list. getHeader looks first in the app's cache directory and
 * then in the bundled assets, decoding at reduced size when heap memory is low.
 */
package tv.torsatec.rendezvous.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.tallanor.framework.ISUTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Partner {
	
	private static final String kID = "id";
	private static final String kSORT_ORDER = "sort_order";
	private static final String kNAME = "name";
	private static final String kDESCRIPTION = "description";
	private static final String kCONTENT = "content";
	private static final String kBUTTON_LABEL = "button_label";
	private static final String kPREMIUM = "premium";
	private static final String kLOGO_URL = "logo_url";
	private static final String kBACKGROUND_URL = "cell_bg_url";
	private static final String kARTICLES = "articles";
	
	int id;
	int sortOrder;
	String name, description, content, buttonLabel, logoUrl, backgroundUrl;
	boolean premium;
	ArrayList<Article> articles;
	
	public Partner(JSONObject jsonPartner) {
		
		// Keys are read in order, and a JSONException stops at the failing key. Later fields keep
		// their defaults, and articles stays null if the failure comes before the list is created.
		try {
			this.id = jsonPartner.getInt(kID);
			this.sortOrder = jsonPartner.getInt(kSORT_ORDER);
			this.name = jsonPartner.getString(kNAME);
			this.description = jsonPartner.getString(kDESCRIPTION);
			this.content = jsonPartner.getString(kCONTENT);
			this.buttonLabel = jsonPartner.getString(kBUTTON_LABEL);
			this.premium = jsonPartner.getBoolean(kPREMIUM);
			this.logoUrl = jsonPartner.getString(kLOGO_URL);
			this.backgroundUrl = jsonPartner.getString(kBACKGROUND_URL);
			JSONArray jsonArticles = jsonPartner.getJSONArray(kARTICLES);
			
			this.articles = new ArrayList<Article>();
			// Articles keep the order they have in the JSON array.
			for (int i = 0; i < jsonArticles.length(); i++) {
				this.articles.add(new Article(jsonArticles.getJSONObject(i)));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getHeader(Context c){
    	Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        
    	// A sample size of 2 decodes the image at half width and half height, a quarter of the
    	// pixels, when ISUTools.getHeapMemory() reports 48 or less.
    	if(ISUTools.getHeapMemory() <= 48){
    		options.inSampleSize=2;
    	}
    	
    	// try from cache
        bmp = BitmapFactory.decodeFile(c.getCacheDir().getAbsolutePath()+"/header_partner_"+id+".jpg", options);
        
        // try from local
        if(bmp == null){
	    	// An IOException, such as a missing asset, is swallowed and leaves bmp null. Callers
	    	// get null when neither the cache nor the assets hold the image.
	    	try {
				InputStream is = c.getAssets().open("image_cache/header_partner_"+id+".jpg");
				bmp = BitmapFactory.decodeStream(is,null, options);
				is.close();
			} catch (IOException e1) {}
        }
        
        return bmp;
    }
	
	
	/**
	 * Scans the list in order and returns the first article whose id matches, or null when none
	 * does.
	 */
	public Article findArticleById(int id) {
		Article articleFound = null;
		
		for (Article article : this.articles) {
			if (article.getId() == id) {
				articleFound = article;
				break;
			}
		}
		
		return articleFound;
	}

	// GETTERS
	
	public int getId() {
		return id;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public String getButtonLabel() {
		return buttonLabel;
	}

	public boolean isPremium() {
		return premium;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
	
	public String getBackgroundUrl() {
		return backgroundUrl;
	}
	
	public ArrayList<Article> getArticles() {
		return articles;
	}
}
