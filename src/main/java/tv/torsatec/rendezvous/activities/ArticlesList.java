/*
 * Lists the articles of one partner. onCreate finds the partner from the "partner_id" extra, binds
 * its article list to the ListView through ArticlesAdapter, records a page view and requests an
 * ad. A tap opens ArticleDetail with the partner and article ids and finishes this screen. Back
 * opens PartnerDetail for the same partner.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.ArticlesAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.views.SideMenu;

/**
 * Activity where we list the articles of a partner
 */
public class ArticlesList extends RdvEtiActivity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "ArticlesList";
	
	//Variables
	ArticlesAdapter adapter;
	Partner partner;
	
	//UI elements
	ListView articlesList;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.articles_list);
		if(checkDataFactoryExistence()) {
			// Defaults to -1 when the extra is missing.
			int partnerId = this.getIntent().getIntExtra("partner_id", -1);
			this.partner = DataFactory.getInstance().findPartnerById(partnerId);
			this.articlesList = (ListView) findViewById(R.id.articlesList);
			initHeader(SideMenu.TypeModule.MOD_PARTNERS);
			
			this.adapter = new ArticlesAdapter(ArticlesList.this, partner.getArticles());
			this.articlesList.setAdapter(this.adapter);
			this.articlesList.setOnItemClickListener(this);
			ISUCountlyUtility.getInstance().recordPageView("Liste des articles d'un partenaire");

	        ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "ArticlesList");
		} else {
	    	rescueToSplashScreen();
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Intent i = new Intent(this, ArticleDetail.class);
		i.putExtra("partner_id", this.partner.getId());
		// The tapped position indexes the same getArticles list the adapter was built from, so row
		// order matches article order.
		i.putExtra("article_id", this.partner.getArticles().get(position).getId());
	    startActivity(i);
	    finish(); 
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, PartnerDetail.class);
		i.putExtra("partner_id", partner.getId());
	    startActivity(i);
	    overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
	    finish();
	}
	
	@Override
	public void onDestroy() {
	  	super.onDestroy();
	    // The adapter is null when the data factory check failed and onCreate went to the splash
	    // screen.
	    if(this.adapter != null) {
	    	this.adapter.destroy();
	    }
	    this.articlesList = null;
	    this.adapter = null;
	    System.gc();
	}
}
