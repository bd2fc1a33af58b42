/*
 * Runs the first-launch tutorial, a four-page ViewPager of help fragments with a circle indicator
 * and a bottom bar that offers two choices: start directly or sign in with Facebook. Both choices
 * end in goToExpeditions, which records that the help was seen and replaces this screen with the
 * expeditions list. The Facebook choice runs a chain of steps: authorize, a Graph request for the
 * user, parsing into params, and a DataFactory login whose LoginListener callbacks come back to
 * this activity. mProgressDialog is shown when that chain starts, and every callback dismisses it
 * on its exit path.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.viewpagerindicator.CirclePageIndicator;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUFacebookRequest;

import java.util.Map;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.fragments.HelpPage1;
import tv.torsatec.rendezvous.fragments.HelpPage2;
import tv.torsatec.rendezvous.fragments.HelpPage3;
import tv.torsatec.rendezvous.fragments.HelpPage4;

public class FirstLaunchHelp extends SherlockFragmentActivity implements View.OnClickListener, DataFactory.LoginListener {

	static final String TAG = "FirstLaunchHelp";
	/**
	 * Four titles; their length sets the adapter's page count, so the last page has index 3, which
	 * the page listener and getItem treat as the final page.
	 */
	private static final String[] TITLES = new String[] { "1", "2", "3", "4" };
	
	HelpFragmentAdapter adapter;
	ViewPager pager;
	CirclePageIndicator indicator;
	RelativeLayout begin;
	RelativeLayout buttonsLayout;
	RelativeLayout bottomLayout;
	RelativeLayout connectFacebook;
	ProgressDialog mProgressDialog;
	Facebook facebook;
	Map<String, Object> params;
	Animation moveIn;
	Animation moveOut;
	
	HelpPage1 helpPage1;
	HelpPage2 helpPage2;
	HelpPage3 helpPage3;
	HelpPage4 helpPage4;
	
	boolean showButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_first_launch_help);
		
		Log.d(TAG, "onCreate");

		pager = (ViewPager)findViewById(R.id.pager);	
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
		buttonsLayout = (RelativeLayout)findViewById(R.id.buttonsLayout);
		begin = (RelativeLayout)findViewById(R.id.begin);
		connectFacebook = (RelativeLayout)findViewById(R.id.connectFacebook);
		adapter = new HelpFragmentAdapter(getSupportFragmentManager());
		helpPage1 = new HelpPage1();
		helpPage2 = new HelpPage2();
		helpPage3 = new HelpPage3();
		helpPage4 = new HelpPage4();
		
		begin.setOnClickListener(this);
		connectFacebook.setOnClickListener(this);
		
		showButtons = true;
	
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		// Slides the bottom bar out when the last page (index 3) is reached and back in on any
		// earlier page. The visibility checks stop the animation from replaying when the bar is
		// already in the wanted state; for example, paging from 1 to 2 while the bar is visible
		// starts nothing.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {
				if (position == 3 && buttonsLayout.getVisibility() != View.GONE) {
					bottomLayout.startAnimation(moveOut);
				}
				else if (position < 3 && buttonsLayout.getVisibility() != View.VISIBLE) {
					bottomLayout.startAnimation(moveIn);
				}
			}

			public void onPageScrollStateChanged(int state) {}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		});
		
		// The animations are loaded after the page listener is attached; this works because the
		// listener only reads moveIn and moveOut when a page is selected.
		moveIn = AnimationUtils.loadAnimation(this, R.anim.move_in);
		moveOut = AnimationUtils.loadAnimation(this, R.anim.move_out);
		
		// The bar is made visible as the slide-in starts, so it is drawn while it moves, and it is
		// raised above the pager.
		moveIn.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				buttonsLayout.setVisibility(RelativeLayout.VISIBLE);
				buttonsLayout.bringToFront();
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		// The bar is hidden only at the end of the slide-out, so it stays visible while it
		// animates; the pager and indicator are then drawn above the area it left.
		moveOut.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				buttonsLayout.setVisibility(RelativeLayout.GONE);		
				pager.bringToFront();
				indicator.bringToFront();
			}
		});
		
		// Creates and loads the DataFactory singleton when none exists; this must come before
		// facebookInstance is read below, or that read would hit a null instance.
		if (DataFactory.getInstance() == null) {
			DataFactory.createInstance(this.getApplicationContext());
			DataFactory.getInstance().loadData();
			DataFactory.getInstance().loadFavorites();
		}
		facebook = DataFactory.getInstance().facebookInstance;
		
		ISUCountlyUtility.getInstance().recordPageView("Aide au démarrage");
	}
	
    /**
     * Reports whether the DataFactory singleton still exists and logs a warning when it does not.
     */
    public boolean checkDataFactoryExistence() {
    	
    	boolean result = false;
    	if (DataFactory.getInstance() == null) {
	    	Log.d(TAG, "Warning : DataFactory n'existe plus!!!");
	    	result = false;
    	}
    	else {
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Starts SplashScreen and finishes this activity, so back does not return here.
     */
    public void rescueToSplashScreen() {
    	
    	Intent splashscreen = new Intent(this, SplashScreen.class);
    	startActivity(splashscreen);
    	finish();
    }

	
	/**
	 * Only begin and connectFacebook are registered with this listener, so any view other than
	 * begin is handled as the Facebook button.
	 */
	public void onClick(View v) {
	
		if (v == begin) {
			goToExpeditions();
		}
		else {			
			connectFacebook();
		}
	}
	
	/**
	 * A session that is still valid skips authorization. Otherwise the stored token is cleared and
	 * its expiry set to 0 before authorize, so old credentials are not kept if the user cancels or
	 * authorization fails. The progress dialog stays up through the rest of the chain.
	 */
	public void connectFacebook() {
		
		mProgressDialog = ProgressDialog.show(FirstLaunchHelp.this, "", "Chargement ...", true);
		if (facebook.isSessionValid()) {
			mProgressDialog.dismiss();
			goToExpeditions();
		}
		else {		
			
			Preferences.getInstance().setFacebookAccessToken(null);
			Preferences.getInstance().setFacebookAccessExpires(0);
			
			// When authorization goes through another activity, its result reaches this listener
			// only because onActivityResult forwards it to authorizeCallback.
			facebook.authorize(FirstLaunchHelp.this, new String[] {
					"publish_stream", "user_about_me", "email", "offline_access"
			},
			new Facebook.DialogListener() {
				
				public void onCancel() {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}	
				}
				
				// The new token and expiry are saved before the profile request, so they are kept
				// even if the later login fails.
				public void onComplete(Bundle values) {
					Log.d(TAG,"onComplete");
					Preferences.getInstance().setFacebookAccessToken(facebook.getAccessToken());
					Preferences.getInstance().setFacebookAccessExpires(facebook.getAccessExpires());		
					requestFacebookData();	
				}
				
				public void onError(DialogError e) {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}	
					
					AlertDialog.Builder alertBuilder	 = new AlertDialog.Builder(FirstLaunchHelp.this);
					
					alertBuilder.setTitle("Erreur");
					alertBuilder.setMessage("Erreur lors de la connexion à Facebook!");
					alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
						// The empty handler relies on AlertDialog closing itself when a button is
						// pressed.
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					AlertDialog alert = alertBuilder.create();
					alert.show();	
					
				}
				
				public void onFacebookError(FacebookError e) {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}	
					
					Toast.makeText(FirstLaunchHelp.this,
							"Erreur lors de la connexion à Facebook!", Toast.LENGTH_LONG).show();
					Log.d("Facebook",e.getMessage());
				}
			});
		}
	}
	

	/**
	 * Sets the helper-viewed flag before leaving, and finishes this activity so back from the list
	 * does not reopen the tutorial.
	 */
	public void goToExpeditions() {
		
		Preferences.getInstance().hasViewedHelper(true);
		Intent expeditionsList = new Intent(this, ExpeditionsList.class);
		startActivity(expeditionsList);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}
	
	/**
	 * Requests the Graph path "me" asynchronously. On success the response is parsed into params
	 * and login continues. On failure the dialog is dismissed and a toast asks the user to retry.
	 */
	public void requestFacebookData() {
		
		ISUFacebookRequest facebookRequest = new ISUFacebookRequest( facebook, "me", null, 
				new ISUFacebookRequest.ISUFacebookListener(){
				
					public void onRequestCompleted(String response) {
						Log.d("Facebook","onRequestCompleted");
						params = DataFactory.getInstance().parseFBUserInfos(response);
						login();
					}
				
					public void onRequestFailed(String error) {
						Log.d("Facebook","onRequestFailed");
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(FirstLaunchHelp.this, "Erreur! Veuillez réessayer!", Toast.LENGTH_LONG).show();
					}
			});
		
		facebookRequest.execute( new Void[0] );
	}
	
	/**
	 * Adds coordinates fixed at 0 and the stored push id to the parsed profile, then passes the
	 * map to DataFactory.login with this activity as LoginListener, so onLoggedIn or
	 * onFailedToLogin follows.
	 */
	private void login(){

		params.put("lat",	0);
		params.put("lon",	0);
		params.put("pushd_id",	Preferences.getInstance().getPushdId());
		
		DataFactory.getInstance().login(params, this);
	}
	
	public void onLoggedIn() {
		
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}	
		Log.d(TAG, "OnLoggedIn");
		// A successful login also allows user location in preferences before moving on.
		Preferences.getInstance().setCanLocateUser(true);
		
		
		goToExpeditions();
	}
	
	public void onFailedToLogin() {
		
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
		// params is cleared so that a retry builds it again from a new profile request.
		params = null;
		Toast.makeText(FirstLaunchHelp.this, "Erreur lors de la connexion! Veuillez réessayer!", Toast.LENGTH_LONG).show();		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Facebook object, so a pending authorize can complete
		// and reach its DialogListener.
		facebook.authorizeCallback(requestCode, resultCode, data); 
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		System.gc();
	}
	
	/**
	 * Serves the four help fragments created in onCreate instead of making new ones on each call.
	 */
	class HelpFragmentAdapter extends FragmentPagerAdapter {

		private int mCount = TITLES.length;
		
		public HelpFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			showButtons = true;
			// Positions 1 to 3 map to pages 2 to 4; position 0 and any other index fall through to
			// helpPage1.
			if (position == 1) {
				f = helpPage2;
			}
			else if (position == 2) {
				f = helpPage3;
			}
			else if (position == 3) {
				f = helpPage4;
				showButtons = false;
			}
			else {
				f = helpPage1;
			}

			return f;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The position must be 0 to 3; a larger index throws ArrayIndexOutOfBoundsException.
			return TITLES[position];
		}
	}
}
