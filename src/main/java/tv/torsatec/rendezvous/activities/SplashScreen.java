/*
 * Runs the launch screen. It sets up push registration, reuses or loads the shared data, shows
 * load progress, plays the logo animations, and then opens the screen chosen by the launch intent.
 * If the data factory already holds data, onCreate routes at once. Otherwise a timer task creates
 * the factory, registers this activity as its listener and starts loading. Data callbacks lead to
 * startLaunch, and progress reports reach showHomeIfReady, which starts the exit animations once
 * count equals total. The last animation's end does the routing. Billing support is checked along
 * the way, and purchase states are saved to preferences.
 */
package tv.torsatec.rendezvous.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.selvobex.performance.ads.ISUAdFactory;
import com.google.android.gcm.GCMRegistrar;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.push.PushDaemon;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.RdvEtiApplication;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;

public class SplashScreen extends Activity implements Animation.AnimationListener, DataFactory.DataFactoryListener, AdListener {

    public static final String TAG = "SplashScreen";

    ImageView background;

    ImageView logo;

    ImageView loading;

    TextView loadingText;

    RelativeLayout loaderLayout;

    Animation initialScaleSplashscreen;

    Animation scaleSplashscreen;

    Animation moveLogoUp;

    Animation moveLogoOut;

    Animation rotateLoading;

    Animation fadeOut;

    /**
     * Progress values from onDataPreloaded. Both start at 0, so they compare equal before any
     * report arrives.
     */
    int count;

    int total;

    AssetManager assets;

    /**
     * Set by the first startLaunch call, so preloading and background choice run at most once
     * however many data callbacks arrive.
     */
    boolean launching = false;

    /**
     * Index of the expedition whose background is shown, passed on to ExpeditionsList. It stays 0
     * when no background was chosen, as on the path in onCreate that routes at once.
     */
    int randomExp;

    /**
     * Guards showBackground, which the loading task and startLaunch can both call.
     */
    boolean backgroundChosen = false;

    /**
     * Starts true, so showHomeIfReady never waits on an ad. adClosed and noAdFound also set it
     * true.
     */
    boolean adShown = true;

    DataFactory dataFactory;

    /**
     * Launch-intent extras read in onCreate. The first non-null one, in the order opponentId,
     * filId, liveNewsUrl, openModalUrl, openUrl, decides where the splash screen goes.
     */
    String opponentId;

    String filId;

    String liveNewsUrl;

    String openUrl;

    String openModalUrl;

    AdManager mManager;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

        background = (ImageView) findViewById(R.id.background);
        logo = (ImageView) findViewById(R.id.logo);
        loading = (ImageView) findViewById(R.id.loading);
        loadingText = (TextView) findViewById(R.id.loadingText);
        loaderLayout = (RelativeLayout) findViewById(R.id.loaderLayout);

        assets = getAssets();

        moveLogoUp = AnimationUtils.loadAnimation(this, R.anim.move_logo_up);

        moveLogoOut = AnimationUtils.loadAnimation(this, R.anim.move_logo_out);

        initialScaleSplashscreen = AnimationUtils.loadAnimation(this, R.anim.initial_scale_splashscreen);

        scaleSplashscreen = AnimationUtils.loadAnimation(this, R.anim.scale_splashsreen);

