/*
 * Shows the shared list of broadcast rendez-vous from the data factory, or a message when there
 * are none, and opens the detail screen for a tapped row. onCreate gives the factory's diffusions
 * list to the adapter. onItemClick reads that same list by row position, so the rows and the list
 * must stay in the same order. If the data factory check fails, setup is skipped and the user is
 * sent back to the splash screen.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.RendezVousAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Diffusion;
import tv.torsatec.rendezvous.views.SideMenu;

/**
 * Activité affichant la liste des prochains (et actuels) "Rendez-Vous" avec une diffusion tv d'un club.
 */
public class RendezVousList extends RdvEtiActivity implements AdapterView.OnItemClickListener {

	static final String TAG = "RendezVousList";

	/** Liste des Rendez-vous */
	ListView diffusionList;

	TextView noRendezVousMessage;

	/** Adaptater pour les binder les données des Rendez-vous avec leur vue */
	RendezVousAdapter adapter;

	/** Liste des diffusions (rendez-vous) */
	ArrayList<Diffusion> diffusions;

	int expeditionId;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rendez_vous_list);

		if (checkDataFactoryExistence()) {
			initHeader(SideMenu.TypeModule.MOD_DIFFUSIONS);

			diffusions = DataFactory.getInstance().diffusions;

			diffusionList = (ListView) findViewById(R.id.rendezVousList);

			noRendezVousMessage = (TextView) findViewById(R.id.noRendezVousMessage);

			// A null or empty list gets no adapter and no click listener, so no row can be tapped
			// and the message view is shown instead.
			if (diffusions == null || diffusions.size() == 0) {
				noRendezVousMessage.setVisibility(View.VISIBLE);
			} else {
				adapter = new RendezVousAdapter(this, diffusions);
				diffusionList.setOnItemClickListener(this);
				diffusionList.setAdapter(adapter);
				diffusionList.setDivider(null);
			}
			// The tab and page names are recorded on both branches, including when the list is
			// empty.
			ISUCountlyUtility.getInstance().recordTabView("Rendez-Vous");
			ISUCountlyUtility.getInstance().recordPageView("Liste des rendez-vous");
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "RendezVousList");
		} else {
			rescueToSplashScreen();
		}
	}

	/** {@inheritDoc} */
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	public void onItemClick(AdapterView<?> p, View view, int position, long id) {
		Intent rendezVousDetail = new Intent(this, RendezVousDetail.class);
		// The row position indexes straight into the factory's diffusions list, which is the list
		// the adapter was built on. Only that diffusion's expeditionId is passed on, as the
		// "expeditionId" extra.
		rendezVousDetail.putExtra("expeditionId", DataFactory.getInstance().diffusions.get(position).expeditionId);
		startActivity(rendezVousDetail);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// The list is finished, so it is no longer on the back stack under the detail screen.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is null when the list was empty, and it is never created when the data check
		// sent the user to the splash screen.
		if (adapter != null) {
			adapter.destroy();
		}
		diffusionList = null;
		adapter = null;
		System.gc();
	}
}
