/*
 * Settings screen with a notifications switch and a Facebook connect/disconnect row. Connecting
 * clears the stored token and runs the SDK authorize flow, whose result comes back through
 * onActivityResult into authorizeCallback. It then stores the token and expiry, fetches the "me"
 * profile and parses it into the shared data. Disconnecting first asks the server to unsubscribe
 * geolocation; only when that succeeds are the stored Facebook values and the SDK session cleared.
 * After every change updateFacebookProfile and updateUI run again. updateUI slides the Facebook
 * row down or up with two animators whose start listener swaps the label, and the init flag lets
 * the first call set listeners without animating.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selvobex.performance.ads.ISUAdFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.net.ISUFacebookRequest;
import fr.tallanor.framework.net.ISUHttpRequest;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.views.SideMenu;

public class Parameters extends RdvEtiActivity{

	/**
	 * The whole row is clickable and forwards clicks to the toggle.
	 */
	RelativeLayout notificationsLayout;
	RelativeLayout facebookLayout;
	RelativeLayout userLayout;
	ToggleButton notificationsToggleButton;
	ProgressDialog mProgressDialog;
	TextView facebookLabel;
	ImageView profilePicture;
	TextView fbName;
	Button facebookDisconnectButton;
	
	ObjectAnimator moveConnectButtonUp;
	ObjectAnimator moveConnectButtonDown;
	
	/**
	 * True until the first updateUI call; it lets the first disconnected display wire the
	 * listeners without running the upward slide.
	 */
	boolean init = true;
	
	public static final String TAG = "Parameters";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.parameters);
		
		if(checkDataFactoryExistence()){
			initHeader(SideMenu.TypeModule.MOD_PARAMETERS);
			notificationsLayout = (RelativeLayout) findViewById(R.id.notificationsLayout);
			facebookLayout = (RelativeLayout) findViewById(R.id.facebookLayout);
			userLayout = (RelativeLayout) findViewById(R.id.user_item);
			notificationsToggleButton = (ToggleButton) findViewById(R.id.notificationsToggleButton);
			facebookLabel = (TextView) findViewById(R.id.facebookLabel);
			profilePicture = (ImageView) findViewById(R.id.profilePicture);
			fbName = (TextView) findViewById(R.id.fbName);
			facebookDisconnectButton = (Button) findViewById(R.id.facebookDisconnectButton);
			
			// The saved state is applied before the listener is attached, so this setChecked does
			// not write the preference back.
			notificationsToggleButton.setChecked(Preferences.getInstance().hasUserAllowedNotifications());
			notificationsLayout.setOnClickListener(buttonsClickListener);
			notificationsToggleButton.setOnCheckedChangeListener(notificationsChangedListener);
			
			// Slides the row from 60 times the display scale down to its resting place over 750
			// ms, e.g. from 120 when getScale returns 2.
			moveConnectButtonUp = ObjectAnimator.ofFloat(facebookLayout, "translationY", new float[]{60*ISUTools.getScale(this), 0});
			moveConnectButtonUp.setDuration(750l);
			moveConnectButtonUp.addListener(connectButtonAnimatorListener);
			
			// The reverse slide, delayed by 300 ms before it starts.
			moveConnectButtonDown = ObjectAnimator.ofFloat(facebookLayout, "translationY", new float[]{0, 60*ISUTools.getScale(this)});
			moveConnectButtonDown.setDuration(750l);
			moveConnectButtonDown.setStartDelay(300l);
			moveConnectButtonDown.addListener(connectButtonAnimatorListener);
			
			//Count.ly
			ISUCountlyUtility.getInstance().recordTabView("Paramètres (Android)");
			ISUCountlyUtility.getInstance().recordPageView("Paramètres (Android)");
			
			// Advertising
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "Parameters");
			
			// The profile is filled in first, then the row position and listeners are set from the
			// session state.
			updateFacebookProfile();
			updateUI();
		}else{
			rescueToSplashScreen();
		}
	}
	
	//Listeners
	private CompoundButton.OnCheckedChangeListener notificationsChangedListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saved on every change, including those triggered by tapping the notifications row.
			Preferences.getInstance().allowNotification(isChecked);
			Preferences.getInstance().hasUserAllowedNotifications();
		}
	};
	
	private View.OnClickListener buttonsClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v){
			if(v == notificationsLayout){
				// toggle changes the checked state, which fires notificationsChangedListener and
				// saves the preference.
				notificationsToggleButton.toggle();
			}else if(v == facebookLayout || v == facebookDisconnectButton){
				// The action depends on whether the SDK session is valid, not on which of the two
				// views was tapped.
				if(DataFactory.getInstance().facebookInstance.isSessionValid() ){
					// DISCONNECT
					DataFactory.getInstance().unsubscribeGeoloc(new ISUHttpRequest.ISUHttpRequestListener() {
						
						@Override
						public void onISUHttpRequestFailed(String error) {}
						
						@Override
						public void onISUHttpRequestCompleted(ISUHttpRequest request) {
							// Clears the stored token, expiry, id and name, and withdraws
							// permission to locate the user.
							Preferences.getInstance().setFacebookAccessToken(null);
							Preferences.getInstance().setFacebookAccessExpires(0);
							Preferences.getInstance().setFacebookId(null);
							Preferences.getInstance().setFacebookName(null);
							Preferences.getInstance().setCanLocateUser(false);
							
							// Emptying the SDK session makes isSessionValid false, so the updateUI
							// call below takes the disconnected branch and slides the row up.
							DataFactory.getInstance().facebookInstance.setAccessToken(null);
							DataFactory.getInstance().facebookInstance.setAccessExpires(0l);
							
							updateFacebookProfile();
							updateUI();
						}
					});
				}else{
					//Connect
					connectFacebook();
				}
			}
		}
	};
	
	private Animator.AnimatorListener connectButtonAnimatorListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			// The label changes as each slide begins: the upward slide shows the connect label,
			// the downward one shows the disconnect label.
			if(animation == moveConnectButtonUp){
				facebookLabel.setText("CONNEXION");
			}else{
				facebookLabel.setText("DÉCONNEXION");
			}
			
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {}
		
		@Override
		public void onAnimationEnd(Animator animation) {}
		
		@Override
		public void onAnimationCancel(Animator animation) {}
	};
	//Facebook
	@SuppressWarnings("deprecation")
	public void connectFacebook(){
    	//Facebook connection
		mProgressDialog = ProgressDialog.show(this, "", "Chargement ...", true);
		mProgressDialog.show();
		// Réinitialisation du token et de son expiration
		Preferences.getInstance().setFacebookAccessToken(null);
		Preferences.getInstance().setFacebookAccessExpires(0);
		
		// Requests these permissions through the SDK dialog; the outcome is delivered to the
		// listener below.
		DataFactory.getInstance().facebookInstance.authorize(this, new String[] {"publish_stream","user_about_me","email", "offline_access"}, new Facebook.DialogListener(){

			@Override
			public void onComplete(Bundle values) {
				Log.d(TAG, "onComplete");
				// Copies the SDK's new token and expiry into Preferences, then loads the profile;
				// the progress dialog stays open until that request ends.
				Preferences.getInstance().setFacebookAccessToken(DataFactory.getInstance().facebookInstance.getAccessToken());
				Preferences.getInstance().setFacebookAccessExpires(DataFactory.getInstance().facebookInstance.getAccessExpires());

				requestFacebookData();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				// Each failure path dismisses the progress dialog, then reports the error in a
				// toast or an alert.
				mProgressDialog.dismiss();
				Toast.makeText(Parameters.this, "Erreur lors de la connexion à Facebook!", Toast.LENGTH_LONG).show();
				Log.d("Facebook",e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				mProgressDialog.dismiss();

				android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(Parameters.this);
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
			public void onCancel() {
				// A cancelled login only closes the progress dialog, leaving the screen unchanged.
				mProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the current user's profile through the "me" graph path and refreshes the screen from
	 * it.
	 */
	public void requestFacebookData(){
		ISUFacebookRequest facebookRequest = new ISUFacebookRequest(DataFactory.getInstance().facebookInstance, "me",null,new ISUFacebookRequest.ISUFacebookListener() {

			@Override
			public void onRequestFailed(final String serverMessage) {
				// Guarded because the dialog may be null or already dismissed when the request
				// ends.
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				Log.d("Facebook","onRequestFailed");
				Toast.makeText(Parameters.this, "Erreur! Veuillez réessayer!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRequestCompleted(String serverMessage) {
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				Log.d("Facebook","onRequestCompleted");
				// The response is parsed into the shared data before the profile and UI refresh.
				DataFactory.getInstance().parseFBUserInfos(serverMessage);
				updateFacebookProfile();
				
				updateUI();
			}
		});
		facebookRequest.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login activity's result to the SDK, which completes authorize and calls its
		// DialogListener.
		DataFactory.getInstance().facebookInstance.authorizeCallback(requestCode, resultCode, data);
	}
	
	//UI Utils
	public void updateFacebookProfile(){
		// Does nothing without a valid session; otherwise fills the picture and name from values
		// stored in Preferences.
		if(DataFactory.getInstance().facebookInstance.isSessionValid()){
	    	
	    	// Asynchronous loading of the image
			if(Preferences.getInstance().getFacebookId() != null){
				// The picture is loaded asynchronously from a graph URL built from the stored id.
				ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(this, profilePicture, "http://graph.facebook.com/"+Preferences.getInstance().getFacebookId()+"/picture?type=normal");
				asyncProfilePicture.setAutomaticDividePixelCount(true);
				asyncProfilePicture.execute();
				
				if(Preferences.getInstance().getFacebookName()!=null){
		    		fbName.setText(Preferences.getInstance().getFacebookName());
		    	}else{
		    		// A placeholder is shown when the name or the id is missing.
		    		fbName.setText("?????");
		    	}
			}else{
				fbName.setText("?????");
			}
		}
	}
	
	public void updateUI(){
		if(DataFactory.getInstance().facebookInstance.isSessionValid()){
			//CONNECTED
			moveConnectButtonDown.start();
			init = false;
			
			facebookDisconnectButton.setOnClickListener(buttonsClickListener);
			facebookLayout.setOnClickListener(null);
		}else{
			//DISCONNECTED
			if(!init){
				moveConnectButtonUp.start();
				facebookLayout.setOnClickListener(buttonsClickListener);
				facebookDisconnectButton.setOnClickListener(null);
			}else{
				init = false;
				facebookLayout.setOnClickListener(buttonsClickListener);
				facebookDisconnectButton.setOnClickListener(null);
			}
		}
	}
}
