/*
 * Walks one store visit end to end: a signed-in member with a saved shipping address opens a
 * featured store, shops through its redirect, gets the autofill offer only on that store's
 * checkout page, updates the address from the page's script, goes back, and reopens the store
 * through a coupon. The WebView is driven from its shadow: page loads are played by calling the
 * installed WebViewClient's onPageFinished, and the page script by calling the object registered
 * as "BFAutofill". find and openFeatured are package-level helpers.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** Shopping through a store: its Shop button, a coupon, the checkout autofill and the way back. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * installedBefore runs after start and before each test body, so every test here begins from
     * its state.
     */
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void shopThroughStoreWithCouponAndAutofill() {
        SharedPreferences prefs = AppHost.prefs();
        // commit writes the address synchronously, so it is in the preferences before signIn runs.
        prefs.edit().putStringSet("ShippingAddresses", Collections.singleton("{\"ID\":\"a1\",\"FirstName\":\"Bob\",\"LastName\":\"Baker\",\"AddressLine1\":\"9 Elm St\",\"AddressCity\":\"Dover\",\"AddressState\":\"Delaware\",\"AddressZipCode\":\"19901\"}")).commit();
        FragmentController app = AppHost.signIn("bob@example.com", "Hunter22");
        StoresTest.drawer(app, "HOME");
        // Index 1 is the second of the nine featured tiles openFeatured waits for.
        openFeatured(app, 1); // Bright Electronics
        View page = app.findViewById(R.id.fragmentContainer);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(page).contains("$50 off laptops over $500")));

        AppHost.tap(app.findViewById(R.id.shopButton));
        assertTrue(AppHost.waitFor(() -> "Web".equals(app.currentPage)));
        // the drawer pulled in from the edge over the store's page: the page keeps its own bar
        View screen = app.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // The drag starts 2 px from the left edge at y=800, where an edge swipe opens the drawer.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 800, 0));
        // Fifteen moves, x = 40, 80, ... 600, each 10 ms after the last, so the drag lasts 150 ms
        // and ends well inside the screen.
        for (int x = 40; x <= 600; x += 40) {
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, x, 800, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 600, 800, 0));
        // frames advances drawing so the drawer finishes settling before isDrawerOpen is checked.
        AppHost.frames(screen);
        AppHost.settle();
        assertTrue(((DrawerLayout) app.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START));
        // With the drawer open over the store's page, the action bar's custom view still names the
        // store.
        assertEquals("Bright Electronics", ((TextView) app.getSupportActionBar().getCustomView().findViewById(R.id.storeName)).getText().toString());
        app.closeDrawer();
        AppHost.frames(screen);
        WebView web = app.findViewById(R.id.webView);
        // The first load goes through the redirect with store id 303, the member's id and the
        // app's own version.
        assertEquals("https://api.shop.example/redirect/?tlbrid=303&bfuser=bf-bob-93d0aa&toolbarversion=" + app.appVersion, shadowOf(web).getLastLoadedUrl());
        // The same store id 303 is saved as the store whose cash back was activated.
        assertEquals("303", prefs.getString("ActivatedCashbackStores", ""));

        // another store's checkout page is not this store's: nothing is offered there
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.acmeoutfitters.example/checkout/shipping");
        AppHost.settle();
        assertNull(app.findViewById(R.id.autofillButton));
        // the store's checkout page loads: the saved address is offered and filled in
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.brightelectronics.example/checkout/shipping");
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.autofillButton) != null));
        AppHost.tap(app.findViewById(R.id.autofillButton));
        // The button's fill script is the last JavaScript evaluated; the assert message prints it
        // in full if a value is absent.
        String fill = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(fill, fill.contains("\"Bob\"") && fill.contains("\"9 Elm St\"") && fill.contains("\"19901\"") && fill.contains("#zip"));
        AppHost.settle();
        // the form goes off with another phone: the page's script tells the app, which offers to update the saved address
        ((WebViewFragmentController.AddressReceiver) shadowOf(web).getJavascriptInterface("BFAutofill")).addressEntered("{\"FirstName\":\"Bob\",\"AddressLine1\":\"9 Elm St\",\"AddressZipCode\":\"19901\",\"Phone\":\"555-0199\"}", "shipping");
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.newNumber) != null));
        // Looking up saveButton inside autoFillContainer picks the button of this prompt.
        AppHost.tap(app.findViewById(R.id.autoFillContainer).findViewById(R.id.saveButton));
        // With one address saved, next() reads it, and the new phone must now be in it.
        assertTrue(prefs.getStringSet("ShippingAddresses", null).iterator().next().contains("\"Phone\":\"555-0199\""));

        // Back from the store page asks first; the dialog shows when the visit began, here
        // "Today".
        app.onBackPressed();
        Dialog back = ShadowDialog.getLatestDialog();
        assertEquals("Today", ((TextView) back.findViewById(R.id.timeText)).getText().toString());
        AppHost.tap(back.findViewById(R.id.goBackButton));
        // Going back returns to the Retailer page, whose coupon text must be there again.
        assertTrue(AppHost.waitFor(() -> "Retailer".equals(app.currentPage) && AppHost.texts(page).contains("$50 off laptops over $500")));

        // get(0) takes the first view holding the coupon text.
        AppHost.tap(find(page, "$50 off laptops over $500").get(0));
        assertTrue(AppHost.waitFor(() -> "Web".equals(app.currentPage)));
        // The offer's link adds offerid 5004 to store id 303 and carries no toolbarversion.
        assertEquals("https://api.shop.example/redirect/?tlbrid=303&offerid=5004&bfuser=bf-bob-93d0aa", shadowOf((WebView) app.findViewById(R.id.webView)).getLastLoadedUrl());
        // The coupon code is both shown and placed on the clipboard.
        assertEquals("Code LAPTOP50 copied", ((TextView) app.findViewById(R.id.couponCodeText)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("LAPTOP50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the checkout page again, and two addresses sent from it: Android re-creates the screen with the three prompts open
        WebView shop = app.findViewById(R.id.webView);
        shadowOf(shop).getWebViewClient().onPageFinished(shop, "https://www.brightelectronics.example/checkout/shipping");
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.autofillButton) != null));
        WebViewFragmentController.AddressReceiver checkout = (WebViewFragmentController.AddressReceiver) shadowOf(shop).getJavascriptInterface("BFAutofill");
        // Two addresses in a row, a new street and the known one with a changed phone, so the
        // new-number and info prompts are open at once.
        checkout.addressEntered("{\"FirstName\":\"Bob\",\"AddressLine1\":\"1 Oak Ave\",\"AddressZipCode\":\"19901\"}", "shipping");
        checkout.addressEntered("{\"FirstName\":\"Bob\",\"AddressLine1\":\"9 Elm St\",\"AddressZipCode\":\"19901\",\"Phone\":\"555-0100\"}", "shipping");
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.newNumber) != null && app.findViewById(R.id.infoTitle) != null));
        // Re-creating the screen with those prompts open must complete without throwing.
        AppHost.recreate(app);
    }

    static ArrayList<View> find(View page, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the given text, ignoring case, and
        // leaves the list empty when none does.
        page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    static void openFeatured(FragmentController app, int index) {
        ViewGroup featured = app.findViewById(R.id.featuredRetailersContent);
        // Waits until all nine featured tiles exist, since a tap before that could find no child
        // at index; index counts from 0.
        assertTrue(AppHost.waitFor(() -> featured.getChildCount() == 9));
        AppHost.tap(featured.getChildAt(index));
        assertTrue(AppHost.waitFor(() -> "Retailer".equals(app.currentPage)));
    }
}
