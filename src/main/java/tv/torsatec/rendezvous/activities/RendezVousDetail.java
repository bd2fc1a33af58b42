/*
 * Shows one expedition's header image, guest picture, names and list of diffusions, chosen by the
 * expeditionId extra. onCreate looks the expedition up in DataFactory and scales its header image
 * to the screen width. It then slides the header in and fades the list in slightly later, or shows
 * a message when there are no diffusions. Back always returns to RendezVousList, and onDestroy
 * releases the adapter and the image bitmaps.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;
import java.util.HashMap;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.RendezVousDetailAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Diffusion;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.views.SideMenu;

public class RendezVousDetail extends RdvEtiActivity implements Animation.AnimationListener {

	int expeditionId;
	
	ListView rendezVousList;
	RendezVousDetailAdapter adapter;
	TextView noRendezVousMessage;
	ImageView backgroundHeader;
	ImageView guestPicture;
	TextView hostPlace;
	TextView guestName;
	
	Expedition expedition;
	ArrayList<Diffusion> diffusions;
	
	Animation fadeIn;
	Animation slideIn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.rendez_vous_detail);
		
		if(checkDataFactoryExistence()) {
			// The value is -1 when the intent carries no expeditionId extra.
			expeditionId = getIntent().getIntExtra("expeditionId", -1);
			expedition = DataFactory.getInstance().findExpeditionById(expeditionId);
			
			backgroundHeader = (ImageView) findViewById(R.id.backgroundHeader);
			guestPicture = (ImageView) findViewById(R.id.guestPicture);
			guestName = (TextView) findViewById(R.id.guestName);
			hostPlace = (TextView) findViewById(R.id.hostPlace);
			rendezVousList = (ListView) findViewById(R.id.rendezVousList);
			
			initHeader(SideMenu.TypeModule.MOD_DIFFUSIONS);
			
			guestName.setText(expedition.guestName);
			hostPlace.setText(expedition.hostPlace);

			int widthScreen = getWindowManager().getDefaultDisplay().getWidth();
			float density = ISUTools.getScreenDensity(this);
			// Turns the density into a scale against the 160 baseline; with a density of 240,
			// dFactor is 1.5 and the header is 200 * 1.5 = 300 pixels high, while its width always
			// matches the screen.
			float dFactor = density / (float) DisplayMetrics.DENSITY_DEFAULT;
			float h = 200 * dFactor;
			// Filtered scaling keeps the stretched header image smooth.
			Bitmap rescaledBackground = Bitmap.createScaledBitmap(expedition.getHeaderExpedition(this), widthScreen, (int)h, true);
			backgroundHeader.setImageBitmap(rescaledBackground);
			guestPicture.setImageBitmap(expedition.getGuestPicture(this));
	
			diffusions = expedition.getDiffusions();
			adapter = new RendezVousDetailAdapter(this, diffusions);
			
			slideIn = AnimationUtils.loadAnimation(this, R.anim.move_in_top);
			fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			// The list starts fading 250 ms after its animation starts, so it trails the header
			// slide.
			fadeIn.setStartOffset(250);
	
			slideIn.setAnimationListener(this);
			backgroundHeader.startAnimation(slideIn);
			
			noRendezVousMessage = (TextView) findViewById(R.id.noRendezVousMessage);
			
			// A null or empty diffusion list shows the message and leaves the list without an
			// adapter.
			if(diffusions == null || diffusions.size() == 0)
				noRendezVousMessage.setVisibility(View.VISIBLE);
			else {
				rendezVousList.setAdapter(adapter);
				rendezVousList.startAnimation(fadeIn);
				rendezVousList.setDivider(null);
			}
	
			// Keeps the header and side menu above the sliding header image.
			headerView.bringToFront();
			
			HashMap<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("expedition", new StringBuilder(String.valueOf(expedition.guestName)).append(" ").append(expedition.hostPlace).toString());
			
			ISUCountlyUtility.getInstance().recordPageView("Détail d'un rendez-vous");
			// Performance Ads
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd,"RdvEtiActivity");
		} else {
			rescueToSplashScreen();
		}
	}
	
	/**
	 * Replaces the side-menu behaviour of the base class: back always starts RendezVousList with a
	 * flip transition and closes this screen.
	 */
	public void onBackPressed() {
		Intent rendezVous = new Intent(this, RendezVousList.class);
		startActivity(rendezVous);
		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		finish();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
	
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null checks cover the splash-screen branch, where onCreate set none of these views.
		if(adapter != null)
			adapter.destroy();
		// Clearing the bitmaps drops the image views' references to the scaled header and the
		// guest picture.
		if(backgroundHeader != null)
			backgroundHeader.setImageBitmap(null);
		if(guestPicture != null)
			guestPicture.setImageBitmap(null);
		guestName = null;
		hostPlace = null;
		noRendezVousMessage = null;
		rendezVousList = null;
		adapter = null;
		
		System.gc();
	}
}
