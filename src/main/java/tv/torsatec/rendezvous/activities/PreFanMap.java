/*
 * Logs the user in to the fan map by combining a Facebook profile with the device location, then
 * opens FanMap. A tap on the locate button shows a progress dialog and fetches the profile, first
 * asking Facebook for a new authorization when the session is not valid. The parsed profile is
 * held in params, and login() sends it only once a location is known; otherwise onLocationChanged
 * sends it on the next fix. The DataFactory login reply arrives through onLoggedIn or
 * onFailedToLogin. Location updates from every provider are requested in onCreate and onResume at
 * a 5 s minimum interval and stretched to 300 s in onPause.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.selvobex.performance.ads.ISUAdFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUFacebookRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.views.SideMenu;

public class PreFanMap extends RdvEtiActivity implements LocationListener, DataFactory.LoginListener{

	public static final String TAG = "PreFanMap";
	
	Facebook facebook;
	LocationManager locationManager;
	Location currentLocation;
	/**
	 * Profile fields for the login request; non-null only while a profile is waiting for a
	 * location, which is what lets onLocationChanged trigger login.
	 */
	Map<String, Object> params;
	
	Button locateButton;
	ProgressDialog mProgressDialog;
	
	// Gestionnaires d'evenements
	private View.OnClickListener locateButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {	
			// Clearing any leftover profile keeps a location fix from logging in with stale data
			// before the new request returns.
			params = null;
			mProgressDialog = ProgressDialog.show(PreFanMap.this, "", "Chargement ...", true);
			mProgressDialog.show();
			if(facebook.isSessionValid()) {
				requestFacebookData();
			} else {
				// The session is not valid, so the stored token and expiry are cleared before
				// asking Facebook for a new authorization.
				Preferences.getInstance().setFacebookAccessToken(null);
				Preferences.getInstance().setFacebookAccessExpires(0);
				facebook.authorize(PreFanMap.this, new String[] { "publish_stream", "user_about_me", "email", "offline_access" }, new Facebook.DialogListener() {
					
					@Override
					public void onError(DialogError e) {
						mProgressDialog.dismiss();
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PreFanMap.this);
						alertBuilder.setTitle("Erreur");
						alertBuilder.setMessage("Erreur lors de la connexion à Facebook!");
						alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
							
						});
						
						AlertDialog alert = alertBuilder.create();
						alert.show();
					}
					
					@Override
					public void onComplete(Bundle values) {
						Log.d(TAG, "onComplete");
						Preferences.getInstance().setFacebookAccessToken(facebook.getAccessToken());
						Preferences.getInstance().setFacebookAccessExpires(facebook.getAccessExpires());
						requestFacebookData();
					}
					
					@Override
					public void onCancel() {
						mProgressDialog.dismiss();
					}

					@Override
					public void onFacebookError(FacebookError e) {
						mProgressDialog.dismiss();
						Toast.makeText(PreFanMap.this, "Erreur lors de la connexion à Facebook!", Toast.LENGTH_LONG).show();
						Log.d("Facebook", e.getMessage());
					}
				});
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pre_fan_map);
        
		if(checkDataFactoryExistence()) {
			initHeader(SideMenu.TypeModule.MOD_FANS);
			locateButton = (Button) findViewById(R.id.locateButton);
			locateButton.setOnClickListener(locateButtonClickListener);
			// The Facebook client is the one held by DataFactory, not a new instance.
			facebook = DataFactory.getInstance().facebookInstance;
	
			locationManager = DataFactory.getInstance().getLocationManager();
			List<String> list = locationManager.getAllProviders();
			Iterator<String> it = list.iterator();
			String s = "";
			while(it.hasNext()) {
				s = it.next();
				// The arguments are a minimum of 5000 ms and 10 m between updates; the first
				// non-null last known location among the providers seeds currentLocation, so login
				// can proceed before any new fix.
				locationManager.requestLocationUpdates(s, 5000, 10, this);
				if(currentLocation == null)
					currentLocation = locationManager.getLastKnownLocation(s);
			}
			
	  		ISUCountlyUtility.getInstance().recordTabView("Zone Fans");
	  		ISUCountlyUtility.getInstance().recordPageView("Login carte des fans");
	  		// Performance Ads
	  		ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd,"PreFanMap");
		} else {
			rescueToSplashScreen();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause called");
		// While paused, registering the same listener again replaces the 5 s interval with 300000
		// ms (5 min), cutting update frequency; onResume restores 5 s.
		List<String> list = locationManager.getAllProviders();
		Iterator<String> it = list.iterator();
		String s = "";
		while(it.hasNext()) {
			s = it.next();
			locationManager.requestLocationUpdates(s, 300000, 10, this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume called");
		// Checked on every resume, so returning from the system settings shows the dialog again if
		// location is still off.
		checkGPSStatus();
		List<String> list = locationManager.getAllProviders();
		Iterator<String> it = list.iterator();
		String s = "";
		while(it.hasNext()) {
			s = it.next();
			locationManager.requestLocationUpdates(s, 5000, 10, this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the Facebook authorization started from the locate button can
		// finish and call its DialogListener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	private void checkGPSStatus() {
		// Verifier si un moyen de localisation est actif
		String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		Log.d(TAG, "gps providers:" + provider);
		// The allowed-providers setting is a comma-separated list, so an empty value means no
		// location provider is enabled; the dialog cannot be dismissed and offers only going back
		// to the expeditions list or opening settings.
		if(provider.equals("")) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Attention");
			alertBuilder.setMessage("Pour utiliser ce service, il faut activer un moyen de localisation (GPS, Réseau, ou les deux).");
			alertBuilder.setNegativeButton("Retour", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent expeditions = new Intent(PreFanMap.this, ExpeditionsList.class);
					startActivity(expeditions);
					overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
					finish();
				}

			});
			alertBuilder.setPositiveButton("Paramètres", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.settings.SETTINGS");
					startActivity(intent);
				}

			});
			alertBuilder.setCancelable(false);
			AlertDialog alertGPS = alertBuilder.create();
			alertGPS.show();
		}
	}
	
	public void requestFacebookData() {	
		// Request current user infos
		ISUFacebookRequest facebookRequest = new ISUFacebookRequest(facebook, "me", null, new ISUFacebookRequest.ISUFacebookListener() {
					@Override
					public void onRequestCompleted(String response) {
						Log.d("Facebook", "onRequestCompleted");
						// Fills params with the parsed profile; login() then adds the position and
						// push id.
						params = DataFactory.getInstance().parseFBUserInfos(response);
						login();
					}
					
					@Override
					public void onRequestFailed(String error) {
						Log.d("Facebook", "onRequestFailed");
						if(mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(PreFanMap.this, "Erreur! Veuillez réessayer!", Toast.LENGTH_LONG).show();
					}
		});
		facebookRequest.execute();
	}
	
	private void login() {
		// Without a location nothing is sent and params stays set, so the next onLocationChanged
		// completes the login.
		if(currentLocation != null) {
			params.put("lat", currentLocation.getLatitude());
			params.put("lon", currentLocation.getLongitude());
			params.put("pushd_id", Preferences.getInstance().getPushdId());
			DataFactory.getInstance().login(params, this);
			// Sent once: later location updates don't log in again.
			params = null;
		}
	}
	
	@Override
	public void onLoggedIn() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// Records that location sharing is allowed before switching to the map screen.
		Preferences.getInstance().setCanLocateUser(true);
		Intent fanMap = new Intent(this, FanMap.class);
		startActivity(fanMap);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	@Override
	public void onFailedToLogin() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// Dropping params stops later location fixes from retrying; the user must tap the button
		// again.
		params = null;
		Toast.makeText(this, "Erreur lors de la connexion! Veuillez réessayer!", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;
		// A pending profile means login was waiting on a location.
		if(params != null) {
			login();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(DataFactory.getInstance() != null)
			DataFactory.getInstance().getLocationManager().removeUpdates(this);
	}
}
