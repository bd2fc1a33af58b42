/*
 * Shows the user's favorite pictures in a cover-flow carousel with a legend under the selected
 * picture. onCreate binds the views and loads the animations when the shared data exists;
 * otherwise it sends the user back to the splash screen. Each onResume reloads the favorites. When
 * there are none it substitutes one placeholder picture, then builds a new adapter and starts its
 * reflection work. showCoverFlowWhenReady polls on a timer thread until the adapter reports no
 * running tasks, then attaches everything on the UI thread. The pictures list, the adapter and
 * showingDefaultPicture are shared by the resume path and the selection and click callbacks.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.CoverFlowAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Favorite;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.models.Picture;
import tv.torsatec.rendezvous.views.CoverFlow;
import tv.torsatec.rendezvous.views.SideMenu;

public class MyAlbum extends RdvEtiActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{
	
	public final String TAG = "MyAlbum";
	/**
	 * Replaced on every onResume; onItemSelected and onItemClick index it by carousel position, so
	 * it must stay the same list the adapter was built from.
	 */
	ArrayList<Picture> pictures;
	ArrayList<Favorite> favorites;
	CoverFlow coverflow;
	CoverFlowAdapter adapter;
	TextView legend;
	ImageView loading;
	RelativeLayout loaderLayout;
	Animation rotateLoading;
	Animation fadeOut;
	/**
	 * True only while pictures holds the single placeholder entry; onItemClick reads it to ignore
	 * taps on that entry.
	 */
	boolean showingDefaultPicture = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_album);
		// Views, animations, analytics and the ad are set up only when the shared data is
		// available; otherwise the user is redirected to the splash screen.
		if(checkDataFactoryExistence()){
			initHeader(SideMenu.TypeModule.MOD_ALBUM);
			coverflow = (CoverFlow) findViewById(R.id.coverFlow);
			loading = (ImageView) findViewById(R.id.loading);
			loaderLayout = (RelativeLayout) findViewById(R.id.loaderLayout);
			legend = (TextView) findViewById(R.id.legend);
			rotateLoading = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
			fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			
			//Count.ly
			ISUCountlyUtility.getInstance().recordTabView("Mon Album");
			ISUCountlyUtility.getInstance().recordPageView("Mon Album");
			
			// Advertising
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "MyAlbum");
		}else{
			rescueToSplashScreen();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The spinner keeps turning until showCoverFlowWhenReady fades out the loader layout.
		loading.startAnimation(rotateLoading);
		
		// Fetched on every resume so that changes made while the activity was in the background
		// appear when it returns.
		pictures = DataFactory.getInstance().getFavoritePictures();
		
		// Null and empty are handled the same way: a one-element list holding a placeholder whose
		// legend explains how to add favorites.
		if(pictures == null || pictures.size() == 0){
			JSONObject jsonPicture = new JSONObject();
			// put only throws for a null key or a non-finite number, and neither occurs with these
			// fixed keys and values.
			try {
				jsonPicture.put("image_url", "");
				jsonPicture.put("is_premium", false);
				jsonPicture.put("legend", "Sélectionnez l'étoile (favori) sur les photos que vous souhaitez ajouter à votre album.");
				jsonPicture.put("sort_order", 1);
				jsonPicture.put("thumb_url", "http://media.example/coverflow_default.png");
			} catch (JSONException e) {}
			
			Picture picture = new Picture(jsonPicture, 0);
			pictures = new ArrayList<Picture>();
			pictures.add(picture);
			
			this.showingDefaultPicture = true;
		} else {
			this.showingDefaultPicture = false;
		}
		
		// Stays hidden until the carousel is attached, when it is shown with the middle picture's
		// legend.
		legend.setVisibility(View.INVISIBLE);
		adapter = new CoverFlowAdapter(this, pictures);
		// Starts the adapter's background tasks; showCoverFlowWhenReady waits on hasRunningTasks,
		// so this call must come before it.
		adapter.createReflectedImages();
		showCoverFlowWhenReady();
		
		// onResume listeners
		headerView.enableShowCanonButton();
		// Re-registered on each resume; the header button's clicks arrive in onClick below.
		headerView.setShowCanonButtonListener(this);
		
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		
		// Looks up a partner by a fixed name, opens its detail screen with that partner's id, and
		// closes the album.
		if(v == headerView.getShowCanonButton()){
			Partner partner = DataFactory.getInstance().findPartnerByName("Canon");
					            	
        	Intent partnerDetail = new Intent(this, PartnerDetail.class);
        	partnerDetail.putExtra("partner_id", partner.getId());
        	startActivity(partnerDetail);
        	finish();
		}
	}
	
	
	/**
	 * Defers showing the carousel until the adapter's image tasks finish; the wait runs on a Timer
	 * thread so the UI thread is never blocked.
	 */
	public void showCoverFlowWhenReady() {
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// Checks every 5 ms on the timer thread; all view work afterwards has to be posted
				// to the UI thread.
				while(adapter.hasRunningTasks()){
					try {
						Log.d(TAG, "Running tasks :"+adapter.getRunningTasks());
						Thread.sleep(5);
					} catch (InterruptedException e) {}
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loaderLayout.startAnimation(fadeOut);
						legend.setVisibility(View.VISIBLE);
						coverflow.setAdapter(adapter);
						// A negative gap makes neighbouring pictures overlap.
						coverflow.setSpacing(-75);
						Log.d(TAG, "Pictures size:"+pictures.size());
						// Starts on the middle item: 5 pictures give index 2, 4 give 2, and the
						// single placeholder gives 0.
						coverflow.setSelection(pictures.size()/2, true);
						// The legend for the first item is set by hand because the selection
						// listener is registered only after setSelection.
						legend.setText(pictures.get(pictures.size()/2).legend);
						coverflow.setOnItemSelectedListener(MyAlbum.this);
						coverflow.setOnItemClickListener(MyAlbum.this);
					}
				});
				
			}
		};
		
		// The first check waits 100 ms, and each call creates its own Timer.
		new Timer().schedule(timerTask, 100);
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
		Log.d(TAG,"Item selected : "+position);
		// position is an index into pictures, which the adapter was built from.
		legend.setText(pictures.get(position).legend);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		
		// If showing default picture, disabling click on pictures
		if(!showingDefaultPicture){
			Intent fullscreenPicture = new Intent(MyAlbum.this, FullScreenPicture.class);
			// position is the index within the favorites list, and the my_album flag marks this
			// album as the source.
			fullscreenPicture.putExtra("position", position);
			fullscreenPicture.putExtra("my_album", true);
			startActivity(fullscreenPicture);
			
			// Cross-fade between the two screens.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		
	}
}
