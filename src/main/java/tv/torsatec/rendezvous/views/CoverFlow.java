package tv.torsatec.rendezvous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal picture strip of the album screen (MyAlbum); CoverFlowAdapter gives it reflected
 * pictures with Gallery layout parameters.
 */
public class CoverFlow extends Gallery {

    /**
     * Only the constructors that take attributes exist, so code must pass an AttributeSet.
     */
    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
