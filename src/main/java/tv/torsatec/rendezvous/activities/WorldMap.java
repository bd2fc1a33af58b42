/*
 * Shows a world map with fourteen expedition markers and opens a popup for the marker that is
 * tapped. onCreate first checks that the DataFactory singleton exists and otherwise returns to
 * SplashScreen. It then hides the scroll view and calls prepare, either at once or, when ISUTools
 * reports a heap of 64 or less, after a 100 ms timer hop back to the UI thread. prepare decodes
 * the bitmaps, scrolls to a start offset and grows the map from one third to full scale, and the
 * markers appear and take clicks only when that animation ends. onClick turns the tapped marker
 * into an expedition id for the WorldMapExpedition view, and onDestroy drops bitmaps and nulls the
 * shared view fields.
 */
package tv.torsatec.rendezvous.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.views.FullScrollView;
import tv.torsatec.rendezvous.views.WorldMapExpedition;

/**
 * Worldmap activity displays a world map and the expeditions.
 * Each expedition is located at a specific position on the map.
 */
public class WorldMap extends Activity implements View.OnClickListener {

	public static final String TAG = "WorldMap";
	RelativeLayout rootView;
	ImageView mapPicture;
	ImageView background;
	/**
	 * Holds the markers in the order expedition1 to expedition14, so the list index plus one is
	 * the expedition id that onClick looks up.
	 */
	ArrayList<ImageView> expeditionsButtons;
	WorldMapExpedition worldmapExpedition;
	FullScrollView fullScrollview;
	AnimatorSet scalePicture;

