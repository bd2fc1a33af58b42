/*
 * Shows one picture full screen, drawn from an expedition's free or premium set or from the
 * favorites album, and pages through that set with left and right arrows. onCreate picks the list
 * and start index from intent extras and loads the first image into picture. Each arrow click
 * moves picturePos at once and loads the next image into the off-screen picture2; when it loads,
 * the two views slide and are swapped in onAnimationEnd, and a click that arrives during a slide
 * is queued in nextDirection and replayed afterwards. A three-second timer fades the header and
 * legend out, tapping the picture toggles them, and the star adds or removes the current picture
 * from favorites.
 */
package tv.torsatec.rendezvous.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.models.Favorite;
import tv.torsatec.rendezvous.models.Picture;

public class FullScreenPicture extends Activity implements View.OnClickListener, ISUAsyncImage.ISUAsyncImageListener, Animation.AnimationListener {
    public static final String TAG = "FullScreenPicture";
    /**
     * picture is the view on screen and picture2 the one the next image loads into; the two
     * references are swapped after every slide.
     */
    ImageView picture;
    ImageView picture2;
    ImageView left;
    ImageView right;
    ImageView favorite;
    ImageView close;

    Expedition expedition;
    ArrayList<Picture> pictureArray;
    /**
     * Picture number from the intent; onCreate turns it into a zero-based index by subtracting one
     * and, for premium pictures, the count of free pictures.
     */
    int pictureStartId;
    /**
     * Zero-based index into pictureArray of the picture shown or being loaded; arrow clicks move
     * it before the load starts.
     */
    int picturePos;

    RelativeLayout header;
    TextView legend;
    /**
     * True from image load until the slide-in ends; arrow clicks in that span are only recorded in
     * nextDirection.
     */
    boolean animating = false;

    Animation slideInLeft;
    Animation slideInRight;
    Animation slideOutLeft;
    Animation slideOutRight;
    Animation appear;
    Animation fadeOut;
    Animation disappear;

    /**
     * Current arrow-triggered load, kept so a newer click can cancel it; the first image in
     * onCreate is loaded without it.
     */
    ISUAsyncImage asyncPicture;

    Bitmap tmpBmp;

    boolean isInFavorite;
    Drawable drawableFavorite;
    Drawable drawableNotFavorite;

    Timer timer;
    TimerTask task;

    boolean premium = false;

    /**
     * Intent "position": an expedition id for a normal set, or the start index in the favorites
     * list when myAlbum is set.
     */
    int position;

    /**
     * Ids set on each ISUAsyncImage so the load callbacks know which way to slide; NONE also means
     * no queued move.
     */
    public static final int NONE = 0;
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    int nextDirection = NONE;

    boolean myAlbum = false;

