package au.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Horizontal swipe on a container: the label follows the finger, and a swipe longer than the touch
 * slop tells __swListener its direction, +1 for a swipe to the left (next) and -1 for one to the
 * right (previous). The left and right views are the hints shown while that way is open.
 */
public class AUSwipe {

    protected AUISwipeListener __swListener;
    private final View __left;
    private final View __label;
    private final View __right;
    private final int __slop;
    private float __downX;

    @SuppressLint("ClickableViewAccessibility")
    public AUSwipe(Context context, View container, View left, View label, View right) {
        __left = left;
        __label = label;
        __right = right;
        __slop = ViewConfiguration.get(context).getScaledTouchSlop();
        container.setOnTouchListener((view, event) -> OnTouch(event));
    }

    private boolean OnTouch(MotionEvent event) {
        float dx = event.getX() - __downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                __downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (__label != null) __label.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
                if (__label != null) __label.setTranslationX(0);
                if (Math.abs(dx) > __slop && __swListener != null)
                    __swListener.OnSwipe(dx < 0 ? 1 : -1);
                return true;
            default:
                return false;
        }
    }

    public void _SetToLeft(boolean open) {
        if (__left != null) __left.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
    }

    public void _SetToRight(boolean open) {
        if (__right != null) __right.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
    }

    public interface AUISwipeListener {
        void OnSwipe(int direction);
    }
}
