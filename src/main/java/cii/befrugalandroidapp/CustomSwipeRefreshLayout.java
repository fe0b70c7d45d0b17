/*
 * Lets horizontal drags reach child views instead of starting a pull-to-refresh. On each
 * touch-down it records the x position and clears declined. Once a move drifts horizontally beyond
 * the device's scaled touch slop, it sets declined and refuses to intercept for the rest of that
 * gesture; otherwise the base layout decides.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private int touchSlop;
    private boolean declined;
    private float prevX;

    public CustomSwipeRefreshLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The scaled slop is in pixels for this display, so it compares directly with MotionEvent
        // x values.
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                declined = false; // New action
                break;
            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                final float xDiff = Math.abs(eventX - prevX);
                // Find out if we should intercept this view
                if (declined || xDiff > touchSlop) {
                    declined = true; // Memorize for the next move events
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
