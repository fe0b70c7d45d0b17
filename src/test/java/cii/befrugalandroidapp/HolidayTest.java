/*
 * Drives the launched app with Mother's Day as the holiday. The path runs from the bottom bar
 * text, through the drawer's holiday entry, to the holiday page. There it checks the banner,
 * featured retailers, deals, coupons and the service call log, and finally the full deals grid.
 * Each test starts the host before it runs and resets it after, so calls and state do not carry
 * over between tests.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** The holiday the digest reports: its menu entries and its page. */
@RunWith(RobolectricTestRunner.class)
public class HolidayTest {
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void theActiveHolidayShowsInTheMenusAndOpensItsPage() {
        FragmentController app = AppHost.launch();
        TextView bottom = app.findViewById(R.id.bcb_text);
        assertTrue(AppHost.waitFor(() -> bottom.getText().toString().equals("Mother's Day")));
        AppHost.tap(app.findViewById(R.id.hamburgerMenu));
        AppHost.frames(app.getWindow().getDecorView());
        ListView drawer = app.findViewById(R.id.navList);
        assertTrue(AppHost.texts(drawer).contains("MOTHER'S DAY"));
        // Scans the drawer adapter for the HOLIDAY row; the resulting index is an adapter
        // position, not a child index.
        int row = 0;
        while (!drawer.getAdapter().getItem(row).toString().equals("HOLIDAY")) {
            row++;
        }
        // Child views are indexed from the first visible row, so the position is offset: row 6
        // with row 2 shown first is child 4. Position and id are both passed as row.
        drawer.performItemClick(drawer.getChildAt(row - drawer.getFirstVisiblePosition()), row, row);
        assertTrue(AppHost.waitFor(() -> "Holiday".equals(app.currentPage)));
        ViewGroup deals = app.findViewById(R.id.topDealsContent);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(deals).contains("Women's Cashmere Sweater")));
        AppHost.settle();
        String shown = AppHost.texts(app.findViewById(R.id.fragmentContainer));
        assertNotNull(((ImageView) app.findViewById(R.id.bannerView)).getDrawable());
        assertEquals(4, ((ViewGroup) app.findViewById(R.id.featuredRetailersContent)).getChildCount());
        assertTrue(shown, shown.contains("Mother's Day flowers") && shown.contains("Spring sale"));
        String topDeals = AppHost.texts(deals);
        // The order checks compare indexOf values, so Two Dozen Roses must come before Skincare
        // Gift Set, which must come before Women's Cashmere Sweater, in the joined text.
        assertTrue(topDeals, topDeals.indexOf("Two Dozen Roses") < topDeals.indexOf("Skincare Gift Set") && topDeals.indexOf("Skincare") < topDeals.indexOf("Women's Cashmere"));
        ViewGroup coupons = app.findViewById(R.id.topCouponsContent);
        assertEquals(3, coupons.getChildCount());
        assertTrue(shown, shown.contains("25% off Mother's Day bouquets") && shown.contains("Free gift with any $35 purchase") && shown.contains("Extra 20% off sitewide"));
        // The batched retailer lookup must have requested ids 309, 306 and 301 in that order, as
        // one comma list.
        assertTrue(WebService.calls.stream().anyMatch(c -> c.startsWith("GetBatchedRetailerInfo") && c.contains("retailerIds=309,306,301")));

        AppHost.tap(app.findViewById(R.id.seeAllDeals));
        RecyclerView grid = app.findViewById(R.id.hotRecyclerView);
        // Three deals on the page and three cells in the grid: the see-all grid must repeat the
        // same deals in the same order, rechecked after settling.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 3));
        AppHost.settle();
        String all = AppHost.texts(grid);
        assertTrue(all, all.indexOf("Two Dozen Roses") < all.indexOf("Skincare Gift Set") && all.indexOf("Skincare") < all.indexOf("Women's Cashmere") && grid.getChildCount() == 3);
    }
}
