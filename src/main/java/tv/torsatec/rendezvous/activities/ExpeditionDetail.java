/*
 * Shows one expedition, looked up in the shared DataFactory by the id carried in the launching
 * intent. When the factory check passes, onCreate fills a header image scaled to the screen width,
 * the guest picture, an HTML description, thumbnails loaded in the background and a map, then
 * wires the buttons; otherwise it goes back to the splash screen. onClick sends a thumbnail tap to
 * the full-screen viewer, and sends the three buttons to the rendezvous list, a seller chooser or
 * the bonus list. Back always reopens the expedition list, and onDestroy releases the bitmaps and
 * the WebView.
 */
package tv.torsatec.rendezvous.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;
import java.util.HashMap;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.models.Picture;
import tv.torsatec.rendezvous.models.Seller;
import tv.torsatec.rendezvous.views.SideMenu;
import tv.torsatec.rendezvous.views.Thumbnail;

public class ExpeditionDetail extends RdvEtiActivity implements View.OnClickListener {

	public static final String TAG = "ExpeditionDetail";
	/**
	 * Read as a long extra and narrowed to int; it is -1 when the extra is absent.
	 */
	int expeditionId;
	
	ScrollView scrollview;
	ImageView backgroundHeader;
	ImageView guestPicture;
	TextView guestName;
	TextView hostPlace;
	WebView contentDescription;
	RelativeLayout body;
	LinearLayout pictureContainer;
	/**
	 * Filled in the same order as expedition.freePictures, so index i in onClick maps back to the
	 * i-th free picture.
	 */
	ArrayList<ImageView> pictures;
	ImageView mapPicture;
	
	Button showRendezVous;
	Button buyDvd;
	Button downloadPremiumPack;
	
