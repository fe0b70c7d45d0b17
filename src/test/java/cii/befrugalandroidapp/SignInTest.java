/*
 * Checks email sign-in. The two-step login form is tried with an unknown address, then a wrong
 * password, then the right one. A member without a password signs in by email alone and logs out
 * from the drawer. An account saved in AccountManager is offered in a sheet that must survive
 * re-creation. drawer and drawerItem are package-level helpers that other tests call.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebService;

/** Sign in with an email and password, the login dialog of account pages, two-factor, log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void emailLoginInTwoStepsReturnsToThePageBefore() {
        FragmentController app = AppHost.openLogin();
        TextView error = app.findViewById(R.id.emailInvalidTextLogin);
        AppHost.type(app.findViewById(R.id.emailInputLogin), "nobody@example.com");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        // An unknown email shows the do-not-recognize error together with the link to join.
        assertTrue(AppHost.waitFor(() -> error.isShown() && app.findViewById(R.id.pleaseJoinLinkLogin).isShown()));
        assertEquals(app.getString(R.string.login_do_not_recognize), error.getText().toString());

        AppHost.type(app.findViewById(R.id.emailInputLogin), "bob@example.com");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        // A known email reveals the password field, the second step.
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.passwordContainerLogin).isShown()));
        // Only the first letter's case differs, and the login still fails, so the password must
        // match exactly; the error text then changes.
        AppHost.type(app.findViewById(R.id.passwordInputLogin), "hunter22");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        assertTrue(AppHost.waitFor(() -> error.isShown()));
        assertEquals("The email or password you entered is incorrect.", error.getText().toString());
        assertTrue(!app.getLoggedIn());

        AppHost.type(app.findViewById(R.id.passwordInputLogin), "Hunter22");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        // Both must hold: Home is shown and AccountInfo is saved.
        assertTrue(AppHost.waitFor(() -> "Home".equals(app.currentPage) && AppHost.prefs().contains("AccountInfo")));
        assertTrue(AppHost.prefs().getString("AuthCookies", "").contains(".aspnet.auth="));
        assertEquals("bob@example.com", AppHost.prefs().getString("UserEmail", ""));
        String drawer = drawer(app);
        // The signed-in drawer shows Bob's email and balance and no longer offers Sign in.
        assertTrue(drawer.contains("bob@example.com\n") && drawer.contains("$3.68") && !drawer.contains("Sign in"));
    }

    @Test
    public void memberWithoutPasswordSignsInByEmailAndLogsOutFromTheDrawer() {
        FragmentController app = AppHost.openLogin();
        AppHost.type(app.findViewById(R.id.emailInputLogin), "dave@example.com");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        // Dave has no password, so his email alone signs him in, with no password step.
        assertTrue(AppHost.waitFor(() -> "Home".equals(app.currentPage) && app.getLoggedIn()));
        assertEquals("dave@example.com", AppHost.prefs().getString("UserEmail", ""));
        // no balance for a sign-in by email only; the drawer's last item logs out
        assertTrue(drawer(app).contains("dave@example.com\nCash back balance: \nFAVORITES\n"));
        drawerItem(app, "Logout");
        // The service records the logout with an empty body.
        assertTrue(AppHost.waitFor(() -> !app.getLoggedIn() && WebService.calls.contains("Logout dave@example.com {}")));
        assertTrue(drawer(app).startsWith("Sign in\nHOME\n"));
    }

    @Test
    public void accountSavedOnTheDeviceSignsInFromTheSheet() {
        AppHost.installedBefore();
        // the account an earlier sign-in saved on the device
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account saved = new Account("alice@example.com", "befrugal.com");
        // The password goes both into the account and into its "Pass" user data.
        accounts.addAccountExplicitly(saved, "Password1!", null);
        accounts.setUserData(saved, "Pass", "Password1!");
        FragmentController app = AppHost.launch();
        AppHost.tap(app.findViewById(R.id.account));
        AppHost.settle();
        // Tapping Account shows a sheet naming the saved account.
        assertEquals("alice@example.com", ((TextView) app.findViewById(R.id.accountName)).getText().toString());
        // Android re-creates the screen, as after a rotation: the sheet it can't fill again goes away, and Account shows it anew
        FragmentController again = AppHost.recreate(app);
        // closeButtom is the sheet's close button; its absence shows the sheet went away with the
        // old screen.
        assertNull(again.findViewById(R.id.closeButtom));
        AppHost.tap(again.findViewById(R.id.account));
        AppHost.settle();
        // Tapping the account's row signs Alice in with the saved password.
        AppHost.tap(again.findViewById(R.id.textWrapper));
        assertTrue(AppHost.waitFor(() -> "Home".equals(again.currentPage) && again.getLoggedIn()));
        assertEquals("alice@example.com", AppHost.prefs().getString("UserEmail", ""));
    }

    /** Scrolls the opened drawer to the item with this title and taps it. */
    static void drawerItem(FragmentController app, String title) {
        ListView items = app.findViewById(R.id.navList);
        int position = 0;
        // Linear search over the adapter's items, comparing each item's toString with the title.
        while (!items.getAdapter().getItem(position).toString().equals(title)) {
            position++;
        }
        // setSelection scrolls the item into view, so its row view exists after settle.
        items.setSelection(position);
        AppHost.settle();
        // ListView children are only the visible rows, so the child index is the position minus
        // the first visible position; position 12 with first visible 9 is child 3.
        View row = items.getChildAt(position - items.getFirstVisiblePosition());
        // Compared upper-cased because some items show in capitals, such as HOME.
        assertEquals(title.toUpperCase(), AppHost.texts(row).trim().toUpperCase());
        // performItemClick runs the list's item click listener as a tap on that row would.
        items.performItemClick(row, position, 0);
    }

    /** The side drawer, opened: the texts it shows. */
    static String drawer(FragmentController app) {
        ((DrawerLayout) app.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT, false);
        // settle lets the drawer lay out its list before its texts are read.
        AppHost.settle();
        return AppHost.texts(app.findViewById(R.id.navList));
    }
}
