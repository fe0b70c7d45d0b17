/*
 * Checks the bad-connection screen: a touch on refresh finishes it, and back both records that it
 * was shown and finishes it. Each part builds its own activity through Robolectric.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadConnectionTest {
    @Test
    public void refreshFinishesAndBackRecordsTheVisit() {
        BadConnection screen = Robolectric.buildActivity(BadConnection.class).setup().get();
        View refresh = screen.findViewById(R.id.refreshButton);
        assertTrue(refresh.isShown());
        assertFalse(screen.isFinishing());
        long now = SystemClock.uptimeMillis();
        // A down event followed by an up event at the same time and spot makes a tap that goes
        // through the view's own touch handling.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(screen.isFinishing());

        BadConnection again = Robolectric.buildActivity(BadConnection.class).setup().get();
        again.onBackPressed();
        // The default of false means the assertion fails if the flag was never written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean("BadConnectionShown", false));
        assertTrue(again.isFinishing());
    }
}
