/*
 * Seeds Alice's service record with 41 older trips, then checks her trips list: the recent view, a
 * trip's sale dialog, date-range search with paging through Load more, and a trip's terms page.
 * Table child counts include one header row, which row skips by starting at index 1.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import webservice.WebService;

/** Alice's shopping trips (data.json), recent and by date range, with a trip's sale and terms. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTripsTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void tripsShowSalesTermsAndLoadMoreByDateRange() {
        JsonArray trips = WebService.member("alice@example.com").getAsJsonArray("trips");
        // The loop stops once the list holds 45; k counts the added trips, each half a day further
        // back, so k = 0 is at -100 and k = 40 at -120.
        for (int k = 0; trips.size() < 45; k++) { // 41 older trips, 100 to 120 days ago
            JsonObject trip = new JsonObject();
            trip.addProperty("id", 9000 + k);
            trip.addProperty("at", -100 - k * 0.5);
            trip.addProperty("retailer", 305);
            trips.add(trip);
        }
        AccountHost alice = new AccountHost("alice@example.com", "Password1!").openAccount();
        AppHost.tap(alice.page().findViewById(R.id.tripsItem));
        assertTrue(AppHost.waitFor(() -> alice.page().findViewById(R.id.seeAllButton) != null));
        ViewGroup recent = alice.page().findViewById(R.id.tripsTable);
        // 13 children: the header plus the 12 most recent trips.
        assertTrue(AppHost.waitFor(() -> recent.getChildCount() == 13)); // the 12 most recent
        // The reported-order icon on Macy's row opens a dialog whose main text lists the sale.
        AppHost.tap(row(recent, "Macy's").findViewById(R.id.orderReportedIcon));
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mainText) != null));
        String sale = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mainText)).getText().toString();
        assertTrue(sale, sale.contains("Store: Macy's") && sale.contains("Order Amount: $120.50") && sale.contains("Cash Back Amount: $7.23"));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton));

        AppHost.tap(alice.page().findViewById(R.id.seeAllButton));
        assertTrue(AppHost.waitFor(() -> alice.page().findViewById(R.id.goButton) != null));
        ViewGroup all = alice.page().findViewById(R.id.tripsTable);
        // 4 children: the header plus three trips from the last month.
        assertTrue(AppHost.waitFor(() -> all.getChildCount() == 4)); // the last month
        // The range -130 to -90 holds exactly the 41 added trips, at -100 to -120.
        AccountHost.pick(alice.page().findViewById(R.id.startDateCalendar), -130);
        AccountHost.pick(alice.page().findViewById(R.id.endDateCalendar), -90);
        AppHost.tap(alice.page().findViewById(R.id.goButton));
        View loadMore = alice.page().findViewById(R.id.loadMoreTrips);
        // 41 children is the header plus 40 trips, so one of the 41 waits behind Load more.
        assertTrue(AppHost.waitFor(() -> all.getChildCount() == 41 && loadMore.isShown()));
        AppHost.tap(loadMore);
        // idleFor runs the main looper 300 ms ahead, so the delayed work of Load more finishes
        // before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 42 is the header plus all 41 trips; with nothing left, Load more is hidden.
        assertEquals(42, all.getChildCount());
        assertEquals(View.GONE, loadMore.getVisibility());

        AccountHost.pick(alice.page().findViewById(R.id.startDateCalendar), -45);
        AccountHost.pick(alice.page().findViewById(R.id.endDateCalendar), -35);
        AppHost.tap(alice.page().findViewById(R.id.goButton));
        // Only Macy's trip lies within -45 to -35: the header plus one row.
        assertTrue(AppHost.waitFor(() -> all.getChildCount() == 2 && row(all, "Macy's") != null));
        AppHost.tap(row(all, "Macy's").findViewById(R.id.termsText));
        assertTrue(AppHost.waitFor(() -> alice.page().findViewById(R.id.termsView) != null));
        WebView terms = alice.page().findViewById(R.id.termsView);
        assertTrue(AppHost.waitFor(() -> shadowOf(terms).getLastLoadData() != null));
        // The terms are loaded as Base64 data, so they are decoded before the text is searched.
        String html = new String(Base64.decode(shadowOf(terms).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("Macy's terms") && html.contains("(click 7001)"));
    }

    /**
     * Returns the first row from index 1 on whose store text equals store exactly, or null; rows
     * without a storeText view are passed over.
     */
    private static View row(ViewGroup table, String store) {
        for (int i = 1; i < table.getChildCount(); i++) {
            TextView name = table.getChildAt(i).findViewById(R.id.storeText);
            if (name != null && name.getText().toString().equals(store)) {
                return table.getChildAt(i);
            }
        }
        return null;
    }
}
