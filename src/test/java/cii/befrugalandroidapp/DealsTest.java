/*
 * Exercises the deals tab and a single deal's page against the recorded web service. The first
 * test reads the hot and just-added lists, the sort and category spinners, and the refresh request
 * the pull sends. The second opens a deal, checks its text, then each share target's started
 * intent and the shop-through URL loaded in the store browser. setUp marks the app as installed
 * before launch.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** Deals: the deals list (sorts, category filter, load more, pull to refresh) and a deal's page. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void bottomDealsSortsFiltersLoadsMoreAndRefreshes() {
        FragmentController app = AppHost.launch();
        AppHost.tap(app.findViewById(R.id.deals));
        RecyclerView hot = app.findViewById(R.id.hotRecyclerView), added = app.findViewById(R.id.justAddedRecyclerView);
        Spinner categories = app.findViewById(R.id.categoriesSpinner);
        // 51 live deals: the first 50 and a "load more" footer
        assertTrue(AppHost.waitFor(() -> categories.getAdapter() != null && hot.getAdapter() != null && hot.getAdapter().getItemCount() == 51));
        AppHost.settle();
        assertTrue(AppHost.texts(hot.getChildAt(0)).contains("55\" 4K Smart TV\nBright Electronics\n$280\n$449.99"));

        ((Spinner) app.findViewById(R.id.sort)).setSelection(1);
        AppHost.settle();
        // Sort choice 1 hides the hot list and shows the just-added list.
        assertEquals(View.GONE, hot.getVisibility());
        assertTrue(AppHost.texts(added.getChildAt(0)).contains("Building Blocks Set, 500 pieces\nTiny Tots Toys\n$15"));
        added.scrollToPosition(50);
        AppHost.settle();
        // Position 50 is the load-more footer; tapping it fetches the next page.
        AppHost.tap(added.findViewHolderForAdapterPosition(50).itemView);
        AppHost.settle();
        // The count stays 51 but position 50 now holds a deal, the 51st, in place of the footer.
        assertEquals(51, added.getAdapter().getItemCount());
        assertTrue(AppHost.texts(added.findViewHolderForAdapterPosition(50).itemView).contains("Laminator"));

        int position = 0;
        // A linear search for the label's position; the label must be in the adapter, since there
        // is no upper bound.
        while (!categories.getAdapter().getItem(position).equals("Electronics & Photo")) {
            position++;
        }
        categories.setSelection(position);
        assertTrue(AppHost.waitFor(() -> added.getAdapter().getItemCount() == 3));
        AppHost.settle();
        String shown = AppHost.texts(added);
        // Passing shown as the message prints the whole list if the order check fails.
        assertTrue(shown, shown.indexOf("55\" 4K Smart TV") < shown.indexOf("Smart Speaker, 5th Gen") && shown.indexOf("Smart Speaker") < shown.indexOf("Wireless Earbuds"));
        categories.setSelection(position + 1); // its first sub-category, TVs
        assertTrue(AppHost.waitFor(() -> added.getAdapter().getItemCount() == 1));

        // Only calls made after this point count, so an earlier deals fetch can't satisfy the
        // wait.
        int before = WebService.calls.size();
        AppHost.pull(app.findViewById(R.id.swipeRefresh), app.getWindow().getDecorView());
        // The refresh must keep the sub-category filter, so the request carries its category ID.
        assertTrue(AppHost.waitFor(() -> AppHost.callsSince(before).stream().anyMatch(c -> c.startsWith("GetAllDeals") && c.contains("CategoryId=601"))));
    }

    @Test
    public void aDealShowsItsPricesSharesItsLinkAndShopsThroughTheStore() {
        FragmentController app = AppHost.launch();
        // Signs in directly through the network controller, skipping the login screen.
        assertEquals("Success", app.networkController.loginUser("bob@example.com", "Hunter22", PreferenceManager.getDefaultSharedPreferences(app), null, null, false, null, null, null));
        ViewGroup topDeals = app.findViewById(R.id.topDealsContent);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(topDeals).contains("55\" 4K Smart TV")));
        AppHost.settle();
        AppHost.tap(topDeals.getChildAt(0));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app.findViewById(R.id.relatedTable)).contains("USB-C Charging Cable")));
        AppHost.settle();
        String shown = AppHost.texts(app.findViewById(R.id.fragmentContainer));
        assertTrue(shown, shown.contains("$279.99\n$449.99") && shown.contains("Up to 2% Cash Back") && shown.contains("Lowest price we have seen.")
                && shown.contains("Add to cart and use the code at checkout")
                && shown.contains("Wireless Earbuds with Charging Case") && !shown.contains("Smart Speaker"));

        AppHost.tap(app.findViewById(R.id.shareLink));
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        // The expected link is built from the email's String.hashCode in hex and the offer ID
        // 9001.
        String link = "https://referral.example/ref/?ref=R" + Integer.toHexString("bob@example.com".hashCode()) + "&c=9001";
        AppHost.tap(share.findViewById(R.id.shareToEmail));
        // started pops the next started intent, so each share is checked against its own intent,
        // in tap order. The email share is wrapped, so its text sits in the EXTRA_INTENT intent.
        assertTrue(started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        AppHost.tap(share.findViewById(R.id.shareToText));
        assertTrue(started().getStringExtra("sms_body").endsWith(link));
        AppHost.tap(share.findViewById(R.id.shareToTwitter));
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).contains(link));
        AppHost.tap(share.findViewById(R.id.shareToFacebook));
        assertTrue(started().getExtras().toString().contains(link));
        share.dismiss();

        AppHost.tap(app.findViewById(R.id.dealButton));
        assertTrue(AppHost.waitFor(() -> "Web".equals(app.currentPage)));
        AppHost.settle();
        String url = shadowOf((WebView) app.findViewById(R.id.webView)).getLastLoadedUrl();
        // The shop-through URL must end with a non-empty user value after bfuser=.
        assertTrue(url, url.startsWith("https://api.shop.example/redirect/?tlbrid=303&offerid=9001&bfuser=") && !url.endsWith("bfuser="));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
