/*
 * Controls what a launch shows by editing the default preferences before it. tour removes
 * NewInstall so the launch counts as a first one, then taps a tour button. startDialog launches
 * and returns the join dialog only if that launch showed one, and monthLater rewrites the previous
 * start-dialog time. The start-dialog test walks the sequence shown, not shown, shown again after
 * the time is moved back, then not shown; finally it clears the three stored keys to bring the
 * dialog back.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** What a new user is shown: the tour on the first launch, and the join prompt on Home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    /**
     * The application's default preferences, which hold the keys these tests edit before each
     * launch.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** A first launch (a new install), then a tap on the tour's view. */
    private FragmentController tour(int button) {
        // commit writes synchronously, so the launch below already sees NewInstall gone.
        prefs.edit().remove("NewInstall").commit();
        FragmentController app = AppHost.launch();
        assertEquals("Tour", app.currentPage);
        AppHost.tap(app.findViewById(button));
        return app;
    }

    @Test
    public void tourPagesThroughSkipsOrJoins() {
        FragmentController app = tour(R.id.skipAll);
        assertTrue(AppHost.waitFor(() -> "Home".equals(app.currentPage)));

        FragmentController joining = tour(R.id.joinLink);
        assertTrue(AppHost.waitFor(() -> "Signup".equals(joining.currentPage)));

        prefs.edit().remove("NewInstall").commit();
        FragmentController paging = AppHost.launch();
        // Each header must show before continue is tapped; after the third, the tour ends on Home.
        for (String header : new String[] {"Earn Cash Back", "Save with Coupons", "Find the Best Deals"}) {
            assertTrue(header, AppHost.waitFor(() -> AppHost.texts(paging.getWindow().getDecorView()).contains(header)));
            AppHost.tap(paging.findViewById(R.id.continue_button));
        }
        assertTrue(AppHost.waitFor(() -> "Home".equals(paging.currentPage)));
    }

    /** A later launch; the start dialog it shows, or null. */
    private Dialog startDialog(FragmentController[] app) {
        // Counting shown dialogs first stops an earlier dialog, which may still be the latest,
        // from being returned.
        int before = ShadowDialog.getShownDialogs().size();
        app[0] = AppHost.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When no dialog was added, && stops before findViewById, so a null latest dialog is never
        // touched.
        return ShadowDialog.getShownDialogs().size() > before && dialog.findViewById(R.id.joinNowButton) != null ? dialog : null;
    }

    private void monthLater() {
        // Stores the time 60000 ms before now, in the default time zone and with US digits, as the
        // previous start-dialog time.
        prefs.edit().putString("PrevStartDialogTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 60000))).commit();
    }

    @Test
    public void startDialogTwiceAMonthApartThenNever() {
        AppHost.installedBefore();
        FragmentController[] app = new FragmentController[1];
        Dialog dialog = startDialog(app);
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Join BeFrugal and earn cash back"));
        AppHost.tap(dialog.findViewById(R.id.cancelDialog));
        assertFalse(dialog.isShowing());
        assertEquals("Home", app[0].currentPage);

        // An immediate relaunch shows no dialog.
        assertEquals(null, startDialog(app));
        monthLater();
        // With the time moved back, the dialog shows a second time, and its join button opens
        // Signup.
        AppHost.tap(startDialog(app).findViewById(R.id.joinNowButton));
        assertTrue(AppHost.waitFor(() -> "Signup".equals(app[0].currentPage)));
        monthLater();
        // After the second showing, moving the time back again brings no dialog.
        assertEquals(null, startDialog(app));

        // Removing all three keys makes the next launch show the dialog as if it had never been
        // shown.
        prefs.edit().remove("ShownStartDialog").remove("ShownStartDialogTwice").remove("PrevStartDialogTime").commit();
        AppHost.tap(startDialog(app).findViewById(R.id.signInLink));
        assertTrue(AppHost.waitFor(() -> "Login".equals(app[0].currentPage)));
    }
}
