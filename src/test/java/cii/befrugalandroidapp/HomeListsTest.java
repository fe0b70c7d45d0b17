/*
 * Opens each see-all list reachable from the home page and checks what the shared table layout
 * holds. These are the top coupons with their codes and copy-to-clipboard, the featured stores
 * with their rates, and the bonus event's stores. The bonus stores are checked as listed, then in
 * the full alphabetical list, then resorted. Counts or text are checked again after pullCrashes,
 * so pulling crashes from the app must not have changed the table.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's "see all" lists: top coupons, featured stores, and the bonus cash back event with all its stores. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void topCouponsListTheirStoresCodesAndExpiry() {
        FragmentController app = AppHost.launch();
        AppHost.tap(app.findViewById(R.id.seeAllCoupons));
        ViewGroup table = app.findViewById(R.id.tableLayout);
        // the 17 live online coupons by use, less Amazon's
        assertTrue(AppHost.waitFor(() -> table.getChildCount() == 16));
        AppHost.settle();
        // Rows 0 and 15 are the first and last of the sixteen rows.
        String first = AppHost.texts(table.getChildAt(0)), last = AppHost.texts(table.getChildAt(15));
        assertTrue(first, first.contains("25% off Mother's Day bouquets") && first.contains("MOM25") && first.contains("Expires"));
        assertTrue(last, last.contains("Sign up for emails and get 10% off"));
        // Tapping the first row's copy box must put its code on the system clipboard, as the first
        // item of the primary clip.
        AppHost.tap(table.getChildAt(0).findViewById(R.id.copyCodeBox));
        assertEquals("MOM25", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(AppHost.pullCrashes(app));
        assertEquals(16, table.getChildCount());
    }

    @Test
    public void featuredStoresListInTheirOrder() {
        FragmentController app = AppHost.launch();
        AppHost.tap(app.findViewById(R.id.seeAllFeatured));
        ViewGroup table = app.findViewById(R.id.tableLayout);
        // The waited condition is nine lines of joined text, one per featured store's rate.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(table).split("\n").length == 9));
        // Macy's, Bright Electronics, Acme Outfitters (bonus), Glow Beauty (bonus), Paws & Claws (bonus), Green Thumb Garden, 1-800-Blooms (bonus), Summit Sports, Amazon
        assertEquals("6%\nup to 2% \n8%\n15%\n12%\n5%\n20%\n5%\nup to 3%\n", AppHost.texts(table));
        // Nine rates but five children, so some children hold more than one store.
        assertEquals(5, table.getChildCount());
        assertFalse(AppHost.pullCrashes(app));
        assertEquals(5, table.getChildCount());
    }

    @Test
    public void bonusCashBackShowsTheEventAndSortsAllItsStores() {
        FragmentController app = AppHost.launch();
        AppHost.tap(app.findViewById(R.id.seeAllBCB));
        ViewGroup table = app.findViewById(R.id.tableLayout);
        // Eight lines: four bonus stores, each with its boosted rate and its former one.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(table).split("\n").length == 8));
        // Rates rise from 8% to 20%, which with the featured rates puts Acme Outfitters, Paws &
        // Claws, Glow Beauty and 1-800-Blooms in that order.
        assertEquals("8%\nwas 4%\n12%\nwas 8%\n15%\nwas 10%\n20%\nwas 12%\n", AppHost.texts(table));
        assertNotNull(((ImageView) app.findViewById(R.id.bannerView)).getDrawable());
        assertFalse(AppHost.pullCrashes(app));
        assertEquals("8%\nwas 4%\n12%\nwas 8%\n15%\nwas 10%\n20%\nwas 12%\n", AppHost.texts(table));

        AppHost.tap(app.findViewById(R.id.seeAll));
        RecyclerView list = app.findViewById(R.id.fast_scroller_recycler);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null));
        AppHost.settle();
        String shown = AppHost.texts(list);
        // The full list is alphabetical under letter headers, so it opens with the A header and
        // Acme Outfitters.
        assertTrue(shown, shown.startsWith("A \nAcme Outfitters\n") && shown.indexOf("Glow Beauty") < shown.indexOf("Paws & Claws"));
        ((Spinner) app.findViewById(R.id.sort)).setSelection(1);
        // After choosing the second sort option the list runs by rate, highest first: 1-800-Blooms
        // at 20%, Glow Beauty at 15%, Paws & Claws at 12%, Acme Outfitters at 8%.
        AppHost.settle();
        shown = AppHost.texts(list);
        assertTrue(shown, shown.startsWith("1-800-Blooms") && shown.indexOf("Glow Beauty") < shown.indexOf("Paws & Claws") && shown.indexOf("Paws") < shown.indexOf("Acme"));
    }
}
