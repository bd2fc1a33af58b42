/*
 * Shows one partner, chosen by the "partner_id" extra: its name, description, a header image
 * scaled to the screen width, HTML content in a WebView, and an articles button when the partner
 * has articles. When ISUTools.getHeapMemory reports less than 64, it requests garbage collection
 * and defers configureUI by 100 ms through a Timer that posts to the UI thread; otherwise it
 * builds the screen at once. The back and articles actions each start a new activity and finish
 * this one. onDestroy releases the header bitmap and the WebView and drops the view references.
 */
package tv.torsatec.rendezvous.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.views.SideMenu;

public class PartnerDetail extends RdvEtiActivity implements View.OnClickListener{

	Partner partner;
	
	ScrollView scrollview;
	ImageView backgroundHeader;
	TextView partnerName;
	TextView partnerDescription;
	WebView contentDescription;
	RelativeLayout body;
	Button showArticles;
	
	/**
	 * -1 when the intent carries no partner_id extra.
	 */
	int partnerId;
	
	public static final String TAG = "PartnerDetail";
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.partner_detail);
		
		if(checkDataFactoryExistence()){
			partnerId = getIntent().getIntExtra("partner_id", -1);
			partner = DataFactory.getInstance().findPartnerById(partnerId);
			
			// When getHeapMemory reports less than 64, a collection is requested and building the
			// screen waits 100 ms.
			if(ISUTools.getHeapMemory() < 64 ){
				System.gc();
				
				TimerTask timerTask = new TimerTask() {
					
					@Override
					public void run() {
						// configureUI touches views, so the timer thread posts it to the UI
						// thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								configureUI();
							}
						});	
					}
				};
				
				new Timer().schedule(timerTask, 100);
				
			}else{
				configureUI();
			}
			
			//Count.ly
			HashMap<String, String> segmentation = new HashMap<String, String>(); 
			segmentation.put("Nom", partner.getName()); 
			ISUCountlyUtility.getInstance().recordPageView("Détail d'un partenaire");
			ISUCountlyUtility.getInstance().recordEvent("view_partner", segmentation, 1);
			
			// Advertising
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "PartnerDetail");
		}else{
			rescueToSplashScreen();
		}
		
	}
	
	/**
	 * Builds the screen from partner and must run on the UI thread. initHeader is also called
	 * here, so on the low-memory path the header appears only after the delay.
	 */
	public void configureUI(){
		
		System.gc();
		
		initHeader(SideMenu.TypeModule.MOD_PARTNERS);
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		backgroundHeader = (ImageView) findViewById(R.id.backgroundHeader);
		partnerName = (TextView) findViewById(R.id.partnerName);
		partnerDescription = (TextView) findViewById(R.id.partnerDescription);
		contentDescription = (WebView) findViewById(R.id.descriptionContent);
		body = (RelativeLayout) findViewById(R.id.body);
		showArticles = (Button) findViewById(R.id.showArticles);
		
		scrollview.setHorizontalScrollBarEnabled(false);
		scrollview.setVerticalScrollBarEnabled(false);
		partnerName.setText(partner.getName());
		partnerDescription.setText(partner.getDescription());
		
		// The articles button is shown only when the partner has at least one article.
		if(partner.getArticles().size()>0){
			showArticles.setVisibility(View.VISIBLE);
		}else{
			showArticles.setVisibility(View.GONE);
		}
		
		showArticles.setOnClickListener(this);
		
		// Replacing background image
		// a) Rescaling to fit the parameters :
		int newWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		//Back image height changes according to dpi
		float defaultHeight = 200;
		float newHeight = defaultHeight * ISUTools.getScale(this);
		Bitmap rescaledBackground = Bitmap.createScaledBitmap(partner.getHeader(this), newWidth, (int)newHeight, true);
		// b) Setting the bitmap
		backgroundHeader.setImageBitmap(rescaledBackground);
		
		// Wraps the partner's content in a page with inline styling; the content is inserted as-is
		// into the body.
		final String description = "<html><body style='font-family: Helvetica; color:#D6D6D6; font-size:14; a:link {color: #D6D6D6;}; background:none;'>"
				+ partner.getContent() + "</body></html>";
		
		// No base URL and no history URL; the markup is read as UTF-8 HTML.
		contentDescription.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
		// Transparent so the activity's own background shows behind the text.
		contentDescription.setBackgroundColor(Color.TRANSPARENT);
		
		//Animation
		backgroundHeader.startAnimation(AnimationUtils.loadAnimation(this, R.anim.expand_picture));
		body.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		
		if(v == showArticles){
			Intent articles = new Intent(PartnerDetail.this, ArticlesList.class);
        	// Passes the same partner id to the articles list, with a flip transition, and closes
        	// this screen.
        	articles.putExtra("partner_id", partner.getId());
        	startActivity(articles);
        	overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
        	finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back always opens the partners list as a new activity and finishes this one, with the
		// same flip transition.
		Intent partnersList = new Intent(PartnerDetail.this, PartnersList.class);
    	startActivity(partnersList);
    	overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Null checks are needed because the splash redirect or a destroy before the deferred
		// configureUI leaves these views unset.
		if(backgroundHeader != null){
			backgroundHeader.setImageBitmap(null);
		}
		if(contentDescription != null){
			// The WebView is destroyed explicitly to release its resources.
			contentDescription.destroy();
		}
		
		// Drops the view references held by this activity.
		scrollview = null;
		backgroundHeader = null;
		partnerName = null;
		partnerDescription = null;
		contentDescription = null;
		body = null;
		showArticles = null;
		
	}
}
