/*
 * Checks a store page while logged out: its tabs, its store message and the login detour from its
 * shop button. It then checks, signed in, the cash-back terms for a store and for a past trip.
 * Terms pages render through a WebView's loadData, so html reads the last loaded data back from
 * the Robolectric shadow and decodes it.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A store's page, and the cash-back terms of a store and of a past trip. */
@RunWith(RobolectricTestRunner.class)
public class RetailerTest {
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void storePageLoggedOut() {
        FragmentController app = AppHost.launch();
        ShopTest.openFeatured(app, 7); // Summit Sports, the eighth featured store
        View page = app.findViewById(R.id.fragmentContainer);
        // The coupon and a category load after the page opens, so both are waited on before the
        // page text is read.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(page).contains("Extra 15% off clearance") && AppHost.texts(page).contains("Shoes")));
        String shown = AppHost.texts(page);
        assertTrue(shown, shown.contains("Summit Sports\n") && shown.contains("5%\n") && shown.contains("CLEAR15\n") && shown.contains("Sports & Outdoors\n"));
        ImageView logo = app.findViewById(R.id.retailerMainLogo);
        assertTrue(AppHost.waitFor(() -> logo.getDrawable() != null));
        // Opening the store shows a message dialog; its dismiss button is tapped before the page
        // is used.
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Cash back is not paid on gift card purchases at Summit Sports.", ((TextView) message.findViewById(R.id.messageText)).getText().toString());
        AppHost.tap(message.findViewById(R.id.dismiss_button));
        // Logged out, the page shows the login prompt.
        assertTrue(app.findViewById(R.id.loginContainer).isShown());
        AppHost.tap(app.findViewById(R.id.dealsTab));
        // The deals tab hides the online wrapper and the online tab hides the deals table, so only
        // one shows at a time.
        assertTrue(AppHost.texts(page).contains("Trail Running Shoes") && !app.findViewById(R.id.onlineWrapper).isShown());
        AppHost.tap(app.findViewById(R.id.onlineTab));
        assertTrue(app.findViewById(R.id.onlineWrapper).isShown() && !app.findViewById(R.id.dealsTableLayout).isShown());
        AppHost.tap(app.findViewById(R.id.dealsTab)); // left with its deals tab open

        // The dialog count is taken before leaving, to prove that returning to the store does not
        // show the message again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Shopping while logged out goes to the Login page; back returns to the store with its
        // deals tab still open.
        AppHost.tap(app.findViewById(R.id.shopButton));
        assertTrue(AppHost.waitFor(() -> "Login".equals(app.currentPage)));
        app.onBackPressed();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(page).contains("Trail Running Shoes")));
        AppHost.settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // the message is shown once
    }

    @Test
    public void cashBackTermsOfStoreAndPastTrip() {
        FragmentController app = AppHost.signIn("alice@example.com", "Password1!");
        // Goes home through the drawer before opening a featured store.
        StoresTest.drawer(app, "HOME");
        ShopTest.openFeatured(app, 0); // Macy's
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.termsLink) != null && app.findViewById(R.id.termsLink).isShown()));
        AppHost.tap(app.findViewById(R.id.termsLink));
        // Waits for both the Terms page and a loadData call on its web view, since html reads that
        // call.
        assertTrue(AppHost.waitFor(() -> "Terms".equals(app.currentPage) && shadowOf((WebView) app.findViewById(R.id.termsView)).getLastLoadData() != null));
        String terms = html(app.findViewById(R.id.termsView));
        assertTrue(terms, terms.contains("Macy's terms") && terms.contains("Earn 6% cash back") && terms.contains("physical stores") && terms.contains("within 2 days"));
        AppHost.tap(app.findViewById(R.id.termsExit));
        // Exiting removes the terms view.
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.termsView) == null));

        AppHost.tap(app.findViewById(R.id.bottomMenu).findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.tripsItem) != null));
        AppHost.tap(app.findViewById(R.id.tripsItem));
        View page = app.findViewById(R.id.fragmentContainer);
        // Trips load after the page opens, so ShopTest.find must return at least one view for 7002
        // before the row is taken.
        assertTrue(AppHost.waitFor(() -> !ShopTest.find(page, "7002").isEmpty()));
        // The found view's parent is the trip row, which holds that trip's terms link.
        View trip = (View) ShopTest.find(page, "7002").get(0).getParent(); // Bright Electronics, 20 days ago
        AppHost.tap(trip.findViewById(R.id.termsText));
        assertTrue(AppHost.waitFor(() -> "Terms".equals(app.currentPage) && shadowOf((WebView) app.findViewById(R.id.termsView)).getLastLoadData() != null));
        terms = html(app.findViewById(R.id.termsView));
        // A trip's terms name its click id alongside the store's rate.
        assertTrue(terms, terms.contains("Bright Electronics terms") && terms.contains("(click 7002)") && terms.contains("Earn up to 2% cash back"));
    }

    /** What a web view shows from loadData (base64). */
    static String html(WebView web) {
        // Valid only once loadData has been called, which callers wait for; the decoded bytes
        // become a String in the platform's default charset.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
    }
}
