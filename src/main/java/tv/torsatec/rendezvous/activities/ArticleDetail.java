/*
 * Shows one article of a partner. onCreate reads the partner and article ids from the launching
 * intent, looks both up in the DataFactory singleton, builds the screen through configureUI, then
 * records analytics and requests an ad. When ISUTools reports a heap below 64, it runs a garbage
 * collection first and delays configureUI by 100 ms on a timer, posting it back to the UI thread;
 * otherwise configureUI runs at once. The header bitmap comes from the article itself or, when
 * that is null, from an asynchronous download that is cropped, cached to disk and scaled. Back
 * navigation returns to ArticlesList for the same partner.
 */
package tv.torsatec.rendezvous.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Article;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.views.SideMenu;

/**
 * Article detail partner page
 */

public class ArticleDetail extends RdvEtiActivity implements View.OnClickListener{
	
	public static final String TAG = "ArticleDetail";
	
	//Variables
	Partner partner;
	Article article;
	/**
	 * Header height in pixels, set in configureUI and read later by the image-download listener
	 * when it scales the bitmap.
	 */
	float height;
	/**
	 * Display width in pixels; it is set in configureUI before any download starts, so the
	 * listener can scale to it.
	 */
	int width;
	/**
	 * Scratch value that first holds the partner id and then the article id; both default to -1
	 * when the extra is absent.
	 */
	int position;
	
	//UI Variables
	ScrollView scrollview;
	ImageView backgroundHeader;
	TextView title;
	TextView subtitle;
	WebView contentDescription;
	RelativeLayout body;
	
