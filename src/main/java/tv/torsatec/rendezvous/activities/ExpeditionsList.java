/*
 * Lists the expeditions held by DataFactory and opens ExpeditionDetail for the tapped row,
 * finishing itself on the way. The first time the factory has not yet checked for live
 * information, this activity registers as the listener for that check. A reply saying there is a
 * live show today brings up a yes/no prompt. Yes subscribes to two push events and No unsubscribes
 * from both. In each case a progress dialog stays up until a callback dismisses it, and the
 * live-notification preference is updated.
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
import android.widget.AdapterView;
import android.widget.ListView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.push.PushDaemon;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.ExpeditionsAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.models.Live;
import tv.torsatec.rendezvous.views.SideMenu;

public class ExpeditionsList extends RdvEtiActivity implements AdapterView.OnItemClickListener, DataFactory.LiveListener {
	
	public static final String TAG = "ExpeditionsList";
	ListView expeditionsList;
	/**
	 * Holds the factory's own list object, not a copy, so the adapter shows whatever the factory
	 * holds.
	 */
	ArrayList<Expedition> expeditions;
	ExpeditionsAdapter adapter;
	ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.expeditions_list);
        
        if (this.checkDataFactoryExistence()) {
        	expeditionsList = (ListView)findViewById(R.id.expeditionsList);
        
            initHeader(SideMenu.TypeModule.MOD_EXPEDITIONS);
            
            // The world map is only offered on devices with enough heap
            if (ISUTools.getHeapMemory() >= 32L) {
        		// The click listener is only attached in this branch, so the world-map case in
        		// onClick can only fire on such devices.
        		headerView.enableWorldMapButton();
        		headerView.getWorldMapButton().setOnClickListener(this);
            }
        
        	expeditions = DataFactory.getInstance().expeditions;
        
        	adapter = new ExpeditionsAdapter(this, expeditions);
        	expeditionsList.setAdapter(adapter);
        	expeditionsList.setOnItemClickListener(this);
        
        	// The live lookup runs at most once per factory state, and its result comes back
        	// through onLiveInfosReceived or onLiveInfosFailed.
        	if (!DataFactory.getInstance().hasCheckedForLive())
        		DataFactory.getInstance().getLiveInfos(this);
        	
        	ISUCountlyUtility.getInstance().recordTabView("Expéditions");
    		ISUCountlyUtility.getInstance().recordPageView("Liste des expéditions");
        } else {
			rescueToSplashScreen();
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == headerView.getWorldMapButton()) {
			Intent worldMap = new Intent(this, WorldMap.class);
			startActivity(worldMap);
			this.finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent expeditionDetail = new Intent(this, ExpeditionDetail.class);
		// The id comes from the adapter's item id. ExpeditionDetail reads it as the long
		// "expedition_id" extra and narrows it to int.
		expeditionDetail.putExtra("expedition_id", id);
		startActivity(expeditionDetail);
		this.finish();
	}
	
	public void showAlertLive() {
		// The live callback can arrive after the user has left, and showing a dialog on a
		// finishing activity would fail.
		if (this.isFinishing() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Infos +");
			builder.setMessage("Ce soir, durant l'émission, nous vous proposons des compléments d'informations. Souhaitez-vous les recevoir?");
			builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					subscribeLive();
				}
			});
			builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			    	unsubscribeLive();
			    }
			});
			builder.create().show();
		}
	}
	
	public void subscribeLive() {
		// The dialog is indeterminate and not cancelable, and it stays up until a listener
		// callback dismisses it.
		mProgressDialog = ProgressDialog.show(ExpeditionsList.this, "", "Chargement ...", true);
		// One listener serves both subscriptions. Only success for "push_news_android" dismisses
		// the dialog and enables the preference, while a failure of either subscription dismisses
		// it and disables the preference.
		PushDaemon.OnAddEventSubscriptionListener listener = new PushDaemon.OnAddEventSubscriptionListener() {
			
			@Override
			public void onPushDaemonFailedToAddEventSubscription(String error) {
				Log.d(TAG, "Erreur :" + error);
				
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				
				Preferences.getInstance().allowNotificationLive(false);
			}
			
			@Override
			public void onPushDaemonAddedEventSubscription(String subscriptionName) {
				Log.d(TAG, subscriptionName + "ajouté");
				if (subscriptionName.compareTo("push_news_android") == 0) {
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					Preferences.getInstance().allowNotificationLive(true);
				}
			}
		};
		PushDaemon.getInstance().subscribeEvent("push_news", listener);
		PushDaemon.getInstance().subscribeEvent("push_news_android", listener);
    }
    
    public void unsubscribeLive() {
    	mProgressDialog = ProgressDialog.show(ExpeditionsList.this, "", "Chargement ...", true);
    	// A deletion success for either event dismisses the dialog and disables the preference. A
    	// second callback finds the dialog already closed because of the isShowing check.
    	PushDaemon.OnDeleteEventSubscriptionListener listener = new PushDaemon.OnDeleteEventSubscriptionListener() {
			
			@Override
			public void onPushDaemonFailedToDeleteEventSubscription(String error) {
				Log.d(TAG, "Erreur : " + error);
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
			
			@Override
			public void onPushDaemonDeletedEventSubscription(String subscriptionName) {
				Log.d(TAG, subscriptionName + "supprimé");
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				Preferences.getInstance().allowNotificationLive(false);
			}
		};
		PushDaemon.getInstance().unsubscribeEvent("push_news", listener);
		PushDaemon.getInstance().unsubscribeEvent("push_news_android", listener);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null)
			adapter.destroy();
		expeditionsList = null;
		adapter = null;
		// A dialog still showing is dismissed so it does not outlive its window.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		System.gc(); // Call the garbage collector manually
	}
	
	@Override
	public void onLiveInfosReceived() {
		Live live = DataFactory.getInstance().live;
		// live may be null, and the prompt appears only when it reports a show today.
		if (live != null && live.isLiveToday()) {
			showAlertLive();
		}
	}
	
	@Override
	public void onLiveInfosFailed() {
		// Nothing to do for now
	}
}
