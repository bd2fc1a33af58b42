/*
 * Shows nearby users as markers on a satellite map, queried from the server around either the
 * device fix or an address the user geocodes and picks from a list. Location updates fill
 * currentLocation, and each significant move posts the position through DataFactory.login. The
 * login callbacks then call refreshNearbyUsers, unless an address is being shown. A successful
 * query refills nearbyUsers, and updateUI rebuilds the marker overlay from it in the same order,
 * so marker i stands for user i; onTap relies on that. searchedLocation and selectedPosition
 * decide which centre every later query uses until the user picks "Autour de moi" again.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.weakwire.mapviewcluster.CMapView;
import com.weakwire.mapviewcluster.ClusteredGeoPoint;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.net.ISUHttpRequest.ISUHttpRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.PlacesResultsListAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.DataFactory.LoginListener;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.GeocodedAddress;
import tv.torsatec.rendezvous.models.User;
import tv.torsatec.rendezvous.views.FbUserView;
import tv.torsatec.rendezvous.views.SideMenu;

/**
 * The activity itself is passed as the callback to DataFactory.findNearby and DataFactory.login.
 * It also receives the location updates it registers for.
 */
public class FanMap extends RdvEtiMapActivity implements LocationListener, ISUHttpRequestListener, LoginListener {

    CMapView map;
    List<Overlay> overlays;
    LocationManager locationManager;
    Button disconnectButton, moreFansButton, searchAroundAddressButton;
    Location currentLocation;
    Dialog placesDialog;
    RelativeLayout dialogLayout;
    EditText searchInput;
    /**
     * Set only when an address is picked from the geocode list, in microdegrees. It is the query
     * centre while searchedLocation is true.
     */
    GeoPoint selectedPosition;
    FbUserView fbUserView;
    MapController controller;
    /**
     * Refilled from each server answer. Its order must match the overlay items, since a tapped
     * marker's index is looked up here.
     */
    protected ArrayList<User> nearbyUsers;
    ArrayList<GeocodedAddress> geocodedResults;
    String userFbId;
    Drawable pinUser, pinMe;
    /**
     * Number of users asked for in each query. It grows by OFFSET on each "more fans" tap and goes
     * back to OFFSET when a new address is picked.
     */
    int limit = 50;
    public static final int OFFSET = 50, MAX_LIMIT = 200;
    ProgressDialog mProgressDialog;

    /**
     * True after an address is picked and false after "Autour de moi". While true, position logins
     * do not trigger a refresh.
     */
    boolean searchedLocation = false;