	@SuppressLint("NewApi")
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.article_detail);
	        // Every lookup and UI step depends on the data factory existing; when it does not, the
	        // user is sent back to the splash screen instead.
	        if(checkDataFactoryExistence()){
		        //Catch EXTRA id
		        this.position = getIntent().getIntExtra("partner_id", -1);
		        this.partner = DataFactory.getInstance().findPartnerById(position);
		        this.position = getIntent().getIntExtra("article_id", -1);
		        // The partner must be found before the article lookup, because the article is
		        // searched only within that partner.
		        this.article = this.partner.findArticleById(position);
		        
		        //Apply the UI
		        if (ISUTools.getHeapMemory() < 64) {
					//Collect GC before invoking configureUI
			    	System.gc();
			    	// A TimerTask runs on the timer's own thread, so view work is handed to the UI
			    	// thread through runOnUiThread.
			    	TimerTask task = new TimerTask() {
			    	    public void run()
			    	    {
			    	    	runOnUiThread(new Runnable() {
			        			@Override
			        			public void run() {
			        				configureUI();
			        			}                    			
			                });
			    	    }
			    	};
			    	new Timer().schedule(task, 100);
		    	} else {
		    		configureUI();
		    	}
		        
		        //Analytics
		        HashMap<String, String> segmentation = new HashMap<String, String>();
		        // This runs right away even when configureUI is delayed, so the article must
		        // already be resolved here.
		        segmentation.put("Nom", article.getTitle());
				ISUCountlyUtility.getInstance().recordPageView("Détail d'un article d'un partenaire");
				ISUCountlyUtility.getInstance().recordEvent("view_partner_product", segmentation, 1);
				ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "ArticleDetail");
	        } else {
	        	rescueToSplashScreen();
	        }
	    }
	
	/**
	 * Must run on the UI thread. It looks up the views, fills the texts, sets width and height
	 * before the header image is scaled, loads the HTML content and starts the entry animations.
	 */
	public void configureUI() {
		System.gc();
		initHeader(SideMenu.TypeModule.MOD_PARTNERS);
		this.scrollview = (ScrollView) findViewById(R.id.scrollview);
		this.backgroundHeader = (ImageView) findViewById(R.id.backgroundHeader);
		this.title = (TextView) findViewById(R.id.title);
		this.subtitle = (TextView) findViewById(R.id.subtitle);
		this.contentDescription = (WebView) findViewById(R.id.descriptionContent);
		this.body = (RelativeLayout) findViewById(R.id.body);
		
		this.scrollview.setHorizontalScrollBarEnabled(false);
		this.scrollview.setVerticalScrollBarEnabled(false);
		
		this.title.setText(this.article.getTitle());
		this.subtitle.setText(this.article.getSubtitle());
		this.width = this.getWindowManager().getDefaultDisplay().getWidth();
		// Header height is 200 density-independent pixels, e.g. density 320 gives 320/160*200 =
		// 400 px and density 240 gives 300 px.
		this.height = ISUTools.getScale(this)*200;
		
		Bitmap background = this.article.getHeader(this);
		if(background == null) {
			// The download targets backgroundHeader. The article id is stored on the loader so the
			// listener can name the cache file, and a cached copy is preferred over the network.
			ISUAsyncImage asyncPicture = new ISUAsyncImage(this, backgroundHeader, this.article.getPictureUrl());
			asyncPicture.setId(this.article.getId());
			asyncPicture.preferCache(true);
			asyncPicture.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {

				@Override
				public void onImageLoaded(ISUAsyncImage asyncImage) {
					Bitmap originalBmp = asyncImage.getBitmap();
					int cutoutHeight = Math.min(300, originalBmp.getHeight());
					// Keeps only the bottom 300 px of the downloaded image, or all of a shorter one.
					Bitmap bitmap = Bitmap.createBitmap(originalBmp, 0, originalBmp.getHeight() - cutoutHeight, originalBmp.getWidth(), cutoutHeight, null, true);
					// The original is recycled once the crop exists, so only the cropped bitmap
					// may be used from here on; a picture of 300 px or less is its own crop.
					if (bitmap != originalBmp)
						originalBmp.recycle();
					try {
						// Writes the crop as JPEG at quality 80 to the cache directory, for
						// example header_article_12.jpg for article id 12.
						FileOutputStream fos = new FileOutputStream(getCacheDir().getAbsolutePath()+"/header_article_"+asyncImage.getId()+".jpg");
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, width, (int) height, true);
						backgroundHeader.setImageBitmap(resizeBmp);
					} catch (FileNotFoundException e) {
						// The scaled image is set inside the try, so if the cache file cannot be
						// opened, the header stays unset.
						Log.d(TAG, "Header write failed");
					}
					System.gc();
				}

				@Override
				public void onImageFailed(ISUAsyncImage asyncImage) {
					
					
				}
				
			});
			asyncPicture.execute();
		} else {
			// getHeader is called again here rather than reusing background; the result is
			// stretched to full width by the 200 dp height.
			Bitmap resizeBmp = Bitmap.createScaledBitmap(this.article.getHeader(this), width, (int) height, true);
			backgroundHeader.setImageBitmap(resizeBmp);
		}
		// Wraps the article's HTML in a body with light grey Helvetica text and no background.
		String text = "<html><body style='font-family: Helvetica; color:#D6D6D6; font-size:14; a:link {color: #D6D6D6;}; background:none;'>"
			+ this.article.getContent()
			+ "</body></html>";
		// A null base URL and UTF-8 encoding; the content is loaded as data, not from a network
		// address.
		this.contentDescription.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		// Transparent, so the layout's own background shows behind the text.
		this.contentDescription.setBackgroundColor(Color.TRANSPARENT);
		
		this.backgroundHeader.startAnimation(AnimationUtils.loadAnimation(this, R.anim.expand_picture));
		this.body.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}
	
	@Override
	public void onBackPressed() {
		// Returns to the article list of the same partner with a flip transition, and finishes
		// this screen rather than keeping it on the stack.
		Intent i = new Intent(this, ArticlesList.class);
    	i.putExtra("partner_id", partner.getId());
    	startActivity(i);
	    overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
	    finish(); 
	}
	
	@Override
	public void onDestroy() {
	  	super.onDestroy();
	    // The views can still be null here if configureUI never ran, either because the data check
	    // failed or because the timer had not fired yet.
	    if(this.backgroundHeader != null) {
	        this.backgroundHeader.setImageBitmap(null);
	    }
	    if(this.contentDescription != null) {
	        this.contentDescription.destroy();
	    }
	    this.scrollview = null;
	    this.backgroundHeader = null;
	    this.title = null;
	    this.subtitle = null;
	    this.contentDescription = null;
	    this.body = null;
	}

}