	Expedition expedition;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.expedition_detail);
        
        if (this.checkDataFactoryExistence()) {
        	
        	expeditionId = (int)this.getIntent().getLongExtra("expedition_id", -1);
        	// Everything below reads expedition without a check, so the id has to name an
        	// expedition the factory knows.
        	expedition = DataFactory.getInstance().findExpeditionById(expeditionId);
        
            initHeader(SideMenu.TypeModule.MOD_EXPEDITIONS);
        
        	scrollview = (ScrollView)findViewById(R.id.scrollview);
        	backgroundHeader = (ImageView)findViewById(R.id.backgroundHeader);
        	guestPicture = (ImageView)findViewById(R.id.guestPicture);
        	guestName = (TextView)findViewById(R.id.guestName);
        	hostPlace = (TextView)findViewById(R.id.hostPlace);
        	contentDescription = (WebView)findViewById(R.id.descriptionContent);
        	body = (RelativeLayout)findViewById(R.id.body);
        	pictureContainer = (LinearLayout)findViewById(R.id.pictureContainer);
        	mapPicture = (ImageView)findViewById(R.id.mapPicture);
        	showRendezVous = (Button)findViewById(R.id.showRendezVous);
        	buyDvd = (Button)findViewById(R.id.buyDvd);
        	downloadPremiumPack = (Button)findViewById(R.id.downloadPremiumPack);
        	
        	scrollview.setHorizontalScrollBarEnabled(false);
        	scrollview.setVerticalScrollBarEnabled(false);
        	
        	guestName.setText(expedition.guestName);
        	hostPlace.setText(expedition.hostPlace);
        	
        	// Header is stretched to the screen width and 200dp high
        	int width = getWindowManager().getDefaultDisplay().getWidth();
        	// The reported density is divided by 160 to get a scale factor. For example, 320 gives
        	// 2.0, so the header is 400 px high.
        	float density = ISUTools.getScreenDensity(this) / 160.0f;
        	float height = 200.0f * density;
        	// The bitmap is stretched to exactly width by height with filtering, so its aspect
        	// ratio is not kept.
        	Bitmap rescaledBackground = Bitmap.createScaledBitmap(expedition.getHeaderExpedition(this), width, (int)height, true);
        	backgroundHeader.setImageBitmap(rescaledBackground);
        	guestPicture.setImageBitmap(expedition.getGuestPicture(this));
        	
        	// The description is inserted as raw HTML inside a wrapper that carries the text
        	// colour and font styles inline.
        	String content = "<html><body style='font-family: Helvetica; color:#D6D6D6; font-size:14; a:link {color: #D6D6D6;}; background:none;'>" + expedition.description + "</body></html>";
        	contentDescription.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        	// A transparent background lets the layout behind the WebView show through.
        	contentDescription.setBackgroundColor(Color.TRANSPARENT);
     		
        	pictures = new ArrayList<ImageView>();
     		// For each free picture, a Thumbnail is added to the container and its image is
     		// fetched from thumbUrl, preferring the cache and tagged with the picture's sortOrder.
     		for (Picture picture:expedition.freePictures) {
     			Thumbnail thumb = new Thumbnail(this);
     			// The listener goes on the inner image view, not on the Thumbnail, which is why
     			// onClick tests for ImageView.
     			thumb.getPicture().setOnClickListener(this);
     			pictureContainer.addView(thumb);
     			
     			ISUAsyncImage asyncImage = new ISUAsyncImage(ExpeditionDetail.this, thumb.getPicture(), picture.thumbUrl);
   	            asyncImage.preferCache(true);
   	            asyncImage.setAutomaticDividePixelCount(true);
   	            asyncImage.setId(picture.sortOrder);
   	            asyncImage.execute();
   	            pictures.add(thumb.getPicture());
     		}

     		mapPicture.setImageBitmap(expedition.getMap(this));
     		
     		showRendezVous.setOnClickListener(this);
     		
     		// With no DVDs the button is hidden, so the buyDvd branch in onClick only runs with at
     		// least one entry, which its last-element lookup needs.
     		if (expedition.dvds.size() == 0)
     			buyDvd.setVisibility(Button.GONE);
     		else
     			buyDvd.setOnClickListener(this);
     		
     		downloadPremiumPack.setOnClickListener(this);
     		
     		backgroundHeader.startAnimation(AnimationUtils.loadAnimation(this, R.anim.expand_picture));
     		body.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
     		
     		HashMap<String, String> segmentation = new HashMap<String, String>();
     		segmentation.put("expedition", expedition.guestName + " " + expedition.hostPlace);
     		ISUCountlyUtility.getInstance().recordPageView("Détail d'une expédition");
            
     		ISUAdFactory.sharedInstance().displayAdForScreen(this,  R.id.performanceAd, "ExpeditionDetail");
            
        } else {
			// Reached when checkDataFactoryExistence fails; none of the fields above are assigned
			// in that case.
			rescueToSplashScreen();
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		// Buttons are not ImageViews, so they skip this branch. Any ImageView that is not a
		// thumbnail also lands here and does nothing, because the else-if branches are not tried.
		if (view instanceof ImageView) {
			// Matching is by identity, and the matching index picks the corresponding entry in
			// freePictures.
			for (int i = 0; i < pictures.size(); i++) {
				ImageView picture = pictures.get(i);
				if (view == picture) {
					Log.d(TAG, "Clicked on picture");
					Intent fullscreenPicture = new Intent(this, FullScreenPicture.class);
					// The "position" extra is the expedition id read from the intent, not a list index.
					fullscreenPicture.putExtra("position", expeditionId);
					// The picture is identified by its sortOrder, the same value given to the
					// async loader.
					fullscreenPicture.putExtra("free_picture_id", expedition.freePictures.get(i).sortOrder);
					startActivity(fullscreenPicture);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					break;
				}
			}
			
		} else if (view == showRendezVous) {
			Intent rendezVous = new Intent(this, RendezVousList.class);
			startActivity(rendezVous);
			overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
			// Finishing removes this screen from the back stack, so returning to it means
			// launching it again.
			this.finish();
		} else if (view == buyDvd) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Continuer l'achat sur :");
			// Only the sellers of the last DVD in the list are offered.
			final ArrayList<Seller> sellers = expedition.dvds.get(expedition.dvds.size()-1).sellers;
			// items is parallel to sellers, so the which index in the item callback selects the
			// matching seller URL.
			CharSequence[] items = new CharSequence[sellers.size()];
			for (int i = 0; i < sellers.size(); i++)
				items[i] = sellers.get(i).name;
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	HashMap<String, String> segmentation = new HashMap<String, String>();
		     		segmentation.put("expedition", expedition.guestName + " " + expedition.hostPlace);
		     		segmentation.put("site", sellers.get(which).url);
			    	ISUTools.openWebsite(ExpeditionDetail.this, sellers.get(which).url);
			    }
			});
			builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			         dialog.cancel();
			    }
			});
			builder.create().show();
		} else if (view == downloadPremiumPack) {
			Intent bonusList = new Intent(this, BonusList.class);
			// Passes the id held by the loaded model rather than the value read from the intent.
			bonusList.putExtra("expedition_id", expedition.id);
			startActivity(bonusList);
			overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
			this.finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back key always starts a fresh ExpeditionsList, because the list finished itself
		// when it opened this screen.
		Intent expeditions = new Intent(this, ExpeditionsList.class);
		startActivity(expeditions);
		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		this.finish();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both image views are assigned in the same branch of onCreate, so checking one shows
		// whether the layout was wired.
		if (backgroundHeader != null) {
			backgroundHeader.setImageBitmap(null);
			guestPicture.setImageBitmap(null);
		}
		// The WebView is destroyed explicitly so its native resources are released with the
		// activity.
		if (contentDescription != null)
			contentDescription.destroy();
		// The view references are cleared after release so the destroyed activity no longer holds
		// them through its fields.
		scrollview = null;
		backgroundHeader = null;
		guestPicture = null;
		guestName = null;
		hostPlace = null;
		contentDescription = null;
		body = null;
		pictureContainer = null;
		mapPicture = null;
		showRendezVous = null;
		buyDvd = null;
	}

}