    List<ClusteredGeoPoint> geoPoints;
    ArrayList<GeoPoint> originalPoints;
    UserItemizedOverlay userItemizedOverlay;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fan_map);

        if (checkDataFactoryExistence()){
        	locationManager = DataFactory.getInstance().getLocationManager();
        	for (String provider : locationManager.getAllProviders()) {
        		// Each provider reports at most every 5000 ms and only after a 10 m move; onPause
        		// and onResume re-register with other intervals.
        		locationManager.requestLocationUpdates(provider, 5000, 10, this);
        		if (currentLocation == null){
        			// Keeps the first non-null last-known fix in provider order; it stays null if
        			// no provider has one.
        			currentLocation =locationManager.getLastKnownLocation(provider);
        		}
        	}

        	// Low heap: collect first and build the UI slightly later on the UI thread
        	if (ISUTools.getHeapMemory() < 64) {
        		System.gc();

        		TimerTask task = new TimerTask() {
        			@Override
        			public void run() {
        				runOnUiThread(new Runnable() {
        					@Override
        					public void run() {
        						// onDestroy clears locationManager: a screen left within the delay is not built.
        						if (locationManager != null)
        							configureUI();                		
        					}
        				});   

        			}
        		};

        		Timer timer = new Timer();
        		// The task runs on the timer's own thread after 100 ms, which is why it posts
        		// configureUI back with runOnUiThread.
        		timer.schedule(task, 100);	

        	} else {
        		configureUI();
        	}
        	ISUCountlyUtility.getInstance().recordTabView("Zone Fans");
        	ISUCountlyUtility.getInstance().recordPageView("Zone fans");
        } else {

    		// Without a DataFactory nothing here is set up, including locationManager and the
    		// views.
    		rescueToSplashScreen();
        	
        }

    }
    /**
     * Binds the views and creates the lists and the overlay that updateUI and the request
     * callbacks use, then starts the first query. It must run after setContentView, and only once,
     * since it adds a new overlay to the map each time.
     */
    public void configureUI() {
    	System.gc();
    	
    	initHeader(SideMenu.TypeModule.MOD_FANS);

    		map = (CMapView)findViewById(R.id.map);
    		disconnectButton = (Button)findViewById(R.id.disconnectButton);
    		moreFansButton = (Button)findViewById(R.id.moreFansButton);
    		searchAroundAddressButton = (Button)findViewById(R.id.searchButton);
    		fbUserView = (FbUserView)findViewById(R.id.fbUserView);
    		
    		
    		map.setBuiltInZoomControls(false);
    		map.setSatellite(true);
    		controller = map.getController();
    		overlays = map.getOverlays();
    		headerView.enableChatButton();
    		fbUserView.setVisibility(View.INVISIBLE);
    		fbUserView.setActivity(this);
    		
    		pinUser = FanMap.this.getResources().getDrawable(R.drawable.pin_custom);
    		pinMe = FanMap.this.getResources().getDrawable(R.drawable.pin_custom_me);
    		
    		userFbId = Preferences.getInstance().getFacebookId();
    		controller.setZoom(17);

    		if (currentLocation!=null){
    			refreshMyPosition();
    			// GeoPoint takes microdegrees, for example latitude 48.8566 becomes 48856600 after
    			// the cast truncates.
    			controller.setCenter(new GeoPoint((int)(currentLocation.getLatitude()*1E6), (int)(currentLocation.getLongitude()*1E6)));
    		}
    		

    		nearbyUsers = new ArrayList<User>();
    		geoPoints = new ArrayList<ClusteredGeoPoint>();
    		originalPoints = new ArrayList<GeoPoint>();
    		geocodedResults = new ArrayList<GeocodedAddress>();
    		

    		// Items use pinUser by default and pinMe for the signed-in user's own entry.
    		userItemizedOverlay = new UserItemizedOverlay(pinUser, pinMe);
    		overlays.add(userItemizedOverlay);

    		// The dialog is dismissed by either request callback, or at once when there is no fix
    		// to query around; ProgressDialog.show already shows it.
    		mProgressDialog = ProgressDialog.show(this, "", "Chargement ...", true);
    		mProgressDialog.show();

    		refreshNearbyUsers();

    		disconnectButton.setOnClickListener(logoutButtonListener);
    		headerView.setChatButtonListener(showChatButtonClickListener);
    		moreFansButton.setOnClickListener(moreFansButtonClickListener);
    		searchAroundAddressButton.setOnClickListener(searchAroundAddressButtonClickListener);
			map.setOnTouchListener(new View.OnTouchListener() {
				
				// Redraw the markers after a scroll or when the finger is lifted
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_SCROLL:
				case MotionEvent.ACTION_UP:
					updateUI(); 
					break;
				}
				// Returning false leaves the event to the map, so panning and zooming still work.
				return false;
			}});
    		// nearbyUsers is still empty here, so this only clears the overlay and redraws.
    		updateUI();
    	
    }
    
    /**
     * Throws away every marker and adds one per user, in list order, so overlay indexes keep
     * matching nearbyUsers. It does nothing until configureUI has created the list and the
     * overlay.
     */
    public void updateUI() {
    	if (nearbyUsers!= null) {
    		if (originalPoints != null && userItemizedOverlay != null){
    			originalPoints.clear();
    			userItemizedOverlay.clear();
    			GeoPoint position;
    			for (User u : nearbyUsers){
    				position = new GeoPoint((int)(u.latitude*1E6), (int)(u.longitude*1E6));
    				// Title and snippet are both the name. The user whose id equals the stored
    				// Facebook id gets the "me" marker.
    				userItemizedOverlay.addItem(position, u.fbName, u.fbName, u.fbId.compareTo(userFbId) == 0);
    			}
    		}
    		
    		
    		if (map!=null){
    			map.invalidate();
    		}
    	}
    }
    
    public void showSearchDialog(){
		// A new layout is inflated on each call, and searchInput then points at this latest
		// dialog's field.
		dialogLayout =
				(RelativeLayout)getLayoutInflater().inflate(R.layout.search_address_dialog,null);
		searchInput = (EditText)dialogLayout.findViewById(R.id.searchInput);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FanMap.this);
		alertDialogBuilder.setTitle("Rechercher une adresse");
		alertDialogBuilder.setView(dialogLayout);
		

		alertDialogBuilder.setPositiveButton("Rechercher", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = searchInput.getText();

				// Only a zero-length entry is refused; spaces alone still go to the geocoder.
				if (searchInput.length() == 0) {
					Toast.makeText(FanMap.this, "L'adresse ne peut pas être vide!", Toast.LENGTH_SHORT).show();
				} else {
					searchAddress(value.toString());
				}

			}
		});
		// Goes back to device-centred queries; with no fix it does nothing and searchedLocation
		// keeps its value.
		alertDialogBuilder.setNeutralButton("Autour de moi", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			if (currentLocation != null){
    				searchedLocation = false;
    				refreshNearbyUsers();
        			GeoPoint userPosition = new GeoPoint((int)(currentLocation.getLatitude()*1E6), (int)(currentLocation.getLongitude()*1E6));

        			controller.setZoom(17);
        			controller.setCenter(userPosition);
    			}
    		} 
        });
		alertDialogBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {


			}
		});
		alertDialogBuilder.show();
    }
    
    public void refreshNearbyUsers(){
    	
    	// searchedLocation chooses the query centre: the device fix, or the address picked from
    	// the geocode list. Without a device fix nothing is sent and the progress dialog closes;
    	// the query is sent once a fix arrives.
    	if (!searchedLocation){
    		if (currentLocation != null){
        		Map<String, Object> params = new HashMap<String, Object>();
        		params.put("lat", currentLocation.getLatitude());
        		params.put("lon", currentLocation.getLongitude());
        		params.put("limit", limit);
        		DataFactory.getInstance().findNearby(params, FanMap.this);
        	} else if (mProgressDialog != null && mProgressDialog.isShowing()){
        		mProgressDialog.dismiss();
        	}
    	} else {
    		if (selectedPosition != null){
    			Map<String, Object> params = new HashMap<String, Object>();
    			// Turns microdegrees back into degrees, for example 48856600 / 1E6 = 48.8566.
    			params.put("lat", selectedPosition.getLatitudeE6() / 1E6);
    			params.put("lon", selectedPosition.getLongitudeE6() / 1E6);
    			params.put("limit", limit);
    			DataFactory.getInstance().findNearby(params, FanMap.this);
    		}

    	}
    }
    
    
    @Override
    public void onPause(){
    	super.onPause();
    	Log.d("RdvEtiMapActivity", "onPause called");
    	// Re-registering the same listener replaces its earlier request, so while paused updates
    	// slow to at most one every 300000 ms (5 minutes).
    	for (String provider : locationManager.getAllProviders()) {
    		locationManager.requestLocationUpdates(provider, 300000, 10, this);
    	}
    }

    @Override
    public void onResume(){
    	super.onResume();
    	Log.d("RdvEtiMapActivity", "onResume called");
    	for (String provider : locationManager.getAllProviders()) {
    		// Brings back the 5-second rate used in onCreate.
    		locationManager.requestLocationUpdates(provider, 5000, 10, this);
    	}
    }

	@Override
	public void onISUHttpRequestCompleted(ISUHttpRequest request) {
		
		String result = request.getResult();
		// Dismissed before parsing, so a malformed answer still closes the loading dialog.
		if (mProgressDialog != null){
			if (mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			
			}
		}
		
		try {
			JSONObject jsonResult = new JSONObject(result);
			// The list is emptied before "success" is checked, so an unsuccessful answer leaves it
			// empty.
			nearbyUsers.clear();
			if (jsonResult.has("success")){
				if (jsonResult.getBoolean("success")){
					JSONArray jsonUsers = jsonResult.getJSONArray("users");
					Log.d("RdvEtiMapActivity", "Nombre de users : " + jsonUsers.length());
					for (int i = 0; i < jsonUsers.length(); i++){
						nearbyUsers.add(new User(jsonUsers.getJSONObject(i)));
					}
					// A finishing activity skips redrawing views it is about to lose.
					if (!isFinishing()){
						updateUI();
						if (searchedLocation){
							// Only address queries move the map, and only once their results
							// arrive; device-centred queries leave the view where the user put it.
							controller.setCenter(selectedPosition);
						}
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onISUHttpRequestFailed(String error) {
		Log.d("RdvEtiMapActivity", "find Nearby error : " + error);
		if (mProgressDialog != null){
			if (mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
		}
		
	}
	@Override
	public void onLocationChanged(Location location) {
		// Ignores moves of 10 m or less; an 8 m drift, for example, keeps the old fix and sends
		// nothing. The first fix always passes.
		if (currentLocation == null || location.distanceTo(currentLocation) > 10){
			Log.d("RdvEtiMapActivity", "Location changed");
			currentLocation = location;
			refreshMyPosition();
		}
	}
	@Override
	public void onProviderDisabled(String provider) {

	}
	@Override
	public void onProviderEnabled(String provider) {

	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	/**
	 * Needs a non-null currentLocation; both callers make sure of that. The login answer comes
	 * back through onLoggedIn or onFailedToLogin.
	 */
	public void refreshMyPosition(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fb_id", Preferences.getInstance().getFacebookId());
		params.put("lat", currentLocation.getLatitude());
		params.put("lon", currentLocation.getLongitude());
		params.put("pushd_id", Preferences.getInstance().getPushdId());
		DataFactory.getInstance().login(params, FanMap.this);


	}
	
	private View.OnClickListener showChatButtonClickListener =
			new View.OnClickListener() {
		public void onClick(View v) {
			Intent chatThreads = new Intent(FanMap.this, ChatThreads.class);
			startActivity(chatThreads);
			// Finishing removes this map from the back stack once the chat list opens.
			finish();

		}
	};
	
	private View.OnClickListener moreFansButtonClickListener =
			new View.OnClickListener() {
		public void onClick(View v) {
			// Starting from 50, taps ask for 100 and then 150. The third tap reaches 200, which is
			// not below MAX_LIMIT, so it hides the button and sends nothing.
			limit += OFFSET;
			if (limit < MAX_LIMIT){
				// The new dialog replaces the field's reference, and the query callbacks dismiss
				// it.
				mProgressDialog = ProgressDialog.show(FanMap.this, "", "Chargement ...", true);
				mProgressDialog.show();
				refreshNearbyUsers();
			} else {
				moreFansButton.setVisibility(View.GONE);
			}
		}
	};
	
	private View.OnClickListener searchAroundAddressButtonClickListener = 
			new View.OnClickListener() {
		public void onClick(View v) {
			ISUCountlyUtility.getInstance().recordPageView("Choix d'une localisation");
			showSearchDialog();
		}
	};
	
	public void searchAddress(String address){
		mProgressDialog = ProgressDialog.show(FanMap.this, "", "Chargement ...", true);
		// Uri.encode percent-encodes the address so spaces and accents survive in the query
		// string.
		ISUHttpRequest request = new ISUHttpRequest("http://maps.googleapis.com/maps/api/geocode/json?address="+Uri.encode(address)+"&sensor=false");
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				try {
					// An answer with no "results" array throws JSONException and ends in the catch
					// below.
					JSONArray results = (new JSONObject(result)).getJSONArray("results");
					if (results.length() > 0){
						parseGeoCodeResult(results);
					} else {
						// With zero results no list is built; the loading dialog closes and a
						// message is shown instead.
						mProgressDialog.dismiss();
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FanMap.this);
						alertBuilder.setTitle("Désolé");
						alertBuilder.setMessage("Votre recherche n'a donné aucun résultat");
						alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();                            
							}

						});

						AlertDialog alert = alertBuilder.create();

						alert.show();
					}
				} catch (JSONException e) {
					if (mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
					e.printStackTrace();
				}

			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				if (mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FanMap.this);
				alertBuilder.setTitle("Désolé");
				alertBuilder.setMessage("Il y a eu une erreur, veuillez réessayer!");
				alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();                            
					}

				});

				AlertDialog alert = alertBuilder.create();

				alert.show(); 
			}
		});
		request.execute();


	}
	/**
	 * Builds one GeocodedAddress per result and shows them in a list dialog. A parse failure part
	 * way leaves a partial list and shows no dialog.
	 */
	public void parseGeoCodeResult(JSONArray results){
		geocodedResults.clear();

		try {

			for (int i = 0; i < results.length(); i++){
				geocodedResults.add(new GeocodedAddress(results.getJSONObject(i)));

			}
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			placesDialog = new Dialog(FanMap.this);			
			// Not cancelable, so the dialog closes only when an item is picked.
			placesDialog.setCancelable(false);
			placesDialog.setContentView(R.layout.places_list);
			placesDialog.setTitle("Adresses trouvées :");
			ListView placesList = (ListView)placesDialog.findViewById(R.id.placesList);
			placesList.setAdapter(new PlacesResultsListAdapter(FanMap.this, geocodedResults));
			placesList.setOnItemClickListener(placesClickListener);
			placesDialog.show();
			


		} catch (JSONException e) {
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			e.printStackTrace();
		}




	}
	/**
	 * Switches the screen to address mode. pos is used as an index into geocodedResults, which the
	 * list adapter was built from.
	 */
	public AdapterView.OnItemClickListener placesClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			searchedLocation = true;
			limit = OFFSET;
			// Shown again because earlier "more fans" taps may have hidden it, and limit has just
			// been reset.
			moreFansButton.setVisibility(View.VISIBLE);
			double lat = geocodedResults.get(pos).latitude;
			double lon = geocodedResults.get(pos).longitude;


			selectedPosition = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));

			if (placesDialog!= null){
				placesDialog.dismiss();
			}

			// Only the zoom changes here; the centre moves when the query answers.
			controller.setZoom(17);
			refreshNearbyUsers();

		}

	};
	
	/**
	 * Asks for confirmation, then asks the server to stop sharing this user's location. On success
	 * it turns off local location permission and goes to PreFanMap; on failure it shows a toast
	 * and stays.
	 */
	private View.OnClickListener logoutButtonListener =
			new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FanMap.this);
			alertDialogBuilder.setTitle("Déconnexion");
			alertDialogBuilder.setMessage("Voulez-vous vraiment vous déconnecter et masquer vos données de géolocalisation?");
			alertDialogBuilder.setPositiveButton("Déconnexion", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					DataFactory.getInstance().unsubscribeGeoloc(new ISUHttpRequestListener() {

						@Override
						public void onISUHttpRequestCompleted(ISUHttpRequest request) {
							Preferences.getInstance().setCanLocateUser(false);
							
							Intent preFan = new Intent(FanMap.this, PreFanMap.class);
							startActivity(preFan);
							finish();
						}

						@Override
						public void onISUHttpRequestFailed(String error) {
							Toast.makeText(FanMap.this, "Il y a eu une erreur, veuillez réessayer!", Toast.LENGTH_SHORT).show();
							
						}
					});

				}
			});
			alertDialogBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			alertDialogBuilder.show();

		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		map = null;
		
		if (DataFactory.getInstance() != null){
			// Removes the listener through DataFactory's manager, since the locationManager field
			// may never have been set.
			DataFactory.getInstance().getLocationManager().removeUpdates(this);
		}
		controller = null;
		fbUserView = null;
		if (overlays != null){
			overlays.clear();
		}
		currentLocation = null;
		// The delayed configureUI posted from onCreate checks this field, so clearing it stops a
		// build after the screen is gone.
		locationManager = null;
		selectedPosition = null;
		if (nearbyUsers != null) {
			nearbyUsers.clear();
		}
		if (geocodedResults != null){
			geocodedResults.clear();
		}
		disconnectButton = null;
		moreFansButton = null;
		searchAroundAddressButton = null;
		placesDialog = null;


		pinUser = null;
		pinMe = null;

		if (originalPoints != null){
			originalPoints.clear();
		}
		if (geoPoints != null){
			geoPoints.clear();
		}
		userItemizedOverlay = null;
		mProgressDialog = null;
			
	}
     /**
      * Marker overlay over mOverlays. populate() must follow every change so the base class reads
      * size() and createItem() again.
      */
     private class UserItemizedOverlay  extends ItemizedOverlay<OverlayItem> {

       private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
       Drawable markerMe;
       
       public UserItemizedOverlay(Drawable defaultMarker, Drawable defaultMarkerMe) {
         // boundCenterBottom anchors the pin's bottom centre on the point instead of the image's
         // corner.
         super(boundCenterBottom(defaultMarker));
         markerMe = boundCenterBottom(defaultMarkerMe);
         // Populating the empty list at once lets the map draw the overlay before any item is
         // added.
         this.populate();
       }

       public void addItem(GeoPoint p, String title, String snippet, boolean me) {
         OverlayItem newItem = new OverlayItem(p, title, snippet);
         // Only the signed-in user's item gets its own marker; the rest use the default one.
         if (me){
        	 newItem.setMarker(markerMe);
         }
         mOverlays.add(newItem);
         this.populate();
       }

       @Override
       protected OverlayItem createItem(int i) {
         return mOverlays.get(i);
       }

       @Override
       public int size() {
         return mOverlays.size();
       }
       
       public void clear(){
    	   mOverlays.clear();
    	   this.populate();
       }

       @Override
       protected boolean onTap(int index) {
         // Markers can outlive the user list when a refresh answers without success
         if (nearbyUsers == null || nearbyUsers.size() <= index){
           return true;
         }
         // Tapping one's own marker opens nothing; any other marker shows that user's popup.
         // Returning true marks the tap as handled.
         if (nearbyUsers.get(index).fbId.compareTo(userFbId) != 0){
           fbUserView.setUser(nearbyUsers.get(index));
           fbUserView.showPopup();
         }
         return true;
       }
       @Override
       	public boolean onTap(GeoPoint geoPoint, MapView map){
    	   // The base class finds the item under the point and calls onTap(int) with its index.
    	   return super.onTap(geoPoint, map);
       }
     }

	@Override
	public void onLoggedIn() {
		// After the position is posted, whether or not that worked, the list is refreshed around
		// the device. This is skipped while an address is shown, so the picked view is not
		// replaced.
		if (!searchedLocation){
			refreshNearbyUsers();
		}
	}
	@Override
	public void onFailedToLogin() {
		if (!searchedLocation){
			refreshNearbyUsers();
		}
	}	    
    
    
}
