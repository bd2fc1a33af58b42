/*
 * Lists the forum topics held by the shared data factory and opens a topic's comment thread when a
 * row is tapped. The adapter and onItemClick both read the factory's topics list, so a tapped
 * position indexes the same list the rows came from. Without factory data, setup is skipped and
 * the user returns to the splash screen.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.banner.AdView;
import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.TopicsAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Topic;
import tv.torsatec.rendezvous.views.SideMenu;

public class TopicsList extends RdvEtiActivity implements AdapterView.OnItemClickListener, AdListener {

    public static final String TAG = "TopicsList";

    RelativeLayout rootView;

    ListView topicsList;

    TopicsAdapter adapter;

    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.topics_list);

        if (checkDataFactoryExistence()) {
            rootView = (RelativeLayout) findViewById(R.id.rootView);
            topicsList = (ListView) findViewById(R.id.topicsList);

            initHeader(SideMenu.TypeModule.MOD_FORUM);

            topicsList.setDivider(null);

            // The list is handed to the adapter as is. Unlike RendezVousList there is no fallback
            // message, so an empty topics list just shows no rows.
            adapter = new TopicsAdapter(this, DataFactory.getInstance().topics);
            topicsList.setAdapter(adapter);
            topicsList.setOnItemClickListener(this);

            // Tab and page names are sent to analytics only when the data check passes.
            ISUCountlyUtility.getInstance().recordTabView("Fil de discussion");
            ISUCountlyUtility.getInstance().recordPageView("Liste des conversations FB");

            ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, "TopicsList");
        } else {
            rescueToSplashScreen();
        }

    }

    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
        // The position maps straight into the factory's topics. The topic's postId goes to the
        // comments screen as "post_id", the same extra the splash screen uses when a push opens a
        // comment thread.
        Topic topic = DataFactory.getInstance().topics.get(position);
        Intent commentsIntent = new Intent(this, Comments.class);
        commentsIntent.putExtra("post_id", topic.postId);
        startActivity(commentsIntent);
        // Finishing takes the topics list off the back stack, so leaving the comments screen does
        // not return here.
        finish();
    }

    public void adClicked() {
    }

    public void adClosed(Ad ad, boolean arg1) {
    }

    public void adLoadSucceeded(Ad ad) {
    }

    public void adShown(Ad ad, boolean arg1) {
    }

    public void noAdFound() {
    }

}
