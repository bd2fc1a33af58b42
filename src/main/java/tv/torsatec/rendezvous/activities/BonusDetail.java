/*
 * Shows the bonus page of one expedition. onCreate finds the expedition from the "expedition_id"
 * extra, fills the guest name, host place, scaled header and guest picture, adds one Thumbnail per
 * premium picture that loads asynchronously, and loads the guest and host focus pictures. onClick
 * works out which view was tapped and then plays the video, opens a focus page, a full-screen
 * picture, the expedition detail or the rendez-vous list, or offers DVD sellers in a dialog. The
 * pictures list is filled in the same order as premiumPictures, so a tapped thumbnail's index
 * points back to its picture. Back returns to BonusList.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;
import com.keyes.youtube.OpenYouTubePlayerActivity;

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

/**
 * Detailed Bonus page
 */
public class BonusDetail extends RdvEtiActivity implements View.OnClickListener {
	
	public static final String TAG = "BonusDetail";
	
	Expedition expedition;
	
	//UI elements
    ScrollView scrollview;
	ImageView backgroundHeader;
	ImageView guestPicture;
	TextView guestName;
	TextView hostPlace;
	RelativeLayout body;
	/**
	 * Thumbnail ImageViews in premiumPictures order; onClick uses the index of a match to pick the
	 * picture.
	 */
	ArrayList<ImageView> pictures;
	LinearLayout pictureContainer;
	Button showExpedition;
	Button showRendezVous;
	Button buyDvd;
	ImageView guestFocusPicture;
	ImageView hostFocusPicture;
	ImageView playVideo;
	
