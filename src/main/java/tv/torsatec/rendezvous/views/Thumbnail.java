/*
 * Shows a picture over a background image inside a fixed-width frame. prepareView inflates the
 * layout and sets this view's width to 150 units scaled by ISUTools.getScale, with height wrapping
 * the content. setPictureScale then sizes the picture and the background from fixed base sizes
 * times the given factor.
 */
package tv.torsatec.rendezvous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.tallanor.framework.ISUTools;

import tv.torsatec.rendezvous.R;

public class Thumbnail extends RelativeLayout {

    RelativeLayout content;
    ImageView picture, background;

    Context context;

    public Thumbnail(Context context)
    {
        super(context);
        this.context = context;
        prepareView();
    }

    public Thumbnail(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public Thumbnail(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    public void prepareView()
    {
        content = (RelativeLayout) inflate(context, R.layout.thumbnail, null);
        picture = (ImageView) content.findViewById(R.id.picture);
        background = (ImageView) content.findViewById(R.id.pictureBackground);
        picture.setAdjustViewBounds(true);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setAdjustViewBounds(true);

        // The width is truncated to whole pixels: with a scale of 2.0 it is 300 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (150.0 * ISUTools.getScale(context)), LayoutParams.WRAP_CONTENT);

        setLayoutParams(params);
        addView(content);
    }

    /**
     * The new layout params carry no rules from the XML layout, so any alignment set there for
     * these two images is replaced.
     */
    public void setPictureScale(float scale)
    {
        RelativeLayout.LayoutParams params;
        // The picture is 130 by 97 units times scale; with scale 1.5 that is 195 by 145.5,
        // truncated by the int casts to 195 by 145 pixels.
        float w = 130 * scale;
        float h = 97 * scale;

        Log.d("Thumbnail", "w :" + w + ", h :" + h);

        params = new RelativeLayout.LayoutParams((int) w, (int) h);
        picture.setLayoutParams(params);

        // The background is 8 units larger than the picture in each direction; with scale 2 the
        // picture is 260 by 194 and the background 276 by 210.
        w = 138 * scale;
        h = 105 * scale;

        Log.d("Thumbnail", "w :" + w + ", h :" + h);

        params = new RelativeLayout.LayoutParams((int) w, (int) h);
        background.setLayoutParams(params);
    }

    public ImageView getPicture()
    {
        return picture;
    }
}
