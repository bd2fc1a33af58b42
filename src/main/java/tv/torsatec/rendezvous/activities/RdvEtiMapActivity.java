/*
 * Gives map screens the same header, side menu, analytics and interstitial handling as
 * RdvEtiActivity, built on the maps MapActivity instead. canShowAd starts at Java's default false,
 * is set in onPause and is cleared once onResume shows the interstitial, so the ad appears only on
 * returning to the screen. Subclasses follow the same order: setContentView,
 * checkDataFactoryExistence, then initHeader or rescueToSplashScreen.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.selvobex.performance.ads.ISUAdFactory;
import com.google.android.maps.MapActivity;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.views.HeaderView;
import tv.torsatec.rendezvous.views.SideMenu;

public class RdvEtiMapActivity extends MapActivity implements View.OnClickListener {

	public static final String TAG = "RdvEtiMapActivity";
	
	protected HeaderView headerView;
	ImageView background;
	protected boolean canShowAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
	}
	
	public void initHeader(SideMenu.TypeModule module) {
		headerView = (HeaderView) findViewById(R.id.header);
		background = (ImageView) findViewById(R.id.background);
		headerView.setActivity(this);
		headerView.setMenuListener(this);
		headerView.setModule(module);
		
		background.setBackgroundColor(Color.parseColor("#3f3f3f"));
	}
	
	
	/**
	 * Returns false when the DataFactory singleton is null; callers then send the user back to the
	 * splash screen.
	 */
	public boolean checkDataFactoryExistence() {
		if(DataFactory.getInstance() == null) {
			Log.d(TAG, "Warning : DataFactory n'existe plus!!!");
			return false;
		} else {
			return true;
		}
	}
	
	public void rescueToSplashScreen() {
		Intent splashscreen = new Intent(this, SplashScreen.class);
		startActivity(splashscreen);
		// Finishing keeps this screen out of the back stack behind the splash screen.
		finish();
	}
	
	protected void onPause() {
		super.onPause();
		canShowAd = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(canShowAd && DataFactory.getInstance() != null) {
			showInterstitial();	
			canShowAd = false;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ISUCountlyUtility.getInstance().onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ISUCountlyUtility.getInstance().onStop();
	}
	
	public void showInterstitial() {
		ISUAdFactory.sharedInstance().displayComBoard(this, null);
	}
	
	public void bringOverlayButtonToFront() {
		headerView.getSideMenu().getOverlayButton().bringToFront();
	}
	
	@Override
	public void onClick(View v) {
		if(headerView != null && v == headerView.getMenuButton()) {
			if(headerView.getSideMenu().isOpen())
				headerView.getSideMenu().close();
			else
				headerView.getSideMenu().open();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Pressing the menu key toggles the side menu; false suppresses the options menu.
		if(headerView.getSideMenu().isOpen())
			headerView.getSideMenu().close();
		else
			headerView.getSideMenu().open();
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// With the menu open, back closes the screen; with it closed, the first press opens the
		// menu.
		if(headerView.getSideMenu().isOpen()) {
			finish();
    		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		} else {
			headerView.getSideMenu().open();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(headerView != null)
			headerView.destroy();
		// Clearing the bitmap and the reference lets the background image be collected after the
		// screen goes.
		if(background != null)
			background.setImageBitmap(null);
		background = null;
	}


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
