/*
 * Shows a popup that slides up from below the screen over an overlay, and slides it back down to
 * hide it. prepareView inflates the layout and builds two translationY animators on the popup,
 * each sized to the display height. showPopup and hidePopup only start those animators, and their
 * listeners switch visibility when a show begins and when a hide ends. The close and share buttons
 * are handed out through getters, so the host attaches their actions.
 */
package tv.torsatec.rendezvous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import tv.torsatec.rendezvous.R;

public class ShareQuestionView extends RelativeLayout {

    Context context;

    RelativeLayout popup;
    View overlay;
    TextView label;
    Button closeButton, shareQuestionButton;

    /**
     * Both animators are built only outside the layout editor, so showPopup and hidePopup depend
     * on prepareView having run in a real runtime context.
     */
    ObjectAnimator showPopupAnimator, hidePopupAnimator;

    public ShareQuestionView(Context context)
    {
        super(context);
        this.context = context;
        prepareView();
    }

    public ShareQuestionView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public ShareQuestionView(final Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    /*
        PREPARE VIEW
     */

    public void prepareView()
    {
        inflate(context, R.layout.popup_share_question, this);
        popup = (RelativeLayout) findViewById(R.id.popup);
        overlay = findViewById(R.id.popupOverlay);
        closeButton = (Button) findViewById(R.id.popupClose);
        shareQuestionButton = (Button) findViewById(R.id.shareQuestionButton);
        label = (TextView) findViewById(R.id.popupLabel);

        // In the layout editor preview this block is skipped and the animators stay null; only the
        // inflated layout is shown.
        if(!isInEditMode())
        {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            // The screen height is the slide distance: on a 1920-pixel-tall display the popup
            // moves between translationY 1920, a full screen below its resting place, and 0.
            int height = display.getHeight();
            Log.d("PurchaseBonusAlertView", "height" + height);

            hidePopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", 0, height);
            hidePopupAnimator.setDuration(750);
            hidePopupAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding finishes by collapsing both the popup and this whole view, and by
                    // dropping the overlay click listener that showPopup installed.
                    popup.setVisibility(GONE);
                    overlay.setOnClickListener(null);
                    setVisibility(GONE);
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
            // onAnimationStart fires only when the slide begins after this 50 ms delay, which is
            // when the views become visible.
            showPopupAnimator.setStartDelay(50);
            showPopupAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility is restored here rather than in showPopup, so nothing is drawn
                    // before the slide is running.
                    setVisibility(VISIBLE);
                    popup.setVisibility(VISIBLE);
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

    /*
        HIDE POPUP
     */


    public void hidePopup() {
        hidePopupAnimator.start();
    }

    /*
        SHOW POPUP
     */

    public void showPopup()
    {
        // INVISIBLE keeps both views measured and laid out while not drawn, unlike GONE, so the
        // popup already has its size when the slide starts.
        setVisibility(INVISIBLE);
        popup.setVisibility(INVISIBLE);
        // Swallow clicks on the overlay while the popup is shown
        overlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Raises this view above its siblings so the overlay and popup draw over the parent's
        // other children.
        bringToFront();
        showPopupAnimator.start();
    }





    /*
        GETTERS
     */
    public RelativeLayout getPopup() {
        return popup;
    }

    /**
     * No listener is set on these buttons here; the caller wires the close and share actions
     * through these getters.
     */
    public Button getCloseButton() {
        return closeButton;
    }

    public Button getShareQuestionButton() {
        return shareQuestionButton;
    }

    public TextView getLabel() {
        return label;
    }

}
