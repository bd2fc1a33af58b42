/*
 * Lists the products held by DataFactory; tapping one opens a dialog of that product's sellers.
 * Picking a seller records a buy_goodie event with the product title and seller URL, then opens
 * the seller's site. Setup also records tab and page views and shows an ad, and goes to the splash
 * screen when DataFactory is gone.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;
import java.util.HashMap;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.GoodiesAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Product;
import tv.torsatec.rendezvous.models.Seller;
import tv.torsatec.rendezvous.views.SideMenu;

public class Goodies extends  RdvEtiActivity implements AdapterView.OnItemClickListener {
    GoodiesAdapter adapter;
    ListView goodiesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.goodies_list);
        if(checkDataFactoryExistence()) {
            goodiesList = (ListView) findViewById(R.id.goodiesList);

            initHeader(SideMenu.TypeModule.MOD_GOODIES);

            // The adapter and onItemClick both read DataFactory's products list, so the tapped
            // position maps straight to the product.
            adapter = new GoodiesAdapter(this, DataFactory.getInstance().products);
            goodiesList.setAdapter(adapter);

            goodiesList.setOnItemClickListener(this);
            goodiesList.setDivider(null);

            ISUCountlyUtility.getInstance().recordTabView("Goodies");
            ISUCountlyUtility.getInstance().recordPageView("Goodies");

            ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "RdvEtiActivity");
        } else {
            rescueToSplashScreen();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Continuer l'achat sur :");

        final Product product = DataFactory.getInstance().products.get(pos);
        final ArrayList<Seller> sellers = product.sellers;
        // Names are kept in seller order, so the dialog item index selects the same entry in
        // sellers.
        CharSequence[] sellersNames = new CharSequence[sellers.size()];

        for(int i=0; i<sellers.size(); i++) {
            sellersNames[i] = sellers.get(i).name;
        }

        // The event is recorded with a count of 1 before the browser opens.
        builder.setItems(sellersNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                HashMap<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("product", product.title);
                segmentation.put("site", sellers.get(item).url);
                ISUCountlyUtility.getInstance().recordEvent("buy_goodie", segmentation, 1);
                ISUTools.openWebsite(Goodies.this, sellers.get(item).url);
            }
        });

        // Cancel only closes the dialog; nothing is recorded.
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }
}
