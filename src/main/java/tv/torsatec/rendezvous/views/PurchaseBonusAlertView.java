/*
 * Shows a purchase offer popup that slides up from the bottom edge of the screen over an overlay,
 * and slides it back down when hidden. prepareView finds the views and builds one show animator
 * and one hide animator; showPopup and hidePopup only start them. The close and purchase buttons
 * and the label are handed out through getters, so the owner sets the text and the click handlers.
 * After a hide the whole view stays GONE, and it becomes visible again only when the next show
 * animation starts.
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

public class PurchaseBonusAlertView extends RelativeLayout {

    Button closeButton;
    Button purchaseButton;
    Context context;
    RelativeLayout popup;
    TextView label;
    View overlay;

    ObjectAnimator hidePopupAnimator;
    ObjectAnimator showPopupAnimator;

    public PurchaseBonusAlertView(Context context) {
        super(context);
        this.context = context;
        prepareView();
    }

    public PurchaseBonusAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public PurchaseBonusAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    public void prepareView() {
        inflate(context, R.layout.purchase_bonus_alert_view, this);

        popup = (RelativeLayout) findViewById(R.id.popup);
        overlay = findViewById(R.id.popupOverlay);
        closeButton = (Button) findViewById(R.id.popupClose);
        purchaseButton = (Button) findViewById(R.id.purchaseItem);
        label = (TextView) findViewById(R.id.popupLabel);

        WindowManager window = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // Screen height in pixels, used as the slide distance: on a display 1280 pixels tall the
        // popup moves between translationY 1280, just below the screen, and 0.
        int height = display.getHeight();
        Log.d("PurchaseBonusAlertView", "height" + height);

        hidePopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", 0, height);
        hidePopupAnimator.setDuration(750);
        hidePopupAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation){

            }

            @Override
            public void onAnimationEnd(Animator animation){
                // After the slide-out ends, the overlay's click listener is removed and the whole
                // view is set to GONE, so it neither draws nor takes space until showPopup runs
                // again.
                popup.setVisibility(View.GONE);
                overlay.setOnClickListener(null);
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation){

            }

            @Override
            public void onAnimationRepeat(Animator animation){

            }
        });

        showPopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", height, 0);
        showPopupAnimator.setDuration(750);
        showPopupAnimator.setStartDelay(50);
        showPopupAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation){
                // hidePopup leaves both this view and the popup GONE, so both are made visible
                // here, at the end of the 50 ms start delay.
                setVisibility(View.VISIBLE);
                popup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation){

            }

            @Override
            public void onAnimationCancel(Animator animation){

            }

            @Override
            public void onAnimationRepeat(Animator animation){

            }
        });
    }

    public void hidePopup() {
        hidePopupAnimator.start();
    }

    public void showPopup() {
        // Kept INVISIBLE until the show animation's start listener makes it visible, so nothing
        // appears during the 50 ms delay.
        setVisibility(View.INVISIBLE);
        popup.setVisibility(View.INVISIBLE);
        // consume clicks on the overlay so they don't reach the views behind it
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Raises this view above its siblings so the popup and overlay draw over them.
        bringToFront();
        showPopupAnimator.start();
    }

    public RelativeLayout getPopup() {
        return popup;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Button getPurchaseButton() {
        return purchaseButton;
    }

    public TextView getLabel() {
        return label;
    }
}
