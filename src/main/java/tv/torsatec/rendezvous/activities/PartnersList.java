/*
 * Shows every partner held by the shared DataFactory in a list under an inflated text header, and
 * opens the detail screen for the tapped partner. onCreate builds the views only while the
 * DataFactory singleton still exists; otherwise it returns to the splash screen. The adapter and
 * the click handler read the same partners list, so list positions map directly onto it once the
 * header offset is removed. onDestroy releases the adapter.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.PartnersAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.views.SideMenu;

/**
 * Display the list of all the partners
 */
public class PartnersList extends RdvEtiActivity implements AdapterView.OnItemClickListener {

	public static final String TAG = "PartnersList";
	
	PartnersAdapter adapter;
	ListView partnersList;
	
	ArrayList<Partner> partners;
	
	RelativeLayout headerView; 
	TextView title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.partners_list);
		
		if(checkDataFactoryExistence()) {
			partnersList = (ListView) findViewById(R.id.partnersList);
			// Inflated with no parent; it becomes row 0 of the list, which is why click positions
			// are shifted by one.
			headerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.header_partners_list, null);
			title = (TextView) headerView.findViewById(R.id.title);
			title.setText("Engagement, Excellence, Valeurs");
			initHeader(SideMenu.TypeModule.MOD_PARTNERS);
			
			partners = DataFactory.getInstance().partners;
			adapter = new PartnersAdapter(this, partners);
	
			// The header is added before the adapter is set, which older ListView versions
			// require.
			partnersList.addHeaderView(headerView);
			partnersList.setAdapter(adapter);
			partnersList.setOnItemClickListener(this);
			
			ISUCountlyUtility.getInstance().recordTabView("Partenaires");
			ISUCountlyUtility.getInstance().recordPageView("Liste des partenaires");
			// Performance Ads
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd,"PartnersList");
		} else {
			rescueToSplashScreen();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG,"position : " + position);
		// Position 0 is the list header, not a partner
		if(position < 1)
			return;
		Intent partnerDetail = new Intent(this, PartnerDetail.class);
		// Rows after the header are offset by one: tapping position 3 opens partners.get(2).
		partnerDetail.putExtra("partner_id", partners.get(position-1).getId());
		startActivity(partnerDetail);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is null when onCreate took the splash-screen branch.
		if(adapter != null)
			adapter.destroy();
		partnersList = null;
		adapter = null;
		System.gc();
	}
}
