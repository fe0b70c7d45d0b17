/*
 * Covers two failure paths. The first loads Home, makes the web service unreachable while opening
 * all coupons, answers the bad-connection dialog after restoring the service, and expects the
 * coupons page. The second throws from a new thread and follows the intent the app then starts to
 * CrashDiverter. It then looks for the exception message in that activity's files through
 * contains, and follows the refresh intent back to Home.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import webservice.WebService;

/** When things go wrong: the web service can't be reached, or the app crashes. */
@RunWith(RobolectricTestRunner.class)
public class TroubleTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void badConnectionDialogTriesAgain() throws Exception {
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        ViewGroup featuredStores = app.findViewById(R.id.featuredRetailersContent);
        // The nine featured stores must load before the service goes down, so the failure can only
        // come from the coupons tap.
        assertTrue(AppHost.waitFor(() -> featuredStores.getChildCount() == 9));
        Dialog dialog;
        try {
            WebService.unreachable = true;
            Thread.sleep(6000); // the connections the app keeps alive lapse
            AppHost.tap(app.findViewById(R.id.seeAllCoupons));
            assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tryAgain) != null));
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("We could not connect."));
        } finally {
            // Cleared in finally, so a failed assert can't leave the static flag set for later
            // tests.
            WebService.unreachable = false;
        }
        // The retry runs with the service back and must open AllCoupons with its data.
        AppHost.tap(dialog.findViewById(R.id.tryAgain));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app.findViewById(R.id.fragmentContainer)).contains("25% off Mother's Day bouquets")));
        assertEquals("AllCoupons", app.currentPage);
    }

    @Test
    public void crashScreenRecordsTheExceptionAndRestarts() throws Exception {
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        // The exception is uncaught and off the main thread; the test requires the app to respond
        // by starting CrashDiverter.
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("The coupon list broke");
        });
        failing.start();
        // Joining waits until the thread has died, after its uncaught-exception handling has run,
        // before the started activity is read.
        failing.join();
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashDiverter.class.getName(), crash.getComponent().getClassName());

        // Built from the crash intent and taken through setup, so its window holds text to read.
        CrashDiverter screen = Robolectric.buildActivity(CrashDiverter.class, crash).setup().get();
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Something went wrong."));
        // Crashlytics keeps the exception in its session files
        assertTrue(AppHost.waitFor(() -> contains(screen.getFilesDir().toPath(), "The coupon list broke")));

        AppHost.tap(screen.findViewById(R.id.refreshButton));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // The restart intent must open FragmentController on Home.
        assertEquals("Home", AppHost.launch(FragmentController.class, restart).currentPage);
    }

    /**
     * Walks dir recursively and reads each regular file whole, as text in the default charset. A
     * file that can't be read counts as no match, and a walk that fails, for example on a missing
     * directory, gives false.
     */
    private static boolean contains(Path dir, String text) {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    return new String(Files.readAllBytes(f)).contains(text);
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException e) {
            return false;
        }
    }
}
