package tv.torsatec.rendezvous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Container that scrolls its single child in both directions: the child keeps its own size on
 * both axes and a drag moves it, within the child's bounds.
 */
public class FullScrollView extends FrameLayout {

    /**
     * The distance in pixels a finger may move before a drag starts, scaled for the screen
     * density.
     */
    int touchSlop;
    float lastX, lastY;
    boolean dragging;

    public FullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public FullScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Unbounded on both axes, so the child may be larger than this view.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps go to the children (the map pins); the gesture is taken over only once it moves
        // further than the touch slop.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // Reset on each down, so every new gesture starts as a tap.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
                    dragging = true;
                break;
        }
        // Once this returns true, the child gets a cancel and the rest of the gesture goes to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Reached directly when no child handled the down, for example a touch beside the
            // pins.
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving right gives a negative dx, so the content follows the finger.
                // For example, lastX 100 and x 130 give dx -30.
                int dx = (int) (lastX - ev.getX());
                int dy = (int) (lastY - ev.getY());
                if (getChildCount() > 0) {
                    View child = getChildAt(0);
                    // Keeps the visible area inside the child.
                    int x = Math.max(0, Math.min(getScrollX() + dx, child.getWidth() - getWidth()));
                    int y = Math.max(0, Math.min(getScrollY() + dy, child.getHeight() - getHeight()));
                    // Example: a child 1000 wide in a view 400 wide, scrollX 580 and dx 50 clamp x
                    // to 600, so the view scrolls by 20. A child narrower than the view keeps x at
                    // 0.
                    scrollBy(x - getScrollX(), y - getScrollY());
                }
                // dx is truncated, so the fraction stays in lastX. For example, lastX 100 and x
                // 100.7 give dx 0, and the 0.7 counts toward the next move.
                lastX -= dx;
                lastY -= dy;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // true on every event, the first down included, so the whole gesture stays with this view.
        return true;
    }
}
