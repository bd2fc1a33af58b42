/*
 * Shows a help screen by inflating its layout into this view once, from whichever constructor
 * runs.
 */
package tv.torsatec.rendezvous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import tv.torsatec.rendezvous.R;

public class HelpView extends RelativeLayout {

    View content;

    public HelpView(Context context) {
        super(context);
        prepareView();
    }

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareView();
    }

    public HelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prepareView();
    }

    public void prepareView() {
        // Inflated without a parent, then added as this view's child and kept in content.
        content = inflate(getContext(), R.layout.help_view, null);
        this.addView(content);
    }
}