	/**
	 * Kept as a field because onClick passes it on to the full-screen picture screen.
	 */
	int expeditionId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bonus_detail);
		
		if(checkDataFactoryExistence()) {
			//Catch EXTRA id
	        this.expeditionId = getIntent().getIntExtra("expedition_id", -1);
	        this.expedition = DataFactory.getInstance().findExpeditionById(expeditionId);
			
			//Catch UI
			initHeader(SideMenu.TypeModule.MOD_BONUS);
			this.scrollview = (ScrollView)findViewById(R.id.scrollview);
			this.backgroundHeader = (ImageView)findViewById(R.id.backgroundHeader);
			this.guestPicture = (ImageView) findViewById(R.id.guestPicture);
			this.guestName = (TextView) findViewById(R.id.guestName);
			this.hostPlace = (TextView) findViewById(R.id.hostPlace);
			this.body  = (RelativeLayout) findViewById(R.id.body);
			this.pictureContainer = (LinearLayout) findViewById(R.id.pictureContainer);
			this.showExpedition = (Button) findViewById(R.id.showExpedition);
			this.showRendezVous = (Button) findViewById(R.id.showRendezVous);
			this.buyDvd = (Button) findViewById(R.id.buyDvd);
			this.guestFocusPicture = (ImageView) findViewById(R.id.guestFocusPicture);
			this.hostFocusPicture = (ImageView) findViewById(R.id.hostFocusPicture);
			this.playVideo = (ImageView) findViewById(R.id.playVideo);
			
			//Disable scrollbar
			this.scrollview.setHorizontalScrollBarEnabled(false);
			this.scrollview.setVerticalScrollBarEnabled(false);
			
			//Apply the UI
			this.guestName.setText(this.expedition.guestName);
			this.hostPlace.setText(this.expedition.hostPlace);
			int width = this.getWindowManager().getDefaultDisplay().getWidth();
			// Header height of 200 density-independent pixels scaled by the screen density.
			float height = ISUTools.getScale(this)*200;
			Bitmap resizeBmp = Bitmap.createScaledBitmap(this.expedition.getHeaderExpedition(this), width, (int) height, true);
			backgroundHeader.setImageBitmap(resizeBmp);
			this.guestPicture.setImageBitmap(this.expedition.getGuestPicture(this));
			
			this.pictures = new ArrayList<ImageView>();
			for(Picture picture: this.expedition.premiumPictures) {
				Thumbnail thumb = new Thumbnail(this);
				thumb.getPicture().setOnClickListener(this);
				this.pictureContainer.addView(thumb);
				// Each thumbnail loads from its picture's thumbUrl. Its sort order is used as the
				// loader id, a cached copy is preferred, and the loader may reduce the pixel count
				// automatically.
				ISUAsyncImage asyncPicture = new ISUAsyncImage(this, thumb.getPicture(), picture.thumbUrl);
				asyncPicture.preferCache(true);
				asyncPicture.setAutomaticDividePixelCount(true);
				asyncPicture.setId(picture.sortOrder);
				asyncPicture.execute();
				this.pictures.add(thumb.getPicture());
			}
			
			ISUAsyncImage guestAsyncPicture = new ISUAsyncImage(this, guestFocusPicture, expedition.guestPictureFocusUrl);
			guestAsyncPicture.preferCache(true);
			guestAsyncPicture.execute();
			ISUAsyncImage hostAsyncPicture = new ISUAsyncImage(this, hostFocusPicture, expedition.hostPictureUrl);
			hostAsyncPicture.preferCache(true);
			hostAsyncPicture.execute();
			
			this.showExpedition.setOnClickListener(this);
			this.showRendezVous.setOnClickListener(this);
			this.playVideo.setOnClickListener(this);
			this.guestFocusPicture.setOnClickListener(this);
			this.hostFocusPicture.setOnClickListener(this);
			
			// The buy button is hidden when there are no DVDs, so the buy handler only runs with
			// at least one DVD in the list.
			if(this.expedition.dvds.size() == 0) {
				this.buyDvd.setVisibility(View.GONE);
			} else {
				this.buyDvd.setOnClickListener(this);
			}
			
	        //Loading animation
			this.backgroundHeader.startAnimation(AnimationUtils.loadAnimation(this, R.anim.expand_picture));
			this.body.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			
			//Analytics
	        HashMap<String, String> segmentation = new HashMap<String, String>();
	        segmentation.put("expedition", this.expedition.guestName+" "+this.expedition.hostPlace);
			ISUCountlyUtility.getInstance().recordPageView("Détail d'un rendez-vous");
	        ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "BonusDetail");
	        
		} else {
	    	rescueToSplashScreen();
	    }
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The video and focus images are ImageViews too, so they must be matched before the
		// instanceof ImageView branch, which would otherwise treat them as thumbnails.
		if(v == this.playVideo) {
			Intent intent = new Intent(null, Uri.parse("ytv://"+this.expedition.videoId), this, OpenYouTubePlayerActivity.class);
			startActivity(intent);
		} else if(v == this.guestFocusPicture) {
			Intent i = new Intent(this, Focus.class);
			i.putExtra("expeditionId", this.expedition.id);
			// The boolean extra tells Focus to show the guest; the host branch below sets "host"
			// instead.
			i.putExtra("guest", true);
			startActivity(i);
	        finish();
		} else if(v == this.hostFocusPicture) {
			Intent i = new Intent(this, Focus.class);
			i.putExtra("expeditionId", this.expedition.id);
			i.putExtra("host", true);
			startActivity(i);
	        finish();
		} else if(v instanceof ImageView){
			// Linear search for the tapped thumbnail; its index i selects the matching premium
			// picture, and the search stops at the first match.
			for(int i = 0; i < this.pictures.size(); i++) {
				ImageView picture = this.pictures.get(i);
				if(v == picture) {
					Log.d(TAG, "Clicked on picture");
					Intent intent = new Intent(this, FullScreenPicture.class);
			        // The "position" extra holds the expedition id read in onCreate, not the
			        // index of the tapped thumbnail.
			        intent.putExtra("position", expeditionId);
			        intent.putExtra("premium", true);
			        intent.putExtra("premium_picture_id", this.expedition.premiumPictures.get(i).sortOrder);
			        startActivity(intent);
			        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					break;
				}
			}
		} else if(v == this.showExpedition) {
			Intent i = new Intent(this, tv.torsatec.rendezvous.activities.ExpeditionDetail.class);
	        // The id is sent as a long here, while RendezVousList below receives the int value.
	        i.putExtra("expedition_id", (long)this.expedition.id);
		    startActivity(i);
		    finish();
		} else if (v == this.showRendezVous) {
			Intent i = new Intent(this, RendezVousList.class);
	        i.putExtra("expedition_id", this.expedition.id);
		    startActivity(i);
		    overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		    finish();
		} else if(v == this.buyDvd) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Continuer l'achat sur :");
			// Offers the sellers of the last DVD in the list, for example index 1 when there are
			// two DVDs.
			final ArrayList<Seller> sellers = this.expedition.dvds.get(this.expedition.dvds.size()-1).sellers;
			CharSequence[] choices = new CharSequence[sellers.size()];
			for(int i = 0; i < sellers.size(); i++) {
				choices[i] = sellers.get(i).name;
			}
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int choice) {
					// The dialog's choice index matches the sellers list, because the choices
					// array was built from it in the same order.
					ISUTools.openWebsite(BonusDetail.this, sellers.get(choice).url);
				}
			});
			builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Opens the bonus list with no extras and a flip transition, then finishes this screen.
		Intent i = new Intent(this, BonusList.class);
	    startActivity(i);
	    overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
	    finish();  
	}
}