    int premiumOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fullscreen_picture);

        if(checkDataFactoryExistence()) {
            position = getIntent().getIntExtra("position", -1);
            premium = getIntent().getBooleanExtra("premium", false);

            if(premium) {
                pictureStartId = getIntent().getIntExtra("premium_picture_id", -1);
            } else {
                pictureStartId = getIntent().getIntExtra("free_picture_id", -1);
            }

            myAlbum = getIntent().getBooleanExtra("my_album", false);

            // Stays zero for free pictures and for the favorites album.
            premiumOffset= 0;

            if(!myAlbum){
                expedition = DataFactory.getInstance().findExpeditionById(position);

                if(premium) {
                    pictureArray = expedition.premiumPictures;
                    premiumOffset = expedition.freePictures.size();
                } else {
                    pictureArray = expedition.freePictures;
                }

                // Example: with 10 free pictures, premium id 12 gives 12 - 1 - 10 = index 1 in
                // premiumPictures, and free id 3 gives index 2.
                picturePos = pictureStartId - 1 - premiumOffset;
            } else {
                pictureArray = DataFactory.getInstance().getFavoritePictures();
                // In the album the start index is position itself.
                picturePos = position;
            }

            drawableFavorite = getResources().getDrawable(R.drawable.star_on);
            drawableNotFavorite = getResources().getDrawable(R.drawable.star_off);

            picture = (ImageView) findViewById(R.id.picture);
            picture2 = (ImageView) findViewById(R.id.picture2);
            close = (ImageView) findViewById(R.id.close);
            favorite = (ImageView) findViewById(R.id.favorite);
            left = (ImageView) findViewById(R.id.left);
            right = (ImageView) findViewById(R.id.right);
            legend = (TextView) findViewById(R.id.pictureLegend);
            header = (RelativeLayout) findViewById(R.id.header);

            slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            // Only the two slide-in animations and fadeOut get this activity as listener, and
            // onAnimationEnd reacts to those alone.
            slideInLeft.setAnimationListener(this);
            slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slideInRight.setAnimationListener(this);
            slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            appear = AnimationUtils.loadAnimation(this, R.anim.appear);
            disappear = AnimationUtils.loadAnimation(this, R.anim.disappear);
            fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_long);
            fadeOut.setAnimationListener(this);

            // The first image has no listener and no id, so it loads straight into picture with no
            // slide.
            ISUAsyncImage ap = new ISUAsyncImage(this, picture, pictureArray.get(picturePos).imageUrl);
            ap.preferCache(true);
            ap.execute();

            legend.setText(pictureArray.get(picturePos).legend );

            picture.setOnClickListener(this);
            picture2.setOnClickListener(this);
            left.setOnClickListener(this);
            right.setOnClickListener(this);
            close.setOnClickListener(this);
            favorite.setOnClickListener(this);

            checkFavorite();

            // Starts the countdown that hides the header and legend.
            scheduleTimer();

            checkButtonsVisibility();
        } else {
            rescueToSplashScreen();
        }
    }

    /**
     * Returns false when the DataFactory singleton is gone, in which case the screen has no data
     * to read and onCreate sends the user to the splash screen instead.
     */
    public boolean checkDataFactoryExistence() {
        boolean ok = true;
        if(DataFactory.getInstance()==null) {
            Log.d(TAG, "Warning : DataFactory n'existe plus!!!");
            ok = false;
        }
        return ok;
    }

    public void rescueToSplashScreen() {
        Intent splashscreen = new Intent(this, SplashScreen.class);
        startActivity(splashscreen);
        finish();
    }

    @Override public void onStart() {
        super.onStart();

        if(ISUCountlyUtility.getInstance()!=null){
            ISUCountlyUtility.getInstance().onStart();
        }
    }

    @Override public void onStop() {
        super.onStop();

        if(ISUCountlyUtility.getInstance()!=null){
            ISUCountlyUtility.getInstance().onStop();
        }
    }

    /**
     * Cancels any pending countdown and its Timer, then arms a new one-shot task that runs
     * fadeUIOut after 3000 ms; a cancelled Timer can't take new tasks, so a fresh one is made each
     * time.
     */
    public void scheduleTimer() {
        if(task!=null) {
            task.cancel();
        }
        if(timer!=null) {
            timer.cancel();
        }

        task = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, while views may only be touched on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        fadeUIOut();
                    }
                });
            }
        };

        timer = new Timer();
        timer.schedule(task, 3000);
    }

    /**
     * The Favorite key is expedition id plus sortOrder: album pictures carry their own
     * expeditionId, other pictures use the loaded expedition's id. The star icon is then set to
     * match.
     */
    public void checkFavorite(){
        if(myAlbum){
            isInFavorite = DataFactory.getInstance().isInFavorite(
                    new Favorite(pictureArray.get(picturePos).expeditionId, pictureArray.get(picturePos).sortOrder));
        } else {
            isInFavorite = DataFactory.getInstance().isInFavorite(
                    new Favorite(expedition.id, pictureArray.get(picturePos).sortOrder));
        }

        if(isInFavorite) {
            favorite.setImageDrawable(drawableFavorite);

        } else {
            favorite.setImageDrawable(drawableNotFavorite);
        }
    }

    /**
     * Detaching the close and favorite listeners keeps the fading buttons from reacting; the views
     * are only set GONE in onAnimationEnd once fadeOut finishes.
     */
    public void fadeUIOut() {
        Log.d(TAG, "UI disappears");
        header.startAnimation(fadeOut);
        legend.startAnimation(fadeOut);
        close.setOnClickListener(null);
        favorite.setOnClickListener(null);
    }

    /**
     * Reattaches the close and favorite listeners that fadeUIOut removed.
     */
    public void fadeUIIn() {
        header.setVisibility(View.VISIBLE);
        legend.setVisibility(View.VISIBLE);
        header.startAnimation(appear);
        legend.startAnimation(appear);
        close.setOnClickListener(this);
        favorite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==close) {
            Log.d(TAG, "close button clicked");
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if(v==right) {
            // A next picture exists only while picturePos is at most size minus 2; with 5
            // pictures, indices 0 to 3 can move right.
            if(picturePos<=pictureArray.size()-2) {
                if(animating!=true) {
                    cancelPreviousLoading();
                    // picturePos is advanced before loading so the legend and favorite lookups
                    // after the slide refer to the new picture; onImageFailed steps it back.
                    asyncPicture = new ISUAsyncImage(this, picture2, pictureArray.get(++picturePos).imageUrl);
                    asyncPicture.setId(RIGHT);
                    asyncPicture.preferCache(true);
                    asyncPicture.setISUAsyncImageListener(this);
                    asyncPicture.execute();
                } else {
                    // A slide is running, so the move is remembered and onAnimationEnd replays
                    // this click.
                    nextDirection = RIGHT;
                }
            }
            else {
                // At the last picture any queued move is dropped.
                nextDirection = NONE;
            }

            checkButtonsVisibility();
        } else if( v==left) {
            // Mirrors the right arrow: index 0 has no left neighbour, and the index is lowered
            // before the load.
            if(picturePos>=1) {
                if(animating!=true) {
                    cancelPreviousLoading();
                    asyncPicture = new ISUAsyncImage(this, picture2, pictureArray.get(--picturePos).imageUrl);
                    asyncPicture.setId(LEFT);
                    asyncPicture.preferCache(true);
                    asyncPicture.setISUAsyncImageListener(this);
                    asyncPicture.execute();
                } else {
                    nextDirection = LEFT;
                }
            }
            else {
                nextDirection = NONE;
            }

            checkButtonsVisibility();
        } else if( v==picture || v==picture2) {
            // Stops the pending auto-hide so it can't fire right after the user toggles the UI.
            if(task!=null) {
                task.cancel();
            }

            // Header visibility decides the toggle; it becomes GONE only once a fade-out has
            // finished.
            if(header.getVisibility()!=View.VISIBLE) {
                Log.d(TAG, "UI appears");
                fadeUIIn();
            } else {
                fadeUIOut();
            }
        } else if(v==favorite) {
            // Toggles membership with the same key checkFavorite builds, then calls checkFavorite
            // to refresh isInFavorite and the star.
            if(isInFavorite) {
                if(myAlbum){
                    DataFactory.getInstance().removeFavorite(
                            new Favorite(pictureArray.get(picturePos).expeditionId, pictureArray.get(picturePos).sortOrder));
                } else {
                    DataFactory.getInstance().removeFavorite(
                            new Favorite(expedition.id, pictureArray.get(picturePos).sortOrder));
                }
            } else {
                if(myAlbum){
                    DataFactory.getInstance().addFavorite(
                            new Favorite(pictureArray.get(picturePos).expeditionId, pictureArray.get(picturePos).sortOrder));
                } else {
                    DataFactory.getInstance().addFavorite(
                            new Favorite(expedition.id, pictureArray.get(picturePos).sortOrder));
                }
            }

            checkFavorite();
        }
    }

    /**
     * Cancels a load that hasn't finished, so a stale image can't start a slide after a newer
     * click.
     */
    public void cancelPreviousLoading() {
        if(asyncPicture!=null && asyncPicture.getStatus()!=AsyncTask.Status.FINISHED) {
            asyncPicture.cancel(true);
        }
    }

    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Stops the Timer so a pending fadeUIOut can't run after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer!=null) {
            timer.cancel();
        }
    }

    /**
     * Hides the right arrow at the last index and the left arrow at index 0; with a single picture
     * both are hidden.
     */
    public void checkButtonsVisibility() {
        Log.d(TAG, "right:"+((picturePos==pictureArray.size()-1)?"hidden":"visible"));
        Log.d(TAG, "left:"+((picturePos==0)?"hidden":"visible"));

        if(picturePos==pictureArray.size()-1) {
            right.setVisibility(View.GONE);
        } else {
            right.setVisibility(View.VISIBLE);
        }

        if(picturePos==0) {
            left.setVisibility(View.GONE);
        } else {
            left.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImageFailed(ISUAsyncImage async) {
        // Undoes the index step taken in onClick: a failed right load moves back one, a failed
        // left load forward one.
        picturePos += async.getId()==RIGHT ? -1 : 1;
        checkButtonsVisibility();
    }

    @Override
    public void onImageLoaded(ISUAsyncImage async) {
        // Set before the slides start so arrow clicks during them are queued.
        animating = true;
        // LEFT slides the new image in from the left and the old one out to the right; RIGHT does
        // the opposite.
        if(async.getId()==LEFT) {
            slideInLeft.setStartOffset(10);
            picture2.startAnimation(slideInLeft);
            picture.startAnimation(slideOutRight);
        } else  if(async.getId()==RIGHT) {
            slideInRight.setStartOffset(10);
            picture2.startAnimation(slideInRight);
            picture.startAnimation(slideOutLeft);
        }

        fadeUIIn();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only a slide-in ends the transition, since the slide-out animations have no listener.
        if(animation==slideInLeft || animation==slideInRight) {
            animating = false;
            // Swaps the references so picture always names the view now showing; the old view is
            // cleared and becomes the target of the next load.
            ImageView tmp = picture2;
            picture2 = picture;
            picture2.setImageDrawable(null);
            picture = tmp;
            legend.setText(pictureArray.get(picturePos).legend );
            checkFavorite();
            System.gc();

            // A queued move cancels the countdown and replays the arrow click, which starts the
            // next load; with none queued, the auto-hide countdown is armed again.
            if(nextDirection==RIGHT) {
                nextDirection = NONE;
                if(task!=null) {
                    task.cancel();
                }
                if(timer!=null) {
                    timer.cancel();
                }
                onClick(right);
            } else if(nextDirection==LEFT) {
                nextDirection = NONE;
                if(task!=null) {
                    task.cancel();
                }
                if(timer!=null) {
                    timer.cancel();
                }
                onClick(left);
            } else {
                scheduleTimer();
            }
        } else if(animation==fadeOut) {
            header.setVisibility(View.GONE);
            legend.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
