/*
 * Shows a page named by the intent's url extra in a JavaScript-enabled WebView under the app
 * header. When the live extra is set, the header shows a different logo and an unsubscribe button.
 * onNewIntent re-reads both extras, reconfigures the header and loads the new URL in the same
 * WebView. Links with the ytv scheme open the YouTube player activity instead of loading. The
 * unsubscribe button drops two push event subscriptions and turns off the live notification
 * preference.
 */
package tv.torsatec.rendezvous.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import fr.tallanor.framework.push.PushDaemon;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.views.SideMenu;

@SuppressLint("SetJavaScriptEnabled")
public class ModalPush extends RdvEtiActivity {
    WebView webview;
    /**
     * url and live come from the intent and are replaced on every onNewIntent.
     */
    String url;
    boolean live;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_push);

        url = getIntent().getStringExtra("url");
        live = getIntent().getBooleanExtra("live", false);
        Log.d("ModalPush", url);

        initHeader(SideMenu.TypeModule.MOD_EXPEDITIONS);
        // The menu button is turned off here, so the header's close button or back is the way out.
        headerView.disableMenuButton();

        if(checkDataFactoryExistence()) {
            webview = (WebView) findViewById(R.id.webview);

            headerView.enableCloseButton();
            headerView.setCloseButtonListener(buttonsClickListener);

            if(live) {
                headerView.setLogo(R.drawable.logo_info_plus);
                headerView.enableUnsubscribeLiveButton();
                headerView.setUnsubscribeLiveButtonListener(buttonsClickListener);
            }

            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // If url scheme is "ytv://", open the YouTube player activity
                    if (url.startsWith("ytv://")) {
                        Intent intent = new Intent(null, Uri.parse(url), ModalPush.this, OpenYouTubePlayerActivity.class);
                        startActivity(intent);
                        return true;
                    }

                    // Return false because we're not handling http calls here. The default webview behavior will apply.
                    return false;
                }
            });

            webview.loadUrl(url);

        } else {
            rescueToSplashScreen();
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // setIntent stores the new intent so getIntent returns it here and afterwards.
        setIntent(newIntent);
        url = getIntent().getStringExtra("url");
        live = getIntent().getBooleanExtra("live", false);
        // Unlike onCreate, this also resets the header when live is false, because an earlier
        // intent may have turned the unsubscribe button on.
        if(live) {
            headerView.setLogo(R.drawable.logo_info_plus);
            headerView.enableUnsubscribeLiveButton();
            headerView.setUnsubscribeLiveButtonListener(buttonsClickListener);
        } else {
            headerView.setLogo(R.drawable.navbar_logo);
            headerView.disableUnsubscribeLiveButton();
            headerView.setUnsubscribeLiveButtonListener(null);
        }

        webview.loadUrl(url);
    }

    /**
     * Opens the expeditions list with a fade and closes this screen.
     */
    public void goToExpeditions() {
        Intent expeditionsList = new Intent(this, ExpeditionsList.class);
        startActivity(expeditionsList);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(v == headerView.getCloseButton()) {
                goBack();
            } else if (v== headerView.getUnsubscribeLiveButton()) {
                // One listener serves both unsubscribe calls: each success turns the live
                // preference off, but only the removal of push_news_android closes the screen.
                PushDaemon.OnDeleteEventSubscriptionListener listener = new PushDaemon.OnDeleteEventSubscriptionListener() {
                    @Override
                    public void onPushDaemonFailedToDeleteEventSubscription(String error) {
                        Log.d("ModalPush", "Error :" + error);
                    }

                    @Override
                    public void onPushDaemonDeletedEventSubscription(String pEventName) {
                        Log.d("ModalPush", "Deleted subscription to : " + pEventName);
                        Preferences.getInstance().allowNotificationLive(false);
                        if(pEventName.compareTo("push_news_android")==0) {
                            goBack();
                        }
                    }
                };

                // The two calls are independent, and each reports to the listener on its own.
                PushDaemon.getInstance().unsubscribeEvent("push_news", listener);
                PushDaemon.getInstance().unsubscribeEvent("push_news_android", listener);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_modal_push, menu);
        return true;
    }

    /**
     * Returning false keeps the options menu from being shown, even though onCreateOptionsMenu
     * inflates it.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Back and the close button both end here with the same fade transition.
     */
    public void goBack() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

}
