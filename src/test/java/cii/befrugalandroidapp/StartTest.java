/*
 * Launches FragmentController once fresh and once after a marked earlier install, checks which
 * page opens, and hands the activity to show, which prints the decor view's text and renders the
 * view into a PNG under target/screenshots.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the launcher opens FragmentController; it prints what the screen shows and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void firstLaunchShowsTheTour() throws Exception {
        FragmentController app = AppHost.launch();
        assertEquals("Tour", app.currentPage);
        show(app, "first_launch.png");
    }

    @Test
    public void laterLaunchShowsHomeFromTheWebService() throws Exception {
        // Marks an earlier install before launching; without this the tour opens instead, as the
        // first test shows.
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        ViewGroup featuredStores = app.findViewById(R.id.featuredRetailersContent);
        // the nine featured stores of the web service's data
        assertTrue(AppHost.waitFor(() -> featuredStores.getChildCount() == 9));
        assertEquals("Home", app.currentPage);
        show(app, "home.png");
    }

    private static void show(FragmentController app, String name) throws Exception {
        View decor = app.getWindow().getDecorView();
        System.out.println("The screen shows:\n" + AppHost.texts(decor));
        // The bitmap is sized to the decor view's laid-out width and height, so the picture covers
        // the whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name);
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect; the assert fails if compress
            // reports a failed write.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Saved " + out.getPath());
    }
}
