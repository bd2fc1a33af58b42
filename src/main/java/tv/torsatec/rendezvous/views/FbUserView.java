/*
 * Shows a user's name and profile picture in a popup that slides up from the bottom of the screen
 * over a fading overlay, with a button that opens a chat with that user. Callers set the activity,
 * then the user, then call showPopup; setUser reads resources through the activity, and the
 * profile button starts an activity from it. prepareView builds four animators once, and showPopup
 * and hidePopup start them in pairs, the popup slide together with the overlay fade. Tapping the
 * overlay hides the popup, and the hide animators' end listeners detach the click listeners and
 * set the whole view to GONE.
 */
package tv.torsatec.rendezvous.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.tallanor.framework.net.ISUAsyncImage;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.activities.ChatMessages;
import tv.torsatec.rendezvous.models.User;

public class FbUserView extends RelativeLayout {

    Button closeButton;
    Button shareQuestionButton;
    Context context;
    RelativeLayout popup;
    TextView label;
    View overlay;

    ObjectAnimator hidePopupAnimator;
    ObjectAnimator showPopupAnimator;
    ObjectAnimator hideOverlay;
    ObjectAnimator showOverlay;

    ImageView profilePicture;
    TextView fbName;
    Button showProfile;

    /**
     * Background loader for the profile picture, kept so hidePopup can cancel a load that is still
     * running.
     */
    ISUAsyncImage asyncPicture;

    /**
     * Host activity, used for resources and for starting the chat screen; it must be set before
     * setUser and before the profile button is tapped.
     */
    Activity activity;

    User user;

    public FbUserView(Context context) {
        super(context);
        this.context = context;
        prepareView();
    }

    public FbUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public FbUserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    public void prepareView() {
        inflate(context, R.layout.fb_user_view, this);

        popup = (RelativeLayout) findViewById(R.id.user_item);
        overlay = findViewById(R.id.mapOverlay);

        profilePicture = (ImageView) findViewById(R.id.profilePicture);
        fbName = (TextView) findViewById(R.id.fbName);
        showProfile = (Button) findViewById(R.id.showProfile);

        // The animators need the window's display height, so they are built only at runtime and
        // not in the layout editor preview.
        if (!isInEditMode()) {
            WindowManager window = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            // Screen height in pixels is the slide distance: with a height of 1920 the popup moves
            // between translationY 1920, fully below the screen, and 0, its laid-out place.
            int height = display.getHeight();

            hidePopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", 0, height);
            hidePopupAnimator.setDuration(750);
            hidePopupAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listeners set by showPopup are removed here, so they are active only
                    // while the popup is shown.
                    popup.setVisibility(View.GONE);
                    overlay.setOnClickListener(null);
                    showProfile.setOnClickListener(null);
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            showPopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", height, 0);
            showPopupAnimator.setDuration(750);
            // Together with the INVISIBLE state set in showPopup, nothing is drawn until the start
            // listener below makes the view and the popup visible.
            showPopupAnimator.setStartDelay(50);
            showPopupAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // hidePopup leaves both this view and the popup GONE, so both must be made
                    // visible again here.
                    setVisibility(View.VISIBLE);
                    popup.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            hideOverlay = ObjectAnimator.ofFloat(overlay, "alpha", 1.0f, 0.0f);
            hideOverlay.setDuration(750);
            hideOverlay.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // This fade lasts 750 ms like the popup slide, so the two end listeners run
                    // close together and each sets the whole view to GONE.
                    overlay.setVisibility(View.GONE);
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            showOverlay = ObjectAnimator.ofFloat(overlay, "alpha", 0.0f, 1.0f);
            showOverlay.setDuration(750);
            showOverlay.setStartDelay(50);
            showOverlay.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    overlay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUser(User user) {
        this.user = user;

        // The name is shown at once, and the default picture replaces any earlier user's image
        // while the new one loads.
        fbName.setText(this.user.fbName);
        profilePicture.setImageDrawable(activity.getResources().getDrawable(R.drawable.user_default));
        // Loads the picture in the background from a URL built from the user's fbId into
        // profilePicture; each call creates and starts a new loader.
        asyncPicture = new ISUAsyncImage(context, profilePicture, "http://graph.facebook.com/" + this.user.fbId + "/picture?type=normal");
        asyncPicture.setAutomaticDividePixelCount(true);
        asyncPicture.setMaxDividePixelCount(2);
        asyncPicture.execute();
    }

    public void hidePopup() {
        hidePopupAnimator.start();
        hideOverlay.start();

        // asyncPicture is null until setUser has run, and only a task that is still running is
        // cancelled, so a finished load is left alone.
        if(asyncPicture != null) {
            if(asyncPicture.getStatus() == AsyncTask.Status.RUNNING) {
                asyncPicture.cancel(true);
            }
        }
    }

    public void showPopup() {
        // The view is laid out but not drawn until the show animators' start listeners make it,
        // the popup and the overlay visible after their 50 ms delay.
        setVisibility(View.INVISIBLE);
        popup.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.INVISIBLE);
        // Tapping the overlay closes the popup, and hidePopupAnimator's end listener removes this
        // listener again.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });

        showProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chat with this user, passing the fbId under "other_user_id", and
                // finishes the host activity so it does not stay behind the chat.
                Intent intent = new Intent(activity, ChatMessages.class);
                intent.putExtra("other_user_id", user.fbId);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        // Raises this view above its siblings so the popup and overlay draw over them.
        bringToFront();
        showPopupAnimator.start();
        showOverlay.start();
    }

    public RelativeLayout getPopup() {
        return popup;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Button getShareQuestionButton() {
        return shareQuestionButton;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * Drops references to the context, activity, views, animators and user; after this, showPopup,
     * hidePopup and setUser would reach null fields, so none of them may be called again.
     */
    public void destroy() {
        context = null;
        activity = null;
        closeButton = null;
        shareQuestionButton = null;
        popup = null;
        label = null;
        overlay = null;
        hidePopupAnimator = null;
        showPopupAnimator = null;
        hideOverlay = null;
        showOverlay = null;
        profilePicture = null;
        fbName = null;
        showProfile = null;
        user = null;
    }
}