	/**
	 * Recomputed on each marker click, so its value only matters right after onClick runs.
	 */
	int expeditionId = 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.worldmap);

		if (checkDataFactoryExistence()) {
			fullScrollview = (FullScrollView) findViewById(R.id.worldMapScrollView);
			worldmapExpedition = (WorldMapExpedition) findViewById(R.id.worldMapExpedition);
			// The map stays hidden until prepare has decoded it and made the scroll view visible.
			fullScrollview.setVisibility(View.INVISIBLE);
			worldmapExpedition.setVisibility(View.INVISIBLE);
			worldmapExpedition.setActivity(this);
			if( ISUTools.getHeapMemory() <= 64 ) {
				System.gc();
				TimerTask t = new TimerTask() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// onDestroy clears fullScrollview: a map left within the delay is not built.
								if (fullScrollview != null)
									prepare();
							}
						});
					}
				};
				System.gc();
				// The TimerTask runs on the Timer's own thread, which is why prepare is routed
				// back through runOnUiThread.
				new Timer().schedule(t, 100);
			} else {
				prepare();
			}
			// Records an analytics page view under a fixed French page name.
			ISUCountlyUtility.getInstance().recordPageView("Carte des expéditions");
		} else {
			rescueToSplashScreen();
		}
	}
	
	public void prepare() {
		mapPicture = (ImageView) findViewById(R.id.map);
		rootView = (RelativeLayout) findViewById(R.id.rootView);
		background = (ImageView) findViewById(R.id.background);
		
		Log.d(TAG, "Avant de charger la carte");
		BitmapFactory.Options optionsBackground = new BitmapFactory.Options();
		// The background is always decoded at half its width and height, so it uses a quarter of
		// the pixels.
		optionsBackground.inSampleSize = 2;
		background.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_map, optionsBackground));
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The two checks run in order, so a heap of 32 meets both and ends at 4, a heap of 48
		// gives 2, and a heap of 128 keeps the full-size map.
		if( ISUTools.getHeapMemory() <= 64 ) {
			options.inSampleSize = 2;
			
		}
		if( ISUTools.getHeapMemory() <= 32 ) {
			options.inSampleSize = 4;
		}
		mapPicture.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.world_map, options));
		Log.d(TAG, "Après avoir chargé la carte");
		fullScrollview.setVisibility(View.VISIBLE);
		fullScrollview.bringToFront();
		expeditionsButtons = new ArrayList<ImageView>();
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition1));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition2));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition3));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition4));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition5));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition6));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition7));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition8));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition9));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition10));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition11));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition12));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition13));
		expeditionsButtons.add((ImageView) findViewById(R.id.expedition14));
		// The markers stay hidden while the map grows and become visible in onAnimationEnd.
		for (ImageView bt : expeditionsButtons) {
			bt.setVisibility(View.INVISIBLE);
		}
		// Posted so that the scroll runs after the scroll view has been laid out, with both
		// offsets multiplied by the ISUTools scale.
		fullScrollview.post(new Runnable() {

			@Override
			public void run() {
				fullScrollview.scrollTo((int) (321.6666666666667 * ISUTools.getScale(WorldMap.this)), (int) (230.0 * ISUTools.getScale(WorldMap.this)));
			}
    	});
		scalePicture = new AnimatorSet();
		scalePicture.playTogether(
				ObjectAnimator.ofFloat(mapPicture, "scaleX", 0.33f, 1.0f),
				ObjectAnimator.ofFloat(mapPicture, "scaleY", 0.33f, 1.0f)
				);
		scalePicture.setDuration(1200);
		scalePicture.setStartDelay(100);
		scalePicture.start();
		scalePicture.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// Click listeners are attached only here, so markers cannot be tapped before the
				// zoom finishes, and each marker drops in from 480 pixels above over 700 ms.
				for (ImageView bt : expeditionsButtons) {
					bt.setVisibility(View.VISIBLE);
					bt.setOnClickListener(WorldMap.this);
					ObjectAnimator.ofFloat(bt, "translationY", -480, 0).setDuration(700).start();
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
		});
	}

	/**
	 * Check if DataFactory singleton still exists.
	 * @return true if everything is ok
	 */
	public boolean checkDataFactoryExistence() {
		if (DataFactory.getInstance() == null) {
			Log.d(TAG, "Warning : DataFactory n'existe plus!!!");
			return false;
		}
		return true;
	}



	/**
	 * Close WorldMap activity and launch SplashScreen.
	 */
	public void rescueToSplashScreen() {
		Intent splashscreen = new Intent(this, SplashScreen.class);
		startActivity(splashscreen);
		finish();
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

	@Override
	public void onBackPressed() {
		// Back leads to ExpeditionsList with a flip transition and finishes this activity, instead
		// of returning to the previous screen.
		Intent expeditionsList = new Intent(this, ExpeditionsList.class);
        startActivity(expeditionsList);
        overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
        finish();
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "view clicked simple name = "+ v.getClass().getSimpleName());
		// Only a view whose runtime class is named exactly ImageView goes on to the lookup.
		if (v.getClass().getSimpleName().compareTo("ImageView") == 0) {
			boolean found = false;
			// Counts up from 1 for each marker passed. Tapping expedition3 breaks the loop at 3,
			// while a view that is not in the list leaves found false and shows nothing.
			expeditionId = 1;
			for (ImageView bt : expeditionsButtons) {
				if (v == bt) {
					found = true;
					break;
				}
				expeditionId++;
			}
			
			if (found) {
				Log.d(TAG, "expedition : "+DataFactory.getInstance().findExpeditionById(expeditionId).guestName);
				worldmapExpedition.setExpedition(DataFactory.getInstance().findExpeditionById(expeditionId));
				worldmapExpedition.showPopup();
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the images and lists so the large decoded bitmaps are no longer held by this
		// activity's views.
		if( rootView != null ) {
			rootView.setBackgroundDrawable(null);
		}
		if( mapPicture != null ) {
			mapPicture.setImageBitmap(null);
		}
		if( expeditionsButtons != null ) {
			for (ImageView bt : expeditionsButtons) {
				bt.setImageBitmap(null);
			}
			expeditionsButtons.clear();
		}
		if( worldmapExpedition != null ) {
			worldmapExpedition.destroy();
		}
		rootView = null;
		mapPicture = null;
		fullScrollview = null;
		worldmapExpedition = null;
		expeditionsButtons  = null;
		scalePicture = null;
		
		System.gc();
	}
}
