/*
 * Checks store favorites and saved coupons on a store's page and on the favorites page, each
 * against the member's lists held by WebService. listed reads a list from the service under its
 * class lock. row finds a list entry by the start of its text. acmePage opens the third featured
 * store from home, the one held as 302 in the favorites list. The second test covers a guest, who
 * is sent to log in, and a member without a password, who is asked to create one.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** J16: hearts, stars and the favorites page, against the member's lists in the web service. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    /**
     * Holds the WebService class lock during the read, so the read doesn't run alongside other
     * code that locks it. A Number is compared as a numeric JSON value and anything else is cast
     * to String, so other types throw.
     */
    static boolean listed(String email, String list, Object value) {
        synchronized (WebService.class) {
            return WebService.member(email).getAsJsonArray(list).contains(value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive((String) value));
        }
    }

    /**
     * Returns the first child whose texts start with name, or null.
     */
    static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Home, then the featured store Acme Outfitters (third tile). */
    static FragmentController acmePage(FragmentController app) {
        ViewGroup featured = app.findViewById(R.id.featuredRetailersContent);
        // All nine featured tiles must be in place before index 2 is tapped.
        assertTrue(AppHost.waitFor(() -> featured.getChildCount() == 9));
        AppHost.tap(featured.getChildAt(2));
        // The save-deal control marks the store page as loaded.
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.saveDealWrapper) != null));
        AppHost.settle();
        return app;
    }

    @Test
    public void heartStarAndFavoritesPage() {
        FragmentController app = AppHost.signIn("alice@example.com", "Password1!");
        acmePage(app);
        View heart = app.findViewById(R.id.favorite);
        // Each tap flips the store in the favorites list: added, removed, then added again.
        AppHost.tap(heart);
        assertTrue(AppHost.waitFor(() -> listed("alice@example.com", "favorites", 302)));
        AppHost.tap(heart);
        assertTrue(AppHost.waitFor(() -> !listed("alice@example.com", "favorites", 302)));
        AppHost.tap(heart);
        assertTrue(AppHost.waitFor(() -> listed("alice@example.com", "favorites", 302)));
        AppHost.tap(app.findViewById(R.id.saveDealWrapper));
        // Saving the coupon stores its ID as the string "5003", not a number.
        assertTrue(AppHost.waitFor(() -> listed("alice@example.com", "saved", "5003")));

        AppHost.tap(app.findViewById(R.id.hamburgerMenu));
        AppHost.settle();
        AppHost.tap(app.findViewById(R.id.favoritesMenuItem));
        AppHost.settle();
        assertEquals("Favorites", app.currentPage);
        ViewGroup stores = app.findViewById(R.id.retailersMainContent);
        // alice's stores of the data file and Acme, by name
        assertEquals(WebService.member("alice@example.com").getAsJsonArray("favorites").size(), stores.getChildCount());
        // (?s) lets . cross line breaks, so the pattern checks the order of store names and the
        // added store's full row text.
        assertTrue(AppHost.texts(stores).matches("(?s)1-800-Blooms\n.*Acme Outfitters\n2 Offers\n·\n8% Cash Back\nRemove\nBright Electronics\n.*Macy's\n.*"));
        AppHost.tap(row(stores, "Acme Outfitters").findViewById(R.id.removeWrapper));
        assertTrue(AppHost.waitFor(() -> !listed("alice@example.com", "favorites", 302) && !AppHost.texts(stores).contains("Acme")));

        AppHost.tap(app.findViewById(R.id.dealsButton));
        AppHost.settle();
        assertTrue(AppHost.texts(app.findViewById(R.id.dealsMainContent)).contains("55\" 4K Smart TV\nBright Electronics\n$280\n$449.99\n"));
        AppHost.tap(app.findViewById(R.id.offersButton));
        ViewGroup coupons = app.findViewById(R.id.offersMainContent);
        assertTrue(AppHost.texts(coupons).matches("(?s).*Extra 20% off sitewide\n.*SAVE20\n.*15% off outerwear\n.*COAT15\n.*"));
        View coupon = row(coupons, "15% off outerwear");
        AppHost.tap(coupon.findViewById(R.id.saveDealWrapper));
        // Tapping save on a coupon that is already saved removes it from the list and hides its
        // row.
        assertTrue(AppHost.waitFor(() -> !listed("alice@example.com", "saved", "5003") && !coupon.isShown()));
    }

    @Test
    public void heartSendsGuestsToLoginAndAsksPasswordlessMembersForAPassword() {
        AppHost.installedBefore();
        FragmentController app = acmePage(AppHost.launch());
        AppHost.tap(app.findViewById(R.id.favorite));
        AppHost.settle();
        // Without an account, the heart leads to the login page instead of changing any list.
        assertEquals("Login", app.currentPage);

        // Signs in an account by email only, which leaves it without a password.
        app.networkController.getAccountFromEmail("dave@example.com", PreferenceManager.getDefaultSharedPreferences(app), null);
        assertTrue(AppHost.waitFor(app::getLoggedIn));
        app.onBackPressed();
        AppHost.settle();
        // Back returns from login to the store page.
        assertEquals("Retailer", app.currentPage);
        AppHost.tap(app.findViewById(R.id.favorite));
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.createPassButton) != null));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Create a password for your account to access your Favorites", ((TextView) ask.findViewById(R.id.headerText)).getText().toString());
        AppHost.tap(ask.findViewById(R.id.createPassButton));
        // The empty braces show the request carries no fields beyond the account.
        assertTrue(AppHost.waitFor(() -> WebService.calls.contains("SendCreatePasswordEmail dave@example.com {}")));
    }
}
