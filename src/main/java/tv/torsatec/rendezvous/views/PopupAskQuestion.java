/*
 * Shows a popup offering a Facebook option, a private question option and a close button over an
 * overlay that takes clicks. The layout is inflated once in prepareView. The owner either fetches
 * the buttons through the getters or passes one click listener to setOnClickListener, which
 * attaches it to all three buttons.
 */
package tv.torsatec.rendezvous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import tv.torsatec.rendezvous.R;

public class PopupAskQuestion extends RelativeLayout {

    Button closeButton;
    View content;
    Context context;
    RelativeLayout popupContent;
    Button popupFacebookButton;
    Button popupPrivateQuestionButton;
    View popupOverlay;

    android.view.View.OnClickListener listener;

    public PopupAskQuestion(Context context) {
        super(context);
        this.context = context;
        prepareView();
    }

    public PopupAskQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public PopupAskQuestion(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    public void prepareView() {
        // Passing this as the root attaches the layout directly to this view, so the findViewById
        // calls below search it.
        content = inflate(context, R.layout.popup_ask_question, this);

        closeButton = (Button) findViewById(R.id.closeButton);
        popupOverlay = findViewById(R.id.popupOverlay);
        popupContent = (RelativeLayout) findViewById(R.id.popupContent);
        popupFacebookButton = (Button) findViewById(R.id.popupFacebookButton);
        popupPrivateQuestionButton = (Button) findViewById(R.id.popupPrivateQuestionButton);

        // consume clicks on the overlay so they don't reach the views behind it
        popupOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public View getPopupOverlay() {
        return popupOverlay;
    }

    public RelativeLayout getPopupContent() {
        return popupContent;
    }

    public Button getFacebookButton() {return popupFacebookButton;}

    public Button getPrivateQuestion() {return popupPrivateQuestionButton;}

    /**
     * Overrides the view's own click handling: the listener goes to the three buttons instead of
     * this view, so one handler receives clicks from all of them along with the clicked view, and
     * taps elsewhere on the popup never reach it.
     */
    @Override
    public void setOnClickListener(android.view.View.OnClickListener listener) {
        this.listener = listener;
        closeButton.setOnClickListener(listener);
        popupFacebookButton.setOnClickListener(listener);
        popupPrivateQuestionButton.setOnClickListener(listener);
    }
}