        rotateLoading = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);

        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        loadingText.setText("0%");
        moveLogoUp.setAnimationListener(SplashScreen.this);
        moveLogoOut.setAnimationListener(SplashScreen.this);
        scaleSplashscreen.setAnimationListener(SplashScreen.this);
        BitmapFactory.Options bgOpt = new BitmapFactory.Options();
        // inSampleSize 2 decodes the bundled background at half width and half height, so a
        // quarter of the pixels, before any remote background replaces it.
        bgOpt.inSampleSize = 2;
        background.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_sp, bgOpt));
        background.startAnimation(initialScaleSplashscreen);

        // Push setup runs on every launch, before the data check and whatever branch follows.
        subscribePushDaemon();

        // Runs on the Timer's own thread, not the UI thread. Only updateData is posted back to the
        // UI thread.
        TimerTask loadInitialData = new TimerTask() {
            @Override
            public void run() {
                dataFactory = DataFactory.createInstance(getApplicationContext());
                // The listener is added before any loading starts so that callbacks from this load
                // reach this screen.
                dataFactory.addEventListener(SplashScreen.this);
                dataFactory.cancelRunningTasks();
                dataFactory.loadData();

                // Pub
                ISUAdFactory.sharedInstance().loadAds();
                ISUAdFactory.sharedInstance().displayComBoard(SplashScreen.this, null);

                // If loading already left expeditions in place, a background is picked right away
                // instead of waiting for startLaunch.
                if (dataFactory.expeditions != null && dataFactory.expeditions.size() > 0) {
                    showBackground();
                }
                dataFactory.loadFavorites();

                SplashScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dataFactory.updateData(false);
                    }
                });
            }
        };
        opponentId = getIntent().getStringExtra("opponent_id");
        filId = getIntent().getStringExtra("fil_id");
        liveNewsUrl = getIntent().getStringExtra("open_live_news");
        openUrl = getIntent().getStringExtra("open_url");
        openModalUrl = getIntent().getStringExtra("open_modal_url");

        // With data already in memory the screen routes at once and plays no animations. randomExp
        // is still 0 on this path because showBackground has not run.
        if (DataFactory.getInstance() != null && DataFactory.getInstance().hasData()) {
            Log.d(TAG, "data factory is not null");

            // The routing order is chat thread, comment thread, live news modal, modal URL,
            // external URL, then the expeditions list or the first-launch help. The choice depends
            // on whether the helper was viewed, and it matches the chain in onAnimationEnd.
            if (opponentId != null) {
                Log.d(TAG, "opponentId is not null : " + opponentId);
                ISUCountlyUtility.getInstance().recordEvent("chat_push_opening", 1);
                Intent chatMessages = new Intent(this, ChatMessages.class);
                chatMessages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chatMessages.putExtra("other_user_id", opponentId);
                startActivity(chatMessages);
                finish();
            } else if (filId != null) {
                Intent commentsIntent = new Intent(this, Comments.class);
                commentsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                commentsIntent.putExtra("post_id", filId);
                startActivity(commentsIntent);
                finish();
            } else if (liveNewsUrl != null) {
                Intent modalPush = new Intent(this, ModalPush.class);
                modalPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                modalPush.putExtra("url", liveNewsUrl);
                modalPush.putExtra("live", true);
                startActivity(modalPush);
                finish();
            } else if (openModalUrl != null) {
                Intent modalPush = new Intent(this, ModalPush.class);
                modalPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                modalPush.putExtra("url", openModalUrl);
                startActivity(modalPush);
                finish();
            } else if (openUrl != null) {
                Uri uri = Uri.parse(openUrl);
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, uri);
                openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(openUrlIntent);
                finish();
            } else if (Preferences.getInstance().hasViewedHelper()) {
                Intent expeditionsList = new Intent(this, ExpeditionsList.class);
                expeditionsList.putExtra("randomExp", randomExp);
                startActivity(expeditionsList);
                finish();
            } else {
                Intent firstLaunchHelp = new Intent(this, FirstLaunchHelp.class);
                startActivity(firstLaunchHelp);
                finish();
            }
        } else {
            Log.d(TAG, "data factory is null");
            // The factory work runs on the timer's thread after 10 ms, so onCreate finishes on the
            // UI thread without waiting for it.
            new Timer().schedule(loadInitialData, 10);
        }

        // The spinner starts on both paths, even when the activity has already called finish.
        loading.startAnimation(rotateLoading);

        // The observer is registered before the checks so their results reach onBillingChecked and
        // onSubscriptionChecked. onDestroy unregisters it.
        BillingController.registerObserver(mBillingObserver);
        BillingController.checkBillingSupported(this);
        BillingController.checkSubscriptionSupported(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ISUCountlyUtility.getInstance().onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        ISUCountlyUtility.getInstance().onStop();
    }

    /**
     * Sets up the shared push daemon with its server, stored id, sender key and device language.
     * It then registers with GCM if the device has no registration id yet. Otherwise it pings the
     * daemon and checks the broadcast subscriptions.
     */
    public void subscribePushDaemon() {

        PushDaemon pushDaemon = PushDaemon.getInstance();
        pushDaemon.setServer("http://pushd.push-server.example", 10000);
        pushDaemon.setPushdId(Preferences.getInstance().getPushdId());
        pushDaemon.setGCMKey("YOUR_GCM_SENDER_ID");

        // Only the language code from the default locale is sent, for example "fr" for a French
        // locale, with no country part.
        String lang = Locale.getDefault().getLanguage();
        Log.d(TAG, "lang : " + lang);

        pushDaemon.setLang(lang);

        GCMRegistrar.checkDevice(RdvEtiApplication.getContext());

        GCMRegistrar.checkManifest(RdvEtiApplication.getContext());

        // An empty registration id means GCM registration has not happened on this device. On that
        // path the ping and the subscription check are skipped for this launch.
        if (GCMRegistrar.getRegistrationId(RdvEtiApplication.getContext()).equals("")) {
            Log.v("Splashscreen", "Now registering to GCM");
            GCMRegistrar.register(RdvEtiApplication.getContext(), "YOUR_GCM_SENDER_ID");
        } else {
            PushDaemon.getInstance().ping(RdvEtiApplication.getContext());
            PushDaemon.getInstance().requestSubscribedEvents(new PushDaemon.OnGetSubscribedEventsListener() {

                @Override
                public void onPushDaemonSubscribedEventsReceived(ArrayList<String> events) {

                    // Subscribing is skipped only when both broadcast events are already present.
                    // If either one is missing, subscribeBroadcast is called.
                    if (events.contains("broadcast_push")
                            && events.contains("broadcast_android")) {
                        Log.d("Splashscreen", "Already subscribed to broadcast_push / broadcast_android");
                    } else {
                        PushDaemon.getInstance().subscribeBroadcast();
                        Log.d("Splashscreen", "Subscribe to broadcast_push / broadcast_android");
                    }

                    if (events.contains("debug-broadcast_android")) {

                    }
                }

                @Override
                public void onPushDaemonSubscribedEventsFailed(String error) {
                    Log.d("Splashscreen", "Error : " + error);

                }
            });
            Log.v("Splashscreen", "Already registered");
        }
    }

    /**
     * Déclenche le lancement de l'application (préchargement des images).
     */
    public void startLaunch() {
        Log.d(TAG, "startLaunch");

        // The flag is checked and set before anything is posted, so a second call does nothing.
        if (!launching) {
            launching = true;
            // Bitmap preloading is posted to the UI thread. The background is then picked here
            // unless the loading task already did it.
            runOnUiThread(new Runnable() {
                public void run() {
                    DataFactory.getInstance().preloadBitmaps();
                }
            });
            showBackground();
        }

    }

    /**
     * Sélectionne un background aléatoire parmis les rencontres et commence le chargement de son bitmap.
     */
    public void showBackground() {
        // Expects expeditions to be non-null. An empty list leaves backgroundChosen false, so a
        // later call can still choose once data arrives.
        if (!backgroundChosen && DataFactory.getInstance().expeditions.size() > 0) {
            backgroundChosen = true;
            int size = DataFactory.getInstance().expeditions.size();
            Random random = new Random();
            // nextInt(size) returns a value from 0 to size - 1. With 5 expeditions randomExp is
            // one of 0 to 4. The same index is stored as the factory's randomBackground.
            randomExp = random.nextInt(size);
            DataFactory.getInstance().randomBackground = randomExp;
            Log.d(TAG, "randomExp:" + randomExp);

            // The image view must be updated on the UI thread, and this method can be called from
            // the timer thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    ISUAsyncImage asyncBackground = new ISUAsyncImage(SplashScreen.this, background,
                            DataFactory.getInstance().expeditions.get(randomExp).backgroundUrl);
                    asyncBackground.preferCache(true);
                    asyncBackground.setAutomaticDividePixelCount(true);
                    asyncBackground.setMaxDividePixelCount(2);
                    asyncBackground.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
                        public void onImageLoaded(ISUAsyncImage asyncImage) {

                        }

                        public void onImageFailed(ISUAsyncImage asyncImage) {

                        }
                    });
                    asyncBackground.execute();
                }
            });
        }
    }

    /**
     * Implémentation de {@link DataFactory.DataFactoryListener}.
     */
    public void onDataPreloaded(int pCount, int pTotal) {
        // The fields are written on the caller's thread and read later in the posted runnable. The
        // runnable therefore shows the values current when it runs.
        count = pCount;
        total = pTotal;
        runOnUiThread(new Runnable() {

            public void run() {
                // For example, count 3 of total 8 gives 37.5, shown as "37%" because the cast
                // truncates. With count and total both 0 the division is NaN, which casts to 0, so
                // "0%" is shown and showHomeIfReady still sees them as equal.
                double loaded = (count / (double) total) * 100;
                loadingText.setText(new StringBuilder(String.valueOf((int) loaded)).append("%").toString());
                showHomeIfReady();
            }
        });
    }

    /**
     * Implémentation de {@link DataFactory.DataFactoryListener}.
     */
    public void onDataReceived() {
        // Posted so that startLaunch and its launching flag are always handled on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                startLaunch();
            }
        });
    }

    /**
     * Implémentation de {@link DataFactory.DataFactoryListener}.
     */
    public void onDataReceptionFailed(JSONObject error) {
        // A missing "error" key or a JSON failure leaves the logged message empty.
        String strError = "";
        try {
            if (error.has("error")) {
                strError = error.getString("error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Error:" + strError);
        // With no expeditions list at all, the launch stops and the splash screen stays on screen.
        // Any list, even an empty one, lets startLaunch proceed.
        if (DataFactory.getInstance().expeditions == null) {
            Log.d(TAG, "No data, launch can't continue");
        } else {
            startLaunch();
        }
    }

    /** {@inheritDoc} */
    public void onAnimationEnd(Animation animation) {
        // Only moveLogoUp, scaleSplashscreen and moveLogoOut have this listener. The end of
        // moveLogoUp starts the background scale, whose end moves the logo out, and that last end
        // routes onward.
        if (animation == moveLogoUp) {
            background.startAnimation(scaleSplashscreen);
        } else if (animation == scaleSplashscreen) {
            logo.startAnimation(moveLogoOut);
        } else if (animation == moveLogoOut) {
            // Factory tasks still running are cancelled before leaving. The routing below matches
            // onCreate's, adding fade transitions for the chat and expeditions-list screens.
            DataFactory.getInstance().cancelRunningTasks();
            if (opponentId != null) {
                ISUCountlyUtility.getInstance().recordEvent("chat_push_opening", 1);
                Intent chatMessages = new Intent(this, ChatMessages.class);
                chatMessages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chatMessages.putExtra("other_user_id", opponentId);
                startActivity(chatMessages);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            } else if (filId != null) {
                Intent commentsIntent = new Intent(this, Comments.class);
                commentsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                commentsIntent.putExtra("post_id", filId);
                startActivity(commentsIntent);
                finish();
            } else if (liveNewsUrl != null) {
                Intent modalPush = new Intent(this, ModalPush.class);
                modalPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                modalPush.putExtra("url", liveNewsUrl);
                modalPush.putExtra("live", true);
                startActivity(modalPush);
                finish();
            } else if (openModalUrl != null) {
                Intent modalPush = new Intent(this, ModalPush.class);
                modalPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                modalPush.putExtra("url", openModalUrl);
                startActivity(modalPush);
                finish();
            } else if (openUrl != null) {
                Uri uri = Uri.parse(openUrl);
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, uri);
                openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(openUrlIntent);
                finish();
            } else if (Preferences.getInstance().hasViewedHelper()) {
                Intent expeditionsList = new Intent(this, ExpeditionsList.class);
                expeditionsList.putExtra("randomExp", randomExp);
                startActivity(expeditionsList);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            } else {
                Intent firstLaunchHelp = new Intent(this, FirstLaunchHelp.class);
                startActivity(firstLaunchHelp);
                finish();
            }
        }
    }

    /**
     * Destroy all objects
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This screen stops receiving factory callbacks and billing results once it is destroyed.
        DataFactory.getInstance().removeEventListener(this);
        BillingController.unregisterObserver(mBillingObserver);
        if (background != null) {
            ((BitmapDrawable) background.getDrawable()).getBitmap().recycle();
            background.setImageBitmap(null);
            logo.setImageBitmap(null);
            loading.setImageBitmap(null);
            initialScaleSplashscreen = null;
            scaleSplashscreen = null;
            moveLogoUp = null;
            moveLogoOut = null;
            rotateLoading = null;
            fadeOut = null;
            background = null;
            logo = null;
            loading = null;
            loadingText = null;
            loaderLayout = null;
        }
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Pressing back resets the factory's preloaded state and cancels its tasks before this
        // screen finishes, so no loading keeps running for it.
        DataFactory.getInstance().resetPreloaded();
        DataFactory.getInstance().cancelRunningTasks();

        finish();
    }

    public void showHomeIfReady() {
        // The exit sequence starts only when progress is complete, for example 8 of 8. Because
        // both values start at 0, an ad callback that arrives before any progress report also
        // passes this check.
        if (count == total) {
            if (adShown) {
                // The three animations start together. Only the end of moveLogoUp drives the next
                // step, through onAnimationEnd.
                background.startAnimation(initialScaleSplashscreen);
                logo.startAnimation(moveLogoUp);
                loaderLayout.startAnimation(fadeOut);
            }
        }
    }

    /** {@inheritDoc} */
    public void onAnimationRepeat(Animation animation) {
    }

    /** {@inheritDoc} */
    public void onAnimationStart(Animation animation) {
    }

    /** {@inheritDoc} */
    public void adClicked() {
    }

    /** {@inheritDoc} */
    public void adClosed(Ad arg0, boolean arg1) {
        // Closing an ad frees showHomeIfReady to go ahead if loading is complete.
        adShown = true;
        showHomeIfReady();
    }

    /** {@inheritDoc} */
    public void adLoadSucceeded(Ad arg0) {
        Log.d(TAG, "ad load succeeded");
        if (mManager != null && mManager.isAdLoaded()) {
            mManager.showAd();
        }
    }

    /** {@inheritDoc} */
    public void adShown(Ad arg0, boolean arg1) {
    }

    /** {@inheritDoc} */
    public void noAdFound() {
        Log.d(TAG, "no ad found");
        // Having no ad is treated like a closed ad, so the home transition is not held back.
        adShown = true;
        showHomeIfReady();
    }

    /**
     * Forwards each billing callback to the activity method of the same name, so the billing
     * handling sits on SplashScreen.
     */
    private AbstractBillingObserver mBillingObserver = new AbstractBillingObserver(this) {

        @Override
        public void onBillingChecked(boolean supported) {
            SplashScreen.this.onBillingChecked(supported);
        }

        @Override
        public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
            SplashScreen.this.onPurchaseStateChanged(itemId, state);
        }

        @Override
        public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
            SplashScreen.this.onRequestPurchaseResponse(itemId, response);
        }

        @Override
        public void onSubscriptionChecked(boolean supported) {
            SplashScreen.this.onSubscriptionChecked(supported);
        }

    };

    public void onBillingChecked(boolean supported) {
        // Transactions are restored only when billing is supported, and restoreTransactions skips
        // the request once the observer reports them restored.
        if (supported) {
            restoreTransactions();
            Log.d(TAG, "Billing Supported");
        } else {
            Log.d(TAG, "Billing not supported");
        }
    }

    public void onSubscriptionChecked(boolean supported) {

    }

    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
        // Any state other than PURCHASED stores false for that item.
        boolean purchased = state == Transaction.PurchaseState.PURCHASED;
        Preferences.getInstance().setInAppPurchaseState(itemId, purchased);
        Log.d(TAG, "onPurchaseStateChanged(" + itemId + "," + state + ")");
    }

    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
    }

    private void restoreTransactions() {
        if (!mBillingObserver.isTransactionsRestored()) {
            BillingController.restoreTransactions(this);
        }
    }

}
