/*
 * Shows the expedition bonus list and gates each bonus behind an in-app purchase. A row click
 * opens the bonus detail screen directly when the product is already bought, the bonus is free or
 * the app runs in debug mode. Otherwise it shows a purchase popup for that row. The popup's
 * purchase button starts a billing request for the row remembered in selectedPosition. The billing
 * observer forwards its callbacks to this activity, and a completed purchase of that same product
 * opens its detail screen.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.HashMap;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.BonusAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.views.PurchaseBonusAlertView;
import tv.torsatec.rendezvous.views.SideMenu;

public class BonusList extends RdvEtiActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	BonusAdapter adapter;
	public static final String TAG = "BonusList";
	ListView expeditionsList;
	PurchaseBonusAlertView purchaseBonusAlert;
	/**
	 * Row index of the last popup shown, set only by showAlertForItem. The purchase button and
	 * onPurchaseStateChanged both read it to find the product, and it is 0 until a popup has been
	 * shown.
	 */
	int selectedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bonus_list);
		// Without loaded data the activity only redirects to the splash screen, so none of the
		// fields below are assigned.
		if (!checkDataFactoryExistence()) {
			rescueToSplashScreen();
		} else {
			expeditionsList = (ListView) findViewById(R.id.bonusList);
			purchaseBonusAlert = (PurchaseBonusAlertView) findViewById(R.id.purchaseBonusAlertView);
			purchaseBonusAlert.getCloseButton().setOnClickListener(this);
			purchaseBonusAlert.getPurchaseButton().setOnClickListener(this);

			initHeader(SideMenu.TypeModule.MOD_BONUS);

			adapter = new BonusAdapter(this, DataFactory.getInstance().expeditions);
			expeditionsList.setAdapter(adapter);
			expeditionsList.setOnItemClickListener(this);

			// The observer is registered before the checks are started so their results can reach
			// onBillingChecked and onSubscriptionChecked through mBillingObserver.
			BillingController.registerObserver(mBillingObserver);
			BillingController.checkBillingSupported(this);
			BillingController.checkSubscriptionSupported(this);
			
			// The optional expedition_id extra, -1 when absent, preselects a row. Each row whose
			// item id matches is clicked through onItemClick, so it either opens the detail or
			// shows the purchase popup. The loop does not stop at the first match.
			int expedId = getIntent().getIntExtra("expedition_id", -1);
			Log.d(TAG, "position :" + getIntent().getIntExtra("expedition_id", -1));
			for (int position = 0; position < adapter.getCount(); position++) {
				if (adapter.getItemId(position) == expedId) {
					expeditionsList.performItemClick(expeditionsList.getChildAt(position), position, expedId);
				}
			}
			ISUCountlyUtility.getInstance().recordTabView("Bonus");
			ISUCountlyUtility.getInstance().recordPageView("Liste des Bonus");
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "BonusList");	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "id expedition : " + id + ", position :" + position);
		// The list item id is used as the expedition id, so the adapter's ids must be expedition
		// ids for this lookup to succeed.
		Expedition expedClicked = DataFactory.getInstance().findExpeditionById((int)id);
		boolean isProductPurchased =
				BillingController.isPurchased(this, expedClicked.inAppProductId);
		boolean isFreeBonus = expedClicked.freeBonus;
		if (isProductPurchased || isFreeBonus || ISUTools.isInDebugMode(this)){
			openBonusDetail((int)id);
		} else {
			showAlertForItem(position);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == purchaseBonusAlert.getCloseButton()) {
			purchaseBonusAlert.hidePopup();
		} else if (v == purchaseBonusAlert.getPurchaseButton()) {
			// Buys the product of the row whose popup is open, read through selectedPosition
			// rather than the clicked view.
			BillingController.requestPurchase(this,
					adapter.getItem(selectedPosition).inAppProductId,
					true,
					null);
		}
	}
	
	public void openBonusDetail(int idExpedition) {
		Intent intent = new Intent(BonusList.this, BonusDetail.class);
		intent.putExtra("expedition_id", idExpedition);
		startActivity(intent);
		// Finishing the list means pressing back from the detail screen does not return here.
		finish();
	}

	public void showAlertForItem(int position) {
		// Stored first so the purchase button and the later billing callback act on this same row.
		selectedPosition = position;
		String text = "Téléchargez le pack premium du film \""
				+ adapter.getItem(position).guestName
				+ " chez " + adapter.getItem(position).hostPlace + "\" pour accéder à :";
		purchaseBonusAlert.getLabel().setText(text);

		purchaseBonusAlert.setVisibility(View.VISIBLE);
		purchaseBonusAlert.showPopup();
	}

	/**
	 * Observer de la boutique
	 */
	private AbstractBillingObserver mBillingObserver = new AbstractBillingObserver(this) {
		@Override
		public void onBillingChecked(boolean supported) {
			BonusList.this.onBillingChecked(supported);
		}

		@Override
		public void onSubscriptionChecked(boolean supported) {
			BonusList.this.onSubscriptionChecked(supported);
		}

		@Override
		public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
			BonusList.this.onPurchaseStateChanged(itemId, state);
		}

		@Override
		public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
			BonusList.this.onRequestPurchaseResponse(itemId, response);
		}
	};

	public void onBillingChecked(boolean supported) {
		if (supported) {
			Log.d(TAG, "Billing Supported");
		} else {
			Log.d(TAG, "Billing not supported");
		}
	}

	public void onSubscriptionChecked(boolean supported) {
	}

	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		// Any state other than PURCHASED is stored as not purchased for that item id.
		boolean bPurchased = (state == Transaction.PurchaseState.PURCHASED);
		Preferences.getInstance().setInAppPurchaseState(itemId, bPurchased);
		Log.d(TAG, "onPurchaseStateChanged(" + itemId + "," + state + ")");
		purchaseBonusAlert.hidePopup();

		HashMap<String, String> purchaseItem = new HashMap<String,
				String>();
		purchaseItem.put("item", itemId);

		Expedition selected = adapter.getItem(selectedPosition);
		// Only a purchase of the product shown in the popup opens its detail. A state change for
		// another product updates the preferences and closes the popup, but the list stays open.
		if (bPurchased && selected.inAppProductId.equals(itemId)) {
			openBonusDetail(selected.id);
		}
	}

	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
	}

}
